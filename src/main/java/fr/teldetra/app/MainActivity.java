package fr.teldetra.app;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    TransitDb db;

    // Opening the database at start creates the schema, or upgrades an older one.
    @Override protected void onCreate(Bundle b){ super.onCreate(b); db=new TransitDb(this); db.getWritableDatabase(); }
}
