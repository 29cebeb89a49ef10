/*
 * Owns the SQLite file cpuoverlay.db at schema version 2, which holds one Log table of text
 * columns. A fresh database gets all columns, IO included, from onCreate, while a version 1
 * database gains the IO column in onUpgrade.
 */
package ds.cpuoverlay.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ds.cooltool.R;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.ui.ActivityMessenger;

public class LogDbHelper extends SQLiteOpenHelper implements OverlayConstants {

    Context context;

    public LogDbHelper(Context context) {
        super(context, "cpuoverlay.db", null, 2);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the log table
        try {
            db.execSQL("CREATE TABLE Log "
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,Time TEXT,"
                    + "CPU TEXT,Freq TEXT,RAM TEXT,Traffic TEXT,Battery TEXT,Temperature TEXT,Current TEXT,"
                    + "WiFi TEXT,GSM TEXT,IO TEXT);"); // v2
        } catch (Exception ex) {
            // A failed create is logged and reported to the user, but the exception is not
            // rethrown.
            Log.e("Error", "Unable to create the table");
            ActivityMessenger.getInstance().showMessage(context.getString(R.string.write_to_db_failed), false);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 2
        if (newVersion == 2 && oldVersion == 1) {
            // Only the step from version 1 to 2 is handled; any other version pair leaves the
            // schema unchanged.
            db.execSQL("ALTER TABLE Log ADD COLUMN IO TEXT;");
        }
    }

}
