/*
 * Launches MainActivity under Robolectric and checks that starting it opens the database at
 * version 3 with all five tables present.
 */
package fr.teldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup drives the activity through onCreate, which opens the database, and returns the
     * activity's TransitDb for other tests to reuse.
     */
    static TransitDb launch(){ return Robolectric.buildActivity(MainActivity.class).setup().get().db; }

    @Test public void startCreatesTheFiveTables(){
        SQLiteDatabase db=launch().getReadableDatabase();
        assertTrue(db.isOpen());
        assertEquals(3,db.getVersion());
        try(Cursor c=db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('stool','journal','measure','profile','ai_analysis')",null)){
            c.moveToFirst();assertEquals(5,c.getInt(0));
        }
    }
}
