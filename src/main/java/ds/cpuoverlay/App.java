/*
 * Application subclass that holds process-wide state in static fields and opens the app's
 * SharedPreferences files through static accessors. The accessors go through the instance stored
 * in onCreate, so they work only after onCreate has run.
 */
package ds.cpuoverlay;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

    public static boolean running;
    public static int selectedPage;
    public static int cpuCount;
    /** Set to true by the Xposed module's hook of onCreate; read by XposedManager. */
    public static boolean xposedReady;

    @SuppressLint("StaticFieldLeak")
    public static App instance;

    /**
     * The core count is read in the constructor, so cpuCount is already set before onCreate runs.
     */
    public App() {
        cpuCount = Runtime.getRuntime().availableProcessors();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every static prefs accessor below goes through this reference, so they fail until
        // onCreate has run.
        App.instance = this;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public static SharedPreferences staticPrefs() {
        return App.instance.getSharedPreferences("static_prefs", MODE_PRIVATE);
    }

    public static SharedPreferences blacklistPrefs() {
        return App.instance.getSharedPreferences("blacklist", MODE_PRIVATE);
    }

    /**
     * Unlike the other two files, this one is opened with MODE_MULTI_PROCESS, so it is set up to
     * be shared with other processes.
     */
    public static SharedPreferences cpuoverlayPrefs() {
        return App.instance.getSharedPreferences("cpuoverlay", MODE_MULTI_PROCESS);
    }
}
