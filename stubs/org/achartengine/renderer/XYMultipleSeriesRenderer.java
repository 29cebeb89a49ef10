/*
 * Stand-in for AChartEngine's multiple-series renderer: keeps what the chart's caller sets.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer implements Serializable {
    public final List<XYSeriesRenderer> renderers = new ArrayList<>();
    public float axisTitleTextSize, chartTitleTextSize, labelsTextSize, legendTextSize, pointSize;
    public int[] margins = {20, 30, 10, 20};
    public int xLabels, yLabels, axesColor, labelsColor;
    public boolean showGrid, zoomButtonsVisible, antialiasing, zoomX, zoomY;
    public Paint.Align xLabelsAlign, yLabelsAlign;
    public String yTitle, chartTitle;
    /** Initial x from, x to, y min, y max. */
    public double[] initialRange;
    public double[] panLimits;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    public void setInitialRange(double[] range, int scale) {
        // The scale is ignored and the array kept as given; AChartEngine keeps a range per scale.
        initialRange = range;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }
}
