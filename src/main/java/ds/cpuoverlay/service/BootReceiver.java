package ds.cpuoverlay.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ds.cpuoverlay.App;
import ds.cpuoverlay.system.AppUtils;

/**
 * Starts the overlay after boot when the "autostart" setting is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && App.cpuoverlayPrefs().getBoolean("autostart", true))
            AppUtils.startCoolToolService(context);
    }
}
