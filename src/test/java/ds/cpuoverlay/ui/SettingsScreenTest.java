package ds.cpuoverlay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionDeniedResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.Phone;
import ds.cpuoverlay.model.ThemeManager;
import ds.cpuoverlay.service.CoolToolService;
import ds.cpuoverlay.ui.widget.ColorSpotView;
import ds.cpuoverlay.ui.widget.Joystick;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Phone.prepare();
        prefs = App.cpuoverlayPrefs();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stopServices();
    }

    private static Intent nextActivity() {
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    /**
     * A fixed phone-size screen and native graphics give real text layout and window sizes to
     * measure.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartShowsAboutOnceAndAppliesThePreset() {
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Phone.idle(500);
        // Other dialogs may be shown too, so the about dialog is found by its text view.
        Dialog about = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.aboutText) != null).findFirst().get();
        TextView text = about.findViewById(R.id.aboutText);
        assertTrue(text.getText().toString(), text.getText().toString().contains(OverlayConstants.cooltoolStoreUrls[1]));
        // the whole text is laid out (a scroll away where the window is shorter), and OK can be seen
        assertTrue(text.getHeight() >= text.getLayout().getHeight());
        View ok = about.findViewById(R.id.aboutOK);
        int[] at = new int[2];
        ok.getLocationInWindow(at);
        assertTrue(ok.getHeight() > 0 && at[1] + ok.getHeight() <= about.getWindow().getDecorView().getHeight());
        // The preset is already stored before OK is tapped.
        assertTrue(prefs.contains("preset"));
        ok.performClick();
        assertFalse(about.isShowing());

        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Phone.idle(500);
        // A second launch must show no dialog, so the about text appears once.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reopensOnTheLastPageWithItsTabInView() {
        Phone.openSettings().<ViewPager>findViewById(R.id.pager).setCurrentItem(5);
        MainActivity again = Phone.openSettings();
        assertEquals(5, again.<ViewPager>findViewById(R.id.pager).getCurrentItem());
        HorizontalScrollView strip = again.findViewById(R.id.indicator);
        View tab = ((ViewGroup) strip.getChildAt(0)).getChildAt(5);
        assertTrue(tab.isSelected());
        // The selected tab must lie wholly inside the strip's visible scroll window.
        assertTrue(tab.getLeft() >= strip.getScrollX() && tab.getRight() <= strip.getScrollX() + strip.getWidth());
    }

    @Test
    public void settingsAreSavedLoadedBackAndBroadcastToTheService() throws Exception {
        MainActivity activity = Phone.openSettings();
        // Settings are broadcast only to a service reported as running.
        Phone.reportRunning(true);
        CheckBox showFreq = Phone.field(activity, "showFreqCheck");
        showFreq.setChecked(true);
        assertTrue(prefs.getBoolean("showFreq", false));
        assertTrue(shadowOf(Phone.app()).getBroadcastIntents().stream().anyMatch(i -> "cooltool_intent".equals(i.getAction())));

        EditText bandwidth = Phone.field(activity, "bandwidthEdit");
        // Empty input and a value past Integer.MAX_VALUE (2,147,483,647) are both ignored, so 80
        // stays.
        bandwidth.setText("80");
        bandwidth.setText("");
        bandwidth.setText("99999999999");
        assertEquals(80, prefs.getInt("netBandwidth", 0));

        // a key moves a seek bar that no finger has touched yet
        SeekBar size = Phone.field(activity, "sizeSeek");
        // One DPAD_RIGHT press must move the bar by exactly one step.
        int grown = size.getProgress() + 1;
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(grown, size.getProgress());

        MainActivity again = Phone.openSettings();
        assertTrue(((CheckBox) Phone.field(again, "showFreqCheck")).isChecked());
        assertEquals("80", ((EditText) Phone.field(again, "bandwidthEdit")).getText().toString());
    }

    @Test
    public void menuStartsAndStopsTheServiceAndAsksForTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Phone.openSettings();
        shadowOf(activity).clickMenuItem(R.id.im_toggleService);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertNull(shadowOf(Phone.app()).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The service starts once the permission is held, even though the permission screen
        // returned RESULT_CANCELED.
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(CoolToolService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        Phone.reportRunning(true);
        shadowOf(activity).clickMenuItem(R.id.im_toggleService);
        assertEquals(CoolToolService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void themesSwitchAndOnlyTheCustomThemeTakesPlateEdits() throws Exception {
        MainActivity activity = Phone.openSettings();
        Spinner themes = Phone.field(activity, "themeSpinner");
        // Theme 1 is a preset theme: it refuses plate colour edits but allows label colours.
        themes.setSelection(1);
        Phone.idle(100);
        assertEquals(1, prefs.getInt("themePos", 0));
        assertEquals(1, ThemeManager.getCurrentTheme().themeIndex);

        ColorSpotView[] plates = Phone.field(activity, "plateColorSpots");
        activity.onColorSpotClick(plates[0]);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        assertEquals(activity.getString(R.string.switch_to_custom_theme), Phone.message(activity));

        ColorSpotView[] labels = Phone.field(activity, "labelColorSpots");
        activity.onColorSpotClick(labels[0]);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        ShadowDialog.getLatestDialog().dismiss();

        ((View) Phone.field(activity, "modifyThemeButton")).performClick();
        // Modify switches to theme 7, the custom theme, and only there do plate edits reach prefs.
        assertEquals(7, prefs.getInt("themePos", 0));
        activity.onColorSpotClick(plates[0]);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertEquals(plates[0].getColor(), prefs.getInt("0colorPlate", 0));
    }

    @Test
    public void customizedLabelsReachTheRunningOverlay() throws Exception {
        MainActivity activity = Phone.openSettings();
        CoolToolService service = Phone.startFromMenu(activity);
        activity.onCustomizeClick(null);
        Intent customize = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<CustomizeActivity> controller = Robolectric.buildActivity(CustomizeActivity.class, customize).setup();
        CustomizeActivity screen = controller.get();
        ((EditText[]) Phone.field(screen, "prefixes"))[0].setText("Load ");
        screen.moveUp(0);
        // left with back: the system finishes it without a call to its finish()
        screen.onBackPressed();
        controller.pause().stop().destroy();
        // Leaving with back must still report RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(activity).receiveResult(customize, android.app.Activity.RESULT_OK, null);
        Phone.sample(1500);
        String text = Phone.cpuText(service).getText().toString();
        assertTrue(text, text.contains("Load "));
        assertTrue(prefs.getString("labelsOrder", "").startsWith("3 0 7"));
    }

    @Test
    public void deniedPermissionsUncheckTheirFeatures() throws Exception {
        MainActivity activity = Phone.openSettings();
        activity.gpsCheck.setChecked(true);
        activity.cellPlateCheck.setChecked(true);
        activity.audioPlateCheck.setChecked(true);

        // MultiplePermissionsReport has no public constructor or adder, so reflection builds a
        // report with three permanently denied permissions.
        Constructor<MultiplePermissionsReport> make = MultiplePermissionsReport.class.getDeclaredConstructor();
        make.setAccessible(true);
        MultiplePermissionsReport report = make.newInstance();
        Method deny = MultiplePermissionsReport.class.getDeclaredMethod("addDeniedPermissionResponse", PermissionDeniedResponse.class);
        deny.setAccessible(true);
        for (String p : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO})
            deny.invoke(report, PermissionDeniedResponse.from(p, true));
        new MainPermissionsListener(activity).onPermissionsChecked(report);

        // The cell plate is unchecked too, though only location and audio were denied.
        assertFalse(activity.gpsCheck.isChecked());
        assertFalse(activity.cellPlateCheck.isChecked());
        assertFalse(activity.audioPlateCheck.isChecked());
        assertFalse(prefs.getBoolean("showGps", true));
        assertFalse(prefs.getBoolean("audioPlate", true));
    }

    @Test
    public void joystickMovesARunningOverlayOrStartsAStoppedOne() throws Exception {
        MainActivity activity = Phone.openSettings();
        Joystick joystick = Phone.field(activity, "joystick");
        Joystick.OnDriveListener drive = Phone.field(joystick, "mListener");

        // With the service stopped, a drive starts it instead of moving it.
        drive.onDrive(10, -5, true);
        assertEquals(CoolToolService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        Phone.reportRunning(true);
        // With the service running, the same drive is broadcast with its values unchanged.
        drive.onDrive(10, -5, true);
        Intent dpad = shadowOf(Phone.app()).getBroadcastIntents().stream().filter(i -> "dpad_intent".equals(i.getAction())).findFirst().get();
        assertEquals(10, dpad.getIntExtra("xV", 0));
        assertEquals(-5, dpad.getIntExtra("yV", 0));

        // one made in code draws as the layout's does
        Joystick made = new Joystick(activity);
        made.layout(0, 0, 320, 320);
        made.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void menuAndButtonsOpenTheirPagesAndResetsAskFirst() throws Exception {
        MainActivity activity = Phone.openSettings();
        shadowOf(activity).clickMenuItem(R.id.im_rate);
        assertEquals(OverlayConstants.cooltoolStoreUrls[1], nextActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.im_help);
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.im_policy);
        assertTrue(nextActivity().getDataString().contains("privacy"));
        activity.onDonateButton(null);
        assertEquals(OverlayConstants.cooltoolStoreUrls[1], nextActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.im_share);
        // The chooser is checked only after both real time and a main-looper idle have passed.
        Thread.sleep(300);
        Phone.idle(100);
        assertEquals(Intent.ACTION_CHOOSER, nextActivity().getAction());

        prefs.edit().putInt("preset", 2).putBoolean("showFreq", true).commit();
        activity.onResetSettings(null);
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reset asks first: nothing changes until the dialog is confirmed.
        assertTrue(prefs.getBoolean("showFreq", false));
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertFalse(prefs.getBoolean("showFreq", true));
        // Reset keeps the selected preset.
        assertEquals(2, prefs.getInt("preset", 0));

        shadowOf(activity).clickMenuItem(R.id.im_resetTraffic);
        AlertDialog traffic = (AlertDialog) ShadowDialog.getLatestDialog();
        // The traffic offset is written only on confirm.
        assertFalse(App.staticPrefs().contains("KEY_TRAFFIC_ALL_DOWNLOAD_OFFSET"));
        traffic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        assertTrue(App.staticPrefs().contains("KEY_TRAFFIC_ALL_DOWNLOAD_OFFSET"));
    }
}
