package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that only moves forward: swipes towards the previous page are ignored, while nextPage
 * moves on by one page.
 */
public class OneWayViewPager extends CustomViewPager {

    private float downX;

    public OneWayViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isForward(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isForward(event) && super.onTouchEvent(event);
    }

    // A drag is passed on only while the finger stays left of where it went down; the end of a
    // gesture is always passed on so the pager settles.
    private boolean isForward(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                return event.getX() <= downX;
            default:
                return true;
        }
    }
}
