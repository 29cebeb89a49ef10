/*
 * Receives the result of a multi-permission request made for MainActivity and brings its settings
 * into line with it. Each feature whose permission was denied is switched off in the activity's
 * controls, and then the settings are marked ready and saved.
 */
package ds.cpuoverlay.ui;

import android.Manifest;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

class MainPermissionsListener implements MultiplePermissionsListener {

    final MainActivity mainActivity;

    MainPermissionsListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
        // Continues the request straight away without showing any rationale to the user.
        permissionToken.continuePermissionRequest();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {

        for (PermissionDeniedResponse denied : report.getDeniedPermissionResponses()) {
            switch (denied.getPermissionName()) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    mainActivity.gpsCheck.setChecked(false);
                    mainActivity.gpsPlateCheck.setChecked(false);
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    mainActivity.cellCheck.setChecked(false);
                    mainActivity.cellPlateCheck.setChecked(false);
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    mainActivity.audioPlateCheck.setChecked(false);
                    // Resets the spinner only when its current choice is item 11, leaving any
                    // other choice in place.
                    if (mainActivity.backDrawSpinner.getSelectedItemPosition() == 11)
                        mainActivity.backDrawSpinner.setSelection(0);
                    break;
            }
        }

        // Set before saving so that listeners which ignore changes until settings are ready, such
        // as OverlayModeListener, act from here on.
        mainActivity.settingsReady = true;
        mainActivity.saveSettings();
    }
}
