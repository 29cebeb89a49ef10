/*
 * Draws a soft round spot in a color that can be changed, centered in the view. The blurred shape
 * is rendered once per size into an alpha-only bitmap. Each draw tints that mask with the current
 * color, so a color change only redraws and does not rebuild the bitmap.
 */
package ds.cpuoverlay.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class ColorSpotView extends View {
    private final Paint paint;
    private final int[] offset;
    /**
     * Scales the blur radius so the soft edge looks the same on screens of different density.
     */
    private final float density;
    private Bitmap blurBitmap;
    private int color;

    public ColorSpotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        color = Color.TRANSPARENT;
        offset = new int[2];

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // a new size needs a new spot
        blurBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the blurred spot is rendered once and then tinted with the current color
        if (blurBitmap == null) {
            Paint blurPaint = new Paint();
            blurPaint.setMaskFilter(new BlurMaskFilter(3 * density, BlurMaskFilter.Blur.SOLID));
            paint.setColor(Color.BLACK);
            Bitmap alphaBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas alphaViewCanvas = new Canvas(alphaBitmap);
            // The circle's radius is a quarter of the view height: a height of 40 gives 40 / 2 *
            // 0.5 = 10 pixels.
            alphaViewCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2 * 0.5f, paint);
            // The blur spreads beyond the drawn circle, so extractAlpha writes into offset how far
            // the mask is shifted. The draw below uses offset to keep the spot centered.
            blurBitmap = alphaBitmap.extractAlpha(blurPaint, offset);
            paint.setColor(Color.RED);
        }

        paint.setColor(color);
        canvas.drawBitmap(blurBitmap, offset[0], offset[1], paint);
        super.onDraw(canvas);
    }
}
