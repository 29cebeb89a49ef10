/*
 * Stand-in for AChartEngine's series renderer: the colour and point style of one series.
 */
package org.achartengine.g;

import java.io.Serializable;

public class d_2 implements Serializable {
    public int color;
    public org.achartengine.e.d_2 pointStyle;
    public boolean fillPoints;

    /** Sets the colour. */
    public void e(int color) {
        this.color = color;
    }

    /** Sets the point style. */
    public void l(org.achartengine.e.d_2 style) {
        pointStyle = style;
    }

    /** Sets whether points are filled. */
    public void k(boolean fill) {
        fillPoints = fill;
    }
}
