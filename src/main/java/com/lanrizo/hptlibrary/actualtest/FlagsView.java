/*
 * Draws a left-aligned row of flags, one per unit of a counter, and redraws on each change made
 * through addFlag or setNumberOfFlagsToShow.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of small flags, one per tap the user made on the playing test video, drawn from the left.
 */
public class FlagsView extends View {
    private int numberOfFlagsToShow;
    /**
     * Paints are built once so onDraw allocates nothing; only the pole stroke width is reset on
     * each draw, because it scales with the height.
     */
    private Paint polePaint;
    private Paint flagPaint;
    private Path flagPath = new Path();

    public FlagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        polePaint = new Paint();
        polePaint.setAntiAlias(true);
        polePaint.setColor(Color.WHITE);
        flagPaint = new Paint();
        flagPaint.setAntiAlias(true);
        flagPaint.setStyle(Paint.Style.FILL);
        flagPaint.setColor(Color.parseColor("#fb0007"));
    }

    public void addFlag() {
        setNumberOfFlagsToShow(numberOfFlagsToShow + 1);
    }

    /**
     * Any value is stored; with zero or a negative count no flags are drawn, because the loop in
     * onDraw never runs.
     */
    public void setNumberOfFlagsToShow(int numberOfFlagsToShow) {
        this.numberOfFlagsToShow = numberOfFlagsToShow;
        invalidate();
    }

    public int getNumberOfFlagsToShow() {
        return numberOfFlagsToShow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float top = getPaddingTop();
        // Each flag takes a square cell as wide as the view is tall.
        for (int i = 0; i < numberOfFlagsToShow; i++) {
            // Poles sit one content height apart, each 20% into its cell. With height 100 and no
            // padding, flag 1 has its pole at x 120, running from y 5 to y 100 with stroke 6, and
            // its triangle goes from (120, 5) to (180, 25) and closes at (120, 45).
            float left = getPaddingLeft() + i * height + height * 0.2f;
            polePaint.setStrokeWidth(height * 0.06f);
            canvas.drawLine(left, top + height * 0.05f, left, top + height, polePaint);
            flagPath.reset();
            flagPath.moveTo(left, top + height * 0.05f);
            flagPath.lineTo(left + height * 0.6f, top + height * 0.25f);
            flagPath.lineTo(left, top + height * 0.45f);
            flagPath.close();
            canvas.drawPath(flagPath, flagPaint);
        }
    }
}
