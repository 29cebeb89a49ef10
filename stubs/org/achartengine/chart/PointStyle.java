/*
 * Stand-in for AChartEngine's point style.
 */
package org.achartengine.chart;

public enum PointStyle {
    /**
     * Only CIRCLE; AChartEngine has more styles.
     */
    CIRCLE
}
