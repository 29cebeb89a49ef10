/*
 * Stand-in for AChartEngine's multiple-series renderer: keeps what the chart's caller sets.
 */
package org.achartengine.g;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class c_2 implements Serializable {
    public final List<d_2> renderers = new ArrayList<>();
    public float axisTitleTextSize, chartTitleTextSize, labelsTextSize, legendTextSize, pointSize;
    public int[] margins = {20, 30, 10, 20};
    public int xLabels, yLabels, axesColor, labelsColor;
    public boolean showGrid, zoomButtonsVisible, antialiasing, zoomX, zoomY;
    public Paint.Align xLabelsAlign, yLabelsAlign;
    public String yTitle, chartTitle;
    /** Initial x from, x to, y min, y max. */
    public double[] initialRange;
    public double[] panLimits;

    public void a(d_2 renderer) {
        renderers.add(renderer);
    }

    public int l() {
        return renderers.size();
    }

    public d_2 k(int index) {
        return renderers.get(index);
    }

    public void C0(float size) {
        axisTitleTextSize = size;
    }

    public void F(float size) {
        chartTitleTextSize = size;
    }

    public void H(float size) {
        labelsTextSize = size;
    }

    public void I(float size) {
        legendTextSize = size;
    }

    public void F0(float size) {
        pointSize = size;
    }

    public void J(int[] margins) {
        this.margins = margins;
    }

    public void J0(int count) {
        xLabels = count;
    }

    public void N0(int count) {
        yLabels = count;
    }

    public void K(boolean show) {
        showGrid = show;
    }

    public void K0(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void O0(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void P0(String title) {
        yTitle = title;
    }

    public void L(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void C(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void E(String title) {
        chartTitle = title;
    }

    public void D(int color) {
        axesColor = color;
    }

    public void G(int color) {
        labelsColor = color;
    }

    public void Q0(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    public void G0(double[] range, int scale) {
        initialRange = range;
    }

    public void E0(double[] limits) {
        panLimits = limits;
    }
}
