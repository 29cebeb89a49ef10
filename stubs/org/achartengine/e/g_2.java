/*
 * Stand-in for AChartEngine's time chart: a dataset, its renderer and the date format of the x
 * labels, carried to GraphicalActivity in the Intent.
 */
package org.achartengine.e;

import org.achartengine.f.c_2;

import java.io.Serializable;

public class g_2 implements Serializable {
    public final c_2 dataset;
    public final org.achartengine.g.c_2 renderer;
    public String dateFormat;

    public g_2(c_2 dataset, org.achartengine.g.c_2 renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Sets the date format of the x labels. */
    public void D(String format) {
        dateFormat = format;
    }
}
