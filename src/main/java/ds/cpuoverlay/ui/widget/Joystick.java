/*
 * Renders a virtual joystick, made of a ring with four arrows and a stick dot that can be dragged,
 * and reports the drag vector to an OnDriveListener. A touch down starts a single-thread executor,
 * which sends the current vector every 50 ms from a background thread while the finger moves it.
 * Releasing stops the executor, sends one final call with active false and animates the dot back
 * to the center. The dot's drawn position is clamped to maxR, but the reported vector keeps the
 * raw finger offset.
 */
package ds.cpuoverlay.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.google.android.gms.internal.ads.n0;

import ds.cooltool.R;
import ds.cpuoverlay.system.AppUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Joystick extends View {

    private final Paint mPaint = new Paint();
    private ScheduledThreadPoolExecutor timer;
    private OnDriveListener mListener;
    private float density;
    private int x;//x pos
    private int y;//y pos
    /**
     * Written by the UI thread on touch and read by the timer thread, so it is volatile.
     */
    private volatile int xV;//x vector from center
    private volatile int yV;//y vector from center
    private int spotRadius;//to be changed/animated during custom touch event
    private int maxR;//max Radius of the stick to be dragged
    private float rMul;//used to recalc vectors when rmul <1 (position dragged outside of bounds)
    private double radius;
    private int red;
    private int stickColor;//colour of the full stick when inactive (used as a base componentColor because of dynamic change to red)
    private int circleColor;//colour of the circle that defines the stick bounds
    private int strokeSize;//paint brush stroke size
    private int arrow;//arrow size
    private Context mContext;//app context
    private Path path;

    public Joystick(Context context) {
        this(context, null);
    }

    public Joystick(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Joystick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        // The dot starts at 80 dp on both axes until the first touch or park moves it.
        x = AppUtils.dpToPx(context, 80);//centr of the stick
        y = AppUtils.dpToPx(context, 80);//centr of the stick
        maxR = AppUtils.dpToPx(context, 60);//how far stick can be dragged
        spotRadius = AppUtils.dpToPx(context, SPOT_SIZE);//SPOT_SIZE=12
        strokeSize = AppUtils.dpToPx(context, 5);
        arrow = AppUtils.dpToPx(context, 5);
        stickColor = getResources().getColor(R.color.joystick);
        circleColor = stickColor;

        path = new Path();

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(strokeSize);
    }

    private void attemptClaimDrag() {
        // Stops a scrolling parent from taking over the gesture while the stick is being dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void parkStick() {
        restrictBounds();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200L);
        // Animates through the int setters setX, setY and setSpotRadius below. Only this animator
        // invalidates, which redraws all three values on each frame.
        ObjectAnimator aX = ObjectAnimator.ofInt(this, "x", x, getWidth() / 2);
        aX.addUpdateListener(this::onStickAnimated);
        ObjectAnimator aY = ObjectAnimator.ofInt(this, "y", y, getHeight() / 2);
        ObjectAnimator aR = ObjectAnimator.ofInt(this, "spotRadius", spotRadius, AppUtils.dpToPx(getContext(), SPOT_SIZE));

        animatorSet.playTogether(aX, aY, aR);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.start();
    }

    private void restrictBounds() {
        // Example: with maxR 60 px and a vector of (80, 60), radius is 100 and rMul is 0.6. The
        // dot is then drawn at (48, 36) from the center, on the boundary.
        radius = Math.sqrt((xV * xV) + (yV * yV));
        rMul = (float) (maxR / radius);//multiplier if x,y outside of bounds

        // A vector inside maxR leaves x and y at the finger position. A zero vector gives an
        // infinite rMul and is also left alone.
        if (rMul < 1) {
            x = (int) (xV * rMul + getWidth() / 2);
            y = (int) (yV * rMul + getHeight() / 2);
        }
    }

    private void startAnimation() {
        // Grows the dot to 1.5 times its resting size while it is held.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "spotRadius", spotRadius, (int) (AppUtils.dpToPx(getContext(), SPOT_SIZE) * 1.5));
        animator.setInterpolator(new OvershootInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }
        });
        animator.start();
    }

    private void startTimer() {
        if (timer != null) {
            timer = null;
        }

        timer = new ScheduledThreadPoolExecutor(1);
        // Runs first with no delay, then 50 ms after each run ends, on the executor's own thread.
        // The listener must therefore handle calls that do not come from the UI thread.
        timer.scheduleWithFixedDelay(() -> {
            if (mContext != null)
                mListener.onDrive(xV, yV, true);
            else {
                n0.b();
                mListener.onDrive(xV, yV, false);
                stopTimer();
            }
        }, 0L, 50L, TimeUnit.MILLISECONDS);
    }

    private void stopTimer() {
        if (timer != null)
            timer.shutdown();
    }

    public void onStickAnimated(ValueAnimator animator) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
       mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(circleColor);
        // The ring sits inside the arrows, and its radius leaves room at the edge for the stroke
        // and the arrow size.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - strokeSize - arrow, mPaint);

        path.reset();
        // Each arrow is a chevron drawn near the middle of one edge, pointing outward: up, down,
        // left and right.
        path.moveTo(getWidth() / 2 - arrow, arrow * 2);
        path.lineTo(getWidth() / 2, arrow);
        path.lineTo(getWidth() / 2 + arrow, arrow * 2);
        canvas.drawPath(path, mPaint);

        path.moveTo(getWidth() / 2 - arrow, getHeight() - arrow * 2);
        path.lineTo(getWidth() / 2, getHeight() - arrow);
        path.lineTo(getWidth() / 2 + arrow, getHeight() - arrow * 2);
        canvas.drawPath(path, mPaint);

        path.moveTo(arrow * 2, getHeight() / 2 - arrow);
        path.lineTo(arrow, getHeight() / 2);
        path.lineTo(arrow * 2, getHeight() / 2 + arrow);
        canvas.drawPath(path, mPaint);

        path.moveTo(getWidth() - arrow * 2, getHeight() / 2 - arrow);
        path.lineTo(getWidth() - arrow, getHeight() / 2);
        path.lineTo(getWidth() - arrow * 2, getHeight() / 2 + arrow);
        canvas.drawPath(path, mPaint);

        mPaint.setColor(stickColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, spotRadius, mPaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {//gets called whenever stick is touched
        // Coordinates are relative to this view, so the center is at half its width and half its
        // height.
        x = (int) event.getX();
        y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTimer();
                startAnimation();
                attemptClaimDrag();
                // falls through to update the stick position
            case MotionEvent.ACTION_MOVE://if the stick or the background of the activity is touched
                xV = x - getWidth() / 2;
                yV = y - getHeight() / 2;
                restrictBounds();

                // Fades from 255 at the center to 0 at or beyond maxR, which turns the ring from
                // white to red. At half of maxR, 255 - 0.5 * 255 = 127.5, which the cast turns
                // into 127.
                int ratio = (int) (255. - Math.min(1, radius/maxR)*255);
                red = ratio;
                circleColor = Color.argb(0xFF, 0xFF, ratio, ratio);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopTimer();
                parkStick();
                circleColor = stickColor;
                // Sends the last vector with active false so the listener sees the drive end. The
                // vector itself is not reset to zero.
                mListener.onDrive(xV, yV, false);
                break;
        }
        invalidate();
        // Always consumes the event, so later events of the same gesture keep coming here.
        return true;
    }

    public void setOnDriveListener(OnDriveListener listener) {
        mListener = listener;
    }

    public void setSpotRadius(int spotRadius) {
        this.spotRadius = spotRadius;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public interface OnDriveListener {
        /**
         * active is true for the periodic updates while the stick is held and false when driving
         * ends.
         */
        public void onDrive(int xV, int yV, boolean active);
    }

    public static final int SPOT_SIZE = 12;
}
