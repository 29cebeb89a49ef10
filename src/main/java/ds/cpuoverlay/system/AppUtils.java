/*
 * Groups static helpers for unit conversion, network labels, seek bar offsets, thread and
 * permission checks, starting or restarting CoolToolService, and one shared progress dialog.
 * getConnectionName maps the active network's type, and for mobile data its subtype, to an index
 * into one of two string arrays that are loaded on first use and kept in static fields. The seek
 * bar helpers treat a numeric String tag as an offset, added to the progress when reading and
 * subtracted when writing. showProgress keeps the last dialog in a static field so that a later
 * call with a null message can dismiss it.
 */
package ds.cpuoverlay.system;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.service.CoolToolService;

import java.util.UUID;

public class AppUtils {

    private static String[] connectionTypes;
    private static String[] connectionTypesSimple;

    private static ProgressDialog progressDialog;

    private static boolean simpleLabels;


    /**
     * The cast truncates the float result toward zero; at density 2.625, 10 dp gives 26.25 and
     * returns 26.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Builds a new DeviceId on each call, which reads or creates the stored id; returns null when
     * no id could be produced.
     */
    public static String getDeviceId() {
        UUID uuid = new DeviceId(App.instance).getUuid();
        return uuid != null ? uuid.toString() : null;
    }

    public static String getConnectionName(Context context, boolean simpleL) {
        // The flag reaches getConnectionLabel through a static field, so the label set follows the
        // most recent caller's choice.
        simpleLabels = simpleL;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // Index 19 covers unrecognized types and subtypes, and index 20 is returned when no
        // network is connected.
        if (netInfo != null && netInfo.isConnected()) {
            // Numbers are indices into the connection_types string arrays
            switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return getConnectionLabel(0);
                // WiMAX, Bluetooth and Ethernet map to fixed label indices; the array resources
                // must keep those positions.
                case ConnectivityManager.TYPE_WIMAX:
                    return getConnectionLabel(3);
                case ConnectivityManager.TYPE_BLUETOOTH:
                    return getConnectionLabel(1);
                case ConnectivityManager.TYPE_ETHERNET:
                    return getConnectionLabel(2);
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile data is split by radio subtype, each subtype with its own label
                    // index.
                    switch (netInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            return getConnectionLabel(9);
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            return getConnectionLabel(7);
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return getConnectionLabel(13);
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            return getConnectionLabel(6);
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            return getConnectionLabel(4);
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            return getConnectionLabel(8);
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            return getConnectionLabel(5);
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            return getConnectionLabel(10);
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            return getConnectionLabel(12);
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            return getConnectionLabel(11);
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return getConnectionLabel(17);
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            return getConnectionLabel(15);
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return getConnectionLabel(18);
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            return getConnectionLabel(14);
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return getConnectionLabel(16);
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            return getConnectionLabel(19);
                    }
                default:
                    return getConnectionLabel(19);
            }
        }

        return getConnectionLabel(20);
    }

    public static int getSeekBarValue(SeekBar sb) {
        int addValue = 0;

        if (sb.getTag() != null) {
            // The tag must be a String holding an integer; for example, tag "5" with progress 10
            // returns 15.
            addValue = Integer.valueOf((String)sb.getTag());
        }

        return sb.getProgress() + addValue;
    }

    // Check if current thread is main thread
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isMainThread() {
        // True only on the thread whose looper is the main looper; a thread without a looper gets
        // null and so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Reads the simpleLabels value set by the latest getConnectionName call; i must be a valid
     * index in the chosen array.
     */
    private static String getConnectionLabel(int i) {
        if (simpleLabels) {
            if (connectionTypesSimple == null) {
                connectionTypesSimple = App.instance.getResources().getStringArray(R.array.connection_types_simple);
            }

            return connectionTypesSimple[i];
        } else {
            if (connectionTypes == null) {
                connectionTypes = App.instance.getResources().getStringArray(R.array.connection_types);
            }

            return connectionTypes[i];
        }

    }

    public static boolean isAndroidOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 the method returns true without a check; an exception from canDrawOverlays
        // is logged to Crashlytics and also ends in true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                //noinspection SimplifiableIfStatement
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return Settings.canDrawOverlays(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log("isOverlayPermissionGranted method failed");
            }
        }

        return true;
    }

    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)App.instance.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the class name of each reported running service with CoolToolService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CoolToolService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void restartCoolToolService(final Context context) {
        // Does nothing when the service is not running, so this never starts a stopped service.
        if (isServiceRunning()) {
            context.stopService(new Intent(context, CoolToolService.class));

            // Delay starting service to ensure it has stopped
            Handler threadHandler = new android.os.Handler(context.getMainLooper());
            // The start runs on the context's main looper 500 ms later, after this method has
            // returned.
            threadHandler.postDelayed(() -> startCoolToolService(context), 500);
        }
    }

    public static void setSeekBarValue(SeekBar sb, int value) {
        int addValue = 0;

        if (sb.getTag() != null) {
            addValue = Integer.valueOf((String)sb.getTag());
        }
        // Inverse of getSeekBarValue: with tag "5", a value of 15 sets progress 10.
        sb.setProgress(value - addValue);
    }

    public static void startCoolToolService(Context activity) {
        activity.startService(new Intent(activity, CoolToolService.class));
    }

    public static void showProgress(Context context, String message) {
        try {
            if (message != null) {
                // Shows a non-cancelable, indeterminate dialog and keeps it as the one a later
                // null call dismisses; each new show replaces the stored reference. A null call
                // before any show throws inside the try, and the empty catch ignores it.
                progressDialog = ProgressDialog.show(context, null, message, true, false);
            } else {
                //noinspection ConstantConditions
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

}
