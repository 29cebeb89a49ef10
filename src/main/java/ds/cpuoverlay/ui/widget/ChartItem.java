/*
 * Empty abstract base type for chart entries such as ChartMetric.
 */
package ds.cpuoverlay.ui.widget;

public abstract class ChartItem {
}
