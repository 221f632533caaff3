/*
 * Exercises TransitDb through the database that MainActivity opens. It covers schema upgrades from
 * versions 1 and 2, stool entries, month statistics, the food journal, body measures, the profile,
 * stored analyses, the analysis prompt, and JSON backup export and import. Every test launches the
 * activity through MainActivityTest.launch, so oldDatabase must run before launch for its file to
 * be upgraded. filled builds the shared fixture whose ten rows exportJson writes and importJson
 * counts back.
 */
package fr.teldetra.app;

import static fr.teldetra.app.MainActivityTest.launch;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitDbTest {
    /**
     * Both dates fall in March 2026, a week apart, so month queries for 2026-3 see both while day
     * queries split them.
     */
    static final LocalDate D1=LocalDate.of(2026,3,2),D2=LocalDate.of(2026,3,9);

    // Writes a database of an older version under the file name that TransitDb opens
    static void oldDatabase(int version){
        File f=RuntimeEnvironment.getApplication().getDatabasePath("bristol_poo.db");f.getParentFile().mkdirs();
        SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(f,null);
        // Version 1 tables lack the bristol_types and notes columns. From version 2 on, both exist
        // with empty defaults, so only a version 1 upgrade has to add them.
        db.execSQL("CREATE TABLE stool(id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, bristol INTEGER NOT NULL, "+(version>1?"bristol_types TEXT NOT NULL DEFAULT '', notes TEXT NOT NULL DEFAULT '', ":"")+"difficulty INTEGER NOT NULL, pain INTEGER NOT NULL, incomplete INTEGER NOT NULL, created_at TEXT DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE journal(day TEXT PRIMARY KEY, food TEXT DEFAULT '', notes TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE measure(id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, weight REAL, waist REAL, hip REAL)");
        db.execSQL("INSERT INTO stool(day,bristol,difficulty,pain,incomplete) VALUES('2026-03-02',2,1,0,0),('2026-03-02',6,3,2,1)");
        // Stamping the user version below 3 and closing the file makes TransitDb's next open treat
        // it as older and upgrade it.
        db.setVersion(version);db.close();
    }

    @Test public void upgradeFromVersion1(){
        oldDatabase(1);TransitDb t=launch();
        List<TransitDb.StoolEntry> l=t.entries(D1);
        // With no bristol_types column, the upgrade fills it from the single bristol value, so 2
        // becomes "2", and it leaves notes empty.
        assertEquals(2,l.size());assertEquals("2",l.get(0).bristolTypes);assertEquals("6",l.get(1).bristolTypes);assertEquals("",l.get(1).notes);
        assertEquals(3,t.getReadableDatabase().getVersion());
        t.saveProfile("Léa","1990","F","","");assertTrue(t.hasProfile());
        t.saveAnalysis("mars","ok");assertEquals(1,t.analysisCount());
    }

    @Test public void upgradeFromVersion2KeepsColumns(){
        oldDatabase(2);TransitDb t=launch();
        assertEquals(2,t.entries(D1).size());assertEquals(0,t.analysisCount());assertFalse(t.hasProfile());
    }

    @Test public void recordAndListTheDay(){
        TransitDb t=launch();
        // The middle entry has no readable type and the third carries a leading space, so parsing
        // is covered.
        t.addStool(D1,"3,5",2,1,0,"matin");t.addStool(D1,"x",0,0,0,"");t.addStool(D2," 6",1,1,1,"");
        List<TransitDb.StoolEntry> l=t.entries(D1);
        assertEquals(2,l.size());assertEquals(2,t.count(D1));assertEquals(0,t.count(D1.plusDays(1)));
        // The main bristol value is the first readable type, 3 from "3,5". An entry without one
        // falls back to 4, as the second row shows, and " 6" still reads as 6.
        assertEquals(3,l.get(0).bristol);assertEquals("3,5",l.get(0).bristolTypes);assertEquals("matin",l.get(0).notes);assertEquals(2,l.get(0).difficulty);
        assertEquals(4,l.get(1).bristol);assertEquals(6,t.entries(D2).get(0).bristol);
    }

    @Test public void editAndDelete(){
        TransitDb t=launch();t.addStool(D1,"2",1,1,1,"");t.addStool(D1,"5",0,0,0,"");
        long id=t.entries(D1).get(0).id;
        // Updating rewrites every field of the row, including the main type recomputed from the
        // new list, 7 from "7,1". An unreadable list again falls back to 4.
        t.updateStool(id,"7,1",4,3,2,"après");
        TransitDb.StoolEntry e=t.entries(D1).get(0);
        assertEquals(7,e.bristol);assertEquals("7,1",e.bristolTypes);assertEquals(4,e.difficulty);assertEquals(3,e.pain);assertEquals(2,e.incomplete);assertEquals("après",e.notes);
        t.updateStool(id,"?",4,3,2,"");assertEquals(4,t.entries(D1).get(0).bristol);
        t.deleteStool(id);
        assertEquals(1,t.count(D1));assertEquals("5",t.entries(D1).get(0).bristolTypes);
    }

    @Test public void monthSummary(){
        TransitDb t=launch();
        t.addStool(D1,"3,5",2,1,0,"");t.addStool(D2,"x,9,5",4,3,1,"");t.addStool(D2,"",0,2,0,"");t.addStool(LocalDate.of(2026,4,1),"1",5,5,5,"");
        assertEquals(3,t.monthCount(2026,3));
        // Each listed type is counted at its own index. "3,5" adds to 3 and 5, "x,9,5" only to 5
        // since x and 9 are not counted, and the empty list counts as 4, giving index 3=1, 4=1,
        // 5=2.
        assertArrayEquals(new int[]{0,0,0,1,1,2,0,0},t.monthTypes(2026,3));
        // The averages are difficulty, pain and incomplete over the three March rows: (2+4+0)/3=2,
        // (1+3+2)/3=2 and (0+1+0)/3=1/3.
        assertArrayEquals(new float[]{2,2,1/3f},t.monthAverages(2026,3),1e-4f);
        assertEquals(0,t.monthCount(2026,5));assertArrayEquals(new float[]{0,0,0},t.monthAverages(2026,5),0);
    }

    @Test public void foodJournal(){
        TransitDb t=launch();
        assertEquals("",t.getFood(D1));
        t.saveFood(D1,"pâtes");t.saveFood(D2,"riz");t.saveFood(D1,"soupe");
        assertEquals("soupe",t.getFood(D1));assertEquals("riz",t.getFood(D2));
    }

    @Test public void bodyMeasures(){
        TransitDb t=launch();
        assertEquals("Aucun relevé pour le moment",t.lastMeasure());
        // The latest measure is chosen by day first, then by the later insert on that day, so the
        // D1 row added last loses. Values print with one decimal and a comma, 72.45 as 72,5, and a
        // null waist as a dash.
        t.addMeasure(D2,80.0,90.0,100.0);t.addMeasure(D2,72.45,null,98.0);t.addMeasure(D1,70.0,70.0,70.0);
        assertEquals("Dernier relevé · 2026-03-09\nPoids : 72,5 kg   Taille : —   Hanches : 98,0 cm",t.lastMeasure());
    }

    @Test public void profile(){
        TransitDb t=launch();
        assertFalse(t.hasProfile());
        // A blank name does not count as a profile, but the other fields are still stored, and a
        // null context reads back as empty.
        t.saveProfile("   ","1980","M",null,"fer");
        assertFalse(t.hasProfile());assertEquals("",t.profile("context"));assertEquals("fer",t.profile("treatments"));
        t.saveProfile("Jean","1980","M","SII","");
        assertTrue(t.hasProfile());assertEquals("Jean",t.profile("name"));assertEquals("SII",t.profile("context"));
    }

    @Test public void analysesKept(){
        TransitDb t=launch();
        assertEquals("Aucune analyse enregistrée.",t.latestAnalysis());
        // An empty title leaves the header without its " · title" suffix, and only the most recent
        // save is shown.
        t.saveAnalysis("mars","première");t.saveAnalysis("","seconde");
        assertEquals(2,t.analysisCount());
        assertEquals("Analyse du "+LocalDate.now()+"\n\nseconde",t.latestAnalysis());
        t.saveAnalysis("avril","troisième");
        assertEquals("Analyse du "+LocalDate.now()+" · avril\n\ntroisième",t.latestAnalysis());
    }

    @Test public void analysisPrompt(){
        TransitDb t=launch();
        assertTrue(t.analysisPrompt().endsWith("ANALYSES IA PRÉCÉDENTES\nAucune.\n"));
        t.saveProfile("Léa","1990","F","SII","aucun");
        t.addStool(D2,"6",3,2,1,"urgent");t.addStool(D1,"3,5",1,0,0,"");
        t.saveFood(D1,"pâtes");t.saveFood(D2,"");t.addMeasure(D1,70.5,null,95.0);t.saveAnalysis("mars","stable");
        String p=t.analysisPrompt();
        assertTrue(p.contains("Prénom ou pseudonyme : Léa\nAnnée de naissance : 1990\nSexe biologique déclaré : F\nContexte digestif déclaré : SII\nTraitements/compléments déclarés : aucun\n"));
        assertTrue(p.contains("PASSAGES À LA SELLE\n2026-03-02 | Bristol 3,5 | difficulté 1/5 | douleur 0/5 | persistance 0/5 | notes: \n2026-03-09 | Bristol 6 | difficulté 3/5 | douleur 2/5 | persistance 1/5 | notes: urgent\n"));
        // The D2 journal entry with empty food is left out, and prompt measures use a dot decimal,
        // unlike lastMeasure.
        assertTrue(p.contains("(y compris les jours sans selle)\n2026-03-02 | pâtes\n\nMESURES\n2026-03-02 | poids: 70.5 kg | taille: — cm | hanches: 95.0 cm\n"));
        assertTrue(p.endsWith("--- "+LocalDate.now()+" · mars ---\nstable\n"));
    }

    /**
     * The fixture holds ten rows in all: two stools, one journal, one measure, five profile fields
     * and one analysis. That is the count a full import reports.
     */
    static TransitDb filled(){
        TransitDb t=launch();
        t.addStool(D1,"3,5",1,2,0,"n");t.addStool(D2,"6",0,0,1,"");t.saveFood(D1,"pâtes");
        t.addMeasure(D1,70.5,null,95.0);t.saveProfile("Léa","1990","F","","");t.saveAnalysis("mars","stable");
        return t;
    }

    // A backup without its creation time, which differs between two exports
    static String data(String backup){ return backup.replaceAll("\"createdAt\".*\n",""); }

    @Test public void exportBackup()throws JSONException{
        JSONObject o=new JSONObject(filled().exportJson());
        assertEquals("bristol-poo-backup",o.getString("format"));assertEquals(3,o.getInt("version"));
        assertEquals(2,o.getJSONArray("stools").length());assertEquals("3,5",o.getJSONArray("stools").getJSONObject(0).getString("bristol_types"));
        assertEquals(3,o.getJSONArray("stools").getJSONObject(0).get("bristol"));
        assertEquals(1,o.getJSONArray("journals").length());
        assertTrue(o.getJSONArray("measures").getJSONObject(0).isNull("waist"));assertEquals(70.5,o.getJSONArray("measures").getJSONObject(0).getDouble("weight"),0);
        assertEquals(5,o.getJSONArray("profiles").length());assertEquals("stable",o.getJSONArray("analyses").getJSONObject(0).getString("content"));
    }

    @Test public void importBackupRoundTrip()throws JSONException{
        TransitDb t=filled();String json=t.exportJson();
        t.addStool(D1,"1",0,0,0,"");t.saveFood(D2,"riz");t.saveAnalysis("","autre");
        // The extra rows vanish after the import, so importJson replaces every table instead of
        // merging, and the export matches the original apart from createdAt.
        assertEquals(10,t.importJson(json));
        assertEquals(data(json),data(t.exportJson()));
    }

    @Test public void importRefusedOrRolledBack()throws JSONException{
        TransitDb t=filled();String json=t.exportJson(),before=data(json);
        // Repeating the journal row puts two entries on one day, which the database refuses.
        JSONObject dup=new JSONObject(json);dup.getJSONArray("journals").put(dup.getJSONArray("journals").get(0));
        for(JSONObject bad:new JSONObject[]{new JSONObject(json).put("format","autre"),new JSONObject(json).put("version",4),new JSONObject(json).put("version",0),dup}){
            // Only the three header errors carry the incompatible-format message; the duplicate
            // may instead fail with a database error.
            try{t.importJson(bad.toString());fail(bad.toString());}catch(JSONException|android.database.SQLException e){if(bad!=dup)assertEquals("Format de sauvegarde incompatible",e.getMessage());}
            // The data matching its earlier state after each failure shows that a refused or
            // failed import changes nothing.
            assertEquals(before,data(t.exportJson()));
        }
    }

    @Test public void importOlderBackup()throws JSONException{
        TransitDb t=filled();
        // A version 1 backup without profiles, analyses, bristol_types or notes still imports its
        // three rows, replacing the existing data.
        assertEquals(3,t.importJson("{\"format\":\"bristol-poo-backup\",\"version\":1,\"stools\":[{\"day\":\"2026-02-01\",\"bristol\":2,\"difficulty\":1,\"pain\":0,\"incomplete\":0}],"
                +"\"journals\":[{\"day\":\"2026-02-01\",\"food\":\"riz\"}],\"measures\":[{\"day\":\"2026-02-01\",\"weight\":60}]}"));
        TransitDb.StoolEntry e=t.entries(LocalDate.of(2026,2,1)).get(0);
        // As in the version 1 schema upgrade, bristol_types is derived from bristol and notes
        // defaults to empty.
        assertEquals("2",e.bristolTypes);assertEquals("",e.notes);assertEquals(0,t.count(D1));
        assertEquals("riz",t.getFood(LocalDate.of(2026,2,1)));assertEquals("",t.getFood(D1));
        assertTrue(t.lastMeasure().contains("Poids : 60,0 kg   Taille : —"));
    }
}
