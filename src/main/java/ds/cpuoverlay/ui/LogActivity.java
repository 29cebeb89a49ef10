package ds.cpuoverlay.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ds.cooltool.R;
import ds.cpuoverlay.model.LogDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rows of the Log table, newest first: the time and each logged value.
 */
public class LogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        LogDbHelper helper = new LogDbHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.query("Log", null, null, null, null, null, "_id DESC")) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder(DateFormat.format("dd.MM kk:mm:ss", c.getLong(c.getColumnIndex("Time"))));
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    if (!name.equals("_id") && !name.equals("Time") && !c.isNull(i))
                        sb.append("  ").append(name).append(": ").append(c.getString(i));
                }
                rows.add(sb.toString());
            }
        } finally {
            db.close();
            helper.close();
        }

        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.database_is_empty_or_corrupted);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(rows.isEmpty() ? empty : list);
    }
}
