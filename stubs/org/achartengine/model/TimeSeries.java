/*
 * Stand-in for AChartEngine's time series: a titled list of (time, value) points.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries implements Serializable {
    public final String title;
    public final List<Long> times = new ArrayList<>();
    public final List<Double> values = new ArrayList<>();

    public TimeSeries(String title) {
        this.title = title;
    }

    /** Adds a point. */
    public synchronized void add(Date time, double value) {
        times.add(time.getTime());
        values.add(value);
    }
}
