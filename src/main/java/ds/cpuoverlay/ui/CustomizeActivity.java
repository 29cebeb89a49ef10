package ds.cpuoverlay.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.OverlayConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits each label's prefix, postfix and place in the order, and the three custom labels' path,
 * regex and replacement; leaving stores them and tells the overlay that the labels changed.
 */
public class CustomizeActivity extends BaseActivity implements OverlayConstants {

    private static final String DEFAULT_ORDER = "3 7 0 1 2 8 6 4 5 10 11 9 12 13 14 15 16 17 18 19";
    private static final String[] CUSTOM_KEYS = {"customLabelPath", "customLabelRegex", "customLabelReplacement"};

    private final List<Integer> order = new ArrayList<>();
    private final LinearLayout[] rows = new LinearLayout[labelCount];
    private final EditText[] prefixes = new EditText[labelCount];
    private final EditText[] postfixes = new EditText[labelCount];
    private final EditText[][] customFields = new EditText[3][3];
    private LinearLayout labelList;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = App.cpuoverlayPrefs();
        String[] saved = prefs.getString("labelsOrder", DEFAULT_ORDER).split(" ");
        if (saved.length != labelCount)
            saved = DEFAULT_ORDER.split(" ");
        for (String s : saved)
            order.add(Integer.parseInt(s));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        labelList = new LinearLayout(this);
        labelList.setOrientation(LinearLayout.VERTICAL);
        content.addView(labelList);

        for (int i = 0; i < labelCount; i++) {
            final int label = i;
            rows[i] = new LinearLayout(this);
            TextView name = new TextView(this);
            name.setText(String.valueOf(i + 1));
            prefixes[i] = field(R.string.prefix, prefs.getString("prefix" + i, labels[i]));
            postfixes[i] = field(R.string.postfix, prefs.getString("postfix" + i, units[i]));
            Button up = new Button(this);
            up.setText(R.string.move_up);
            up.setOnClickListener(v -> moveUp(label));
            rows[i].addView(name);
            rows[i].addView(prefixes[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rows[i].addView(postfixes[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rows[i].addView(up);
        }
        showOrder();

        String[][] choices = {OverlayConstants.sysFiles, OverlayConstants.valuePatterns, OverlayConstants.valueReplacements};
        int[] hints = {R.string.path, R.string.regex, R.string.replacement};
        for (int c = 0; c < 3; c++) {
            TextView title = new TextView(this);
            title.setText(labels[15 + c]);
            content.addView(title);
            Spinner[] spinners = new Spinner[3];
            for (int f = 0; f < 3; f++) {
                String fallback = f == 0 ? sysFiles[c] : f == 1 ? valuePatterns[c] : "$1";
                customFields[c][f] = field(hints[f], prefs.getString(CUSTOM_KEYS[f] + (c + 1), fallback));
                List<String> entries = new ArrayList<>();
                entries.add(getString(R.string.pick));
                entries.addAll(Arrays.asList(choices[f]));
                spinners[f] = new Spinner(this);
                spinners[f].setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries));
                LinearLayout row = new LinearLayout(this);
                row.addView(customFields[c][f], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
                row.addView(spinners[f], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                content.addView(row);
            }
            SpinnerFillListener fill = new SpinnerFillListener(this, spinners[0], customFields[c][0],
                    spinners[1], customFields[c][1], spinners[2], customFields[c][2]);
            for (Spinner s : spinners)
                s.setOnItemSelectedListener(fill);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
        setTitle(R.string.customize);
        // leaving always stores the edits (onPause)
        setResult(RESULT_OK);
    }

    private EditText field(int hint, String text) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setSingleLine();
        edit.setText(text);
        return edit;
    }

    private void showOrder() {
        labelList.removeAllViews();
        for (int label : order)
            labelList.addView(rows[label]);
    }

    void moveUp(int label) {
        int pos = order.indexOf(label);
        if (pos > 0) {
            order.set(pos, order.get(pos - 1));
            order.set(pos - 1, label);
            showOrder();
        }
    }

    /** Stores the edits: however the screen is left, it is paused first. */
    @Override
    protected void onPause() {
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < labelCount; i++) {
            e.putString("prefix" + i, prefixes[i].getText().toString());
            e.putString("postfix" + i, postfixes[i].getText().toString());
        }
        e.putString("labelsOrder", TextUtils.join(" ", order));
        for (int c = 0; c < 3; c++)
            for (int f = 0; f < 3; f++)
                e.putString(CUSTOM_KEYS[f] + (c + 1), customFields[c][f].getText().toString());
        e.putBoolean("labelsChanged", true);
        e.commit();
        super.onPause();
    }
}
