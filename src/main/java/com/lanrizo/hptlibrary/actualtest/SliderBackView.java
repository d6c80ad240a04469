/*
 * Draws the static background of the review slider: a dark track, the keyframe range split into
 * five green shades, and red markers at the clicked times. setTimes supplies the total time and
 * the keyframe bounds in one unit, with the clicked times in milliseconds, and it triggers a
 * redraw. A touch that is released inside the track is turned into a 0 to 1 fraction of the track
 * width and handed to the SliderListener, which the activity uses to seek.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanrizo.hptlibrary.R;

import java.util.ArrayList;

public class SliderBackView extends View {
    private double totalTime;
    private double minTime;
    private double maxTime;
    private ArrayList<Integer> clickedTimes;
    private int backgroundColor;
    private int trackColor;
    private int progressColor1;
    private int progressColor2;
    private int progressColor3;
    private int progressColor4;
    private int progressColor5;
    private int clickedColor;
    private Paint paint;
    private PlayVideoReviewActivity.SliderListener sliderListener;
    private float clickedWidth;

    public SliderBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The times share a unit with totalTime; clickedTimes are in milliseconds and are converted in
     * onDraw.
     */
    public void setTimes(double totalTime, double minTime, double maxTime, ArrayList<Integer> clickedTimes) {
        this.totalTime = totalTime;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.clickedTimes = clickedTimes;

        invalidate();
    }

    private void initView() {
        clickedWidth = getResources().getDimension(R.dimen.clicked_points_width);
        // Clicked markers are drawn at three quarters of the dimension resource's width.
        clickedWidth *= 0.75;
        clickedColor = Color.parseColor("#fb0007");

        backgroundColor = Color.parseColor("#67000000");
        trackColor = Color.parseColor("#3c3c3c");
        progressColor1 = Color.parseColor("#1ddf05");
        progressColor2 = Color.parseColor("#18ba03");
        progressColor3 = Color.parseColor("#149602");
        progressColor4 = Color.parseColor("#0f7501");
        progressColor5 = Color.parseColor("#0b5601");

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the release position counts, so dragging does not seek until the finger
                // lifts.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    /* Get position from x-coordinate. */
                    float x = motionEvent.getX();
                    // Touches exactly on or outside the padded edges are ignored. For example,
                    // with width 1000, padding 100 on each side and x = 300, the track is 800 and
                    // the ratio is 200 / 800 = 0.25.
                    if (x > getPaddingLeft() && x < getWidth() - getPaddingRight()) {
                        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                        float posRatio = (x - getPaddingLeft()) / trackWidth;
                        if (sliderListener != null) {
                            sliderListener.onPositionChanged(posRatio);
                        }
                    }
                }
                // Consuming every event, including ACTION_DOWN, is what makes Android deliver the
                // later ACTION_UP to this listener.
                return true;
            }
        });
    }

    public void setSliderListener(PlayVideoReviewActivity.SliderListener listener) {
        sliderListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);

        paint.setColor(trackColor);
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), paint);

        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // For example, with totalTime 40, minTime 10, maxTime 30 and an 800 px track, minX is left
        // padding + 200 and maxX is left padding + 600.
        float minX = (float)(getPaddingLeft() + (minTime / totalTime) * trackWidth);
        float maxX = (float)(getPaddingLeft() + (maxTime / totalTime) * trackWidth);

        // The range is split into five equal blocks, each 80 px in the example above, shading from
        // bright to dark green.
        float colorBlockWidth = (maxX - minX) / 5;

        /* Draw progress color block #1. */
        paint.setColor(progressColor1);
        canvas.drawRect(minX, getPaddingTop(), minX + colorBlockWidth, getHeight() - getPaddingBottom(), paint);
        /* Draw progress color block #2. */
        paint.setColor(progressColor2);
        canvas.drawRect(minX + colorBlockWidth, getPaddingTop(), minX + colorBlockWidth * 2, getHeight() - getPaddingBottom(), paint);
        /* Draw progress color block #3. */
        paint.setColor(progressColor3);
        canvas.drawRect(minX + colorBlockWidth * 2, getPaddingTop(), minX + colorBlockWidth * 3, getHeight() - getPaddingBottom(), paint);
        /* Draw progress color block #4. */
        paint.setColor(progressColor4);
        canvas.drawRect(minX + colorBlockWidth * 3, getPaddingTop(), minX + colorBlockWidth * 4, getHeight() - getPaddingBottom(), paint);
        /* Draw progress color block #5. */
        paint.setColor(progressColor5);
        // The last block ends at maxX itself, so rounding in colorBlockWidth cannot leave a gap.
        canvas.drawRect(minX + colorBlockWidth * 4, getPaddingTop(), maxX, getHeight() - getPaddingBottom(), paint);

        /* Draw clicked positions. */
        paint.setColor(clickedColor);
        if (clickedTimes != null) {
            for (int timeMs : clickedTimes) {
                // Milliseconds become seconds to match totalTime; in the example, 20000 ms lands
                // at left padding + 400.
                float timeSec = timeMs / 1000f;
                float centerX = (float)(getPaddingLeft() + (timeSec / totalTime) * trackWidth);
                // Markers sit in the top padding band, from half the top padding down to the
                // track's top edge, not on the track itself.
                canvas.drawRect(centerX - (clickedWidth / 2f), getPaddingTop() / 2, centerX + (clickedWidth / 2f), getPaddingTop(), paint);
            }
        }
    }
}
