/*
 * Shows or hides one child view by animating the row's own height between zero and the child's
 * measured height, while the parent lays out again around it. hide(), appear() and
 * hideImmediately() may be called from any thread; off the main thread they are posted to the
 * view. Each call changes state and starts a height interpolator timed with System.nanoTime().
 * triggerAnimation() posts a step that requests layout, onMeasure() reads the interpolator into
 * currentHeight, and onMeasure()/onLayout() call triggerAnimation() again until the end time
 * passes.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.valtevo.me.client_modules.android.gui_client.widgets.Interpolators;

/**
 * This class can hold a view that is to be disappeared from one moment to the next.
 *
 * It needs three actions (hide/show/hide immediately) and a payload view to show.
 *
 * Hiding/showing the row is done using a scroll animation and smoothly resizes its container.
 *
 */
public class HideRow extends ViewGroup {

    /**
     * state changes only in the do... methods and starts hidden, so a fresh row reports height 0
     * until appear() runs.
     */
    private static final byte STATE_HIDDEN = 1;
    private static final byte STATE_NORMAL = 2;
    private byte state = STATE_HIDDEN;

    /**
     * Nanoseconds, compared with System.nanoTime(): 600*1000*1000 is 0.6 s, and the product fits
     * in int before widening to long.
     */
    private static final long APPEAR_DURATION = 600*1000*1000;

    private View payLoadView;

    /**
     * Set to 0 by doHideImmediately(), otherwise read from heightInterpolator, so a new hide or
     * appear starts from the height shown at that moment.
     */
    private int currentHeight = 0;

    /**
     * Non-null only while an animation runs; triggerAnimation() clears it once nanoTime passes its
     * end X.
     */
    private Interpolators.Interpolator heightInterpolator;

    private Runnable immediateHider = new Runnable() { public void run() { doHideImmediately(); } };
    private Runnable hider = new Runnable() { public void run() { doHide(); } };
    private Runnable appearer = new Runnable() { public void run() { doAppear(); } };
    /**
     * Each step remeasures this row and asks the parent to relayout, because the row's height
     * change moves its siblings; the listener then lets outside code react.
     */
    private Runnable animationTrigger = new Runnable()
    {
        public void run()
        {
            HideRow.this.forceLayout();
            HideRow.this.requestLayout();
            HideRow.this.invalidate();

            ViewParent parent = HideRow.this.getParent();

            if(parent != null)
            {
                parent.requestLayout();
            }

            IAnimationStepListener asl = HideRow.this.animationStepListener;

            if(asl != null)
            {
                asl.onAnimationStep(HideRow.this);
            }
        }
    };

    private IAnimationStepListener animationStepListener;

    private Handler h;

    public HideRow(Context context) {
        super(context);

        setPadding(0, 0, 0, 0);

        // A ViewGroup skips drawing by default; clearing that lets invalidate() in each step
        // redraw the row.
        setWillNotDraw(false);

        // The no-argument Handler binds to the constructing thread's looper, so animation steps
        // run on that thread.
        h = new Handler();
    }

