/*
 * Stand-in for AChartEngine's multiple-series dataset.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {
    public final List<TimeSeries> series = new ArrayList<>();

    /** Adds a series. */
    public void addSeries(TimeSeries s) {
        series.add(s);
    }

    /** The series count. */
    public int getSeriesCount() {
        return series.size();
    }
}
