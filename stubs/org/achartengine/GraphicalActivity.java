/*
 * Stand-in for AChartEngine's GraphicalActivity: shows the chart of the "chart" extra plainly,
 * its title and each series as a line in the series' colour within the initial range.
 */
package org.achartengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalActivity extends Activity {
    TimeChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chart = (TimeChart) getIntent().getSerializableExtra("chart");
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);
        setContentView(new ChartView(this));
    }

    private class ChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChartView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws no axis labels, legend, grid or zoom buttons and ignores the date format,
            // unlike AChartEngine's chart view.
            XYMultipleSeriesRenderer renderer = chart.renderer;
            int[] m = renderer.margins;
            float density = getResources().getDisplayMetrics().density;
            float left = m[1] * density, top = m[0] * density;
            float right = getWidth() - m[3] * density, bottom = getHeight() - m[2] * density;
            double[] range = renderer.initialRange;

            canvas.drawColor(Color.BLACK);
            paint.setColor(renderer.labelsColor);
            paint.setTextSize(renderer.chartTitleTextSize * density);
            if (renderer.chartTitle != null) canvas.drawText(renderer.chartTitle, left, top, paint);
            paint.setColor(renderer.axesColor);
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);

            paint.setStrokeWidth(2 * density);
            for (int s = 0; s < chart.dataset.series.size(); s++) {
                TimeSeries series = chart.dataset.series.get(s);
                paint.setColor(renderer.getSeriesRendererAt(s).color);
                double spanX = Math.max(1, range[1] - range[0]), spanY = range[3] - range[2] == 0 ? 1 : range[3] - range[2];
                float prevX = 0, prevY = 0;
                for (int i = 0; i < series.times.size(); i++) {
                    float x = (float) (left + (series.times.get(i) - range[0]) / spanX * (right - left));
                    float y = (float) (bottom - (series.values.get(i) - range[2]) / spanY * (bottom - top));
                    if (i > 0) canvas.drawLine(prevX, prevY, x, y, paint);
                    canvas.drawCircle(x, y, renderer.pointSize * density, paint);
                    prevX = x;
                    prevY = y;
                }
            }
        }
    }
}
