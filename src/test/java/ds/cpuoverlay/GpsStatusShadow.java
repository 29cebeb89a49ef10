package ds.cpuoverlay;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric turns every compatibility change on, so its LocationManager refuses the GpsStatus
 * listener that a device allows an app targeting SDK 29; this keeps the listener as the device does.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    public final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }
}
