/*
 * Draws a stroked red circle whose position and size are interpolated between keyframes as
 * playback time advances. A caller first hands over the keyframes and the visible time window
 * through setKeyframes, then calls updateForTime repeatedly. Each call recomputes the pixel center
 * and radius, sets the visible flag and posts an invalidate, so onDraw paints either the circle or
 * nothing. The stroke width follows the view height through a layout listener.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RedCircleView extends View {

    private boolean started = false;
    private boolean visible = false;

    private int designWidth = 960;
    private int designHeight = 540;

    /**
     * Expected in ascending time order, because updateForTime takes the first adjacent pair that
     * brackets the current time.
     */
    private List<RedCircleFrame> frames;
    private double startTime;
    private double endTime;

    private Paint paint;

    private double centerX;
    private double centerY;
    private double radius;

    public RedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#fb0007"));
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = getHeight();
                // Stroke is 1.5% of the view height, e.g. a 540 px tall view gives 8.1 px; it is
                // recomputed on every layout change so it follows resizes.
                float strokeWidth = height * 0.015f;
                paint.setStrokeWidth(strokeWidth);
            }
        });
    }

    public void setKeyframes(ArrayList<RedCircleFrame> frames, double startTime, double endTime) {
        this.frames = frames;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    // Input is in milliseconds; keyframe times are in seconds
    public void updateForTime(double milliseconds) {
        double time = milliseconds / 1000.;
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        // Before the first layout the size is zero, so nothing changes and whatever was drawn last
        // stays.
        if ((currentWidth <= 0) || (currentHeight <= 0)) {
            return;
        }
        // The window is open at both ends: a time equal to startTime or endTime also hides the
        // circle.
        if ((time <= startTime) || (time >= endTime)) {
            visible = false;
            // Posting makes invalidate run on the UI thread, so callers of updateForTime need not
            // be on it.
            post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
            return;
        }
        RedCircleFrame frame1 = null;
        RedCircleFrame frame2 = null;
        for (int i = 0; i < frames.size() - 1; i++) {
            // Comparisons are strict, so a time exactly equal to a keyframe's time matches no pair
            // and the method returns with the previous circle unchanged.
            if ((time > frames.get(i).time) && (time < frames.get(i + 1).time)) {
                frame1 = frames.get(i);
                frame2 = frames.get(i + 1);
                break;
            }
        }
        if ((frame1 == null) || (frame2 == null)) {
            return;
        }
        // t is the fraction of the way from frame1 to frame2: frames at 2.0 s and 3.0 s with time
        // 2.25 s give t = 0.25.
        double t = (time - frame1.time) / (frame2.time - frame1.time);
        double x = frame1.centerX + (frame2.centerX - frame1.centerX) * t;
        double y = frame1.centerY + (frame2.centerY - frame1.centerY) * t;
        double r = frame1.innerRadius + (frame2.innerRadius - frame1.innerRadius) * t;
        double width = currentWidth;
        // Keyframe values are fractions of the view size; the radius is scaled by width, not
        // height, so r = 0.1 on a 960 px wide view is 96 px.
        centerX = x * width;
        double height = currentHeight;
        centerY = y * height;
        radius = r * width;
        visible = true;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (visible) {
            canvas.drawCircle((float)centerX, (float)centerY, (float)radius, paint);
        }
    }

}
