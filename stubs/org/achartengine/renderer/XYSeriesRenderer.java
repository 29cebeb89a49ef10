/*
 * Stand-in for AChartEngine's series renderer: the colour and point style of one series.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.io.Serializable;

public class XYSeriesRenderer implements Serializable {
    /**
     * Defaults to 0, unlike AChartEngine's blue.
     */
    public int color;
    public PointStyle pointStyle;
    public boolean fillPoints;

    /** Sets the colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Sets the point style. */
    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    /** Sets whether points are filled. */
    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }
}
