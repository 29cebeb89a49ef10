/*
 * Builds the overlay's settings screen: it inflates a fixed set of pages into a pager, binds their
 * controls to keys in the overlay preferences, and pushes each change to the overlay service.
 * Values flow two ways. loadSettings and refreshThemeViews copy stored values and the current
 * ColorScheme into the controls. Most listeners call saveSettings, which writes every control
 * back, broadcasts a change intent when the service runs, and flags the data for backup. The
 * shared settingsReady flag gates every save: it stays false while controls are filled
 * programmatically, so their change callbacks do not write half-loaded values back. It is first
 * set true by a delayed task at the end of onCreate or after a preset loads.
 */
package ds.cpuoverlay.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.DexterError;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.PageIndicator;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.SeekBarPopupListener;
import ds.cpuoverlay.preset.PresetLoader;
import ds.cpuoverlay.preset.PresetStorage;
import ds.cpuoverlay.preset.ResultNotifier;
import ds.cpuoverlay.model.AppListAdapter;
import ds.cpuoverlay.model.ColorScheme;
import ds.cpuoverlay.model.LogDbHelper;
import ds.cpuoverlay.model.ThemeManager;
import ds.cpuoverlay.service.CoolToolService;
import ds.cpuoverlay.system.AppUtils;
import ds.cpuoverlay.system.TrafficCounter;
import ds.cpuoverlay.ui.widget.ChartMetric;
import ds.cpuoverlay.ui.widget.ColorSpotView;
import ds.cpuoverlay.ui.widget.Joystick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Main settings screen and also the listener for every spinner and checkbox registered with this;
 * those callbacks end in saveSettings, which returns early while settingsReady is false.
 */
