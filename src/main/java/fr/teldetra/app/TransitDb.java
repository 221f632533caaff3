/*
 * Keeps a digestive diary in SQLite: stool entries carrying one or more Bristol types, a per-day
 * food journal, body measurements, key-value profile fields and saved analysis texts. Days are
 * stored as ISO date strings, so a zero-padded year-month prefix matched with LIKE selects a whole
 * month for the monthly counts and averages. analysisPrompt reads every table into one French text
 * block with fixed sections. exportJson and importJson move every table through a JSON document
 * tagged with a format name and a version, and import replaces the current rows inside one
 * transaction.
 */
package fr.teldetra.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitDb extends SQLiteOpenHelper {
    /**
     * Version 3 matches the steps in onUpgrade and the version written by exportJson; raising it
     * makes SQLiteOpenHelper call onUpgrade with oldVersion 3 on existing installs.
     */
    public TransitDb(Context c){ super(c, "bristol_poo.db", null, 3); }

    @Override public void onCreate(SQLiteDatabase db){
        // bristol holds only the first type as an integer, while bristol_types keeps the full
        // comma-separated list, such as "4,5"; SQLite fills created_at at insert time.
        db.execSQL("CREATE TABLE stool(id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, bristol INTEGER NOT NULL, bristol_types TEXT NOT NULL DEFAULT '', difficulty INTEGER NOT NULL, pain INTEGER NOT NULL, incomplete INTEGER NOT NULL, notes TEXT NOT NULL DEFAULT '', created_at TEXT DEFAULT CURRENT_TIMESTAMP)");
        // day is the primary key, so there is at most one journal row per date.
        db.execSQL("CREATE TABLE journal(day TEXT PRIMARY KEY, food TEXT DEFAULT '', notes TEXT DEFAULT '')");
        // The three measures are nullable, so one reading can record any subset of them.
        db.execSQL("CREATE TABLE measure(id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, weight REAL, waist REAL, hip REAL)");
        db.execSQL("CREATE TABLE profile(profile_key TEXT PRIMARY KEY, profile_value TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE ai_analysis(id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, period_label TEXT NOT NULL DEFAULT '', content TEXT NOT NULL, created_at TEXT DEFAULT CURRENT_TIMESTAMP)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // The added NOT NULL columns take '' on existing rows, and the UPDATE then copies the
        // single bristol value into the list, so a row with bristol 3 gets bristol_types "3" and
        // reads like a newer row.
        if(oldVersion < 2){
            db.execSQL("ALTER TABLE stool ADD COLUMN bristol_types TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE stool ADD COLUMN notes TEXT NOT NULL DEFAULT ''");
            db.execSQL("UPDATE stool SET bristol_types=CAST(bristol AS TEXT) WHERE bristol_types=''");
        }
        // The blocks run in sequence, so a version 1 database runs both; IF NOT EXISTS lets this
        // step run even where the tables are already there.
        if(oldVersion < 3){
            db.execSQL("CREATE TABLE IF NOT EXISTS profile(profile_key TEXT PRIMARY KEY, profile_value TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE IF NOT EXISTS ai_analysis(id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT NOT NULL, period_label TEXT NOT NULL DEFAULT '', content TEXT NOT NULL, created_at TEXT DEFAULT CURRENT_TIMESTAMP)");
        }
    }

    /**
     * LocalDate.toString gives yyyy-MM-dd, the form the month prefix queries depend on; bristol is
     * derived from the list, so "6,7" stores 6 and an unparsable list stores 4.
     */
    public void addStool(LocalDate d, String types, int diff, int pain, int incomplete, String notes){
        ContentValues v=new ContentValues();
        v.put("day",d.toString());
        v.put("bristol",firstType(types));
        v.put("bristol_types",types);
        v.put("difficulty",diff);
        v.put("pain",pain);
        v.put("incomplete",incomplete);
        v.put("notes",notes);
        getWritableDatabase().insert("stool",null,v);
    }

    /**
     * Mirrors one stool row; the constructor is package-private, so callers outside the package
     * only receive instances from entries.
     */
    public static class StoolEntry{
        public long id; public int bristol; public String bristolTypes; public int difficulty,pain,incomplete; public String notes;
        StoolEntry(long id,int b,String t,int d,int p,int i,String n){this.id=id;bristol=b;bristolTypes=t;difficulty=d;pain=p;incomplete=i;notes=n;}
    }

    /**
     * Returns one day's entries in insertion order by id, or an empty list when the day has none.
     */
    public List<StoolEntry> entries(LocalDate d){
        List<StoolEntry> l=new ArrayList<>();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT id,bristol,bristol_types,difficulty,pain,incomplete,notes FROM stool WHERE day=? ORDER BY id", new String[]{d.toString()})){
            while(c.moveToNext())l.add(new StoolEntry(c.getLong(0),c.getInt(1),c.getString(2),c.getInt(3),c.getInt(4),c.getInt(5),c.getString(6)));
        }
        return l;
    }

    /**
     * Rewrites the editable columns together, keeping bristol consistent with the first listed
     * type; day and created_at are left as they were, and an unknown id changes no row.
     */
    public void updateStool(long id, String types, int diff, int pain, int incomplete, String notes){
        ContentValues v=new ContentValues();
        v.put("bristol",firstType(types));v.put("bristol_types",types);v.put("difficulty",diff);
        v.put("pain",pain);v.put("incomplete",incomplete);v.put("notes",notes);
        getWritableDatabase().update("stool",v,"id=?",new String[]{String.valueOf(id)});
    }

    public void deleteStool(long id){ getWritableDatabase().delete("stool","id=?",new String[]{String.valueOf(id)}); }

    public int count(LocalDate d){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT count(*) FROM stool WHERE day=?", new String[]{d.toString()})){
            // count(*) always yields one row, so moveToFirst succeeds and a day with no entries
            // returns 0.
            c.moveToFirst();return c.getInt(0);
        }
    }

    public int monthCount(int y,int m){
        // The zero-padded year and month reproduce the start of every stored day string, and the
        // appended % lets LIKE match every day of that month; the month is not range-checked here.
        String like=String.format(Locale.ROOT,"%04d-%02d",y,m);
        try(Cursor c=getReadableDatabase().rawQuery("SELECT count(*) FROM stool WHERE day LIKE ?", new String[]{like+"%"})){
            c.moveToFirst();return c.getInt(0);
        }
    }

    // Occurrences per Bristol type, indexed 1..7 (index 0 unused)
    public int[] monthTypes(int y,int m){
        // Eight slots let each type number index the array directly.
        int[] out=new int[8];String like=String.format(Locale.ROOT,"%04d-%02d",y,m);
        try(Cursor c=getReadableDatabase().rawQuery("SELECT bristol_types,bristol FROM stool WHERE day LIKE ?", new String[]{like+"%"})){
            while(c.moveToNext()){
                // An empty list falls back to the bristol column, so rows that only have the
                // single value are still counted.
                String types=c.getString(0);if(types==null||types.length()==0)types=String.valueOf(c.getInt(1));
                // Each listed type is counted on its own, so "4,4,5" adds two to type 4 and one to
                // type 5; parts that are out of range or not numbers are skipped.
                for(String part:types.split(",")){
                    try{int t=Integer.parseInt(part.trim());if(t>=1&&t<=7)out[t]++;}catch(Exception ignored){}
                }
            }
        }
        return out;
    }

    public float[] monthAverages(int y,int m){
        String like=String.format(Locale.ROOT,"%04d-%02d",y,m);
        // The returned array is ordered difficulty, pain, incomplete, averaged over every entry
        // whose day falls in the month.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT avg(difficulty),avg(pain),avg(incomplete) FROM stool WHERE day LIKE ?", new String[]{like+"%"})){
            c.moveToFirst();return new float[]{c.getFloat(0),c.getFloat(1),c.getFloat(2)};
        }
    }

    public String getFood(LocalDate d){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT food FROM journal WHERE day=?", new String[]{d.toString()})){
            // A day with no journal row yields an empty string rather than null.
            return c.moveToFirst()?c.getString(0):"";
        }
    }

    public void saveFood(LocalDate d,String food){
        ContentValues v=new ContentValues();v.put("day",d.toString());v.put("food",food);
        // CONFLICT_REPLACE on the day key deletes the old row and inserts a new one, so the
        // journal notes column goes back to its default ''.
        getWritableDatabase().insertWithOnConflict("journal",null,v,SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addMeasure(LocalDate d,Double w,Double waist,Double hip){
        ContentValues v=new ContentValues();v.put("day",d.toString());
        // Null arguments are left out of the values, so those columns stay NULL.
        if(w!=null)v.put("weight",w);if(waist!=null)v.put("waist",waist);if(hip!=null)v.put("hip",hip);
        getWritableDatabase().insert("measure",null,v);
    }

    public String lastMeasure(){
        // Sorting by day and then id picks the newest reading, with later insertion winning on the
        // same day.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT day,weight,waist,hip FROM measure ORDER BY day DESC,id DESC LIMIT 1",null)){
            if(c.moveToFirst())return "Dernier relevé · "+c.getString(0)+"\nPoids : "+value(c,1," kg")+"   Taille : "+value(c,2," cm")+"   Hanches : "+value(c,3," cm");
        }
        return "Aucun relevé pour le moment";
    }
    /**
     * The French locale gives a decimal comma, so 72.5 with " kg" becomes "72,5 kg"; NULL shows as
     * a dash.
     */
    private String value(Cursor c,int i,String u){return c.isNull(i)?"—":String.format(Locale.FRANCE,"%.1f%s",c.getDouble(i),u);}    

    public void saveProfile(String name,String year,String sex,String context,String treatments){
        putProfile("name",name);putProfile("birth_year",year);putProfile("sex",sex);putProfile("context",context);putProfile("treatments",treatments);
    }
    /**
     * Null values become "" because profile_value is NOT NULL; replacing on the key keeps one row
     * per key.
     */
    private void putProfile(String k,String v){ContentValues c=new ContentValues();c.put("profile_key",k);c.put("profile_value",v==null?"":v);getWritableDatabase().insertWithOnConflict("profile",null,c,SQLiteDatabase.CONFLICT_REPLACE);}    
    public String profile(String k){try(Cursor c=getReadableDatabase().rawQuery("SELECT profile_value FROM profile WHERE profile_key=?",new String[]{k})){return c.moveToFirst()?c.getString(0):"";}}
    /**
     * Only a non-blank name counts as a profile; the other fields are not checked.
     */
    public boolean hasProfile(){return profile("name").trim().length()>0;}

    public void saveAnalysis(String period,String content){
        // Each call adds a new row stamped with today's date, and latestAnalysis picks the highest
        // id.
        ContentValues v=new ContentValues();v.put("day",LocalDate.now().toString());v.put("period_label",period);v.put("content",content);getWritableDatabase().insert("ai_analysis",null,v);
    }
    public int analysisCount(){try(Cursor c=getReadableDatabase().rawQuery("SELECT count(*) FROM ai_analysis",null)){c.moveToFirst();return c.getInt(0);}}    
    public String latestAnalysis(){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT day,period_label,content FROM ai_analysis ORDER BY id DESC LIMIT 1",null)){
            // The period label and its separator are added only when the label is non-empty.
            if(c.moveToFirst())return "Analyse du "+c.getString(0)+(c.getString(1).length()>0?" · "+c.getString(1):"")+"\n\n"+c.getString(2);
        }
        return "Aucune analyse enregistrée.";
    }

    /**
     * Builds the prompt from every row of every table with no date filter, so its length grows
     * with the stored history; sections follow the order of the instructions.
     */
    public String analysisPrompt(){
        StringBuilder b=new StringBuilder();
        b.append("Tu es l'analyste de suivi digestif de l'application Bristol Poo. Analyse les données longitudinales ci-dessous avec rigueur clinique, dans un langage clair et rassurant. Tu ne poses aucun diagnostic et tu ne remplaces pas un médecin. Sépare impérativement : 1) observations objectives, 2) évolutions par semaine et par mois, 3) associations possibles alimentation/selles/symptômes en précisant qu'une association n'est pas une causalité, 4) comparaison avec les analyses IA précédentes, 5) informations manquantes et questions utiles, 6) points à discuter avec un professionnel, 7) signaux d'alerte éventuels nécessitant une consultation. N'invente aucune donnée. Si les données sont insuffisantes, dis-le clairement. Termine par un résumé très court et trois actions raisonnables de suivi.\n\n");
        b.append("PROFIL\nPrénom ou pseudonyme : ").append(profile("name")).append("\nAnnée de naissance : ").append(profile("birth_year")).append("\nSexe biologique déclaré : ").append(profile("sex")).append("\nContexte digestif déclaré : ").append(profile("context")).append("\nTraitements/compléments déclarés : ").append(profile("treatments")).append("\n\nPASSAGES À LA SELLE\n");
        try(Cursor c=getReadableDatabase().rawQuery("SELECT day,bristol_types,difficulty,pain,incomplete,notes FROM stool ORDER BY day,id",null)) {while(c.moveToNext())b.append(c.getString(0)).append(" | Bristol ").append(c.getString(1)).append(" | difficulté ").append(c.getInt(2)).append("/5 | douleur ").append(c.getInt(3)).append("/5 | persistance ").append(c.getInt(4)).append("/5 | notes: ").append(c.getString(5)).append('\n');}
        b.append("\nJOURNAL ALIMENTAIRE (y compris les jours sans selle)\n");
        // Journal rows whose food is empty are skipped.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT day,food FROM journal WHERE food<>'' ORDER BY day",null)) {while(c.moveToNext())b.append(c.getString(0)).append(" | ").append(c.getString(1)).append('\n');}
        b.append("\nMESURES\n");
        try(Cursor c=getReadableDatabase().rawQuery("SELECT day,weight,waist,hip FROM measure ORDER BY day,id",null)) {while(c.moveToNext())b.append(c.getString(0)).append(" | poids: ").append(c.isNull(1)?"—":c.getDouble(1)).append(" kg | taille: ").append(c.isNull(2)?"—":c.getDouble(2)).append(" cm | hanches: ").append(c.isNull(3)?"—":c.getDouble(3)).append(" cm\n");}
        b.append("\nANALYSES IA PRÉCÉDENTES\n");
        // getCount is checked before the loop so an empty history still writes a placeholder line.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT day,period_label,content FROM ai_analysis ORDER BY id",null)) {if(c.getCount()==0)b.append("Aucune.\n");while(c.moveToNext())b.append("--- ").append(c.getString(0)).append(" · ").append(c.getString(1)).append(" ---\n").append(c.getString(2)).append("\n");}
        return b.toString();
    }

    public String exportJson() throws JSONException{
        // importJson checks the format tag and this version number; toString(2) indents the output
        // by two spaces.
        JSONObject out=new JSONObject();out.put("format","bristol-poo-backup");out.put("version",3);out.put("createdAt", Instant.now().toString());
        // Row ids are not exported, so an import assigns fresh ids.
        out.put("stools",tableToJson("SELECT day,bristol,bristol_types,difficulty,pain,incomplete,notes,created_at FROM stool ORDER BY day,id", new String[]{"day","bristol","bristol_types","difficulty","pain","incomplete","notes","created_at"}));
        out.put("journals",tableToJson("SELECT day,food,notes FROM journal ORDER BY day", new String[]{"day","food","notes"}));
        out.put("measures",tableToJson("SELECT day,weight,waist,hip FROM measure ORDER BY day,id", new String[]{"day","weight","waist","hip"}));
        out.put("profiles",tableToJson("SELECT profile_key,profile_value FROM profile ORDER BY profile_key", new String[]{"profile_key","profile_value"}));
        out.put("analyses",tableToJson("SELECT day,period_label,content,created_at FROM ai_analysis ORDER BY id", new String[]{"day","period_label","content","created_at"}));
        return out.toString(2);
    }

    private JSONArray tableToJson(String sql,String[] cols)throws JSONException{
        // cols must follow the SELECT column order, since cell i gets name cols[i]; the per-cell
        // type check keeps integers and reals as JSON numbers and turns NULL into JSONObject.NULL,
        // which importJson reads back through isNull.
        JSONArray array=new JSONArray();try(Cursor c=getReadableDatabase().rawQuery(sql,null)){while(c.moveToNext()){JSONObject o=new JSONObject();for(int i=0;i<cols.length;i++){if(c.isNull(i))o.put(cols[i],JSONObject.NULL);else if(c.getType(i)==Cursor.FIELD_TYPE_INTEGER)o.put(cols[i],c.getLong(i));else if(c.getType(i)==Cursor.FIELD_TYPE_FLOAT)o.put(cols[i],c.getDouble(i));else o.put(cols[i],c.getString(i));}array.put(o);}}return array;
    }

    // Replaces all data with the backup's content; returns the number of imported rows
    public int importJson(String json)throws JSONException{
        JSONObject root=new JSONObject(json);int version=root.optInt("version",0);
        // A missing version reads as 0 and is rejected, as is any value outside 1 to 3.
        if(!"bristol-poo-backup".equals(root.optString("format"))||version<1||version>3) throw new JSONException("Format de sauvegarde incompatible");
        // The first three arrays are required and getJSONArray throws if one is absent, while
        // profiles and analyses may be missing.
        JSONArray stools=root.getJSONArray("stools"),journals=root.getJSONArray("journals"),measures=root.getJSONArray("measures");
        JSONArray profiles=root.optJSONArray("profiles"),analyses=root.optJSONArray("analyses");
        // All deletes and inserts share one transaction, so any exception before
        // setTransactionSuccessful rolls back and the previous data remains; profile and analysis
        // rows are only cleared for version 3 backups.
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{db.delete("stool",null,null);db.delete("journal",null,null);db.delete("measure",null,null);if(version>=3){db.delete("profile",null,null);db.delete("ai_analysis",null,null);}
        // Older backups without bristol_types get the bristol value as text, and created_at is set
        // only when present so SQLite's default applies otherwise.
        for(int i=0;i<stools.length();i++){JSONObject o=stools.getJSONObject(i);ContentValues v=new ContentValues();int b=o.getInt("bristol");v.put("day",o.getString("day"));v.put("bristol",b);v.put("bristol_types",o.optString("bristol_types",String.valueOf(b)));v.put("difficulty",o.getInt("difficulty"));v.put("pain",o.getInt("pain"));v.put("incomplete",o.getInt("incomplete"));v.put("notes",o.optString("notes",""));if(!o.isNull("created_at"))v.put("created_at",o.getString("created_at"));db.insertOrThrow("stool",null,v);}
        for(int i=0;i<journals.length();i++){JSONObject o=journals.getJSONObject(i);ContentValues v=new ContentValues();v.put("day",o.getString("day"));v.put("food",o.optString("food",""));v.put("notes",o.optString("notes",""));db.insertOrThrow("journal",null,v);}
        for(int i=0;i<measures.length();i++){JSONObject o=measures.getJSONObject(i);ContentValues v=new ContentValues();v.put("day",o.getString("day"));putDouble(v,"weight",o);putDouble(v,"waist",o);putDouble(v,"hip",o);db.insertOrThrow("measure",null,v);}        
        if(profiles!=null)for(int i=0;i<profiles.length();i++){JSONObject o=profiles.getJSONObject(i);ContentValues v=new ContentValues();v.put("profile_key",o.getString("profile_key"));v.put("profile_value",o.optString("profile_value",""));db.insertOrThrow("profile",null,v);}        
        if(analyses!=null)for(int i=0;i<analyses.length();i++){JSONObject o=analyses.getJSONObject(i);ContentValues v=new ContentValues();v.put("day",o.getString("day"));v.put("period_label",o.optString("period_label",""));v.put("content",o.getString("content"));if(!o.isNull("created_at"))v.put("created_at",o.getString("created_at"));db.insertOrThrow("ai_analysis",null,v);}        
        // The result is the sum of the array lengths, for example 10 stools, 3 journal days, 2
        // measures, 5 profile keys and 1 analysis give 21.
        db.setTransactionSuccessful();return stools.length()+journals.length()+measures.length()+(profiles==null?0:profiles.length())+(analyses==null?0:analyses.length());}finally{db.endTransaction();}
    }
    /**
     * isNull is true for both a missing key and a JSON null, so either case leaves the column
     * NULL.
     */
    private void putDouble(ContentValues v,String k,JSONObject o)throws JSONException{if(!o.isNull(k))v.put(k,o.getDouble(k));}    
    // First listed Bristol type, 4 when it cannot be parsed
    private int firstType(String types){try{return Integer.parseInt(types.split(",")[0].trim());}catch(Exception e){return 4;}}
}
