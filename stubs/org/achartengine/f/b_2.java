/*
 * Stand-in for AChartEngine's time series: a titled list of (time, value) points.
 */
package org.achartengine.f;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class b_2 implements Serializable {
    public final String title;
    public final List<Long> times = new ArrayList<>();
    public final List<Double> values = new ArrayList<>();

    public b_2(String title) {
        this.title = title;
    }

    /** Adds a point. */
    public synchronized void r(Date time, double value) {
        times.add(time.getTime());
        values.add(value);
    }
}
