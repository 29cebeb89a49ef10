/*
 * Manages preset slots stored as copies of the live cpuoverlay preferences file. Saving copies the
 * live file into cooltool_presets/cpuoverlay<n>.xml. Loading copies a slot back over the live
 * file, or clears the preferences when the slot has no file. Copies run on a background task and
 * report back to a DoneCallback on the main thread. applyPreset chains a save of the current slot
 * before the load of the chosen one.
 */
package ds.cpuoverlay.preset;

import android.app.Activity;
import android.os.AsyncTask;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.system.AppUtils;
import ds.cpuoverlay.ui.ActivityMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class PresetStorage {
    private static PresetStorage instance;
    /**
     * Static, but set only by the constructor, so getPresetDir returns null until getInstance has
     * run once.
     */
    private static File presetDir;
    /**
     * This is the XML file that backs App.cpuoverlayPrefs(). Copying over it changes the stored
     * preferences directly.
     */
    private File sharedPrefsFile = new File(App.instance.getApplicationInfo().dataDir, "shared_prefs/cpuoverlay.xml");

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static PresetStorage getInstance() {
        if (instance == null) instance = new PresetStorage();

        return instance;
    }

    private PresetStorage() {
        presetDir = new File(App.instance.getFilesDir(), "cooltool_presets");

        if (!presetDir.exists()) presetDir.mkdirs();
    }

    private void loadPreset(int index, DoneCallback callback) {
        File src = new File(presetDir, "cpuoverlay" + index + ".xml");

        if (src.exists()) {
            new CopyFileTask(callback).execute(src, sharedPrefsFile);
        } else {
            // A slot with no file means empty settings. commit() writes synchronously before the
            // callback fires.
            App.cpuoverlayPrefs().edit().clear().commit();
            callback.onDone(true);
        }
    }

    public void savePreset(int index, DoneCallback callback) {
        File dst = new File(presetDir, "cpuoverlay" + index + ".xml");

        new CopyFileTask(callback).execute(sharedPrefsFile, dst);
    }

    public File getPresetDir() {
        return presetDir;
    }

    /**
     * Loads the target slot only after the current one was saved. Otherwise it shows an error and
     * reports false without touching the live preferences.
     */
    public void applyCopyResult(int index, DoneCallback callback, Activity activity, boolean success) {
        if (success) {
            loadPreset(index, callback);
        } else {
            ActivityMessenger.getInstance().showMessage(activity.getString(R.string.preset_copy_failed), false);
            callback.onDone(false);
        }
    }

    /**
     * Example: if the current slot is 0 and preset is 2, the live file is copied to
     * cpuoverlay0.xml, then cpuoverlay2.xml is copied back over it. A preset of -1 reloads the
     * current slot instead.
     */
    public void applyPreset(Activity activity, int preset, DoneCallback callback) {
        AppUtils.showProgress(activity, activity.getString(R.string.applying_preset));

        int current = App.cpuoverlayPrefs().getInt("preset", 0);

        if (sharedPrefsFile != null && preset != -1) {
            savePreset(current, success -> applyCopyResult(preset, callback, activity, success));
        } else {
            loadPreset(App.cpuoverlayPrefs().getInt("preset", 0), callback);
        }
    }

    public interface DoneCallback {
        void onDone(boolean success);
    }

    private static class CopyFileTask extends AsyncTask<File, Void, Boolean> {
        private DoneCallback callback;

        public CopyFileTask(DoneCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(File[] params) {
            File src = params[0];
            File dst = params[1];

            boolean success = false;
            try {
                if (!dst.getParentFile().exists()) dst.getParentFile().mkdirs();

                try (FileChannel inChannel = new FileInputStream(src).getChannel();
                     FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
                    // FileOutputStream truncates dst on open, and transferFrom copies the source's
                    // full size starting at position 0, so dst becomes an exact copy.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onDone(result);
            }
        }
    }
}
