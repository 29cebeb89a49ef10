package ds.cpuoverlay;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Robolectric's Visualizer gives no capture size range; this gives a phone's, so the volume bar's
 * sound thread runs.
 */
@Implements(Visualizer.class)
public class VisualizerShadow extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Index 0 is the smallest capture size and index 1 the largest, the order
        // Visualizer.getCaptureSizeRange uses.
        return new int[]{128, 1024};
    }
}
