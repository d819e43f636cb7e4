/*
 * Shows a horizontally scrolling strip of seven equal segments that chooses a light-spectrum
 * setting and passes it to native code. While scrolling, the native side gets two neighbouring
 * segments and a 0 to 1 blend between them. When scrolling stops, the strip snaps to the nearest
 * segment, and that choice is saved to AppSettings. A timer started on attach checks the native
 * shouldDisplay every 10 ms to show or hide the strip. A touch fades it to full opacity, and a 5
 * second countdown fades it back to 0.1.
 */
package com.fenvovo.nightsky;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class LightSpectrumArrayView extends FrameLayout
{
    /**
     * Returns the most recently constructed view, or null if none has been built.
     */
    public static LightSpectrumArrayView getInstance()
    {
        return instance;
    }

    public LightSpectrumArrayView(Context context)
    {
        super(context);
        initComponent(context);
    }

    public LightSpectrumArrayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponent(context);
    }

    /**
     * Shared by both constructors. The view starts at alpha 0.1, the faded look that matches the
     * initial fadedOut value of true.
     */
    private void initComponent(final Context context)
    {
        instance = this;

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        addView(LayoutInflater.from(context).inflate(R.layout.light_spectrum_array, null, false));

        isDisplayed = (getVisibility() == VISIBLE);
        if (!isInEditMode())
        {
            // In the layout editor the settings and native calls are skipped, so currentType keeps
            // its default of 5.
            currentType = AppSettings.getInstance().getLightSpectrum();

            if (VersionManager.isPro(context))
                setLightSpectrum(currentType, currentType + 1, 0.0f);
        }

        ((ResponsiveHorizontalScrollView) findViewById(R.id.light_array_scroll)).setDelegate(new ResponsiveHorizontalScrollView.ResponsiveHorizontalScrollViewDelegate()
        {
            @Override
            public void onScrollStarted()
            {
            }

            @Override
            public void onScrollChanged(int x)
            {
                // Any scroll counts as use, so the fade-out countdown is restarted.
                cancelFadeOut();

                // Example: with segmentWidth 100 and x = 250, leftSegment is 2, rightSegment is 3
                // and transition is 0.5. With x = 650, leftSegment is 6 and rightSegment is
                // clamped to 6, so the last segment blends with itself.
                int leftSegment = ((segmentWidth == 0) ? 0 : x / segmentWidth);
                if (leftSegment < 0) leftSegment = 0;
                if (leftSegment > 6) leftSegment = 6;
                int rightSegment = leftSegment + 1;
                if (rightSegment > 6) rightSegment = 6;
                float transition = (x - leftSegment * segmentWidth) / (float) segmentWidth;
                if (transition < 0) transition = 0;
                if (transition > 1) transition = 1;

                if (VersionManager.isPro(context))
                    setLightSpectrum(leftSegment, rightSegment, transition);
            }

            @Override
            public void onScrollFinished()
            {
                cancelFadeOut();

                // Rounds to the nearest segment by adding half a segment before dividing: scrollX
                // 260 with width 100 gives (260 + 50) / 100 = 3.
                if (segmentWidth == 0)
                    currentType = 0;
                else
                    currentType = (findViewById(R.id.light_array_scroll).getScrollX() + segmentWidth / 2) / segmentWidth;

                if (currentType < 0) currentType = 0;
                if (currentType > 6) currentType = 6;

                // Without the pro version, any choice is replaced by segment 5 and the upgrade
                // flow is opened, so the stored setting stays 5.
                if (!VersionManager.isPro(context))
                {
                    currentType = 5;

                    MainActivity.getInstance().upgradeToFullVersion();
                }

                setLightSpectrum(currentType, currentType + 1, 0.0f);
                AppSettings.getInstance().setLightSpectrum(currentType);

                // Snaps the scroll position exactly onto the chosen segment.
                findViewById(R.id.light_array_scroll).scrollTo(currentType * segmentWidth, 0);
            }
        });

        // Returning false leaves the touch unconsumed, so other views can still handle it.
        findViewById(R.id.light_array_overlay).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                fadeIn();
                return false;
            }
        });

        setAlpha(0.1f);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Runs every 10 ms on the timer's own thread. It moves to the UI thread only when the
        // native answer changes. Hiding sets alpha to 0, drops any pending fade-out and marks the
        // strip as faded, so the next touch fades it in again.
        updateTimer = new Timer("LightSpectrumArrayView.onAttachedToWindow()");
        updateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (isDisplayed != shouldDisplay())
                {
                    isDisplayed = shouldDisplay();

                    ((Activity)getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setAlpha(isDisplayed ? 0.1f : 0.0f);

                            if (!isDisplayed)
                            {
                                if (fadeOutTimer != null)
                                {
                                    fadeOutTimer.cancel();
                                    fadeOutTimer = null;
                                }
                                fadedOut = true;
                            }
                        }
                    });
                }
            }
        }, 0, 10);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops the polling thread. The next attach creates a new timer.
        updateTimer.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LinearLayout lightArrayContainer = (LinearLayout) findViewById(R.id.light_array_container);

        int paddingSize = getWidth() / 2 - findViewById(R.id.light_array_line).getWidth() / 14;
        lightArrayContainer.setPadding(paddingSize, 0, paddingSize, 0);

        segmentWidth = findViewById(R.id.light_array_line).getWidth() / 7;
        findViewById(R.id.light_array_scroll).scrollTo(currentType * segmentWidth, 0);

        // Measures again so that the padding just set is taken into account.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // On the first measure, and after update(), the widths used above may still be zero. So a
        // layout pass is requested 100 ms later, and the scroll is set again 100 ms after that,
        // once segmentWidth holds the real size.
        if (needUpdate)
        {
            needUpdate = false;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    requestLayout();
                    invalidate();

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            findViewById(R.id.light_array_scroll).scrollTo(currentType * segmentWidth, 0);
                        }
                    }, 100);
                }
            }, 100);
        }
    }

    /**
     * Only sets a flag; it takes effect at the next onMeasure.
     */
    public void update()
    {
        needUpdate = true;
    }

    /**
     * Does nothing while the strip is already bright. Otherwise it animates alpha from 0.1 to 1
     * over 500 ms and then starts the fade-out countdown.
     */
    private void fadeIn()
    {
        if (fadedOut)
        {
            fadedOut = false;

            ObjectAnimator alphaAnim = ObjectAnimator.ofPropertyValuesHolder(LightSpectrumArrayView.this, PropertyValuesHolder.ofFloat(View.ALPHA, 0.1f, 1.0f));
            alphaAnim.setDuration(500);
            alphaAnim.setInterpolator(new LinearInterpolator());
            alphaAnim.start();

            cancelFadeOut();
        }
    }

    /**
     * Cancels any pending fade-out. While the strip is not faded, it also schedules a new 5 second
     * one, so each touch or scroll restarts the countdown.
     */
    private void cancelFadeOut()
    {
        if (fadeOutTimer != null)
        {
            fadeOutTimer.cancel();
            fadeOutTimer = null;
        }

        if (!fadedOut)
        {
            // Each countdown gets its own Timer. The final local lets the task check whether it is
            // still the current countdown.
            final Timer timer = new Timer("LightSpectrumArrayView.cancelFadeOut()");
            fadeOutTimer = timer;
            fadeOutTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // the timer's only task has run, so its thread ends
                    timer.cancel();
                    ((Activity)getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A touch since the timer fired has set a new timer: the view stays in use
                            if (fadeOutTimer != timer)
                            {
                                return;
                            }
                            // Clearing the timer and marking the strip faded before animating lets
                            // the next touch fade it in again.
                            fadeOutTimer = null;
                            fadedOut = true;

                            ObjectAnimator alphaAnim = ObjectAnimator.ofPropertyValuesHolder(LightSpectrumArrayView.this, PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.1f));
                            alphaAnim.setDuration(500);
                            alphaAnim.setInterpolator(new LinearInterpolator());
                            alphaAnim.start();
                        }
                    });
                }
            }, 5000);
        }
    }

    /**
     * Implemented in native code; the Java side passes segment indices from 0 to 6 and a blend
     * from 0 to 1.
     */
    private static native void setLightSpectrum(int leftSegment, int rightSegment, float transition);

    /**
     * Implemented in native code and polled every 10 ms by the timer set up in onAttachedToWindow.
     */
    private static native boolean shouldDisplay();

    private static LightSpectrumArrayView instance = null;
    private Timer updateTimer = null;
    /**
     * Last value seen from shouldDisplay, starting from the view's own visibility.
     */
    private boolean isDisplayed = true;
    /**
     * Width in pixels of one of the seven segments. It is 0 until measured, and the scroll code
     * then treats the position as segment 0.
     */
    private int segmentWidth = 0;
    private Timer fadeOutTimer = null;
    /**
     * True while the strip is faded, at alpha 0.1 or 0 when hidden.
     */
    private boolean fadedOut = true;
    /**
     * Selected segment, from 0 to 6; the default of 5 is also the segment that non-pro users are
     * held to.
     */
    private int currentType = 5;
    /**
     * Starts set, so the strip is placed on currentType again once the first layout has given it
     * its sizes.
     */
    private boolean needUpdate = true;
}
