/*
 * Stand-in for AChartEngine's point style.
 */
package org.achartengine.e;

public enum d_2 {
    CIRCLE
}
