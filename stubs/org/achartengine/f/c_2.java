/*
 * Stand-in for AChartEngine's multiple-series dataset.
 */
package org.achartengine.f;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class c_2 implements Serializable {
    public final List<b_2> series = new ArrayList<>();

    /** Adds a series. */
    public void a(b_2 s) {
        series.add(s);
    }

    /** The series count. */
    public int d() {
        return series.size();
    }
}