public class MainActivity extends BaseActivity implements OverlayConstants,
        OnItemSelectedListener, OnCheckedChangeListener {

    /**
     * Ids passed to showDialog and switched on in onCreateDialog; there is no id 3.
     */
    private static final int DIALOG_CONFIRM_RESET_TRAFFIC = 1;
    private static final int DIALOG_CONFIRM_RESET_SETTINGS = 2;
    private static final int DIALOG_NOTIFY_PRO_VERSION = 4;
    private static final int DIALOG_CONFIRM_DOWNLOAD_PRESETS = 5;

    /**
     * Overlay background drawing mode; position 11 makes saveSettings require the microphone
     * permission.
     */
    Spinner backDrawSpinner;
    private Joystick joystick;
    private SeekBar textAlphaSeek, backAlphaSeek, graphAlphaSeek, gaugeAlphaSeek,
            plateWidthSeek, plateHeightSeek, barWidthSeek, sizeSeek, widthSeek, heightSeek, heavyProcessThresholdSeek, tabulationSeek;
    private CheckBox dndCheck, showMemCheck, showCpuCheck, showFreqCheck, showNetCheck, showBattCheck,
            showTimeCheck, autostartCheck, showWifiCheck, showProcessCheck, showTempCheck,
            cpuPlateCheck, freqPlateCheck, ramPlateCheck, netPlateCheck, wifiPlateCheck,
            battPlateCheck, tempPlateCheck, ioPlateCheck, kbpsCheck, fahrenheitsCheck, colorizeCheck,
            currCheck, autoBandwidthCheck, hideFullscreenCheck, tabulationCheck, ambientTempCheck, ioCheck,
            multicoreCheck, notificationCheck, globalPlateColorCheck, globalTextColorCheck,
            horDividersCheck, barGapCheck, simpleGradientCheck, sdcardCheck, storagePlateCheck,
            currentPlateCheck, statsCheck, internalSdCheck, externalSdCheck, separateNetworkCheck, netTypeCheck, simpleNetTypeCheck, autoResizeCheck, altRamModeCheck, altCurrentCheck,
            customLabel1Check, customLabel2Check, customLabel3Check;
    private TextView widthText;
    private Spinner longtapSpinner, themeSpinner, logIntervalSpinner, rowsSpinner, presetsSpinner, exclusionModesSpinner, delaySpinner, fontSpinner, interfaceSpinner, overlayTypeSpinner;
    private EditText bandwidthEdit, ioSpeedEdit, secondSdPathEdit;
    /**
     * Filled in onCreate from ids built as "colorView"+i, "colorPlate"+i and "colorBar"+i, so
     * array sizes must match those layout ids and the ColorScheme arrays.
     */
    private ColorSpotView[] labelColorSpots, plateColorSpots, barColorSpots;
    private ColorSpotView textColorSpot, plateColorSpot, backColorSpot;
    SharedPreferences prefs;
    private ViewPager pager;
    /**
     * Keyed by page number 0–7, with 6 present only below Android M; a TreeMap keeps values() in
     * key order, which is the pager order, so pager positions shift down by one after 6 when that
     * page is missing.
     */
    private Map<Integer, View> pageViews = new TreeMap<>();
    private ListView drawerMenuList, blacklistView;
    private final Handler handler = new Handler();
    private String versionName = "";
    private AdView adView;
    CheckBox gpsCheck, cellCheck, gpsPlateCheck, audioPlateCheck, cellPlateCheck;
    private PageAdapter pagerAdapter;
    private AppListAdapter blacklistAdapter;
    /**
     * Held but not read anywhere in this class.
     */
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private Button resetTrafficButton, donateButton, chartButton, modifyThemeButton;
    private PageIndicator tabIndicator;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;


    /**
     * Stores the chosen theme position and applies it only when it differs from the stored
     * "themePos", so reselecting the current theme, or the spinner echoing a stored value, does
     * not restart the service. commit writes synchronously before the service restart reads the
     * preferences.
     */
    static void applyThemePosition(MainActivity activity, int position) {
        if (position != activity.prefs.getInt("themePos", 0)) {
            activity.prefs.edit().putInt("themePos", position).commit();
            ThemeManager.setThemeIndex(position);
            activity.refreshThemeViews();
            AppUtils.restartCoolToolService(activity.getApplicationContext());
        }
    }

    /**
     * Copies the theme page's current control values into the given scheme without saving it;
     * callers follow with ThemeManager.saveTheme. The loop bounds 13 and 3 must match the lengths
     * of plateColorSpots and barColorSpots.
     */
    private void readThemeFromViews(ColorScheme tx) {
        for (int i = 0; i < OverlayConstants.labelCount; i++)
            tx.viewColors[i] = labelColorSpots[i].getColor();
        for (int i = 0; i < 13; i++)
            tx.plateColors[i] = plateColorSpots[i].getColor();
        for (int i = 0; i < 3; i++)
            tx.barColors[i] = barColorSpots[i].getColor();

        tx.textColor = textColorSpot.getColor();
        tx.backColor = backColorSpot.getColor();
        tx.plateColor = plateColorSpot.getColor();

        tx.gaugePlateWidth = AppUtils.getSeekBarValue(plateWidthSeek);
        tx.gaugePlateHeight = AppUtils.getSeekBarValue(plateHeightSeek);
        tx.barWidth = AppUtils.getSeekBarValue(barWidthSeek);

        tx.barGap = barGapCheck.isChecked();
        tx.showHorSeparators = horDividersCheck.isChecked();
        tx.globalPlatesColor = globalPlateColorCheck.isChecked();
        tx.globalTextColor = globalTextColorCheck.isChecked();
        tx.simpleGradient = simpleGradientCheck.isChecked();
    }

    // open url in a browser if possible
    private void openUrl(String url) {
        // Any failure to start a viewer, such as no app handling the link, is turned into a short
        // on-screen message instead of a crash.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        } catch (Exception e) {
            ActivityMessenger.getInstance().showMessage(getString(R.string.application_not_found), false);
        }
    }

    /**
     * Fills every control from the overlay preferences, using the listed defaults for missing
     * keys. The previous settingsReady value is saved and restored at the end, so checkbox and
     * spinner callbacks fired by setChecked and setSelection here do not save the half-filled
     * screen back.
     */
    private void loadSettings() {
        final boolean ready = settingsReady;
        settingsReady = false;

        // Plain progress values are used for these bars, while tabulationSeek goes through
        // AppUtils.setSeekBarValue, matching how saveSettings reads each one back.
        textAlphaSeek.setProgress(prefs.getInt("textAlpha", 0));
        backAlphaSeek.setProgress(prefs.getInt("backAlpha", 200));
        graphAlphaSeek.setProgress(prefs.getInt("graphAlpha", 120));
        gaugeAlphaSeek.setProgress(prefs.getInt("gaugeAlpha", 20));
        heavyProcessThresholdSeek.setProgress(prefs.getInt("heavyProcessThreshold", 0));
        widthSeek.setProgress(prefs.getInt("widthSeek", 4));
        heightSeek.setProgress(prefs.getInt("padding", 3));
        sizeSeek.setProgress(prefs.getInt("size", 3));

        AppUtils.setSeekBarValue(tabulationSeek, prefs.getInt("tabulationSpace", 8));

        dndCheck.setChecked(prefs.getBoolean("dnd", true));
        showCpuCheck.setChecked(prefs.getBoolean("showCpu", true));
        showFreqCheck.setChecked(prefs.getBoolean("showFreq", false));
        showNetCheck.setChecked(prefs.getBoolean("showNet", false));
        showMemCheck.setChecked(prefs.getBoolean("showMem", true));
        showBattCheck.setChecked(prefs.getBoolean("showBatt", true));
        showTimeCheck.setChecked(prefs.getBoolean("showTime", false));
        autostartCheck.setChecked(prefs.getBoolean("autostart", true));
        showTempCheck.setChecked(prefs.getBoolean("showTemp", false));
        showWifiCheck.setChecked(prefs.getBoolean("showWifi", false));
        showProcessCheck.setChecked(prefs.getBoolean("showProcess", false));

        sdcardCheck.setChecked(prefs.getBoolean("sdcard", false));
        internalSdCheck.setChecked(prefs.getBoolean("internalSDCard", false));
        externalSdCheck.setChecked(prefs.getBoolean("secondSDCard", false));

        cpuPlateCheck.setChecked(prefs.getBoolean("cpuPlate", false));
        freqPlateCheck.setChecked(prefs.getBoolean("freqPlate", true));
        ramPlateCheck.setChecked(prefs.getBoolean("ramPlate", false));
        wifiPlateCheck.setChecked(prefs.getBoolean("wifiPlate", true));
        netPlateCheck.setChecked(prefs.getBoolean("netPlate", true));
        battPlateCheck.setChecked(prefs.getBoolean("battPlate", false));
        tempPlateCheck.setChecked(prefs.getBoolean("tempPlate", false));
        ioPlateCheck.setChecked(prefs.getBoolean("ioPlate", false));
        kbpsCheck.setChecked(prefs.getBoolean("showKbps", false));
        autoResizeCheck.setChecked(prefs.getBoolean("autoResize", true));
        cellPlateCheck.setChecked(prefs.getBoolean("cellSignalPlate", false));

        cellCheck.setChecked(prefs.getBoolean("cellSignal", false));
        gpsCheck.setChecked(prefs.getBoolean("showGps", false));
        ioCheck.setChecked(prefs.getBoolean("showIO", false));

        autoBandwidthCheck.setChecked(prefs.getBoolean("autoBandwidth", false));
        hideFullscreenCheck.setChecked(prefs.getBoolean("fullScreenHide", false));
        tabulationCheck.setChecked(prefs.getBoolean("tabulation", false));
        multicoreCheck.setChecked(prefs.getBoolean("multicore", true));
        currCheck.setChecked(prefs.getBoolean("battCurrent", false));
        notificationCheck.setChecked(prefs.getBoolean("notification", false));
        currentPlateCheck.setChecked(prefs.getBoolean("currentPlate", false));
        // The audio plate can only appear checked when its box is visible, so a hidden box never
        // carries a stored true.
        audioPlateCheck.setChecked(audioPlateCheck.getVisibility()==View.VISIBLE && prefs.getBoolean("audioPlate", false));
        gpsPlateCheck.setChecked(prefs.getBoolean("gpsPlate", false));
        storagePlateCheck.setChecked(prefs.getBoolean("sdPlate", false));
        customLabel1Check.setChecked(prefs.getBoolean("showCustomLabel1", false));
        customLabel2Check.setChecked(prefs.getBoolean("showCustomLabel2", false));
        customLabel3Check.setChecked(prefs.getBoolean("showCustomLabel3", false));
        ambientTempCheck.setChecked(prefs.getBoolean("showSensorTemp", false));
        fahrenheitsCheck.setChecked(prefs.getBoolean("fahrenheits", false));
        simpleNetTypeCheck.setChecked(prefs.getBoolean("simpleNetType", false));

        colorizeCheck.setChecked(prefs.getBoolean("colorize", true));
        separateNetworkCheck.setChecked(prefs.getBoolean("separateNetwork", false));
        netTypeCheck.setChecked(prefs.getBoolean("networkType", false));

        altRamModeCheck.setChecked(prefs.getBoolean("altRamMode", true));
        // The default depends on the platform: true from Lollipop on and false before it, where
        // the box is also hidden below.
        altCurrentCheck.setChecked(prefs.getBoolean("altCurrent", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            altCurrentCheck.setVisibility(View.GONE);

        // The overlay type selector on the advanced page is hidden from Oreo on.
        if(AppUtils.isAndroidOreoOrNewer()){
            pageViews.get(5).findViewById(R.id.overlay_selector).setVisibility(View.GONE);
        }

        // Overlay modes above 1 are clamped, so a stored 2 becomes 1 before the spinner is set.
        if (prefs.getInt("overlayMode", 1) > 1)
            prefs.edit().putInt("overlayMode", 1).apply();

        overlayTypeSpinner.setSelection(prefs.getInt("overlayMode", 1));
        // The overlay mode listener is attached only after the stored value has been selected.
        overlayTypeSpinner.setOnItemSelectedListener(new OverlayModeListener(this));

        bandwidthEdit.setText(String.valueOf(prefs.getInt("netBandwidth", 50)));
        ioSpeedEdit.setText(String.valueOf(prefs.getInt("ioMaxSpeed", 2000)));
        secondSdPathEdit.setText(prefs.getString("secondSDPath2", "sdcard/external_sd"));

        longtapSpinner.setSelection(prefs.getInt("longtapAction3", 0));

        // A stored background mode past the end of the spinner's list resets to 0; with N entries,
        // a stored N or more becomes 0.
        if (prefs.getInt("backDraw", 0) >= backDrawSpinner.getAdapter().getCount())
            prefs.edit().putInt("backDraw", 0).commit();

        backDrawSpinner.setSelection(prefs.getInt("backDraw", 0));
        rowsSpinner.setSelection(prefs.getInt("numOfRows", 1));

        interfaceSpinner.setSelection(prefs.getInt("interface", 0));
        delaySpinner.setSelection(prefs.getInt("delayPos", 2));
        logIntervalSpinner.setSelection(prefs.getInt("logInterval", 4));
        themeSpinner.setSelection(prefs.getInt("themePos", 0));
        presetsSpinner.setSelection(prefs.getInt("preset", 0));
        // the exclusion spinner exists only on the blacklist page
        if (exclusionModesSpinner != null)
            exclusionModesSpinner.setSelection(prefs.getInt("exclusionMode", 0));
        fontSpinner.setSelection(prefs.getInt("font", 0));

        // The width label text follows the auto-resize box, as in that box's own listener in
        // onCreate.
        String widthString = autoResizeCheck.isChecked() ? getResources().getString(R.string.additional_width_) : getResources().getString(R.string.width_);
        widthText.setText(widthString);

        // reload blacklist
        if (exclusionModesSpinner != null && exclusionModesSpinner.getSelectedItemPosition() != 0)
            loadBlacklist();

        statsCheck.setChecked(prefs.getBoolean("debug", false));

        // Dropping the cached theme makes refreshThemeViews read the scheme afresh, for example
        // after a preset or reset has replaced the stored values.
        ThemeManager.clearCachedTheme();
        refreshThemeViews();
        settingsReady = ready;
    }

    /**
     * Callback for the upload started in onBackupButton; it passes nulls to showProgress, the form
     * this class uses once an operation ends, then reports the result code.
     */
    static void onBackupResult(int result) {
        AppUtils.showProgress(null, null);
        ResultNotifier.showResult(result);
    }

    /**
     * Copies the current ColorScheme into the theme controls. Index 7 is the only theme whose
     * editable content is shown; any other index shows an empty frame. Simple gradient hides the
     * middle bar color spot and its label. The settingsReady flag is cleared during the copy so
     * colorChangeListener does not save the scheme back while boxes are being set.
     */
    private void refreshThemeViews() {
        final boolean ready = settingsReady;
        settingsReady = false;
        ColorScheme ct = ThemeManager.getCurrentTheme();
        int themeIndex = ct.themeIndex;

        pageViews.get(3).findViewById(R.id.themeContent).setVisibility(ct.themeIndex == 7 ? View.VISIBLE : View.GONE);
        pageViews.get(3).findViewById(R.id.emptyFrame).setVisibility(ct.themeIndex !=7 ? View.VISIBLE : View.GONE);
        barColorSpots[1].setVisibility(ct.simpleGradient ? View.GONE : View.VISIBLE);
        pageViews.get(3).findViewById(R.id.midColorText).setVisibility(ct.simpleGradient ? View.GONE : View.VISIBLE);

        for (int i = 0; i < OverlayConstants.labelCount; i++)
            labelColorSpots[i].setColor(ct.viewColors[i]);
        for (int i = 0; i < 13; i++)
            plateColorSpots[i].setColor(ct.plateColors[i]);
        for (int i = 0; i < 3; i++)
            barColorSpots[i].setColor( ct.barColors[i]);

        textColorSpot.setColor(ct.textColor);
        backColorSpot.setColor(ct.backColor);
        plateColorSpot.setColor(ct.plateColor);

        globalTextColorCheck.setChecked(ct.globalTextColor);
        globalPlateColorCheck.setChecked(ct.globalPlatesColor);
        horDividersCheck.setChecked(ct.showHorSeparators);
        simpleGradientCheck.setChecked(ct.simpleGradient);
        barGapCheck.setChecked(ct.barGap);

        AppUtils.setSeekBarValue(plateWidthSeek, ct.gaugePlateWidth);
        AppUtils.setSeekBarValue(plateHeightSeek, ct.gaugePlateHeight);
        AppUtils.setSeekBarValue(barWidthSeek, ct.barWidth);
        settingsReady = ready;
    }

    // saves the settings and notifies the running service
    final void saveSettings() {
        // Does nothing unless settingsReady is true, which is how programmatic loads and start-up
        // suppress saving.
        if (!settingsReady)
            return;
        settingsReady = false;

        // Each dangerous permission is requested only when it is missing and a checked option
        // needs it, such as location for the GPS label or plate.
        ArrayList<String> deniedPermissions = new ArrayList<>();

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            if (gpsCheck.isChecked() || gpsPlateCheck.isChecked())
                deniedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            if (cellCheck.isChecked() || cellPlateCheck.isChecked())
                deniedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            if (audioPlateCheck.isChecked() || backDrawSpinner.getSelectedItemPosition() == 11)
                deniedPermissions.add(Manifest.permission.RECORD_AUDIO);

        // With nothing missing, the flag is set back to true and saving continues. Otherwise it
        // stays false, the method returns below without writing, and later saves also return early
        // until something sets the flag true again.
        if (deniedPermissions.isEmpty()) {
            settingsReady = true;

        } else {
            // request the missing permissions
            Dexter.withContext(this)
                    .withPermissions(deniedPermissions).withListener(new MainPermissionsListener(this))
                    .withErrorListener(MainActivity::onPermissionError)
                    .check();
        }

        if (!settingsReady) {
            return;
        }

        // Every key written here is read back by loadSettings. "notification" is the exception: it
        // is written directly by its own listener in onCreate.
        Editor e = prefs.edit();

        e.putInt("font", fontSpinner.getSelectedItemPosition());
        e.putInt("interface", interfaceSpinner.getSelectedItemPosition());
        e.putInt("longtapAction3", longtapSpinner.getSelectedItemPosition());
        e.putInt("logInterval", logIntervalSpinner.getSelectedItemPosition());
        e.putInt("textAlpha", textAlphaSeek.getProgress());
        e.putInt("backAlpha", backAlphaSeek.getProgress());
        e.putInt("graphAlpha", graphAlphaSeek.getProgress());
        e.putInt("gaugeAlpha", gaugeAlphaSeek.getProgress());
        e.putInt("size", sizeSeek.getProgress());
        e.putInt("widthSeek", widthSeek.getProgress());
        e.putInt("padding", heightSeek.getProgress());
        e.putInt("heavyProcessThreshold", heavyProcessThresholdSeek.getProgress());
        // The tabulation bar is written through AppUtils.getSeekBarValue, matching how
        // loadSettings sets it, unlike the plain progress values above.
        e.putInt("tabulationSpace", AppUtils.getSeekBarValue(tabulationSeek));
        e.putBoolean("dnd", dndCheck.isChecked());
        e.putBoolean("showCpu", showCpuCheck.isChecked());
        e.putBoolean("showNet", showNetCheck.isChecked());
        e.putBoolean("showFreq", showFreqCheck.isChecked());

        e.putBoolean("showMem", showMemCheck.isChecked());
        e.putBoolean("showBatt", showBattCheck.isChecked());
        e.putBoolean("showTime", showTimeCheck.isChecked());
        e.putBoolean("autostart", autostartCheck.isChecked());
        e.putBoolean("showWifi", showWifiCheck.isChecked());
        e.putBoolean("showProcess", showProcessCheck.isChecked());
        e.putBoolean("showTemp", showTempCheck.isChecked());

        e.putBoolean("cpuPlate", cpuPlateCheck.isChecked());
        e.putBoolean("freqPlate", freqPlateCheck.isChecked());
        e.putBoolean("ramPlate", ramPlateCheck.isChecked());
        e.putBoolean("wifiPlate", wifiPlateCheck.isChecked());
        e.putBoolean("netPlate", netPlateCheck.isChecked());
        e.putBoolean("battPlate", battPlateCheck.isChecked());
        e.putBoolean("tempPlate", tempPlateCheck.isChecked());
        e.putBoolean("showKbps", kbpsCheck.isChecked());
        e.putBoolean("autoResize", autoResizeCheck.isChecked());

        e.putBoolean("fahrenheits", fahrenheitsCheck.isChecked());
        e.putBoolean("colorize", colorizeCheck.isChecked());
        e.putBoolean("showIO", ioCheck.isChecked());
        e.putBoolean("ioPlate", ioPlateCheck.isChecked());
        e.putBoolean("cellSignal", cellCheck.isChecked());
        e.putBoolean("cellSignalPlate", cellPlateCheck.isChecked());
        e.putBoolean("battCurrent", currCheck.isChecked());

        e.putBoolean("showGps", gpsCheck.isChecked());
        e.putBoolean("autoBandwidth", autoBandwidthCheck.isChecked());

        e.putBoolean("fullScreenHide", hideFullscreenCheck.isChecked());
        e.putBoolean("tabulation", tabulationCheck.isChecked());
        e.putBoolean("multicore", multicoreCheck.isChecked());

        e.putBoolean("sdcard", sdcardCheck.isChecked());
        e.putBoolean("internalSDCard", internalSdCheck.isChecked());
        e.putBoolean("secondSDCard", externalSdCheck.isChecked());

        e.putBoolean("sdPlate", storagePlateCheck.isChecked());
        e.putBoolean("gpsPlate", gpsPlateCheck.isChecked());
        e.putBoolean("currentPlate", currentPlateCheck.isChecked());
        e.putBoolean("audioPlate", audioPlateCheck.isChecked());
        e.putBoolean("showCustomLabel1", customLabel1Check.isChecked());
        e.putBoolean("showCustomLabel2", customLabel2Check.isChecked());
        e.putBoolean("showCustomLabel3", customLabel3Check.isChecked());
        e.putBoolean("showSensorTemp", ambientTempCheck.isChecked());

        e.putBoolean("separateNetwork", separateNetworkCheck.isChecked());
        e.putBoolean("networkType", netTypeCheck.isChecked());

        e.putBoolean("simpleNetType", simpleNetTypeCheck.isChecked());
        e.putBoolean("altRamMode", altRamModeCheck.isChecked());
        e.putBoolean("altCurrent", altCurrentCheck.isChecked());

        e.putBoolean("debug", statsCheck.isChecked());
        e.putInt("backDraw", backDrawSpinner.getSelectedItemPosition());

        e.putInt("delayPos", delaySpinner.getSelectedItemPosition());
        e.putInt("numOfRows", rowsSpinner.getSelectedItemPosition());
        // the exclusion spinner exists only on the blacklist page
        if (exclusionModesSpinner != null)
            e.putInt("exclusionMode", exclusionModesSpinner.getSelectedItemPosition());

        // An empty field, or a number too large for an int, is skipped, so the last stored number
        // stays rather than storing zero.
        try {
            if (bandwidthEdit.getText().length() != 0)
                e.putInt("netBandwidth", Integer.parseInt(bandwidthEdit.getText().toString()));
        } catch (NumberFormatException ignored) {
        }
        try {
            if (ioSpeedEdit.getText().length() != 0)
                e.putInt("ioMaxSpeed", Integer.parseInt(ioSpeedEdit.getText().toString()));
        } catch (NumberFormatException ignored) {
        }
        if (secondSdPathEdit.getText().length() != 0)
            e.putString("secondSDPath2", secondSdPathEdit.getText().toString());

        // commit writes synchronously, so the values are on disk before the broadcast below asks
        // the service to reload them.
        e.commit();

        Intent i = new Intent("cooltool_intent");
        // The broadcast is sent only while the service runs; a stopped service reads the saved
        // values when it starts.
        if (AppUtils.isServiceRunning())
            sendBroadcast(i);

        try {
            // Notifies the backup service that preferences changed; failures are only logged, so
            // saving still succeeds.
            BackupManager bm = new BackupManager(this);
            bm.dataChanged();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shows the about text with two placeholders filled in. "%1$s" becomes the store link and is
     * made clickable, and "%2$s" becomes the changelog string. The text must contain both; indexOf
     * returns -1 otherwise and replace would throw.
     */
    private void showAboutDialog() {
        final Dialog d = new Dialog(this, R.style.MyDialogTheme);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.about);
        Button b = (Button) d.findViewById(R.id.aboutOK);
        TextView tvAbout = (TextView) d.findViewById(R.id.aboutText);
        TextView tvVersion = (TextView) d.findViewById(R.id.versionText);

        final SpannableStringBuilder sb = new SpannableStringBuilder(getResources().getText(R.string.abouttext));

        // Создаем обычный кликабельный span
        final String url = cooltoolStoreUrls[1];
        final String prevChanges = getString(R.string.changelog);
        final int urlIndex = sb.toString().indexOf("%1$s");
        // The placeholder is 4 characters long; if "%1$s" sits at index 6, characters 6–9 are
        // replaced and the span then covers 6 to 6 plus the link's length.
        sb.replace(urlIndex, urlIndex + 4, url);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openUrl(url);
            }
        };
        sb.setSpan(clickableSpan, urlIndex, urlIndex + url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // This search runs after the first replacement, so the index already reflects the longer
        // text.
        final int prevChangesIndex = sb.toString().indexOf("%2$s");
        sb.replace(prevChangesIndex, prevChangesIndex + 4, prevChanges);
        tvAbout.setText(sb);
        tvVersion.setText(versionName);
        b.setOnClickListener(view -> d.cancel());

        d.show();
    }

    // Start/stop Cooltool services
    @SuppressLint("InlinedApi")
    private void toggleService() {
        // Starting saves settings first. Without overlay permission, the system permission screen
        // opens with request code 1234, and onActivityResult starts the service once permission is
        // granted.
        if (!AppUtils.isServiceRunning()) {
            // before starting from activity - ensure settings has been saved
            saveSettings();
            if (AppUtils.hasOverlayPermission(this)) {
                AppUtils.startCoolToolService(getApplicationContext());
            } else {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, 1234);
            }
        } else { // if the service is running - kill it!
            Context context = getApplicationContext();
            Intent intent = new Intent(context, CoolToolService.class);
            context.stopService(intent);
        }
        // Rebuilds the options menu so the start/stop item shows the new state.
        invalidateOptionsMenu();
    }

    @SuppressLint("StaticFieldLeak")
    // Loads the running apps for the exclusion list
    private void loadBlacklist() {
        // The exclusion page exists only below Android M, so on newer systems this returns at
        // once.
        if (!pageViews.containsKey(6))
            return;
        final ProgressBar progress = (ProgressBar) pageViews.get(6).findViewById(R.id.empty_progress);
        progress.setVisibility(View.VISIBLE);
        pageViews.get(6).findViewById(R.id.empty_text).setVisibility(View.GONE);
        // Runs the process query off the main thread and shows the result in onPostExecute. Only
        // the progress spinner is shown meanwhile; the "empty" text stays hidden.
        new AsyncTask<Context, Void, Object>() {
            @Override
            protected Object doInBackground(Context... params) {
                ActivityManager am = (android.app.ActivityManager) params[0].getSystemService(Activity.ACTIVITY_SERVICE);

                List<RunningAppProcessInfo> l = am.getRunningAppProcesses();

                ArrayList<String> packageNames = new ArrayList<String>();
                // Service and empty processes are skipped. Names with no installed application
                // throw NameNotFoundException from getApplicationIcon and are dropped, so only app
                // package names reach the list.
                for (int i = 0; i < l.size(); i++)
                    if (l.get(i).importance != RunningAppProcessInfo.IMPORTANCE_SERVICE
                            && l.get(i).importance != RunningAppProcessInfo.IMPORTANCE_EMPTY)
                        try {
                            params[0].getPackageManager().getApplicationIcon(l.get(i).processName);
                            packageNames.add(l.get(i).processName);
                        } catch (NameNotFoundException e) {
                        }

                // The adapter is built in the background and attached to the list on the main
                // thread in onPostExecute.
                blacklistAdapter = new AppListAdapter(params[0], packageNames);
                return "";
            }

            @Override
            protected void onPostExecute(Object result) {
                blacklistView.setAdapter(blacklistAdapter);
                progress.setVisibility(View.GONE);
                super.onPostExecute(result);
            }
        }.execute(this);
    }

    /**
     * Callback from PresetStorage.applyPreset. When a preset was applied, the preferences are
     * reread, "preset" is seeded with 0 if absent, and the controls and service are refreshed.
     */
    public void onPresetLoaded(final boolean applied) {
        AppUtils.showProgress(null, null);

        if (applied) {
            prefs = App.cpuoverlayPrefs();
            if (!prefs.contains("preset"))
                prefs.edit().putInt("preset", 0).commit();

            loadSettings();
            AppUtils.restartCoolToolService(getApplicationContext());
        }

        // After 100 ms the start button is enabled and saving is unlocked; the save then writes
        // the loaded values back and notifies the service.
        handler.postDelayed(() -> {
            firstLoad = false;

            invalidateOptionsMenu();
            settingsReady = true;
            saveSettings();
        }, 100);

    }

    // click on a color spot - show color picker dialog
    public void onColorSpotClick(View v) {
        // Spots tagged "themeView" (the plate colors) are editable only with theme index 7;
        // untagged spots such as the label colors open the picker under any theme.
        if (ThemeManager.getCurrentTheme().themeIndex == 7 || !"themeView".equals(v.getTag())) {
            if (v instanceof ColorSpotView) {
                final View colorSpotView = v;
                int initialColor = ((ColorSpotView) colorSpotView).getColor();
                // On pick, the whole theme page is read into the current scheme, saved, and the
                // service restarted, so the new color reaches the overlay.
                ColorPickerDialog.Listener colorPickerListener = (color, view) -> {
                    ((ColorSpotView) colorSpotView).setColor(color);
                    ColorScheme ct = ThemeManager.getCurrentTheme();
                    readThemeFromViews(ct);
                    ThemeManager.saveTheme(ct);
                    AppUtils.restartCoolToolService(getApplicationContext());
                };
                ColorPickerDialog dlg = new ColorPickerDialog(this, initialColor, colorSpotView);
                dlg.setListener(colorPickerListener);
                dlg.show();
            } else {
                throw new RuntimeException("View must be ColorSpotView");
            }
        } else {
            ActivityMessenger.getInstance().showMessage(getString(R.string.switch_to_custom_theme), false);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Any OK result, such as returning from the customize screen started with code 9999, saves
        // the settings.
        if (resCode == Activity.RESULT_OK)
            saveSettings();

        // 1234 is the overlay permission request code used in toggleService.
        if (reqCode == 1234) {
            if (AppUtils.hasOverlayPermission(this)) {
                ActivityMessenger.getInstance().showMessage(getString(R.string.permission_granted), false);

                if (!AppUtils.isServiceRunning())
                    toggleService();

            } else
                ActivityMessenger.getInstance().showMessage(getString(R.string.permission_not_granted), false);
        }

        super.onActivityResult(reqCode, resCode, data);
    }

    public void onBackupButton(View v) {
        AppUtils.showProgress(this, getString(R.string.uploading));
        // Mode 0 of PresetLoader is used for the upload (the progress says "uploading"); the
        // restore dialog uses mode 1.
        new PresetLoader().start(0, MainActivity::onBackupResult);

    }

    public void onBlackListRefresh(View v) {
        // Refresh works only when an exclusion mode other than 0 is selected. The count is set to
        // 0 and the list redrawn empty before reloading.
        if (exclusionModesSpinner.getSelectedItemPosition() != 0) {
            blacklistAdapter.count = 0;
            blacklistAdapter.notifyDataSetChanged();
            loadBlacklist();
        } else {
            ActivityMessenger.getInstance().showMessage(getString(R.string.activate_exclusion_list_first), false);
        }
    }

    public void onBtn2(View v) {
        // Writes the current settings into the selected preset slot, then closes the screen; the
        // back key goes through this too.
        PresetStorage.getInstance().savePreset(prefs.getInt("preset", 0), null);
        finish();
    }

    @SuppressLint("StaticFieldLeak")
    public void onCalcTrafficButton(View v) {
        // Sums logged traffic into hour, day, week, month and total buckets off the main thread.
        // The progress dialog can be canceled, which cancels the task. The loop then returns null,
        // and AsyncTask calls onCancelled instead of onPostExecute.
        new AsyncTask<Void, Void, Long[]>() {
            private ProgressDialog progressDialog;
            // DAY is 86,400,000 ms, which still fits in int before it widens to long; MONTH as DAY
            // * 30 is 2,592,000,000 and is computed in long because DAY is long.
            final long DAY = 1000 * 3600 * 24;
            final long HOUR = 1000 * 3600;
            final long WEEK = DAY * 7;
            final long MONTH = DAY * 30;

            @Override
            protected Long[] doInBackground(Void... params) {
                Long[] stats = new Long[5]; // hour, day, week, month, total
                for (int i = 0; i < stats.length; i++)
                    stats[i] = (long) 0;

                final Long now = System.currentTimeMillis();
                final String[] columns = {
                        "Time",
                        "Traffic"
                };
                LogDbHelper logDbHelper = new LogDbHelper(getApplicationContext());
                SQLiteDatabase db = logDbHelper.getReadableDatabase();

                try (Cursor c = db.query("Log", columns, null, null, null, null, null)) {
                    // The cursor is walked from the last row backwards, one step per row, getCount
                    // times.
                    c.moveToLast();

                    for (int j = c.getCount(); j > 0; j--) {

                        if (isCancelled())
                            return null;

                        Long time = c.getLong(0);
                        Long traffic = c.getLong(1);

                        stats[4] += traffic;
                        // The buckets nest: a row logged two days ago adds to total, month and
                        // week, but fails the day test, so it skips day and hour.
                        if (time + MONTH > now) {
                            stats[3] += traffic;

                            if (time + WEEK > now) {
                                stats[2] += traffic;

                                if (time + DAY > now) {
                                    stats[1] += traffic;

                                    if (time + HOUR > now)
                                        stats[0] += traffic;
                                }
                            }
                        }

                        c.moveToPrevious();
                    }
                } catch (Exception e) {
                    // Any query error is logged and turned into null, which onPostExecute shows as
                    // a failure message.
                    Log.e("#", "Error in Calculate Traffic", e);
                    return null;
                } finally {
                    // The database and helper are closed on every path, including cancellation and
                    // errors.
                    db.close();
                    logDbHelper.close();
                }
                return stats;
            }

            @Override
            protected void onPostExecute(Long[] stats) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (stats == null) {
                    ActivityMessenger.getInstance().showMessage(getString(R.string.failed), false);
                    return;
                }

                // The result views are looked up through the activity; they belong to the log
                // page.
                TextView hour = (TextView) findViewById(R.id.statHourText);
                TextView day = (TextView) findViewById(R.id.statDayText);
                TextView week = (TextView) findViewById(R.id.statWeekText);
                TextView month = (TextView) findViewById(R.id.statMonthText);
                TextView total = (TextView) findViewById(R.id.statTotalText);

                // The log's traffic totals are in KB; they are shown in MB, divided by 1024 with
                // integer division. For example, 5,120 KB shows as 5 and 1,023 KB shows as 0.
                hour.setText(String.valueOf(stats[0] / 1024));
                day.setText(String.valueOf(stats[1] / 1024));
                week.setText(String.valueOf(stats[2] / 1024));
                month.setText(String.valueOf(stats[3] / 1024));
                total.setText(String.valueOf(stats[4] / 1024));
            }

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(MainActivity.this, "",
                        getString(R.string.loading_), true, true, dialog -> cancel(true));
            }
        }.execute();
    }

    // when any checkbox is checked by user this is called
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {

        // Only the hide-in-fullscreen and dnd boxes need a service restart, and only after loading
        // is done; every other box relies on the saveSettings broadcast.
        if (settingsReady) {
            if (button == hideFullscreenCheck || button == dndCheck)
                AppUtils.restartCoolToolService(getApplicationContext());

        }

        saveSettings();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Let the ActionBarDrawerToggle handle configuration changes:
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // Maps each chart menu item to a chart number 0–7; any other item gives -1, which is still
        // passed to ChartMetric.
        final int iconId = mi.getItemId();
        int chartIconNumber;

        if (iconId == R.id.im_cpu_chart)
            chartIconNumber = 0;
        else if (iconId == R.id.im_freq_chart)
            chartIconNumber = 1;
        else if (iconId == R.id.im_ram_chart)
            chartIconNumber = 2;
        else if (iconId == R.id.im_traffic_chart)
            chartIconNumber = 3;
        else if (iconId == R.id.im_battery_chart)
            chartIconNumber = 4;
        else if (iconId == R.id.im_current_chart)
            chartIconNumber = 5;
        else if (iconId == R.id.im_temp_chart)
            chartIconNumber = 6;
        else if (iconId == R.id.im_io_chart)
            chartIconNumber = 7;
        else
            chartIconNumber = -1;

        String title = mi.getTitle().toString();

        // The menu item's title is passed along as the chart title.
        new ChartMetric(chartIconNumber, title).openChart(this);

        return super.onContextItemSelected(mi);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onCreate(Bundle b) {
        // The order below matters. The flag is cleared, pages are inflated and bound, listeners
        // are attached, and loadSettings fills the controls. Only then are saves unlocked, either
        // by onPresetLoaded or by a delayed task.
        super.onCreate(b);

        MobileAds.initialize(MainActivity.this);
        // An empty commit on the overlay preferences, made before any view is created.
        App.cpuoverlayPrefs().edit().commit();

        setContentView(R.layout.main);

        drawerMenuList = (ListView) findViewById(R.id.menuList);

        settingsReady = false;

        // initialize page views
        pageViews.put(0, getLayoutInflater().inflate(R.layout.page_main, null));
        pageViews.put(1, getLayoutInflater().inflate(R.layout.page_labels, null));
        pageViews.put(2, getLayoutInflater().inflate(R.layout.page_gauges, null));
        pageViews.put(3, getLayoutInflater().inflate(R.layout.page_theming, null));
        pageViews.put(4, getLayoutInflater().inflate(R.layout.page_sliders, null));
        pageViews.put(5, getLayoutInflater().inflate(R.layout.page_advanced, null));

        // show blacklist page for pre Android6 users
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pageViews.put(6, getLayoutInflater().inflate(R.layout.page_blacklist, null));
        }

        // initialize and register log page

        final View layout = getLayoutInflater().inflate(R.layout.page_log, null);
        // The log page is found by this tag rather than by position, because its pager position is
        // 7 or 6 depending on whether page 6 exists.
        layout.setTag("log");
        pageViews.put(7, layout);

        // The adapter receives the views in key order, so pager positions equal keys up to 5 only.
        pagerAdapter = new PageAdapter(this, new ArrayList<>(pageViews.values()));
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        //ViewPagerIndicator
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabIndicator = indicator;
        indicator.setViewPager(pager);

        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The drawer selection is synced once scrolling stops, so swipes also move the
                // highlight.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (drawerMenuList != null)
                        drawerMenuList.setItemChecked(pager.getCurrentItem(), true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page position is stored in App.selectedPage, and the pager is restored to
                // it below.
                App.selectedPage = position;
                // Opening the log page recalculates the traffic totals at once.
                if ("log".equals(pagerAdapter.pageViews.get(position).getTag())) {
                    onCalcTrafficButton(null);
                }

            }

        });

        // Restores the page selected before, since onPageSelected writes App.selectedPage.
        pager.setCurrentItem(App.selectedPage);


        if (drawerMenuList != null) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                // The drawer toggle exists only when the layout has a drawer; other handlers check
                // it for null.
                drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout,
                        R.string.open_drawer, R.string.close_drawer) {
                };

                drawerLayout.addDrawerListener(drawerToggle);

                // use the ActionBarDrawerToggle's indicator as the up navigation indicator
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            ArrayList<String> titlesList = new ArrayList<String>(
                    Arrays.asList(getResources().getStringArray(R.array.titles)));

            // drop the blacklist title when its page is missing
            if (pageViews.size() != titlesList.size())
                titlesList.remove(6);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.row_mainmenu, titlesList);
            drawerMenuList.setAdapter(adapter);
            drawerMenuList.setItemChecked(pager.getCurrentItem(), true);
            // A drawer row's position is used directly as the pager position, which relies on the
            // title alignment above.
            drawerMenuList.setOnItemClickListener((parent, view, position, id) -> {
                pager.setCurrentItem(position, true);

                drawerMenuList.setItemChecked(position, true);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
            });
        }

        joystick = (Joystick) pageViews.get(0).findViewById(R.id.joystick1);
        // initialize layout controls
        presetsSpinner = (Spinner) pageViews.get(0).findViewById(R.id.presetsSpinner);
        delaySpinner = (Spinner) pageViews.get(0).findViewById(R.id.delaySpinner);
        longtapSpinner = (Spinner) pageViews.get(0).findViewById(R.id.longtapSpinner);
        backDrawSpinner = (Spinner) pageViews.get(0).findViewById(R.id.backDrawSpinner);
        interfaceSpinner = (Spinner) pageViews.get(0).findViewById(R.id.interfaceSpinner);
        rowsSpinner = (Spinner) pageViews.get(0).findViewById(R.id.rowsSpinner);
        fontSpinner = (Spinner) pageViews.get(0).findViewById(R.id.fontSpinner);

        showCpuCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showCpuCheck);
        showNetCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showNetCheck);
        showFreqCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showFreqCheck);
        showMemCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showMemCheck);
        showBattCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showBattCheck);
        showTimeCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showTimeCheck);
        showWifiCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showWifiCheck);
        showProcessCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showProcessCheck);
        showTempCheck = (CheckBox) pageViews.get(1).findViewById(R.id.showTempCheck);

        cellCheck = (CheckBox) pageViews.get(1).findViewById(R.id.cellCheck);
        currCheck = (CheckBox) pageViews.get(1).findViewById(R.id.currCheck);
        gpsCheck = (CheckBox) pageViews.get(1).findViewById(R.id.gpsCheck);
        sdcardCheck = (CheckBox) pageViews.get(1).findViewById(R.id.sdcardCheck);
        ioCheck = (CheckBox) pageViews.get(1).findViewById(R.id.ioCheck);

        customLabel1Check = (CheckBox) pageViews.get(1).findViewById(R.id.customLabelCheck);
        customLabel2Check = (CheckBox) pageViews.get(1).findViewById(R.id.customLabelCheck2);
        customLabel3Check = (CheckBox) pageViews.get(1).findViewById(R.id.customLabelCheck3);
        ambientTempCheck = (CheckBox) pageViews.get(1).findViewById(R.id.ambientTempCheck);
        kbpsCheck = (CheckBox) pageViews.get(1).findViewById(R.id.kbpsCheck);
        netTypeCheck = (CheckBox) pageViews.get(1).findViewById(R.id.netTypeCheck);

        ioPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.ioPlateCheck);
        cpuPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.cpuPlateCheck);
        ramPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.ramPlateCheck);
        freqPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.freqPlateCheck);
        netPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.netPlateCheck);
        wifiPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.wifiPlateCheck);
        battPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.battPlateCheck);
        tempPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.tempPlateCheck);
        cellPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.cellPlateCheck);
        currentPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.currentPlateCheck);
        gpsPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.gpsPlateCheck);
        storagePlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.storagePlateCheck);
        audioPlateCheck = (CheckBox) pageViews.get(2).findViewById(R.id.audioPlateCheck);

        sizeSeek = (SeekBar) pageViews.get(4).findViewById(R.id.sizeSeek);
        textAlphaSeek = (SeekBar) pageViews.get(4).findViewById(R.id.textAlphaSeek);
        backAlphaSeek = (SeekBar) pageViews.get(4).findViewById(R.id.backAlphaSeek);
        gaugeAlphaSeek = (SeekBar) pageViews.get(4).findViewById(R.id.gaugeAlphaSeek);
        widthSeek = (SeekBar) pageViews.get(4).findViewById(R.id.widthSeek);
        heightSeek = (SeekBar) pageViews.get(4).findViewById(R.id.heightSeek);
        graphAlphaSeek = (SeekBar) pageViews.get(4).findViewById(R.id.graphAlphaSeek);
        heavyProcessThresholdSeek = (SeekBar) pageViews.get(4).findViewById(R.id.heavyProcessThresholdSeek);
        widthText = (TextView) pageViews.get(4).findViewById(R.id.widthText);

        tabulationSeek = (SeekBar) pageViews.get(4).findViewById(R.id.tabulationSeek);

        dndCheck = (CheckBox) pageViews.get(5).findViewById(R.id.dndCheck);
        autoBandwidthCheck = (CheckBox) pageViews.get(5).findViewById(R.id.autoBandwidthCheck);
        resetTrafficButton = (Button) pageViews.get(5).findViewById(R.id.resetTrafficButton);
        autostartCheck = (CheckBox) pageViews.get(5).findViewById(R.id.autostartCheck);
        overlayTypeSpinner = (Spinner) pageViews.get(5).findViewById(R.id.overlayTypeSpinner);
        tabulationCheck = (CheckBox) pageViews.get(5).findViewById(R.id.tabulationCheck);

        internalSdCheck = (CheckBox) pageViews.get(5).findViewById(R.id.internalSDCheck);
        externalSdCheck = (CheckBox) pageViews.get(5).findViewById(R.id.externalSDCheck);
        altCurrentCheck = (CheckBox) pageViews.get(5).findViewById(R.id.altCurrentCheck);

        fahrenheitsCheck = (CheckBox) pageViews.get(5).findViewById(R.id.fahrenheitsCheck);
        colorizeCheck = (CheckBox) pageViews.get(5).findViewById(R.id.colorizeCheck);
        hideFullscreenCheck = (CheckBox) pageViews.get(5).findViewById(R.id.hideFullscreenCheck);
        multicoreCheck = (CheckBox) pageViews.get(5).findViewById(R.id.multicoreCheck);
        notificationCheck = (CheckBox) pageViews.get(5).findViewById(R.id.notificationCheck);

        bandwidthEdit = (EditText) pageViews.get(5).findViewById(R.id.bandwidthEdit);
        ioSpeedEdit = (EditText) pageViews.get(5).findViewById(R.id.ioSpeedEdit);
        secondSdPathEdit = (EditText) pageViews.get(5).findViewById(R.id.secondSdPathEdit);
        separateNetworkCheck = (CheckBox) pageViews.get(5).findViewById(R.id.separateNetworkCheck);
        autoResizeCheck = (CheckBox) pageViews.get(5).findViewById(R.id.autoResizeCheck);
        simpleNetTypeCheck = (CheckBox) pageViews.get(5).findViewById(R.id.simpleNetworkTypeCheck);
        altRamModeCheck = (CheckBox) pageViews.get(5).findViewById(R.id.altRamModeCheck);
        donateButton = (Button) pageViews.get(5).findViewById(R.id.donateButton);

        // Page 6 is absent from Android M on; then blacklistView and exclusionModesSpinner stay
        // null.
        try {
            if (pageViews.get(6) != null) {
                blacklistView = (ListView) pageViews.get(6).findViewById(R.id.listView1);
                exclusionModesSpinner = (Spinner) pageViews.get(6).findViewById(R.id.exclusionModesSpinner);
            }
        } catch (Exception ignored) {
        }
        statsCheck = (CheckBox) pageViews.get(7).findViewById(R.id.statsCheck);
        chartButton = (Button) pageViews.get(7).findViewById(R.id.chartButton);
        logIntervalSpinner = (Spinner) pageViews.get(7).findViewById(R.id.logIntervalSpinner);

        textColorSpot = (ColorSpotView) pageViews.get(3).findViewById(R.id.textColorSpot);
        backColorSpot = (ColorSpotView) pageViews.get(3).findViewById(R.id.backColorSpot);
        plateColorSpot = (ColorSpotView) pageViews.get(3).findViewById(R.id.plateColorSpot);
        plateWidthSeek = (SeekBar) pageViews.get(3).findViewById(R.id.plateWidthSeek);
        plateHeightSeek = (SeekBar) pageViews.get(3).findViewById(R.id.plateHeightSeek);
        barWidthSeek = (SeekBar) pageViews.get(3).findViewById(R.id.barWidthSeek);
        globalTextColorCheck = (CheckBox) pageViews.get(3).findViewById(R.id.globalTextColorCheck);
        globalPlateColorCheck = (CheckBox) pageViews.get(3).findViewById(R.id.globalPlateColorCheck);
        horDividersCheck = (CheckBox) pageViews.get(3).findViewById(R.id.horDividersCheck);
        barGapCheck = (CheckBox) pageViews.get(3).findViewById(R.id.barGapCheck);
        simpleGradientCheck = (CheckBox) pageViews.get(3).findViewById(R.id.simpleGradientCheck);
        themeSpinner = (Spinner) pageViews.get(3).findViewById(R.id.themeSpinner);
        modifyThemeButton = (Button) pageViews.get(3).findViewById(R.id.modifyThemeBtn);

        // The chart button opens the chart context menu through onViewChartButton.
        registerForContextMenu(chartButton);

        // Preferences must be set before any listener that reads them runs.
        prefs = App.cpuoverlayPrefs();

        // initialize listeners
        longtapSpinner.setOnItemSelectedListener(this);
        delaySpinner.setOnItemSelectedListener(this);
        backDrawSpinner.setOnItemSelectedListener(this);
        interfaceSpinner.setOnItemSelectedListener(this);
        rowsSpinner.setOnItemSelectedListener(this);
        logIntervalSpinner.setOnItemSelectedListener(this);

        // the exclusion spinner exists only on the blacklist page
        if (exclusionModesSpinner != null)
            exclusionModesSpinner.setOnItemSelectedListener(this);

        fontSpinner.setOnItemSelectedListener(this);

        dndCheck.setOnCheckedChangeListener(this);
        showCpuCheck.setOnCheckedChangeListener(this);
        showFreqCheck.setOnCheckedChangeListener(this);
        showNetCheck.setOnCheckedChangeListener(this);
        showMemCheck.setOnCheckedChangeListener(this);
        showBattCheck.setOnCheckedChangeListener(this);
        showTimeCheck.setOnCheckedChangeListener(this);
        autostartCheck.setOnCheckedChangeListener(this);
        showWifiCheck.setOnCheckedChangeListener(this);
        showProcessCheck.setOnCheckedChangeListener(this);
        showTempCheck.setOnCheckedChangeListener(this);

        cpuPlateCheck.setOnCheckedChangeListener(this);
        fahrenheitsCheck.setOnCheckedChangeListener(this);
        freqPlateCheck.setOnCheckedChangeListener(this);
        ramPlateCheck.setOnCheckedChangeListener(this);
        wifiPlateCheck.setOnCheckedChangeListener(this);
        netPlateCheck.setOnCheckedChangeListener(this);
        battPlateCheck.setOnCheckedChangeListener(this);
        tempPlateCheck.setOnCheckedChangeListener(this);
        kbpsCheck.setOnCheckedChangeListener(this);
        colorizeCheck.setOnCheckedChangeListener(this);
        cellCheck.setOnCheckedChangeListener(this);
        cellPlateCheck.setOnCheckedChangeListener(this);
        currCheck.setOnCheckedChangeListener(this);
        gpsCheck.setOnCheckedChangeListener(this);
        ioCheck.setOnCheckedChangeListener(this);
        ioPlateCheck.setOnCheckedChangeListener(this);
        customLabel1Check.setOnCheckedChangeListener(this);
        customLabel2Check.setOnCheckedChangeListener(this);
        customLabel3Check.setOnCheckedChangeListener(this);
        autoBandwidthCheck.setOnCheckedChangeListener(this);
        hideFullscreenCheck.setOnCheckedChangeListener(this);
        tabulationCheck.setOnCheckedChangeListener(this);
        multicoreCheck.setOnCheckedChangeListener(this);
        sdcardCheck.setOnCheckedChangeListener(this);

        storagePlateCheck.setOnCheckedChangeListener(this);
        gpsPlateCheck.setOnCheckedChangeListener(this);
        currentPlateCheck.setOnCheckedChangeListener(this);
        audioPlateCheck.setOnCheckedChangeListener(this);
        internalSdCheck.setOnCheckedChangeListener(this);
        externalSdCheck.setOnCheckedChangeListener(this);
        ambientTempCheck.setOnCheckedChangeListener(this);
        separateNetworkCheck.setOnCheckedChangeListener(this);
        netTypeCheck.setOnCheckedChangeListener(this);
        simpleNetTypeCheck.setOnCheckedChangeListener(this);
        altRamModeCheck.setOnCheckedChangeListener(this);
        altCurrentCheck.setOnCheckedChangeListener(this);

        // These bars save only when a drag ends, not on each progress step.
        sizeSeek.setOnSeekBarChangeListener(seekListener);
        textAlphaSeek.setOnSeekBarChangeListener(seekListener);
        backAlphaSeek.setOnSeekBarChangeListener(seekListener);
        graphAlphaSeek.setOnSeekBarChangeListener(seekListener);
        gaugeAlphaSeek.setOnSeekBarChangeListener(seekListener);
        widthSeek.setOnSeekBarChangeListener(seekListener);
        heightSeek.setOnSeekBarChangeListener(seekListener);
        heavyProcessThresholdSeek.setOnSeekBarChangeListener(seekListener);

        tabulationSeek.setOnSeekBarChangeListener(seekListener);

        // Choosing a preset applies it through PresetStorage, unless loading is still in progress
        // or the position equals the stored "preset". On success the new position is stored,
        // controls are reloaded, and the values are saved and pushed to the service.
        presetsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                if (!settingsReady)
                    return;
                if (position == prefs.getInt("preset", 0))
                    return;

                PresetStorage.getInstance().applyPreset(MainActivity.this, position,
                        loaded -> {
                    AppUtils.showProgress(App.instance, null);
                    if (loaded) {
                        prefs = App.cpuoverlayPrefs();

                        prefs.edit().putInt("preset", position).commit();
                        loadSettings();
                        saveSettings();
                    }
                });
            }
        });

        // Seeds "notification" with true before loadSettings reads it, so a new install shows the
        // box checked, although loadSettings' own default is false.
        if (!prefs.contains("notification"))
            prefs.edit().putBoolean("notification", true).commit();

        // The notification box bypasses saveSettings: it writes its own key and always restarts
        // the service, since a plain broadcast is not used for it.
        notificationCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!settingsReady)
                return;

            prefs.edit().putBoolean("notification", isChecked).commit();
            AppUtils.restartCoolToolService(getApplicationContext());
        });

        // Joystick moves are sent to a running service as a "dpad_intent" broadcast with x, y and
        // a driving flag. If the service is stopped but the overlay permission is held, the first
        // move starts it instead.
        joystick.setOnDriveListener((xV, yV, isDriving) -> {
            if (AppUtils.isServiceRunning()) {
                Intent dpadIntent = new Intent("dpad_intent");
                dpadIntent.putExtra("xV", xV);
                dpadIntent.putExtra("yV", yV);
                dpadIntent.putExtra("isDriving", isDriving);
                sendBroadcast(dpadIntent);
            } else if (AppUtils.hasOverlayPermission(this)) {
                AppUtils.startCoolToolService(this);
                invalidateOptionsMenu();
            }
        });

        if (blacklistView != null) {
            // A tap flips the row's checked state; checked package names are stored as true in the
            // blacklist preferences, and unchecked ones have their key removed.
            blacklistView.setOnItemClickListener((parent, view, position, id) -> {
                blacklistAdapter.checkedStates.put(position, !blacklistAdapter.checkedStates.get(position));
                blacklistAdapter.notifyDataSetChanged();

                SharedPreferences blacklistPrefs = App.blacklistPrefs();

                if (blacklistAdapter.checkedStates.get(position))
                    blacklistPrefs.edit().putBoolean(blacklistAdapter.packages.get(position), true).commit();
                else
                    blacklistPrefs.edit().remove(blacklistAdapter.packages.get(position)).commit();
            });
        }

        // This listener replaces onCheckedChanged for statsCheck, so changing it never restarts
        // the service.
        statsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (settingsReady) {
                saveSettings();
            }
        });

        // Auto-resize changes both the width label wording and the stored setting.
        autoResizeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            String widthString = isChecked ? getResources().getString(R.string.additional_width_) : getResources().getString(R.string.width_);
            widthText.setText(widthString);
            saveSettings();
        });

        resetTrafficButton.setOnClickListener(v -> MainActivity.this.showDialog(DIALOG_CONFIRM_RESET_TRAFFIC));

        // Text fields save on every keystroke through settingsWatcher.
        bandwidthEdit.addTextChangedListener(settingsWatcher);
        ioSpeedEdit.addTextChangedListener(settingsWatcher);
        secondSdPathEdit.addTextChangedListener(settingsWatcher);

        // register listener for theme spinner
        themeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                // Ignores the selection set by loadSettings during start-up; applyThemePosition
                // also ignores a position equal to the stored one.
                if (!MainActivity.this.settingsReady)
                    return;
                applyThemePosition(MainActivity.this, position);
            }
        });

        labelColorSpots = new ColorSpotView[OverlayConstants.labelCount];
        plateColorSpots = new ColorSpotView[13];
        barColorSpots = new ColorSpotView[3];

        final View.OnClickListener colorSpotClickListener = this::onColorSpotClick;

        // Theme checkboxes save into the scheme only when theme index 7 is active. Toggling simple
        // gradient then calls refreshThemeViews to show or hide the middle bar color.
        final CheckBox.OnCheckedChangeListener colorChangeListener = (v, checked) -> {
            if (!settingsReady)
                return;
            if(ThemeManager.getCurrentTheme().themeIndex == 7) {
                readThemeFromViews(ThemeManager.getCurrentTheme());
                ThemeManager.saveTheme(ThemeManager.getCurrentTheme());
                AppUtils.restartCoolToolService(getApplicationContext());
            }
            if (v.getId() == R.id.simpleGradientCheck)
                refreshThemeViews();

        };

        // Theme sliders save on release, and like the theme checkboxes only under theme index 7.
        SeekBarPopupListener pListener = new SeekBarPopupListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!MainActivity.this.settingsReady)
                    return;
                super.onStopTrackingTouch(seekBar);
                if(ThemeManager.getCurrentTheme().themeIndex == 7) {
                    readThemeFromViews(ThemeManager.getCurrentTheme());
                    ThemeManager.saveTheme(ThemeManager.getCurrentTheme());
                    AppUtils.restartCoolToolService(getApplicationContext());
                }
            }
        };

        // Turns the current scheme into the editable theme index 7 and saves it. "themePos" is
        // stored as 7 before the spinner is set to 7, so applyThemePosition sees no change and
        // does not replace the copied colors.
        modifyThemeButton.setOnClickListener(v -> {
            ColorScheme ct = ThemeManager.getCurrentTheme();
            ct.themeIndex = 7;
            prefs.edit().putInt("themePos", 7).commit();
            ThemeManager.saveTheme(ct);
            themeSpinner.setSelection(7);
            refreshThemeViews();
        });

        for (int i = 0; i < OverlayConstants.labelCount; i++) {
            String labelStr = "colorView" + i;
            // Resolves ids by name at run time, so each index from 0 to labelCount-1 needs a
            // "colorView" id on the labels page.
            int id = getResources().getIdentifier(labelStr, "id", getPackageName());
            labelColorSpots[i] = (ColorSpotView) pageViews.get(1).findViewById(id);
            labelColorSpots[i].setOnClickListener(colorSpotClickListener);
        }

        for (int i = 0; i < 13; i++) {
            String plateColorStr = "colorPlate" + i;

            int pId = getResources().getIdentifier(plateColorStr, "id", getPackageName());
            plateColorSpots[i] = (ColorSpotView) pageViews.get(2).findViewById(pId);
            // The tag marks plate colors as theme-only for onColorSpotClick.
            plateColorSpots[i].setTag("themeView");
            plateColorSpots[i].setOnClickListener(colorSpotClickListener);
        }

        for (int i = 0; i < 3; i++) {
            String barColorStr = "colorBar" + i;
            int pId = getResources().getIdentifier(barColorStr, "id", getPackageName());
            barColorSpots[i] = (ColorSpotView) pageViews.get(3).findViewById(pId);
            barColorSpots[i].setOnClickListener(colorSpotClickListener);
        }

        SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // Without an ambient temperature sensor, its label box and label color spot 14 are hidden.
        if (sensor == null) {
            ambientTempCheck.setVisibility(View.GONE);
            labelColorSpots[14].setVisibility(View.GONE);
        }

        textColorSpot.setOnClickListener(colorSpotClickListener);
        backColorSpot.setOnClickListener(colorSpotClickListener);
        plateColorSpot.setOnClickListener(colorSpotClickListener);

        globalTextColorCheck.setOnCheckedChangeListener(colorChangeListener);
        globalPlateColorCheck.setOnCheckedChangeListener(colorChangeListener);
        horDividersCheck.setOnCheckedChangeListener(colorChangeListener);
        barGapCheck.setOnCheckedChangeListener(colorChangeListener);
        simpleGradientCheck.setOnCheckedChangeListener(colorChangeListener);

        plateWidthSeek.setOnSeekBarChangeListener(pListener);
        plateHeightSeek.setOnSeekBarChangeListener(pListener);
        barWidthSeek.setOnSeekBarChangeListener(pListener);

        // Backup and restore buttons are hidden when no device id is available.
        boolean useBackup = (AppUtils.getDeviceId() != null);
        if (!useBackup) {
            pageViews.get(5).findViewById(R.id.backupButton).setVisibility(View.GONE);
            pageViews.get(5).findViewById(R.id.restoreButton).setVisibility(View.GONE);
        }

        // App.running is also set in onResume and cleared in onPause.
        App.running = true;

        loadSettings();

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            // A fixed fallback is used when the package info cannot be read.
            versionName = "100500";
        }

        // The about dialog opens once after each change of version name, which is stored in the
        // static preferences.
        if (!App.staticPrefs().getString("version", "0").equals(versionName)) {
            App.staticPrefs().edit().putString("version", versionName).commit();
            showAboutDialog();
        }

        // With no preset stored, the default preset (-1) is applied and onPresetLoaded unlocks
        // saving. Otherwise a 100 ms delay unlocks it, letting the spinner selection callbacks,
        // which the platform delivers after layout, arrive while saves are still blocked.
        if (!prefs.contains("preset")) {
            PresetStorage.getInstance().applyPreset(this, -1, this::onPresetLoaded);
        } else {
            handler.postDelayed(() -> {
                firstLoad = false;
                invalidateOptionsMenu();
                settingsReady = true;
            }, 100);

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.chart_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    // 1 - confirm traffic stats reset
    // 2 - confirm settings reset
    // 4 - notify free version
    // 5 - confirm restore from backup
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs created here are kept and reused by the platform's managed dialog calls.
        Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_CONFIRM_RESET_TRAFFIC:
                builder.setTitle(R.string.reset_traffic_stats_title);
                builder.setMessage(R.string.are_you_sure);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(android.R.string.yes, (dialog, id1) -> {
                    try {
                        new TrafficCounter().saveOffsets();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("failed to read traffic stats");
                    }
                });
                builder.setNegativeButton(android.R.string.no, (dialog, id1) -> dialog.cancel());
                break;
            case DIALOG_CONFIRM_RESET_SETTINGS:
                builder.setTitle(R.string.warning_);
                builder.setMessage(R.string.settings_reset);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // Reset clears the overlay, blacklist and static preferences but keeps the preset
                // number. apply updates the in-memory values at once, so loadSettings then reads
                // defaults, and saveSettings writes them back as explicit values.
                builder.setPositiveButton(android.R.string.yes, (dialog, id12) -> {

                    final int preset = prefs.getInt("preset", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.putInt("preset", preset);
                    editor.apply();
                    App.blacklistPrefs().edit().clear().apply();
                    App.staticPrefs().edit().clear().apply();
                    // ensure Settings were saved
                    loadSettings();
                    saveSettings();

                    AppUtils.restartCoolToolService(getApplicationContext());
                });
                builder.setNegativeButton(android.R.string.no, (dialog, id13) -> dialog.cancel());
                break;
            case DIALOG_NOTIFY_PRO_VERSION:
                builder.setTitle(R.string.pro_version_required);
                builder.setMessage(R.string.do_you_want_to_upgrade_);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(android.R.string.yes, (dialog, id15) -> openUrl(cooltoolStoreUrls[1]));
                builder.setNegativeButton(android.R.string.no, (dialog, id16) -> dialog.cancel()
                );
                break;
            case DIALOG_CONFIRM_DOWNLOAD_PRESETS:
                builder.setTitle(R.string.restore_settings_from_backup);
                builder.setMessage(R.string.overwrite_current_settings);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(android.R.string.yes, (dialog, id17) -> {

                    AppUtils.showProgress(this, getString(R.string.downloading));
                    // Mode 1 downloads the backup; a result of 0 is treated as success and leads
                    // to applying preset -1, while any other code is only reported.
                    new PresetLoader().start(1,
                            result -> {
                                AppUtils.showProgress(null, null);
                                if (result == 0) {
                                    PresetStorage.getInstance().applyPreset(this, -1,
                                            applied -> {
                                        AppUtils.showProgress(null, null);

                                        if (applied) {

                                            // After a successful restore the preferences are
                                            // reread and the controls and service refreshed;
                                            // unlike onPresetLoaded, saving is not unlocked here.
                                            ActivityMessenger.getInstance().showMessage(getString(R.string.success), true);
                                            prefs = App.cpuoverlayPrefs();
                                            loadSettings();
                                            AppUtils.restartCoolToolService(getApplicationContext());
                                        }
                                    });
                                } else {
                                    ResultNotifier.showResult(result);
                                }
                            });
                });
                builder.setNegativeButton(android.R.string.no, (dialog, id18) -> dialog.cancel()
                );
                break;
        }
        return builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu from XML resource
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onCustomizeClick(View view) {
        Intent intent = new Intent(this, CustomizeActivity.class);
        // Request code 9999; an OK result saves settings in onActivityResult.
        startActivityForResult(intent, 9999);
    }


    public void onDeleteLogButton(View v) {
        LogDbHelper ldh = new LogDbHelper(MainActivity.this);
        SQLiteDatabase db = ldh.getWritableDatabase();
        try {
            // Removes every row from the Log table; errors only change the message shown, and the
            // database is closed on both paths.
            db.execSQL("DELETE FROM Log");
            ActivityMessenger.getInstance().showMessage(getString(R.string.database_deleted), false);
        } catch (Exception e) {
            ActivityMessenger.getInstance().showMessage(getString(R.string.nothing_to_clear), false);
        }
        db.close();
        ldh.close();
    }

    @Override
    public void onDestroy() {
        // The ad view is detached and removed from its layout before being destroyed, and the
        // field is cleared.
        if (adView != null) {
            adView.setAdListener(null);
            LinearLayout layout = (LinearLayout) findViewById(R.id.admobLayout);
            layout.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    public void onDonateButton(View view) {
        openUrl(cooltoolStoreUrls[1]);
    }

    // spinner selection listener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Each spinner returns early when the position equals its stored value, using -1 as the
        // default so a missing key never matches. This skips the callbacks that echo loaded
        // values.
        if (backDrawSpinner.getId() == parent.getId()) {
            if (pos == prefs.getInt("backDraw", -1))
                return;

        } else if (delaySpinner.getId() == parent.getId()) {
            if (pos == prefs.getInt("delayPos", -1))
                return;

        } else if (rowsSpinner.getId() == parent.getId()) {
            if (pos == prefs.getInt("numOfRows", -1))
                return;

        } else if (interfaceSpinner.getId() == parent.getId()) {
            if (pos == prefs.getInt("interface", -1))
                return;

        } else if (longtapSpinner.getId() == parent.getId()) {
            if (pos == prefs.getInt("longtapAction3", -1))
                return;
            // Long-tap action changes restart the service instead of relying only on the
            // broadcast.
            AppUtils.restartCoolToolService(this);

        } else if (logIntervalSpinner.getId() == parent.getId()) {
            if (pos == prefs.getInt("logInterval", -1))
                return;
        } else if (fontSpinner == parent) {
            if (pos == prefs.getInt("font", -1))
                return;
        } else if (exclusionModesSpinner != null && exclusionModesSpinner.getId() == parent.getId()) {
            if (pos == prefs.getInt("exclusionMode", -1))
                return;
            // Selecting a mode other than 0 loads the running apps for the exclusion list.
            if (pos != 0) {
                loadBlacklist();
            }
        }

        saveSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back saves the current preset and finishes via onBtn2, then is still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBtn2(null);
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(mi))
            return true;

        int itemId = mi.getItemId();
        // Every item returns true below, including unknown ones.
        if (itemId == R.id.im_toggleService) {
            toggleService();
        } else if (itemId == R.id.im_about) {
            showAboutDialog();
        } else if (itemId == R.id.im_resetTraffic) {
            showDialog(DIALOG_CONFIRM_RESET_TRAFFIC);
        } else if (itemId == R.id.im_share) {
            final Resources res = getResources();
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.share_subj));
            final String shareText = res.getString(R.string.share_text) + " " + cooltoolStoreUrls[1];
            i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            // The chooser is started from a new thread while a progress dialog shows, and that
            // thread dismisses the dialog.
            final ProgressDialog pd = ProgressDialog.show(MainActivity.this, "", res.getString(R.string.loading_));
            new Thread(() -> {
                startActivity(Intent.createChooser(i, res.getString(R.string.share)));
                pd.dismiss();
            }).start();
        } else if (itemId == R.id.im_rate) {
            openUrl(cooltoolStoreUrls[1]);
        } else if (itemId == R.id.im_help) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://help.example/faq.html"));
            startActivity(intent);

        } else if (itemId == R.id.im_policy) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://help.example/privacy-policy.html"));
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.running = true;
    }

    @Override
    protected void onPause() {
        // App.running is true while the screen is shown, from onCreate or onResume until it is
        // paused.
        App.running = false;
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miService = menu.findItem(R.id.im_toggleService);
        // fix to NPE:
        if (miService != null) {
            // The start/stop item reflects the live service state and stays disabled while
            // firstLoad is true, until a delayed start-up task clears it.
            boolean running = AppUtils.isServiceRunning();
            miService.setChecked(running);
            miService.setIcon(running ? R.drawable.checkbox_red : R.drawable.checkbox_off);
            miService.setTitle(running ? R.string.stop : R.string.start);
            miService.setEnabled(!firstLoad);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void onResetSettings(View v) {
        showDialog(DIALOG_CONFIRM_RESET_SETTINGS);
    }

    public void onRestoreButton(View v) {
        showDialog(DIALOG_CONFIRM_DOWNLOAD_PRESETS);
    }

    public void onStatsButton(View v) {
        // Statistics and charts need OverlayConstants.enabled; otherwise the upgrade dialog opens.
        if (OverlayConstants.enabled)
            startActivity(new Intent(this, LogActivity.class));
        else
            showDialog(DIALOG_NOTIFY_PRO_VERSION);
    }

    public void onViewChartButton(View v) {
        if (OverlayConstants.enabled)
            openContextMenu(v);
        else
            showDialog(DIALOG_NOTIFY_PRO_VERSION);
    }

    /**
     * Permission request errors are ignored.
     */
    static void onPermissionError(DexterError dexterError) {

    }

    /**
     * Serves the pre-inflated page views in list order; the views are kept for the life of the
     * activity and only added to or removed from the container.
     */
    private static class PageAdapter extends androidx.viewpager.widget.PagerAdapter {

        final List<View> pageViews;
        private final List<String> pageTitles;

        public PageAdapter(Context context, List<View> views) {
            pageViews = views;
            // Titles come from the same array as the drawer, and drop index 6 by the same rule, so
            // tab titles match pager positions.
            pageTitles = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.titles)));

            // drop the blacklist title when its page is missing
            if (views.size() != pageTitles.size())
                pageTitles.remove(6);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position).toUpperCase();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = pageViews.get(position);
            // Each view is added at child index 0; the returned object is the view itself, which
            // isViewFromObject compares by identity.
            container.addView(pageView, 0);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }


    /**
     * Saves on every text change; empty and unparsable numbers are skipped inside saveSettings.
     */
    private final TextWatcher settingsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            saveSettings();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Shared by the settings sliders; saves once a drag ends.
     */
    private SeekBarPopupListener seekListener = new SeekBarPopupListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            super.onStopTrackingTouch(seekBar);
            saveSettings();
        }
    };

    private AdListener adListener =
            new AdListener() {

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errCode) {
                }

                @Override
                public void onAdLeftApplication() {
                }

                // Slides the ad in with an animation once it has loaded.
                @Override
                public void onAdLoaded() {
                    Animation a = AnimationUtils.loadAnimation(MainActivity.this, R.anim.upanim);
                    MainActivity.this.adView.startAnimation(a);
                }

                @Override
                public void onAdOpened() {
                }
            };

    /**
     * Gate for every save. It is false while controls are filled programmatically and while a
     * permission request is pending, and true once loading has finished.
     */
    boolean settingsReady=false;
    /**
     * True until the first delayed start-up task runs; it keeps the start/stop menu item disabled.
     */
    private boolean firstLoad = true;
}
