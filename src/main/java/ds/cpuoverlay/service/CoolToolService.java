/*
 * Keeps a floating text panel (a CpuText inside an inflated LinearLayout) drawn over other apps as
 * a foreground service, and feeds it battery, GPS satellite, cell signal and ambient temperature
 * readings. onCreate builds the window parameters, adds the panel (and, if enabled, a
 * one-pixel-wide full-height probe view), registers receivers and calls applySettings, which
 * copies the preferences into cpuText fields and sets layoutPending. The next global layout
 * callback then sizes the panel from the measured text width and restores the saved position for
 * the current orientation; onConfigurationChanged repeats this after remeasuring the screen.
 * Broadcasts reapply settings, nudge the panel by d-pad, and stop or reload sampling on screen off
 * and on, while touches drag, double-tap or long-press it.
 */
package ds.cpuoverlay.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.system.AppUtils;
import ds.cpuoverlay.ui.ActivityMessenger;
import ds.cpuoverlay.ui.MainActivity;
import ds.cpuoverlay.ui.widget.CpuText;

import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class CoolToolService extends Service implements ViewTreeObserver.OnGlobalLayoutListener, SensorEventListener {

    /**
     * Touch tolerance of 15 dp in pixels, computed once at class load from App.instance; the
     * pending long tap still fires only while the panel sits within this distance, on both axes,
     * of where the press first centred it.
     */
    private static final int tapSlop = AppUtils.dpToPx(App.instance, 15);
    /**
     * On release, a panel edge closer than this (20 dp in pixels) to a screen edge is snapped
     * flush against it.
     */
    private static final int edgeSnapDistance = AppUtils.dpToPx(App.instance, 20);
    private final CommandReceiver commandReceiver = new CommandReceiver();
    /**
     * Holds the single pending long-tap timer; each ACTION_DOWN shuts down and replaces it, and
     * ACTION_UP shuts it down and clears it.
     */
    private ScheduledThreadPoolExecutor longTapExecutor;

    private WindowManager windowManager;
    private LinearLayout panelLayout;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Times in milliseconds of the latest and the previous ACTION_DOWN; a gap under 300 ms between
     * them counts as a double tap.
     */
    private long previousTapTime = 0, tapTime = 0;

    private SharedPreferences prefs;
    private CpuText cpuText;
    private ViewTreeObserver layoutObserver;

    private Animation panelAnimation;
    /**
     * Loaded from R.array.log_intervals_int in onCreate and indexed by the "logInterval"
     * preference (default index 2) to set refreshSeconds.
     */
    private int[] intervals;

    private int screenWidth;
    private int screenHeight;
    private int defaultHeight;

    private final Handler handler = new Handler();
    /**
     * Slot 0 is 1 while the transparency toggle is active; slots 1 to 4 keep backColor, textAlpha,
     * gaugeAlpha and graphAlpha so a second toggle restores them. applySettings sets slot 0 back
     * to 0, so the next toggle saves fresh values.
     */
    private final int[] transparencyBackup = new int[]{0, 0, 0, 0, 0};
    /**
     * Width of cpuText captured in onGlobalLayout right after applySettings resets it to
     * wrap-content, used by resizePanel when autoResize is on.
     */
    private int panelWidth = 0;
    private boolean notificationEnabled = true;
    /**
     * Strings of seconds from R.array.updates, indexed by "delayPos" and parsed as float to give
     * refreshMs.
     */
    private String[] updates;
    /**
     * True only when the "longtapAction3" preference is 0.
     */
    private boolean longTapEnabled;
    private SensorManager sensorManager;
    private Sensor tempSensor;
    /**
     * Popup anchored on the panel and built in onCreate only after the panel was added;
     * showLongTapMenu checks it for null.
     */
    PopupMenu longTapMenu;
    /**
     * Only created when the "fullScreenHide" preference is set; otherwise it stays null and
     * removeViews skips it.
     */
    private View fullScreenView;
    private PhoneStateListener phoneListener;

    /**
     * Receives the sticky ACTION_BATTERY_CHANGED broadcast and copies level, temperature, voltage
     * and charging state into cpuText.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cpuText.batteryLevel = intent.getIntExtra("level", 0);
            // The temperature extra is in tenths of a degree; integer division truncates, so 357
            // becomes 35.
            cpuText.temperature = intent.getIntExtra("temperature", 0) / 10;
            cpuText.batteryVoltage = intent.getIntExtra("voltage", 0);
            int plugged = intent.getIntExtra("plugged", -1);
            // Only AC and USB count as charging; any other plugged value, or -1 when the extra is
            // missing, leaves the mark empty.
            cpuText.chargingMark = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) ? "+" : "";
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is not bindable; all control comes through broadcasts and preferences.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; all setup lives
        // in onCreate, so nothing is done per start.
        return START_STICKY;
    }

    //Handles settings refresh, d-pad movement and screen on/off broadcasts
    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the panel isn't attached to a window are dropped, so no
            // branch below moves or reconfigures a detached panel.
            if (!panelLayout.isAttachedToWindow())

                return;

            if (intent.getAction().equals("dpad_intent")) {
                int xValue = intent.getExtras().getInt("xV");
                int yValue = intent.getExtras().getInt("yV");
                boolean isDriving = intent.getExtras().getBoolean("isDriving");
                // The step grows faster than linearly with the d-pad value: (|v|+30)/50 * v/30.
                // For xV=30 it is 1.2 px, for xV=120 it is 3*4=12 px, and for xV=-30 it is -1.2
                // px. The sum is clamped to 0..screenWidth-panelWidth and then truncated, so x=100
                // with step 1.2 gives 101.
                layoutParams.x = (int) Math.max(0, Math.min(screenWidth - panelLayout.getWidth(), layoutParams.x + (Math.abs(xValue) + 30) / 50f * xValue / 30f));
                layoutParams.y = (int) Math.max(0, Math.min(screenHeight - panelLayout.getHeight(), layoutParams.y + (Math.abs(yValue) + 30) / 50f * yValue / 30f));
                windowManager.updateViewLayout(panelLayout, layoutParams);
                // With the isDriving extra true the panel moves but the position is not written to
                // preferences.
                if (!isDriving)
                    savePosition();
            }
            if (intent.getAction().equals("cooltool_intent")) {
                // A "cooltool_intent" broadcast rereads every preference into the panel.
                applySettings();
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // When the screen goes off, cpuText's executor is shut down unless forceRefresh
                // (the "debug" preference) is set.
                if (!cpuText.forceRefresh)
                    if (cpuText.executor != null)
                        cpuText.executor.shutdown();
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on calls reloadSettings with false, so no redraw is forced.
                cpuText.reloadSettings(false);
            }
        }
    }

    /**
     * Adds a transparent, untouchable, non-focusable window one pixel wide and as tall as the
     * parent at the top right. Its height follows the area the system gives overlays, and cpuText
     * is handed updateFullScreenState as its listener to compare that height.
     */
    private void addFullScreenView() {
        WindowManager.LayoutParams fsParams = new WindowManager.LayoutParams();
        fsParams.type = AppUtils.isAndroidOreoOrNewer() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        fsParams.gravity = Gravity.TOP | Gravity.RIGHT;
        fsParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        fsParams.width = 1;
        fsParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        fsParams.format = PixelFormat.TRANSPARENT;
        fullScreenView = new View(this);
        fullScreenView.setBackgroundColor(Color.TRANSPARENT);
        windowManager.addView(fullScreenView, fsParams);
        cpuText.setListener(this::updateFullScreenState);
    }

    public void updateFullScreenState() {
        // hideOverlay becomes true when the probe view's height equals either defaultHeight or the
        // real screen height taken in measureDisplay.
        cpuText.hideOverlay = defaultHeight == fullScreenView.getHeight() || screenHeight == fullScreenView.getHeight();
    }

    /**
     * Portrait positions go to xCoord/yCoord and every other orientation to xCoord2/yCoord2, so
     * each keeps its own spot; commit writes synchronously.
     */
    private void savePosition() {
        SharedPreferences.Editor editor = prefs.edit();
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {

            editor.putInt("xCoord", layoutParams.x);
            editor.putInt("yCoord", layoutParams.y);
        } else {

            editor.putInt("xCoord2", layoutParams.x);
            editor.putInt("yCoord2", layoutParams.y);
        }
        editor.commit();
    }

    private final GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // The check time is stamped on every callback, before the permission test, so it
            // advances even when no satellite data can be read.
            cpuText.lastSignalCheck = System.currentTimeMillis();
            if (ContextCompat.checkSelfPermission(CoolToolService.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            GpsStatus gpsStatus = locationManager.getGpsStatus(null);
            if (gpsStatus != null) {
                int satellitesUsed = 0, totalSats = 0;
                // In mode 8 the history is cleared on each callback and refilled with the SNR of
                // only the satellites used in the fix, truncated to int.
                if (cpuText.currentMode == 8)
                    cpuText.history.clear();
                for (GpsSatellite sat : gpsStatus.getSatellites()) {
                    totalSats++;
                    if (sat.usedInFix()) {
                        satellitesUsed++;
                        if (cpuText.currentMode == 8)
                            cpuText.history.add((int) sat.getSnr());
                    }
                }
                // Both counts are written together after the loop; with zero satellites both
                // become 0.
                cpuText.satellitesUsed = satellitesUsed;
                cpuText.satellitesTotal = totalSats;
            }
        }
    };


    /**
     * Reads the saved position for the current orientation (0,0, top-left, when unset) and clamps
     * it so the panel stays on screen. If the panel is wider or taller than the screen the upper
     * bound goes negative and the outer max pins it to 0. Callers must push layoutParams to the
     * window manager afterwards.
     */
    private void restorePosition() {

        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            layoutParams.x = Math.max(0, Math.min(prefs.getInt("xCoord", 0), screenWidth - panelLayout.getWidth()));
            layoutParams.y = Math.max(0, Math.min(prefs.getInt("yCoord", 0), screenHeight - panelLayout.getHeight()));
        } else {
            layoutParams.x = Math.max(0, Math.min(prefs.getInt("xCoord2", 0), screenWidth - panelLayout.getWidth()));
            layoutParams.y = Math.max(0, Math.min(prefs.getInt("yCoord2", 0), screenHeight - panelLayout.getHeight()));
        }
    }

    /**
     * getRealSize includes system bars; if it reports zero, the width and height from getWidth and
     * getHeight are used instead. defaultHeight always comes from getHeight and is compared with
     * the probe view height in updateFullScreenState.
     */
    private void measureDisplay() {
        Display display = windowManager.getDefaultDisplay();
        final Point outPoint = new Point();
        display.getRealSize(outPoint);
        screenWidth = outPoint.x;
        screenHeight = outPoint.y;
        Log.d("#", "w=" + screenWidth + " h=" + screenHeight);
        if (screenWidth == 0 || screenHeight == 0) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        defaultHeight = display.getHeight();
    }

    /**
     * Sets the text view width and caps it at the screen width. With panelWidth 300 and
     * widthPadding 40 the width is 340, which stays 340 on a 1080 px screen but becomes 1080 if
     * the sum were 1200.
     */
    private void resizePanel() {
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int width;
        if (cpuText.autoResize) {
            // With autoResize, the width is the measured text width plus the extra widthPadding
            // derived from the "widthSeek" pref.
            width = panelWidth + cpuText.widthPadding;
            // Auto-resize also pins the height to the current measured height so only the width
            // changes.
            textParams.height = cpuText.getHeight();
        } else {
            // Without auto-resize the width comes from the bar width that cpuText computes, plus
            // the same padding.
            width = cpuText.countBarWidth() + cpuText.widthPadding;
        }
        // Empty text takes 10 dp off the width.
        if (cpuText.getText().equals(""))
            width -= AppUtils.dpToPx(this, 10);
        if (width < screenWidth)
            textParams.width = width;
        else
            textParams.width = screenWidth;
        cpuText.setLayoutParams(textParams);
    }

    //Handles double-tap, long-tap and dragging of the panel
    public boolean onPanelTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapTime = System.currentTimeMillis();
                // A second press within 300 ms opens MainActivity, but only while App.running is
                // false; the flags let the service start it from outside an activity.
                if ((tapTime - previousTapTime) < 300 && !App.running) {
//double-tap
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(intent);
                } else if (longTapEnabled) {
                    // The position the drag code below will give the panel for this press, used to
                    // detect whether the finger has since moved.
                    final int targetX = (int) (event.getRawX() - panelLayout.getWidth() / 2);
                    final int targetY = (int) (event.getRawY() - panelLayout.getHeight() / 2);
                    // Cancels any long tap still pending from an earlier press before scheduling a
                    // new one.
                    if (longTapExecutor != null) {
                        longTapExecutor.shutdown();
                        longTapExecutor = null;
                    }
                    // The local copy lets the task check its own executor. After shutdown, a
                    // ScheduledThreadPoolExecutor by default still runs already-delayed tasks, so
                    // the isTerminating check is what makes a release or a new press cancel the
                    // menu.
                    final ScheduledThreadPoolExecutor executor = longTapExecutor = new ScheduledThreadPoolExecutor(1);
                    longTapExecutor.schedule(() -> {
                        if (executor.isTerminating()) return;
                        // The menu opens when dragging is disabled, or when the panel is still
                        // within tapSlop of the press point on both axes.
                        if (!cpuText.dndEnabled
                                || (Math.abs(layoutParams.x - targetX) < tapSlop && Math.abs(layoutParams.y - targetY) < tapSlop)) {
                            // The timer runs on a pool thread, so vibration and the popup are
                            // posted to the handler created with the service.
                            handler.post(() -> {
                                vibrate();
                                showLongTapMenu();
                            });
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                }

                previousTapTime = tapTime;
                break;
            // Falls through to the drag code after the switch.
            case MotionEvent.ACTION_MOVE:
                break;
            // On release a dragged panel is snapped to any edge within edgeSnapDistance. For
            // example, with 20 dp equal to 60 px, x=45 gives 45-60<0, so x becomes 0. The position
            // is saved in every case and any pending long tap is cancelled.
            case MotionEvent.ACTION_UP: {
                if (cpuText.dndEnabled) {

                    if (layoutParams.x - edgeSnapDistance < 0) {
                        layoutParams.x = 0;
                    } else if ((screenWidth - layoutParams.x - panelLayout.getWidth()) < edgeSnapDistance) {
                        layoutParams.x = screenWidth - panelLayout.getWidth();
                    }
                    if (layoutParams.y - edgeSnapDistance < 0) {
                        layoutParams.y = 0;
                    } else if ((screenHeight - layoutParams.y - panelLayout.getHeight()) < edgeSnapDistance) {
                        layoutParams.y = screenHeight - panelLayout.getHeight();
                    }
                    windowManager.updateViewLayout(panelLayout, layoutParams);
                }
                savePosition();
                if (longTapExecutor != null) {
                    longTapExecutor.shutdown();
                    longTapExecutor = null;
                }
            }
            return true;
            // Other actions, such as cancel, are consumed without moving the panel.
            default:
                return true;
        }
        // Centres the panel on the raw finger point, only when the "dnd" preference enabled
        // dragging.
        if (cpuText.dndEnabled) {
            layoutParams.x = (int) (event.getRawX() - panelLayout.getWidth() / 2);
            layoutParams.y = (int) (event.getRawY() - panelLayout.getHeight() / 2);
            windowManager.updateViewLayout(panelLayout, layoutParams);
        }

        return true;
    }

    private void handleMenuItem(int itemId) {
        switch (itemId) {
            case R.id.menu_toggle_top:
                // Flips the stored "showProcess" flag and reapplies all settings so the panel
                // reflects it.
                prefs.edit().putBoolean("showProcess", !prefs.getBoolean("showProcess", false)).apply();
                applySettings();
                break;
            case R.id.menu_settings:
                // Same guard as the double tap: MainActivity is opened only while App.running is
                // false.
                if (!App.running) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(intent);
                }
                break;
            case R.id.menu_toggle_transparency:
                ActivityMessenger.getInstance().showMessage(getString(R.string.toggle_transparency), false);
                // The first toggle saves the current colours, clears only the alpha of the
                // background and drops text, gauge and graph alpha to 20. The second restores the
                // saved values.
                if (transparencyBackup[0] == 0) {
                    transparencyBackup[0] = 1;
                    transparencyBackup[1] = cpuText.backColor;
                    transparencyBackup[2] = cpuText.textAlpha;
                    transparencyBackup[3] = cpuText.gaugeAlpha;
                    transparencyBackup[4] = cpuText.graphAlpha;
                    int backColor = Color.argb(0, Color.red(cpuText.backColor), Color.green(cpuText.backColor), Color.blue(cpuText.backColor));
                    cpuText.backColor = backColor;
                    cpuText.textAlpha = 20;
                    cpuText.gaugeAlpha = 20;
                    cpuText.graphAlpha = 20;
                    // shadowColor(20) returns 0, so the text loses its black shadow while faded.
                    cpuText.setShadowLayer(1f, 0f, 0f, shadowColor(20));
                } else {
                    transparencyBackup[0] = 0;
                    cpuText.backColor = transparencyBackup[1];
                    cpuText.textAlpha = transparencyBackup[2];
                    cpuText.gaugeAlpha = transparencyBackup[3];
                    cpuText.graphAlpha = transparencyBackup[4];
                    cpuText.setShadowLayer(1f, 0f, 0f, shadowColor(cpuText.textAlpha));
                }
                break;
            default:
                break;
        }
    }

    private void showLongTapMenu() {
        if (longTapMenu != null)
            longTapMenu.show();
    }

    /**
     * Copies every preference into cpuText fields, updates the sensor, phone and GPS listeners to
     * match, resets cpuText to wrap-content and sets layoutPending. The next onGlobalLayout uses
     * that flag to size and place the panel, and reloadSettings ends the pass.
     */
    private void applySettings() {
        cpuText.firstFrame = true;
        Arrays.fill(cpuText.lineBreaks, false);
        transparencyBackup[0] = 0;
        cpuText.lastFrameTime = 0;
        // Any long-tap action other than 0 disables the long-tap menu.
        longTapEnabled = prefs.getInt("longtapAction3", 0) == 0;
        windowManager.updateViewLayout(panelLayout, layoutParams);
        cpuText.refreshSeconds = intervals[prefs.getInt("logInterval", 2)];
        cpuText.forceRefresh = prefs.getBoolean("debug", false);
        // The alpha preferences store transparency, so the alpha is 255 minus the value; a stored
        // 55 gives 200.
        cpuText.textAlpha = 255 - prefs.getInt("textAlpha", 0);
        cpuText.setShadowLayer(1f, 0f, 0f, shadowColor(cpuText.textAlpha));
        // needsRedraw starts true only when the background alpha derived from "backAlpha" differs
        // from the one cpuText holds; a mode or core-layout change below also sets it.
        boolean needsRedraw = cpuText.backAlpha != (255 - prefs.getInt("backAlpha", 100));
        cpuText.graphAlpha = 255 - prefs.getInt("graphAlpha", 20);
        cpuText.gaugeAlpha = 255 - prefs.getInt("gaugeAlpha", 20);

        boolean altInterface = prefs.getInt("interface", 0) == 1;
        // The byte counters are reset to -1 only when the traffic source switches, and also
        // further down whenever total traffic is hidden.
        if (altInterface != cpuText.useTotalTraffic) {
            cpuText.lastRxBytes = -1;
            cpuText.lastTxBytes = -1;
            cpuText.useTotalTraffic = prefs.getInt("interface", 0) == 1;
        }

        cpuText.setBackgroundColor(Color.TRANSPARENT);
        if (prefs.getBoolean("labelsChanged", false)) {
            // labelsChanged is a one-shot flag, cleared synchronously before the label order is
            // reloaded.
            prefs.edit().putBoolean("labelsChanged", false).commit();
            cpuText.loadLabelOrder();
        }
        cpuText.thresholdValue = prefs.getInt("heavyProcessThreshold", 0);
        int padding = prefs.getInt("widthSeek", 4);
        // Integer division gives (p/10+3)*p dp: the default 4 gives 12 dp and 15 gives (1+3)*15=60
        // dp.
        cpuText.widthPadding = AppUtils.dpToPx(this, (padding / 10 + 3) * padding);

        cpuText.exclusionMode = prefs.getInt("exclusionMode", 0);
        cpuText.showCpuUsage = prefs.getBoolean("showCpu", true);
        cpuText.showCpuFreq = prefs.getBoolean("showFreq", false);
        cpuText.showRam = prefs.getBoolean("showMem", true);
        cpuText.dndEnabled = prefs.getBoolean("dnd", true);
        cpuText.showBatteryLevel = prefs.getBoolean("showBatt", true);
        cpuText.showClock = prefs.getBoolean("showTime", true);
        cpuText.showTrafficTotal = prefs.getBoolean("showNet", true);
        cpuText.useFahrenheit = prefs.getBoolean("fahrenheits", false);
        cpuText.colorByUsage = prefs.getBoolean("colorize", false);
        cpuText.showBatteryCurrent = prefs.getBoolean("battCurrent", false);
        cpuText.autoBandwidth = prefs.getBoolean("autoBandwidth", false);
        cpuText.showWifi = prefs.getBoolean("showWifi", false);
        cpuText.showProcess = prefs.getBoolean("showProcess", false);
        cpuText.showTemperature = prefs.getBoolean("showTemp", false);
        cpuText.showTrafficRate = prefs.getBoolean("showKbps", false);
        cpuText.autoResize = prefs.getBoolean("autoResize", true);
        // useProcStat is the inverse of the "multicore" preference.
        cpuText.useProcStat = !prefs.getBoolean("multicore", true);
        cpuText.showStorage = prefs.getBoolean("sdcard", false);
        cpuText.showInternalSd = prefs.getBoolean("internalSDCard", false);
        cpuText.showSecondSd = prefs.getBoolean("secondSDCard", false);
        // Defaults to true on Lollipop and newer when the preference was never saved.
        cpuText.altCurrent = prefs.getBoolean("altCurrent", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        cpuText.separateNetwork = prefs.getBoolean("separateNetwork", false);
        cpuText.showIoRate = prefs.getBoolean("showIO", false);

        cpuText.showNetworkType = prefs.getBoolean("networkType", false);
        cpuText.simpleNetType = prefs.getBoolean("simpleNetType", false);
        cpuText.useActivityMemory = prefs.getBoolean("altRamMode", true);
        cpuText.mountPath = prefs.getString("secondSDPath2", "sdcard/external_sd");
        cpuText.batteryCapacity = prefs.getInt("battCapacity", 1500);
        // Three custom slots use key suffixes 1 to 3, with defaults taken from index i of
        // OverlayConstants.sysFiles and valuePatterns.
        for (int i = 0; i < 3; i++) {
            cpuText.customSlotEnabled[i] = prefs.getBoolean("showCustomLabel" + (i + 1), false);
            cpuText.customPaths[i] = prefs.getString("customLabelPath" + (i + 1), OverlayConstants.sysFiles[i]);
            cpuText.customReplacements[i] = prefs.getString("customLabelReplacement" + (i + 1), "$1");
            String newPattern = prefs.getString("customLabelRegex" + (i + 1), OverlayConstants.valuePatterns[i]);
            //if pattern is different
            if (cpuText.customPatterns[i] == null || !newPattern.equals(cpuText.customPatterns[i].pattern()))
                try {
                    cpuText.customPatterns[i] = Pattern.compile(newPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                } catch (RuntimeException ex) {
                    cpuText.customPatterns[i] = null;
                }
        }
        cpuText.labelMaxWidth = prefs.getInt("tabulationSpace", 8);
        // Tabulation forces bold monospace and label padding. Otherwise the "font" index picks one
        // of 15 typefaces; 0, 3 and any unknown index all give bold sans-serif.
        if (prefs.getBoolean("tabulation", false)) {
            cpuText.padLabels = true;
            cpuText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        } else {
            cpuText.padLabels = false;
            Typeface typeface;
            switch (prefs.getInt("font", 0)) {
                case 0:
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    break;
                case 1:
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                    break;
                case 2:
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
                    break;
                case 3:
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    break;
                case 4:
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
                    break;
                case 5:
                    typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                    break;
                case 6:
                    typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                    break;
                case 7:
                    typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
                    break;
                case 8:
                    typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
                    break;
                case 9:
                    typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                    break;
                case 10:
                    typeface = Typeface.create("sans-serif-light", Typeface.ITALIC);
                    break;
                case 11:
                    typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
                    break;
                case 12:
                    typeface = Typeface.create("sans-serif-condensed", Typeface.ITALIC);
                    break;
                case 13:
                    typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
                    break;
                case 14:
                    typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);
                    break;
                default:
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
            }
            cpuText.setTypeface(typeface);
        }
        // Thirteen per-item flags; index 7 (cell signal) and index 8 (GPS) are also read below to
        // decide which listeners to keep.
        cpuText.enabledItems[0] = prefs.getBoolean("cpuPlate", false);
        cpuText.enabledItems[1] = prefs.getBoolean("freqPlate", false);
        cpuText.enabledItems[2] = prefs.getBoolean("ramPlate", false);
        cpuText.enabledItems[3] = prefs.getBoolean("netPlate", false);
        cpuText.enabledItems[4] = prefs.getBoolean("wifiPlate", false);
        cpuText.enabledItems[5] = prefs.getBoolean("battPlate", false);
        cpuText.enabledItems[6] = prefs.getBoolean("tempPlate", false);
        cpuText.enabledItems[7] = prefs.getBoolean("cellSignalPlate", false);
        cpuText.enabledItems[8] = prefs.getBoolean("gpsPlate", false);
        cpuText.enabledItems[9] = prefs.getBoolean("currentPlate", false);
        cpuText.enabledItems[10] = prefs.getBoolean("sdPlate", false);
        cpuText.enabledItems[11] = prefs.getBoolean("ioPlate", false);
        cpuText.enabledItems[12] = prefs.getBoolean("audioPlate", false);

        if (!cpuText.showTrafficTotal) {
            cpuText.lastRxBytes = -1;
            cpuText.lastTxBytes = -1;
        }
        // A stored "0.5" gives 500 ms.
        cpuText.refreshMs = (int) (1000 * Float.parseFloat(updates[prefs.getInt("delayPos", 2)]));
        // The stored row count is zero-based, so 1 gives 2 columns.
        cpuText.columns = prefs.getInt("numOfRows", 1) + 1;
        // Text size is the preference plus 6; a preference of 0 gives 6.5 instead of 6, and the
        // default 5 gives 11.
        float size = prefs.getInt("size", 5) + 6;
        if (size == 6)
            size = 6.5f;
        cpuText.setTextSize(size);
        cpuText.netBandwidth = prefs.getInt("netBandwidth", 50);
        cpuText.ioMaxSpeed = prefs.getInt("ioMaxSpeed", 2000);
        cpuText.showSignal = prefs.getBoolean("cellSignal", false);
        boolean cpuTempEnabled = prefs.getBoolean("showSensorTemp", false);
        // The sensor listener changes only when the setting flips and the device has an ambient
        // temperature sensor; without one, showSensorTemp is never set here.
        if (tempSensor != null && (cpuTempEnabled != cpuText.showSensorTemp)) {
            cpuText.showSensorTemp = cpuTempEnabled;
            if (cpuText.showSensorTemp)
                sensorManager.registerListener(this, tempSensor, SensorManager.SENSOR_DELAY_UI);
            else
                sensorManager.unregisterListener(this, tempSensor);
        }

        // backDraw becomes cpuText.currentMode; mode 7 needs cell signal data and mode 8 needs
        // GPS, so both listener decisions check it.
        final int backDraw = prefs.getInt("backDraw", 0);
        //register the phone state listener only when cell signal data is shown
        if (!cpuText.showSignal && !cpuText.enabledItems[7] && backDraw != 7)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        else
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // GPS listener state is revisited when showGps or the mode changes, or while the GPS item
        // is enabled. It is removed only when all three sources are off.
        if (cpuText.showGps != prefs.getBoolean("showGps", false) || cpuText.currentMode != backDraw || cpuText.enabledItems[8]) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!prefs.getBoolean("showGps", false) && backDraw != 8 && !cpuText.enabledItems[8]) {
                Log.d("#", "gps listener off");
                locationManager.removeGpsStatusListener(gpsListener);
            } else {
                Log.d("#", "gps listener on");
                // Without the location permission only the listener is left out.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.addGpsStatusListener(gpsListener);
            }
        }


        // The wide first bar is used with at least 4 cores and per-core sampling.
        boolean multicoreEnabled = App.cpuCount >= 4 && !cpuText.useProcStat;
        if (cpuText.currentMode != backDraw || cpuText.wideFirstBar != multicoreEnabled) {
            cpuText.currentMode = backDraw;
            cpuText.wideFirstBar = multicoreEnabled;
            needsRedraw = true;
        }
        cpuText.showGps = prefs.getBoolean("showGps", false);
        padding = prefs.getInt("padding", 3);
        // The left padding leaves room for the bar width plus 4. Vertical padding splits as p/2
        // above and p/2 plus the remainder below, so 3 gives 1 and 2.
        cpuText.setPadding(cpuText.countBarWidth() + 4, padding / 2, 3, (padding / 2) + (padding % 2));
        // Going back to wrap-content lets the next layout measure the natural text width, which
        // onGlobalLayout reads into panelWidth.
        cpuText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cpuText.setText(cpuText.buildStatusText());
        cpuText.layoutPending = true;
        cpuText.reloadSettings(needsRedraw);
    }

    //Vibrates the device on long tap
    private void vibrate() {
        // Vibrates for 50 ms; any exception from the vibrator is ignored so a long tap still opens
        // the menu.
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        try {
            v.vibrate(50);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        prefs = App.cpuoverlayPrefs();
        notificationEnabled = prefs.getBoolean("notification", false);
        // Oreo and newer need the channel before any notification is posted; IMPORTANCE_NONE keeps
        // it silent.
        String CHANNEL_ID = "cool tool";
        if (AppUtils.isAndroidOreoOrNewer()) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "CoolTool Channel",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification;
        // startForeground needs a notification either way; with "notification" off, a bare
        // minimum-priority one is built on the same channel.
        if (notificationEnabled) {
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.press_here_to_open_settings));

            builder.setSmallIcon(R.drawable.notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification));
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setPriority(Notification.PRIORITY_MIN);
            notification = builder.build();
        }
        // The string resource id doubles as the foreground notification id.
        startForeground(R.string.app_name, notification);
        phoneListener = new PhoneSignalListener();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        IntentFilter intentFilter = new IntentFilter("cooltool_intent");
        intentFilter.addAction("dpad_intent");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        intervals = getResources().getIntArray(R.array.log_intervals_int);
        updates = getResources().getStringArray(R.array.updates);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        if (AppUtils.isAndroidOreoOrNewer()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            // Before Oreo, "overlayMode" 0 selects TYPE_SYSTEM_ALERT and any other value
            // TYPE_SYSTEM_OVERLAY.
            if (prefs.getInt("overlayMode", 1) != 0) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            } else
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With a long-tap action other than 0 and dragging off, the panel is made untouchable so
        // touches reach the app below.
        if (prefs.getInt("longtapAction3", 0) != 0 && !prefs.getBoolean("dnd", true))
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSPARENT;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        panelLayout = (LinearLayout) inflater.inflate(R.layout.panel, null);
        cpuText = panelLayout.findViewById(R.id.cpuTextView);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        boolean proceed = true;
        // Adding the probe view and the panel are both guarded; if either throws, the failure is
        // logged to Crashlytics, a message is shown and the service stops before anything else is
        // registered.
        try {
            if (prefs.getBoolean("fullScreenHide", false))
                addFullScreenView();

            windowManager.addView(panelLayout, layoutParams);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().log("failed to run overlay: " + e.getMessage());
            ActivityMessenger.getInstance().showMessage(getString(R.string.overlay_failed), true);
            proceed = false;
        }

        if (!proceed) {
            stopSelf();
            return;
        }
        // Screen size is measured only after the panel is attached, before the first layout pass
        // needs it.
        measureDisplay();
        panelLayout.setOnTouchListener(this::onPanelTouch);
        longTapMenu = new PopupMenu(this, panelLayout);
        longTapMenu.getMenuInflater().inflate(R.menu.longtap, longTapMenu.getMenu());
        longTapMenu.setOnMenuItemClickListener(item -> {
            handleMenuItem(item.getItemId());
            return true;
        });

        // The command receiver is registered only after the panel exists, since every branch reads
        // panelLayout and cpuText.
        registerReceiver(commandReceiver, intentFilter);
        // registerReceiver returns the current sticky battery intent, which seeds the readings
        // before the first broadcast arrives.
        Intent batteryStatus = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        cpuText.batteryLevel = batteryStatus.getIntExtra("level", 0);
        cpuText.temperature = batteryStatus.getIntExtra("temperature", 0) / 10;
        cpuText.batteryVoltage = batteryStatus.getIntExtra("voltage", 0);

        // The layout listener is added before applySettings so the layout triggered by
        // layoutPending is caught.
        layoutObserver = cpuText.getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(this);
        applySettings();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        phoneListener = null;
        manager.removeGpsStatusListener(gpsListener);

        // Sampling stops and all receivers and sensor, phone and GPS listeners are released before
        // the exit animation starts.
        cpuText.executor.shutdown();
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tempSensor != null)
            sensorManager.unregisterListener(this, tempSensor);
        // Plays the exit animation; the views are removed 500 ms later so it has time to run.
        panelAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.panel_out);
        cpuText.startAnimation(panelAnimation);
        cpuText.stopSampling();
        panelLayout.postDelayed(this::removeViews, 500);
        super.onDestroy();
    }

    /**
     * Removes the probe view and the panel, ignoring errors if either is already gone, and drops
     * the references.
     */
    public void removeViews() {
        try {
            if (fullScreenView != null)
                windowManager.removeView(fullScreenView);
            windowManager.removeView(panelLayout);
        } catch (RuntimeException e) {
        }
        windowManager = null;
        panelLayout = null;
        fullScreenView = null;
    }

    /**
     * Fully opaque text (alpha 250 or more) gets a black shadow, while any lower alpha gets colour
     * 0, which is no shadow: 255 gives black and 200 gives none.
     */
    private int shadowColor(int alpha) {
        return alpha < 250 ? 0 : Color.BLACK;
    }

    @Override
    public void onGlobalLayout() {
        //executed once after each settings update
        if (cpuText.layoutPending) {
            cpuText.layoutPending = false;

            panelWidth = cpuText.getWidth();
            resizePanel();
            restorePosition();
            windowManager.updateViewLayout(panelLayout, layoutParams);
            // On the very first layout the panel fades in with panel_in and becomes visible.
            if (cpuText.firstRun) {
                cpuText.firstRun = false;
                panelAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.panel_in);
                cpuText.setAnimation(panelAnimation);
                cpuText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation changes the screen size and the position keys, so the screen is remeasured
        // and the panel resized and placed again.
        measureDisplay();
        resizePanel();
        restorePosition();
        windowManager.updateViewLayout(panelLayout, layoutParams);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.equals(tempSensor)) {
            // The reading is truncated to a whole degree.
            cpuText.sensorTemp = (int) event.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private class PhoneSignalListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // GSM reports getGsmSignalStrength in asu, while other networks report the CDMA value
            // in dBm; both land in the same field.
            if (signalStrength.isGsm())
                cpuText.signalSample = signalStrength.getGsmSignalStrength();
            else
                cpuText.signalSample = signalStrength.getCdmaDbm();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // Only out-of-service and power-off count as no service; every other state clears the
            // flag.
            if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE || serviceState.getState() == ServiceState.STATE_POWER_OFF)
                cpuText.noService = true;
            else
                cpuText.noService = false;
            super.onServiceStateChanged(serviceState);
        }
    }
}
