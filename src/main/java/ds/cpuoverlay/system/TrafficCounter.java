/*
 * Reports received and sent byte counts since the last saveOffsets call, either across all
 * interfaces or for mobile only. Each getter subtracts a baseline stored in the static preferences
 * from the current TrafficStats counter. A missing baseline is 0, so the count then runs from the
 * counter's own start.
 */
package ds.cpuoverlay.system;

import android.content.SharedPreferences;
import android.net.TrafficStats;

import ds.cpuoverlay.App;

public class TrafficCounter {

    private SharedPreferences prefs;

    public TrafficCounter() {
        prefs = App.staticPrefs();
    }

    public long getDownloadBytes(boolean allInterfaces) {
        if (allInterfaces) {
            // For example, a total of 5000 received bytes against a saved offset of 3000 returns
            // 2000.
            return TrafficStats.getTotalRxBytes() - prefs.getLong("KEY_TRAFFIC_ALL_DOWNLOAD_OFFSET", 0);
        } else {
            // This can return -1 if not supported
            return TrafficStats.getMobileRxBytes() - prefs.getLong("KEY_TRAFFIC_MOB_DOWNLOAD_OFFSET", 0);
        }
    }

    public long getUploadBytes(boolean allInterfaces) {
        if (allInterfaces) {
            return TrafficStats.getTotalTxBytes() - prefs.getLong("KEY_TRAFFIC_ALL_UPLOAD_OFFSET", 0);
        } else {
            // This can return -1 if not supported
            return TrafficStats.getMobileTxBytes() - prefs.getLong("KEY_TRAFFIC_MOB_UPLOAD_OFFSET", 0);
        }
    }

    /**
     * Stores all four baselines at once; apply writes them asynchronously.
     */
    public void saveOffsets() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("KEY_TRAFFIC_MOB_DOWNLOAD_OFFSET", TrafficStats.getMobileRxBytes());
        editor.putLong("KEY_TRAFFIC_MOB_UPLOAD_OFFSET", TrafficStats.getMobileTxBytes());
        editor.putLong("KEY_TRAFFIC_ALL_DOWNLOAD_OFFSET", TrafficStats.getTotalRxBytes());
        editor.putLong("KEY_TRAFFIC_ALL_UPLOAD_OFFSET", TrafficStats.getTotalTxBytes());
        editor.apply();
    }
}
