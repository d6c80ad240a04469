package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;

/**
 * Draws the pass-mark line and its two-line "PASS" / "mark" label around a circular results chart.
 */
public class PassMarkView extends View {
    private Paint strokePaint;  // used to draw the line marking the pass point on the results chart
    private TextPaint textPaint;
    /**
     * Percentage of a full turn where the line is drawn; setPassPercent only takes effect if
     * called before the first layout, because positions are computed once.
     */
    private float passPercent = 85f; // by default this is 85%
    private float startX;   // x coordinate of the start of the line
    private float startY;   // y coordinate of the start of the line
    private float endX; // x coordinate of the ending point of the line
    private float endY; // y coordinate of the ending point of the line
    private boolean layoutDone = false;
    private float passTextWidth;
    private float passTextHeight;
    private float markTextWidth;
    private float markTextHeight;
    private Rect textBounds = new Rect();

    public PassMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final float lineWidth = getResources().getDimension(AppResourceIds.DimenRes.results_chart_line_width);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(AppHelper.getThemeColor(getContext(), AppResourceIds.ColorRes.headerTextColor));
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(AppHelper.getThemeColor(getContext(), AppResourceIds.ColorRes.headerTextColor));
        textPaint.setTextSize(getResources().getDimension(AppResourceIds.DimenRes.results_chart_text_size));
        // Text sizes are measured once here so onDraw does no measuring; the same Rect is reused
        // for both words.
        textPaint.getTextBounds("PASS", 0, 4, textBounds);
        passTextWidth = textBounds.width();
        passTextHeight = textBounds.height();
        textPaint.getTextBounds("mark", 0, 4, textBounds);
        markTextWidth = textBounds.width();
        markTextHeight = textBounds.height();

        // add OnLayoutChangeListener so a callback gets triggered when canvas is ready to draw
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Positions are computed only on the first layout, so later size changes or
                // setPassPercent calls do not move the line.
                if (layoutDone)
                    return;
                layoutDone = true;
                // calculate center of this view to be able to calculate start and end of the line
                int paddedWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int paddedHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                float centerX = getPaddingLeft() + paddedWidth / 2f;
                float centerY = getPaddingTop() + paddedHeight / 2f;

                float distance = getResources().getDimension(AppResourceIds.DimenRes.results_chart_width);
                float thickness = getResources().getDimension(AppResourceIds.DimenRes.results_chart_thickness);
                float radius = distance / 2f;
                float distanceFromOuterCircle = getResources().getDimension(AppResourceIds.DimenRes.results_chart_auxiliary_distance);
                // convert degrees to radian and remove by 270 degrees to properly set X and Y
                float angleDegrees = 360f * passPercent / 100f - 270f;
                float angleRadians = (float) Math.toRadians(angleDegrees);
                // Start is inside the ring by its thickness, nudged by just under half the stroke
                // width so the square cap lines up.
                startX = centerX - (float) ((radius - thickness) * Math.cos(angleRadians)) - lineWidth * 0.9f / 2;
                startY = centerY - (float) ((radius - thickness) * Math.sin(angleRadians)) - lineWidth * 0.9f / 2;
                // ending point should have margin so this line does not look touching outer circle of the results_chart
                endX = centerX - (float) ((radius + distanceFromOuterCircle) * Math.cos(angleRadians));
                endY = centerY - (float) ((radius + distanceFromOuterCircle) * Math.sin(angleRadians));
            }
        });
    }

    public void setPassPercent(float passPercent) {
        this.passPercent = passPercent;
    }

    public void setColorToElements(int color) {
        strokePaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first layout the coordinates are still zero, so nothing is drawn.
        if (!layoutDone)
            return;

        canvas.drawLine(startX, startY, endX, endY, strokePaint);
        // Both words start at the same x, 1.2 PASS widths left of the line end; PASS sits above
        // the end point and mark below it.
        canvas.drawText("PASS", endX - passTextWidth * 1.2f, endY - passTextHeight * 0.5f, textPaint);
        canvas.drawText("mark", endX - passTextWidth * 1.2f, endY + markTextHeight * 0.9f, textPaint);
    }
}
