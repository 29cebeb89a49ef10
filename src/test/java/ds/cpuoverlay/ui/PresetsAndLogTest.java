package ds.cpuoverlay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.achartengine.GraphicalActivity;
import org.achartengine.chart.TimeChart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.Phone;
import ds.cpuoverlay.model.LogDbHelper;
import ds.cpuoverlay.preset.PresetLoader;
import ds.cpuoverlay.preset.PresetStorage;
import ds.cpuoverlay.preset.ResultNotifier;

@RunWith(RobolectricTestRunner.class)
public class PresetsAndLogTest {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 3600_000L;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Phone.prepare();
        prefs = App.cpuoverlayPrefs();
    }

    /** Lets the app's background tasks finish and their results arrive. */
    private static void settle() throws InterruptedException {
        // 750 ms of sampling; the waits below rely on it being enough.
        Phone.sample(750);
    }

    /**
     * Inserts one row with only Time and one other column. Time is now minus age ms, so a smaller
     * age is a newer row. The row is written through its own connection, which is closed
     * afterwards.
     */
    private static void log(long age, String column, long value) {
        SQLiteDatabase db = new LogDbHelper(Phone.app()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("Time", System.currentTimeMillis() - age);
        row.put(column, value);
        db.insert("Log", null, row);
        db.close();
    }

    private static CheckBox showFreq(MainActivity activity) throws ReflectiveOperationException {
        // showFreqCheck is read by name, so renaming that field in MainActivity breaks these
        // tests.
        return Phone.field(activity, "showFreqCheck");
    }

    @Test
    public void presetsKeepTheirOwnSettings() throws Exception {
        MainActivity activity = Phone.openSettings();
        showFreq(activity).setChecked(true);
        Spinner presets = Phone.field(activity, "presetsSpinner");

        // Switching to preset 1 writes the current settings to cpuoverlay0.xml, then loads preset
        // 1, which has showFreq off.
        presets.setSelection(1);
        settle();
        assertEquals(1, prefs.getInt("preset", 0));
        assertFalse(showFreq(activity).isChecked());
        assertTrue(new File(PresetStorage.getInstance().getPresetDir(), "cpuoverlay0.xml").exists());

        presets.setSelection(0);
        settle();
        assertEquals(0, prefs.getInt("preset", 1));
        assertTrue(showFreq(activity).isChecked());

        // edits each followed at once by a switch, the presets' files of one size: each switch
        // loads the chosen preset, as its last edit left it
        EditText bandwidth = Phone.field(activity, "bandwidthEdit");
        showFreq(activity).setChecked(false);
        String left = null;
        // Edits 11, 22, 33 and 44 go with switches to presets 1, 0, 1, 0. Each switch must load
        // the value typed one step earlier: step 1 types 22, switches to 0 and must find 11.
        for (int step = 0; step < 4; step++) {
            String edit = String.valueOf(11 * (step + 1));
            bandwidth.setText(edit);
            presets.setSelection((step + 1) % 2);
            settle();
            if (left != null) {
                assertEquals(left, bandwidth.getText().toString());
                assertEquals(Integer.parseInt(left), prefs.getInt("netBandwidth", 0));
            }
            left = edit;
        }

        showFreq(activity).setChecked(false);
        activity.onBtn2(null);
        settle();
        assertTrue(activity.isFinishing());
        // showFreq was unchecked just before closing, and it must still be off after this reapply.
        PresetStorage.getInstance().applyPreset(activity, -1, done -> { });
        settle();
        assertFalse(prefs.getBoolean("showFreq", true));
    }

    @Test
    public void backupAndRestoreBringTheSettingsBack() throws Exception {
        MainActivity activity = Phone.openSettings();
        showFreq(activity).setChecked(true);
        activity.onBackupButton(null);
        settle();
        assertEquals(activity.getString(R.string.success), Phone.message(activity));

        showFreq(activity).setChecked(false);
        activity.onRestoreButton(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(prefs.getBoolean("showFreq", false));
        assertTrue(showFreq(activity).isChecked());
    }

    @Test
    public void loaderReportsItsResultCodes() throws Exception {
        // a device that gives no ANDROID_ID is offered no backup
        android.provider.Settings.Secure.putString(Phone.app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, null);
        MainActivity offline = Phone.openSettings();
        ((ViewPager) Phone.field(offline, "pager")).setCurrentItem(5);
        assertEquals(android.view.View.GONE, offline.findViewById(R.id.backupButton).getVisibility());
        // a device that has stored nothing
        android.provider.Settings.Secure.putString(Phone.app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0badc0de12345678");
        MainActivity activity = Phone.openSettings();
        List<Integer> codes = new ArrayList<>();
        // Loading slot 1 from an empty store reports 2. The unknown action 9 is reported back as
        // 9.
        new PresetLoader().start(1, codes::add);
        settle();
        new PresetLoader().start(9, codes::add);
        settle();
        assertEquals(List.of(2, 9), codes);

        // A backup from slot 0 succeeds with 0. Both failing cases after it report 4.
        new PresetLoader().start(0, codes::add);
        settle();
        // a preset file that cannot be read is not backed up
        new File(PresetStorage.getInstance().getPresetDir(), "cpuoverlay1.xml").mkdirs();
        new PresetLoader().start(0, codes::add);
        settle();
        // a slot file that cannot be written
        new File(PresetStorage.getInstance().getPresetDir(), "cpuoverlay0.xml").delete();
        new File(PresetStorage.getInstance().getPresetDir(), "cpuoverlay0.xml").mkdirs();
        new PresetLoader().start(1, codes::add);
        settle();
        assertEquals(List.of(2, 9, 0, 4, 4), codes);

        // The index is the result code. -1 marks code 1, which is not checked.
        int[] messages = {R.string.success, -1, R.string.backup_not_found, R.string.timeout, R.string.io_error};
        for (int code = 0; code < messages.length; code++) {
            if (messages[code] == -1) continue;
            ResultNotifier.showResult(code);
            assertEquals(activity.getString(messages[code]), Phone.message(activity));
        }
        // Any code without a message of its own shows the generic failure text.
        ResultNotifier.showResult(9);
        assertEquals(activity.getString(R.string.fail), Phone.message(activity));
    }

    @Test
    public void logPageTotalsTrafficAndCanBeEmptied() throws Exception {
        // Totals are in KB, each wider span adding the older rows. The hour is 2048 B = 2, the day
        // adds 4096 for 6, the week adds 8192 for 14, the month adds 16384 for 30, and all time
        // adds 32768 for 62.
        log(HOUR / 2, "Traffic", 2048);
        log(5 * HOUR, "Traffic", 4096);
        log(72 * HOUR, "Traffic", 8192);
        log(20 * 24 * HOUR, "Traffic", 16384);
        log(60 * 24 * HOUR, "Traffic", 32768);
        MainActivity activity = Phone.openSettings();
        ViewPager pager = Phone.field(activity, "pager");
        // The last page is the log page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        settle();
        int[] ids = {R.id.statHourText, R.id.statDayText, R.id.statWeekText, R.id.statMonthText, R.id.statTotalText};
        String[] totals = {"2", "6", "14", "30", "62"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(totals[i], ((TextView) activity.findViewById(ids[i])).getText().toString());

        activity.onStatsButton(null);
        Intent stats = shadowOf(activity).getNextStartedActivity();
        LogActivity logScreen = Robolectric.buildActivity(LogActivity.class, stats).setup().get();
        ListView rows = (ListView) ((android.view.ViewGroup) logScreen.findViewById(android.R.id.content)).getChildAt(0);
        // One list row for each of the five logged rows.
        assertEquals(5, rows.getAdapter().getCount());

        activity.onDeleteLogButton(null);
        assertEquals(activity.getString(R.string.database_deleted), Phone.message(activity));
        SQLiteDatabase db = new LogDbHelper(Phone.app()).getReadableDatabase();
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "Log"));
        db.close();
    }

    @Test
    public void chartMenuOpensTheColumnsChart() throws Exception {
        MainActivity activity = Phone.openSettings();
        RoboMenuItem cpu = new RoboMenuItem(R.id.im_cpu_chart);
        cpu.setTitle("CPU");
        activity.onContextItemSelected(cpu);
        settle();
        // With no rows, the chart is not opened and a message is shown instead.
        assertEquals(activity.getString(R.string.database_is_empty_or_corrupted), Phone.message(activity));

        log(2 * HOUR, "CPU", 40);
        log(HOUR, "CPU", 70);
        log(2 * HOUR, "RAM", 900);
        log(HOUR, "RAM", 1500);
        activity.onContextItemSelected(cpu);
        settle();
        Intent chart = shadowOf(activity).getNextStartedActivity();
        TimeChart cpuChart = (TimeChart) chart.getSerializableExtra("chart");
        assertEquals("%", cpuChart.renderer.yTitle);
        // initialRange is {minX, maxX, minY, maxY}. CPU's y axis is fixed at 100, while RAM's runs
        // from 0 to its largest value, 1500.
        assertEquals(100, cpuChart.renderer.initialRange[3], 0);
        assertEquals(4, cpuChart.dataset.series.get(0).values.size());
        // Checks that the serialized chart can be rebuilt and shown.
        Robolectric.buildActivity(GraphicalActivity.class, chart).setup();

        RoboMenuItem ram = new RoboMenuItem(R.id.im_ram_chart);
        ram.setTitle("RAM");
        activity.onContextItemSelected(ram);
        settle();
        TimeChart ramChart = (TimeChart) shadowOf(activity).getNextStartedActivity().getSerializableExtra("chart");
        assertEquals("MB", ramChart.renderer.yTitle);
        assertEquals(0, ramChart.renderer.initialRange[2], 0);
        assertEquals(1500, ramChart.renderer.initialRange[3], 0);
    }
}