    public void setContentView(View nuPayLoad)
    {
        removeAllViews();

        payLoadView = nuPayLoad;
        payLoadView.setPadding(0, 0, 0, 0);
        // The payload stays invisible until appear() runs; setContentView() leaves state
        // untouched, and appear() does nothing while state is already normal.
        payLoadView.setVisibility(View.INVISIBLE);

        addView(nuPayLoad, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(payLoadView != null)
        {
            int measuredPayloadHeight = payLoadView.getMeasuredHeight();

            // The payload always gets its full measured height. Only the row's own height
            // (currentHeight) grows or shrinks, which gives the scroll effect. The child's box is
            // in this row's own coordinates.
            payLoadView.layout(0, 0, r - l, 0 + measuredPayloadHeight);
        }

        triggerAnimation();
    }

    /*
     * hide immediately and precisely
     */
    public void hideImmediately()
    {
        // View.post() moves the work to the UI thread, where the interpolator and the child's
        // visibility are changed.
        if(!inUiThread())
            post(immediateHider);
        else
            doHideImmediately();
    }

    private void doHideImmediately()
    {
        if(state != STATE_HIDDEN)
        {
            state = STATE_HIDDEN;

            payLoadView.setVisibility(View.GONE);

            // With no interpolator, onMeasure() keeps currentHeight unchanged, so the row stays at
            // 0.
            heightInterpolator = null;
            currentHeight = 0;
            triggerAnimation();
        }
    }

    /*
     * hide with cool scroll animation - any payload stops living ...
     */
    public void hide()
    {
        if(!inUiThread())
            post(hider);
        else
            doHide();
    }

    private void doHide()
    {
        if(state != STATE_HIDDEN)
        {
            state = STATE_HIDDEN;

            long time = System.nanoTime();

            // The payload stays visible while the row shrinks; triggerAnimation() sets it to GONE
            // only after the end time.
            heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, 0, time, time+APPEAR_DURATION);

            triggerAnimation();
        }
    }

    /*
     * show with cool animation - starting to render the payload
     */
    public void appear()
    {
        if(!inUiThread())
            post(appearer);
        else
            doAppear();
    }

    protected void doAppear() {
        if(state != STATE_NORMAL) {

            setVisibility(View.VISIBLE);

            if(payLoadView!=null)
            {
                // measure
                int measureWidth = 480, measureHeight = 1000;

                int widthSpec = View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(measureHeight, View.MeasureSpec.AT_MOST);

                payLoadView.measure(widthSpec, heightSpec);
            }

            state = STATE_NORMAL;

            if(payLoadView != null)
                payLoadView.setVisibility(View.VISIBLE);

            long time = System.nanoTime();

            // Example: called mid-hide at currentHeight 40 with a payload measuring 200, the row
            // grows from 40 to 200 over 0.6 s.
            heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, payLoadView == null ? 0 : payLoadView.getMeasuredHeight(), time, time+APPEAR_DURATION);
            triggerAnimation();
        }
    }

    private boolean inUiThread()
    {
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    private void triggerAnimation()
    {
        if(heightInterpolator != null && h != null)
        {
            // The step is posted before the end check, so one more layout pass runs after the
            // animation finishes.
            h.post(this.animationTrigger);

            // animation stop
            if(System.nanoTime() > heightInterpolator.getEndX())
            {
                heightInterpolator = null;

                if(state == STATE_HIDDEN && payLoadView != null)
                    payLoadView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(payLoadView != null)
        {
            // The width follows the parent's spec, but the height is capped at 1000.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
            payLoadView.measure(widthMeasureSpec, heightSpec);
        }

        // dynamic change of payload height (fe.: image load)
        if(state == STATE_NORMAL && heightInterpolator != null && payLoadView != null && heightInterpolator.getEndY() != payLoadView.getMeasuredHeight())
        {
            long time = System.nanoTime();

            // Only during a running appear: if the payload grows from 200 to 260 while the row is
            // at 120, a new 0.6 s animation runs from 120 to 260.
            heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, payLoadView.getMeasuredHeight(), time, time+APPEAR_DURATION);
        }

        if(heightInterpolator != null)
            currentHeight = (int) heightInterpolator.getValue(System.nanoTime());

        // heightMeasureSpec is not consulted; the row reports currentHeight.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), currentHeight);

        triggerAnimation();
    }

    public static interface IAnimationStepListener
    {
        /**
         * Called once per posted step, after this row and its parent have requested layout.
         */
        public void onAnimationStep(HideRow host);
    }

    public void setAnimationStepListener(IAnimationStepListener animationStepListener) {
        this.animationStepListener = animationStepListener;
    }

    public IAnimationStepListener getAnimationStepListener() {
        return animationStepListener;
    }

    public boolean isHidden()
    {
        return state == STATE_HIDDEN;
    }
}
