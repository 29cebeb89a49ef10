/*
 * Produces a stable UUID for the device, stored under "device_id" in the static preferences. The
 * first successful run derives a name-based UUID from the ANDROID_ID bytes and saves it; later
 * instances parse the saved string instead.
 */
package ds.cpuoverlay.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import ds.cpuoverlay.App;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceId {

    /**
     * Static, so when neither branch assigns it, getUuid returns the value set by an earlier
     * instance, or null.
     */
    private static UUID deviceUuid;

    @SuppressLint("HardwareIds")
    public DeviceId(Context context) {
        SharedPreferences prefs = App.staticPrefs();
        String id = prefs.getString("device_id", null);

        if (id != null) {
            deviceUuid = UUID.fromString(id);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A missing ANDROID_ID and this one value are skipped and nothing is stored.
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                byte[] bytes = androidId.getBytes(StandardCharsets.UTF_8);
                deviceUuid = UUID.nameUUIDFromBytes(bytes);
                prefs.edit().putString("device_id", deviceUuid.toString()).apply();
            }
        }
    }

    public UUID getUuid() {
        return deviceUuid;
    }
}
