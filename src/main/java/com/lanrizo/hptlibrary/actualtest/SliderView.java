/*
 * Draws the white playback thumb of the review slider at a position given as a fraction of the
 * padded track width. The track width is recomputed on every layout change, so before the first
 * layout the thumb sits at the left padding. setPosition can be called off the UI thread; it
 * stores the ratio and posts the redraw.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.hptlibrary.R;

public class SliderView extends View {
    private int trackWidth;
    private float position;
    private float thumbWidth;
    private Paint paint;

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        thumbWidth = getResources().getDimension(R.dimen.slider_width);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Cached for onDraw, so a resize moves the thumb to match the new width.
                trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            }
        });
    }

    /**
     * positionRatio is a 0–1 ratio and is not clamped; it can arrive from a background thread.
     */
    public void setPosition(float positionRatio) {
        position = positionRatio;

        // invalidate must run on the UI thread, so it is posted instead of being called directly
        // from the polling thread.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a ratio of 0.25 on an 800 px track centres the thumb at left padding + 200,
        // and the rectangle extends thumbWidth / 2 on each side.
        float centerX = getPaddingLeft() + (position * trackWidth);
        canvas.drawRect(centerX - thumbWidth / 2, getPaddingTop(), centerX + thumbWidth / 2, getHeight() - getPaddingBottom(), paint);
    }
}
