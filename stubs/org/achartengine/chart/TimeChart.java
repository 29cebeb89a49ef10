/*
 * Stand-in for AChartEngine's time chart: a dataset, its renderer and the date format of the x
 * labels, carried to GraphicalActivity in the Intent.
 */
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.io.Serializable;

public class TimeChart implements Serializable {
    public final XYMultipleSeriesDataset dataset;
    public final XYMultipleSeriesRenderer renderer;
    public String dateFormat;

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Sets the date format of the x labels. */
    public void setDateFormat(String format) {
        // Stored only; the drawing here shows no date labels.
        dateFormat = format;
    }
}
