package ds.cpuoverlay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.Phone;
import ds.cpuoverlay.model.LogDbHelper;
import ds.cpuoverlay.system.AppUtils;
import ds.cpuoverlay.ui.MainActivity;
import ds.cpuoverlay.ui.widget.CpuText;

/**
 * Drives CoolToolService through Phone. Each test starts from Phone.prepare and, even when it
 * fails, ends with Phone.stopServices.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // This runs before prefs is read, so prefs is taken after Phone has set up the app for
        // this test.
        Phone.prepare();
        prefs = App.cpuoverlayPrefs();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stopServices();
    }

    /**
     * Starts the service the way the app does, then returns the instance Phone built for that
     * start request.
     */
    private CoolToolService start() {
        AppUtils.startCoolToolService(Phone.app());
        return Phone.startRequested();
    }

    private String text(CoolToolService service) throws ReflectiveOperationException {
        return Phone.cpuText(service).getText().toString();
    }

    private WindowManager.LayoutParams position(CoolToolService service) throws ReflectiveOperationException {
        // layoutParams is private to CoolToolService and is read here by name, so renaming that
        // field makes these tests throw NoSuchFieldException.
        java.lang.reflect.Field field = CoolToolService.class.getDeclaredField("layoutParams");
        field.setAccessible(true);
        return (WindowManager.LayoutParams) field.get(service);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, and the last argument is the meta
        // state, so there are no modifier keys.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void panelShowsTheEnabledLabelsReadOnThisMachine() throws Exception {
        // The regex below turns this file's "45123" into "45": the lazy prefix and greedy (\d+)
        // leave exactly three digits for \d{3}, and "$1" keeps the rest, so the panel shows C1:45.
        File file = File.createTempFile("sensor", ".txt");
        Files.write(file.toPath(), "temp 45123\n".getBytes());
        // the first start loads the preset's settings; then the person sets these
        Phone.openSettings();
        prefs.edit().putBoolean("altRamMode", false).putBoolean("showTime", true).putBoolean("showNet", true)
                .putBoolean("showKbps", true).putBoolean("networkType", true).putBoolean("showCustomLabel1", true)
                .putString("customLabelPath1", file.getPath()).putString("customLabelRegex1", ".*?(\\d+)\\d{3}.*")
                .putString("customLabelReplacement1", "$1").putBoolean("cpuPlate", true).putInt("backDraw", 0)
                .putBoolean("showGps", true).putBoolean("showCustomLabel3", true).putString("customLabelReplacement3", OverlayConstants.valueReplacements[2]).commit();

        // the device's traffic counters, growing while the overlay samples
        ShadowTrafficStats.setMobileRxBytes(5_000_000);
        // Upload stays at 1,000,000 bytes; only download grows.
        ShadowTrafficStats.setMobileTxBytes(1_000_000);
        CoolToolService service = start();
        for (int i = 1; i <= 8; i++) {
            // Download grows 200,000 bytes per 500 ms sample, that is 400,000 bytes/s across eight
            // samples (4 s), so both traffic labels must show a nonzero figure.
            ShadowTrafficStats.setMobileRxBytes(5_000_000 + i * 200_000);
            Phone.sample(500);
        }

        String text = text(service);
        // (?s) lets "." match line breaks, so each pattern holds wherever its label falls in the
        // panel text.
        assertTrue(text, text.matches("(?s).*CPU:\\d+%.*"));
        assertTrue(text, text.matches("(?s).*M:[1-9]\\d*MB.*"));
        assertTrue(text, text.contains("B:+76%"));
        assertTrue(text, text.matches("(?s).*\\d\\d:\\d\\d .*"));
        assertTrue(text, text.matches("(?s).*n:[1-9]\\d*.*"));
        assertTrue(text, text.matches("(?s).*N:[1-9].*"));
        assertTrue(text, text.contains("C1:45"));
        // Label 3 gets only a replacement, with no path or regex, and must still show three
        // bracketed numbers.
        assertTrue(text, text.matches("(?s).*C3:\\[\\d+;\\d+;\\d+\\].*"));
        // networkType is on, so one of the names in R.array.connection_types must appear.
        assertTrue(text, Arrays.stream(Phone.app().getResources().getStringArray(R.array.connection_types)).anyMatch(text::contains));
        CpuText cpuText = Phone.cpuText(service);
        assertTrue(cpuText.enabledItems[0]);
        assertFalse(cpuText.history.isEmpty());
        assertEquals(View.VISIBLE, cpuText.getVisibility());
    }

    @Test
    public void settingsBroadcastReappliesTheSettings() throws Exception {
        CoolToolService service = start();
        Phone.sample(2000);
        assertTrue(text(service).contains("CPU:"));
        float size = Phone.cpuText(service).getTextSize();

        // showCpu and size are changed only in prefs; the service sees them only after the
        // broadcast below.
        prefs.edit().putBoolean("showCpu", false).putInt("size", 12).commit();
        Phone.app().sendBroadcast(new Intent("cooltool_intent"));
        Phone.sample(2000);
        assertFalse(text(service).contains("CPU:"));
        // Expects size 12 to give larger text than the size the overlay started with.
        assertTrue(Phone.cpuText(service).getTextSize() > size);

        // the battery-current graph with the volume bar: the sound redraws it before its first sample
        shadowOf(Phone.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The audio plate samples only with RECORD_AUDIO granted, so the grant comes first.
        prefs.edit().putInt("backDraw", 9).putBoolean("audioPlate", true).commit();
        Phone.app().sendBroadcast(new Intent("cooltool_intent"));
        Phone.sample(1000);
        assertFalse(Phone.cpuText(service).history.isEmpty());
        // Stops the sampling the volume bar started before tearDown runs.
        Phone.cpuText(service).stopSampling();
    }

    @Test
    public void dpadMovesThePanelAndKeepsItOnScreen() throws Exception {
        CoolToolService service = start();
        Phone.sample(500);
        View panel = Phone.panel(service);
        // Velocities of -3000 push past the top-left corner, so the position is clamped to 0,0.
        // isDriving is false, so this move is the one saved.
        Phone.app().sendBroadcast(new Intent("dpad_intent").putExtra("xV", -3000).putExtra("yV", -3000).putExtra("isDriving", false));
        Phone.idle(100);
        assertEquals(0, position(service).x);
        assertEquals(0, position(service).y);

        // 300,000 pushes past the right edge, so x is clamped to screen width minus panel width
        // and the panel stays fully on screen.
        Phone.app().sendBroadcast(new Intent("dpad_intent").putExtra("xV", 300000).putExtra("yV", 0).putExtra("isDriving", true));
        Phone.idle(100);
        int screenWidth = Phone.app().getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth - panel.getWidth(), position(service).x);
        // only a move that is not driving is saved
        assertEquals(0, prefs.getInt("xCoord", -1));
    }

    @Test
    public void draggingSnapsToAnEdgeAndThePositionIsKeptPerOrientation() throws Exception {
        prefs.edit().putBoolean("dnd", true).commit();
        CoolToolService service = start();
        Phone.sample(500);
        View panel = Phone.panel(service);
        // The finger is at the panel's centre, so the left edge is the touch x minus half the
        // width. A touch at 100 + half puts the left edge at 100.
        int half = panel.getWidth() / 2;

        service.onPanelTouch(panel, touch(MotionEvent.ACTION_DOWN, 100 + half, 200));
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_UP, 100 + half, 200));
        assertEquals(100, prefs.getInt("xCoord", -1));

        // 5 px inside the 20 dp snap distance. The pixel count follows density: at density 2 this
        // is 40 - 5 = 35 px.
        int nearEdge = AppUtils.dpToPx(Phone.app(), 20) - 5;
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_DOWN, nearEdge + half, 200));
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_MOVE, nearEdge + half, 200));
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_UP, nearEdge + half, 200));
        assertEquals(0, position(service).x);
        assertEquals(0, prefs.getInt("xCoord", -1));

        // xCoord2/yCoord2 hold the landscape position, separate from the portrait xCoord/yCoord.
        prefs.edit().putInt("xCoord2", 50).putInt("yCoord2", 60).commit();
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = Phone.app().getResources().getConfiguration();
        // The configuration change is delivered by hand. Changing the qualifiers alone does not
        // call the service.
        service.onConfigurationChanged(landscape);
        assertEquals(50, position(service).x);
        assertEquals(60, position(service).y);
    }

    @Test
    public void doubleTapOpensTheSettingsAndLongTapTheMenu() throws Exception {
        App.running = false;
        CoolToolService service = start();
        Phone.sample(500);
        View panel = Phone.panel(service);

        service.onPanelTouch(panel, touch(MotionEvent.ACTION_DOWN, 10, 10));
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_UP, 10, 10));
        // The second DOWN of a double tap opens the settings before its UP arrives.
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_DOWN, 10, 10));
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_UP, 10, 10));

        // Lets real time pass so the next DOWN is not taken as part of the earlier taps. The 1000
        // ms sample then holds it long enough for the long tap.
        Thread.sleep(400);
        service.onPanelTouch(panel, touch(MotionEvent.ACTION_DOWN, 10, 10));
        Phone.sample(1000);
        PopupMenu menu = service.longTapMenu;
        assertNotNull(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu());
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();

        click.onMenuItemClick(menu.getMenu().findItem(R.id.menu_toggle_top));
        assertTrue(prefs.getBoolean("showProcess", false));

        CpuText cpuText = Phone.cpuText(service);
        int back = cpuText.backColor;
        // The first toggle makes the background fully transparent; the second must restore the
        // exact earlier colour.
        click.onMenuItemClick(menu.getMenu().findItem(R.id.menu_toggle_transparency));
        assertEquals(0, Color.alpha(cpuText.backColor));
        click.onMenuItemClick(menu.getMenu().findItem(R.id.menu_toggle_transparency));
        assertEquals(back, cpuText.backColor);

        click.onMenuItemClick(menu.getMenu().findItem(R.id.menu_settings));
        assertEquals(MainActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffStopsSamplingUnlessLoggingAndStoppingRemovesThePanel() throws Exception {
        AppUtils.startCoolToolService(Phone.app());
        // Built through a controller rather than start(), so the test can destroy the service
        // itself. Flags are 0 and the start id is 1.
        ServiceController<CoolToolService> controller = Phone.create(shadowOf(Phone.app()).getNextStartedService()).startCommand(0, 1);
        CoolToolService service = controller.get();
        Phone.idle(100);
        CpuText cpuText = Phone.cpuText(service);

        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle(100);
        assertTrue(cpuText.executor.isShutdown());
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Phone.idle(100);
        assertFalse(cpuText.executor.isShutdown());

        // With forceRefresh set, screen off must leave the executor running.
        cpuText.forceRefresh = true;
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle(100);
        assertFalse(cpuText.executor.isShutdown());

        View panel = Phone.panel(service);
        controller.destroy();
        // The panel is checked only after 600 ms of idling past destroy.
        Phone.idle(600);
        assertFalse(panel.isAttachedToWindow());
    }

    @Test
    public void notificationOpensTheSettingsOrStaysBare() throws Exception {
        prefs.edit().putBoolean("notification", true).commit();
        CoolToolService service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        prefs.edit().putBoolean("notification", false).commit();
        // Created with no start intent. With notifications off, the foreground notification has no
        // content intent.
        CoolToolService bare = Phone.create(null).get();
        assertNull(shadowOf(bare).getLastForegroundNotification().contentIntent);
    }

    @Test
    public void loggingWritesAveragedRowsOncePerInterval() throws Exception {
        prefs.edit().putBoolean("debug", true).commit();
        CoolToolService service = start();
        // With a one-second interval, 3.5 s of sampling gives one to three rows, depending on
        // where the first write falls.
        Phone.cpuText(service).refreshSeconds = 1;
        Phone.sample(3500);

        SQLiteDatabase db = new LogDbHelper(Phone.app()).getReadableDatabase();
        try (Cursor c = db.query("Log", new String[]{"Time", "CPU", "RAM", "Battery"}, null, null, null, null, null)) {
            assertTrue(c.getCount() >= 1 && c.getCount() <= 3);
            c.moveToFirst();
            assertTrue(c.getLong(0) > 0);
            // Battery is stored as text. It matches the 76 the panel shows as B:+76%.
            assertEquals("76", c.getString(3));
        }
    }

    @Test
    public void exclusionModesFadeThePanel() throws Exception {
        // Listed by package name in the blacklist prefs.
        App.blacklistPrefs().edit().putBoolean("com.example.game", true).commit();
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.example.game", 1, null);
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = Phone.app().getSystemService(ActivityManager.class);

        prefs.edit().putInt("exclusionMode", 1).commit();
        shadowOf(am).setProcesses(Collections.singletonList(game));
        CoolToolService service = start();
        Phone.sample(2000);
        // Mode 1 fades the panel to alpha 0.05 while a listed app is in the foreground.
        assertEquals(0.05f, Phone.cpuText(service).getAlpha(), 0.001);

        // the app's own process is always there
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo("ds.cooltool", 2, null)));
        Phone.sample(2000);
        assertEquals(1f, Phone.cpuText(service).getAlpha(), 0.001);

        // Mode 2 fades the panel in the case mode 1 leaves at full alpha: only the app's own
        // process running.
        prefs.edit().putInt("exclusionMode", 2).commit();
        Phone.app().sendBroadcast(new Intent("cooltool_intent"));
        Phone.sample(2000);
        assertEquals(0.05f, Phone.cpuText(service).getAlpha(), 0.001);
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutostart() {
        prefs.edit().putBoolean("autostart", false).commit();
        // With autostart off, boot must start nothing.
        new BootReceiver().onReceive(Phone.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(Phone.app()).getNextStartedService());

        prefs.edit().putBoolean("autostart", true).commit();
        new BootReceiver().onReceive(Phone.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CoolToolService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }
}
