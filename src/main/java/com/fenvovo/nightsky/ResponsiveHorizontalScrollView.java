/*
 * Extends a horizontal scroll view so it can report the life of a touch-driven scroll to a
 * delegate: a start on finger down, each offset change while the scroll is active, and a finish
 * once the content stops moving. A shared scrolling flag links three pieces. The touch listener
 * sets it, the scroll-change listener forwards offsets only while it is set, and a polling
 * runnable clears it when two samples taken 100 ms apart match.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class ResponsiveHorizontalScrollView extends HorizontalScrollView
{
    private ResponsiveHorizontalScrollViewDelegate delegate = null;
    private Runnable scrollerTask = null;
    private int initialPosition = 0;
    private boolean scrolling = false;

    public ResponsiveHorizontalScrollView(Context context)
    {
        super(context);
        initComponent();
    }

    public ResponsiveHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponent();
    }

    private void initComponent()
    {
        // This observer hears scrolls anywhere in the view tree, so what it forwards is this
        // view's own offset, and only while a touch scroll is in progress.
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                if(scrolling && delegate != null)
                {
                    delegate.onScrollChanged(getScrollX());
                }
            }
        });

        scrollerTask = new Runnable()
        {
            public void run()
            {
                if(scrolling)
                {
                    int newPosition = getScrollX();

                    // An unchanged offset over one 100 ms interval means any fling has stopped.
                    // For example, after a release at 300 the next sample reads 420 and reposts,
                    // and the sample after that reads 420 again and finishes.
                    if(initialPosition - newPosition == 0)
                    {
                        scrolling = false;

                        if(delegate != null)
                        {
                            delegate.onScrollFinished();
                        }
                    }
                    else
                    {
                        initialPosition = getScrollX();
                        postDelayed(scrollerTask, 100);
                    }
                }
            }
        };

        setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // A pending poll is cancelled so that a new touch during a fling does not end
                    // the session, and onScrollStarted fires only when no session is already
                    // running.
                    removeCallbacks(scrollerTask);

                    if(!scrolling)
                    {
                        if(delegate != null)
                        {
                            delegate.onScrollStarted();
                        }
                    }

                    scrolling = true;
                }
                else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    initialPosition = getScrollX();
                    postDelayed(scrollerTask, 100);
                }

                // Returning false lets the scroll view go on handling the event itself.
                return(false);
            }
        });
    }

    public void setDelegate(ResponsiveHorizontalScrollViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    public interface ResponsiveHorizontalScrollViewDelegate
    {
        public void onScrollChanged(int x);
        public void onScrollStarted();
        public void onScrollFinished();
    }
}
