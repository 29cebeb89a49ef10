/*
 * Saves the overlay mode picked in MainActivity's spinner and restarts the service so the new mode
 * takes effect.
 */
package ds.cpuoverlay.ui;

import android.view.View;
import android.widget.AdapterView;

import ds.cpuoverlay.system.AppUtils;

class OverlayModeListener implements AdapterView.OnItemSelectedListener {

    final MainActivity mainActivity;

    OverlayModeListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (mainActivity.settingsReady) {
            // Picking the stored mode again does nothing. With no stored value, the default -1
            // never matches a position, so the first pick is always saved.
            if (i == mainActivity.prefs.getInt("overlayMode", -1))
                return;
            mainActivity.prefs.edit().putInt("overlayMode", i).apply();
            AppUtils.restartCoolToolService(mainActivity.getApplicationContext());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
