/*
 * Backs up presets to, or restores them from, a Firebase node keyed by the device id, and reports
 * a single numeric result code to a callback. Action 0 first saves the live preferences into the
 * current preset file, then reads preset files 0 to 2 and uploads them. Action 1 reads the node
 * once and writes each preset file back to disk. A 30-second timeout runs alongside, and
 * postResult and reportResult deliver only the first result, then clear the callback and cancel
 * the timeout.
 */
package ds.cpuoverlay.preset;

import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import ds.cpuoverlay.App;
import ds.cpuoverlay.model.PrefsFile;
import ds.cpuoverlay.system.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PresetLoader {
    /**
     * This list is filled by the upload read or by the download callback and is replaced on every
     * start().
     */
    List<PrefsFile> presets;
    private int action;
    private Handler handler;

    private ResultCallback callback;
    /**
     * Result code 3 is delivered if nothing else reports within the timeout.
     */
    private Runnable timeoutTask = () -> reportResult(3);

    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * The callback is checked both before posting and inside the posted block, because two results
     * can be posted before either runs. Only the first one reaches the callback.
     */
    static void postResult(PresetLoader loader, int resultCode) {
        if (loader.callback != null) {
            loader.handler.post(() -> {
                if (loader.callback == null) return;
                loader.callback.onResult(resultCode);
                loader.callback = null;
                loader.handler.removeCallbacks(loader.timeoutTask);
            });
        }
    }

    private void reportResult(int resultCode) {
        if (callback != null) {
            handler.post(() -> {
                if (callback == null) return;
                callback.onResult(resultCode);
                callback = null;
                handler.removeCallbacks(timeoutTask);
            });
        }
    }

    public void start(int action, ResultCallback callback) {
        // This Handler binds to the calling thread's Looper, so start() must be called on a thread
        // that has one, and every result is delivered on that thread.
        handler = new Handler();

        this.callback = callback;
        this.action = action;

        presets = new ArrayList<>();

        handler.postDelayed(timeoutTask, 30 * 1000); // 30s

        // Any action other than 0 or 1 reports code 9 straight away.
        if (this.action == 0) {
            PresetStorage.getInstance().savePreset(App.cpuoverlayPrefs().getInt("preset", 0), this::onCopyResult);
        } else if (this.action == 1) {
            database.getReference(AppUtils.getDeviceId()).addListenerForSingleValueEvent(new PrefsLoadCallback(this));
        } else {
            reportResult(9);
        }
    }

    /**
     * The live preferences have been copied into the current preset file. If the copy fails, the
     * upload is skipped and code 4 is reported.
     */
    public void onCopyResult(boolean success) {
        if (success) new ReadFilesTask().execute();
        else reportResult(4);
    }

    /**
     * Writes each downloaded preset to cpuoverlay<index>.xml in the preset directory, replacing
     * existing files. It stops at the first file that fails.
     */
    class WriteFilesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            File presetDir = PresetStorage.getInstance().getPresetDir();

            if (!presetDir.exists()) presetDir.mkdirs();

            boolean error = false;

            if (presets.size() == 0) postResult(PresetLoader.this, 2);

            for (PrefsFile preset : presets) {
                File targetFile = new File(PresetStorage.getInstance().getPresetDir(), "cpuoverlay" + preset.index + ".xml");
                String content = preset.prefs;

                boolean success = false;
                try (FileWriter fileWriter = new FileWriter(targetFile)) {
                    BufferedWriter writer = new BufferedWriter(fileWriter);
                    writer.write(content);
                    writer.close();

                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (!success) {
                    error = true;
                    break;
                }
            }

            if (error) {
                // Code 4 is posted from the background thread. onPostExecute then sees false and
                // posts nothing, so only one result is sent.
                postResult(PresetLoader.this, 4);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) postResult(PresetLoader.this, 0);
        }
    }

    /**
     * Reads the preset files for indexes 0, 1 and 2, skipping any that are missing. A read failure
     * aborts the whole upload with code 4.
     */
    private class ReadFilesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            DatabaseReference databaseReference = database.getReference("prefs");

            for (int i = 0; i < 3; i++) {
                File src = new File(PresetStorage.getInstance().getPresetDir(), "cpuoverlay" + i + ".xml");
                if (src.exists()) {
                    String prefs = "null";

                    if (src.exists()) {
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new FileReader(src))) {
                            String line;
                            // Lines are rejoined with '\n', so the uploaded text always ends in a
                            // newline even if the file did not.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                                sb.append('\n');
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A preset read only in part is not uploaded over the stored backup.
                            return false;
                        }
                        prefs = sb.toString();
                    }

                    PrefsFile preset = new PrefsFile(i, prefs);
                    presets.add(preset);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The whole list is written to this device's node, replacing whatever backup was
                // stored there.
                Task<Void> task = database.getReference(AppUtils.getDeviceId()).setValue(presets);
                task.addOnSuccessListener(this::onSuccess);
                task.addOnFailureListener(this::onFailure);
            } else {
                postResult(PresetLoader.this, 4);
            }
        }

        public void onSuccess(Void aVoid) {
            postResult(PresetLoader.this, 0);
        }

        public void onFailure(Exception e) {
            postResult(PresetLoader.this, 1);
        }
    }

    public interface ResultCallback {
        void onResult(int resultCode);
    }
}
