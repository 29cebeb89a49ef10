/*
 * Describes one logged metric and opens its history as a time chart. The constructor maps a type
 * index to the column name, color, unit and fixed axis bounds. openChart starts LoadHistoryTask,
 * which reads every row of the Time column and the metric's column from the log database on a
 * background thread. Back on the main thread, the task builds an achartengine renderer and dataset
 * and starts GraphicalActivity with the chart. If the read fails or returns no rows, a message is
 * shown through ActivityMessenger instead.
 */
package ds.cpuoverlay.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import ds.cooltool.R;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.model.LogDbHelper;
import ds.cpuoverlay.ui.ActivityMessenger;

import java.util.ArrayList;
import java.util.Date;

import org.achartengine.GraphicalActivity;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartMetric extends ChartItem implements OverlayConstants {

    private String title;
    /**
     * Also used as the column read from the "Log" table and as the series name in the chart.
     */
    private String name;
    private int color = Color.TRANSPARENT;
    private String unit;
    /**
     * A value of -1 means no fixed bound, and onPostExecute replaces it with the smallest or
     * largest logged value. For type 1 only the minimum is fixed at 0, so the maximum comes from
     * the data.
     */
    private double minValue = -1;
    private double maxValue = -1;

    public ChartMetric(int type, String t) {
        title = t;
        // Types outside 0 to 7 leave name and unit null and the color transparent.
        switch (type) {
            case 0:
                name = "CPU";
                color = 0xFF0050FF;
                minValue = 0;
                maxValue = 100;
                unit = "%";
                break;
            case 1:
                name = "Freq";
                color = 0xFFFF2020;
                minValue = 0;
                unit = "MHz";
                break;
            case 2:
                name = "RAM";
                color = 0xFFAE2EFF;
                minValue = 0;
                unit = "MB";
                break;
            case 3:
                name = "Traffic";
                color = 0xFF00FF00;
                minValue = 0;
                unit = "KB";
                break;
            case 4:
                name = "Battery";
                color = 0xFFFFFF00;
                minValue = 0;
                maxValue = 100;
                unit = "%";
                break;
            case 5:
                name = "Current";
                color = 0xFFFF2CF3;
                unit = "mA";
                break;
            case 6:
                name = "Temperature";
                color = 0xFFC0C0C0;
                unit = "\u00b0C";
                break;
            case 7:
                name = "IO";
                color = 0xFFE0E0E0;
                unit = "KB/s";
                break;
        }
    }

    public Intent openChart(Context activityContext)
    {
        // The chart opens asynchronously when the task finishes, so the caller always receives
        // null here.
        new LoadHistoryTask(activityContext).execute(name);
        return null;
    }

    private class LoadHistoryTask extends AsyncTask<String, Void, HistoryData>
    {
        private Context context;
        private ProgressDialog progressDialog;

        public LoadHistoryTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            // Shown before the query starts and dismissed in onPostExecute, whatever the outcome.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading_));
        }

        @Override
        protected HistoryData doInBackground(String... strings) {
            // Reads Time as column 0 and the metric column named by strings[0] as column 1.
            String[] columns = {"Time", strings[0]};
            SQLiteOpenHelper logDbHelper = new LogDbHelper(context);
            SQLiteDatabase db = logDbHelper.getReadableDatabase();

            HistoryData result;
            try {
                Cursor cursor = db.query("Log", columns, null, null, null, null, null);
                result = new HistoryData(cursor.getCount());

                // Rows come in the order the query returns them, with no ORDER BY. onPostExecute
                // takes dates[0] and the last date as the ends of the time range.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    result.dates[i] = new Date(cursor.getLong(0));
                    // Missing values are charted as 0. A text value that is not a number throws,
                    // which makes the whole result null.
                    String string = cursor.getString(1);
                    if (string != null)
                        result.values[i] = Double.parseDouble(string);
                    else
                        result.values[i] = 0;
                }
                cursor.close();
            } catch (Exception e) {
                // Any failure, such as a missing table or column, reaches onPostExecute as null.
                result = null;
            } finally {
                // Runs on both success and failure, so the database and the helper are closed on
                // every path.
                db.close();
                logDbHelper.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(HistoryData history)
        {
            if (progressDialog != null)
                progressDialog.dismiss();

            if (history == null || history.dates.length == 0)
                ActivityMessenger.getInstance().showMessage(context.getString(R.string.database_is_empty_or_corrupted), false);
            else {
                String[] names = new String[]{name};
                ArrayList<Date[]> dates = new ArrayList<>();
                ArrayList<double[]> values = new ArrayList<>();
                Log.d("#", "" + history.dates.length);
                dates.add(history.dates);
                values.add(history.values);
                int[] colors = new int[]{color};
                PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE};
                XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
                for (int i = 0; i < renderer.getSeriesRendererCount(); i++) {
                    renderer.getSeriesRendererAt(i).setFillPoints(true);
                }

                // Starts at the extremes so that the first value sets both bounds. For values 3,
                // 7, 5 the bounds end as 3 and 7.
                double[] bounds = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
                for (double value : history.values) {
                    if (value < bounds[0])
                        bounds[0] = value;
                    if (value > bounds[1])
                        bounds[1] = value;
                }

                // Stored on the instance itself, so a later openChart on the same ChartMetric
                // keeps the bounds found the first time.
                if (minValue == -1)
                    minValue = bounds[0];
                if (maxValue == -1)
                    maxValue = bounds[1];

                renderer.setXLabels(10);
                renderer.setYLabels(10);
                renderer.setShowGrid(true);
                renderer.setXLabelsAlign(Paint.Align.CENTER);
                renderer.setYLabelsAlign(Paint.Align.LEFT);
                renderer.setYTitle(unit);
                renderer.setZoomButtonsVisible(true);
                renderer.setAntialiasing(true);
                renderer.setChartTitle(title);
                // Overrides the size 5 set in setRenderer, because this call comes later.
                renderer.setPointSize(2);
                renderer.setAxesColor(Color.GRAY);
                renderer.setLabelsColor(Color.WHITE);
                // Zoom works along the time axis only, and the value axis stays fixed.
                renderer.setZoomEnabled(true, false);
                // Shows the last 50 samples at first: with 120 rows the view spans dates[70] to
                // dates[119], and with 50 or fewer it starts at dates[0]. The value axis spans
                // minValue to maxValue.
                renderer.setInitialRange(new double[]{history.dates.length > 50 ? history.dates[history.dates.length - 50].getTime() : history.dates[0].getTime(), history.dates[history.dates.length - 1].getTime(), minValue, maxValue}, 0);
                // Limits panning to the whole logged time span.
                renderer.setPanLimits(new double[]{history.dates[0].getTime(), history.dates[history.dates.length - 1].getTime(), minValue, maxValue});
                // The format prints the hour from 1 to 24 and the minutes, then the day and month
                // on a second line.
                Intent intent = buildDateTimeChartIntent(context, renderer, dates, values, new String[]{"kk:mm\nd.MM"}, names, title);
                context.startActivity(intent);
            }
        }

        private XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles)
        {
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            setRenderer(renderer, colors, styles);

            return renderer;
        }

        /**
         * Sets text sizes, margins and point size, then adds one series renderer per color,
         * pairing colors[i] with styles[i]. Both arrays must be the same length.
         */
        protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles)
        {
            renderer.setAxisTitleTextSize(16);
            renderer.setChartTitleTextSize(20);
            renderer.setLabelsTextSize(15);
            renderer.setLegendTextSize(15);
            renderer.setPointSize(5);
            renderer.setMargins(new int[]{20, 30, 15, 20});
            int length = colors.length;
            for (int i = 0; i < length; i++) {
                XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
                seriesRenderer.setColor(colors[i]);
                seriesRenderer.setPointStyle(styles[i]);
                renderer.addSeriesRenderer(seriesRenderer);
            }
        }

        private Intent buildDateTimeChartIntent(Context context, XYMultipleSeriesRenderer renderer, ArrayList<Date[]> dates, ArrayList<double[]> values, String[] titles, String[] names, String title)
        {
            XYMultipleSeriesDataset dataset = buildDateDataset(names, dates, values);
            // The chart needs one series renderer per series, and here both counts are 1.
            if (renderer.getSeriesRendererCount() != dataset.getSeriesCount())
                throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
            Intent intent = new Intent(context, GraphicalActivity.class);
            TimeChart chart = new TimeChart(dataset, renderer);
            chart.setDateFormat(titles[0]);
            intent.putExtra("chart", chart);
            intent.putExtra("title", title);
            return intent;
        }

        /**
         * Builds one TimeSeries per name, pairing xValues.get(i) with yValues.get(i) point by
         * point. Each date array sets the point count, so its values array must be at least as
         * long.
         */
        private XYMultipleSeriesDataset buildDateDataset(String[] timeseries, ArrayList<Date[]> xValues, ArrayList<double[]> yValues)
        {
            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            int length = timeseries.length;
            for (int i = 0; i < length; i++) {
                TimeSeries series = new TimeSeries(timeseries[i]);
                Date[] xV = xValues.get(i);
                double[] yV = yValues.get(i);
                int seriesLength = xV.length;
                for (int k = 0; k < seriesLength; k++)
                    series.add(xV[k], yV[k]);
                dataset.addSeries(series);
            }

            return dataset;
        }
    }

    /**
     * Holds two parallel arrays of the same length, where dates[i] and values[i] describe the same
     * log row.
     */
    private class HistoryData {
        public double[] values;
        public Date[] dates;

        public HistoryData(int length)
        {
            dates = new Date[length];
            values = new double[length];
        }
    }
}
