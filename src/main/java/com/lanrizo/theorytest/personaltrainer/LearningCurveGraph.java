/*
 * Custom view that draws the learning-curve chart: a dashed grid of four percent lines, a time
 * axis ticked at two thirds and one third of the span ago and at "Now", the progress line, and a
 * rounded label box at its last point. LearningCurveActivity fills it through the setters and then
 * calls invalidate; onDraw reads that state on every pass and recomputes the bottom padding that
 * getPaddingBottom and toCanvasY rely on. With the no-results flag set, only the axis and a 25 to
 * 100 % grid are drawn and the progress list is not read.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.theorytest.AppResourceIds;
import com.lanrizo.theorytest.auxiliary.AppHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LearningCurveGraph extends View {
    /**
     * Points as (milliseconds since the earliest answer, fraction of the goal); onDraw multiplies
     * the fractions by 100 and reads the last entry, so the list must be non-empty whenever
     * results are drawn.
     */
    List<Map.Entry<Long, Double>> pastProgress;
    private float maxProgress;
    /**
     * Top of the y axis in percent, set in onDraw before any toCanvasY call.
     */
    private float yAxisMax;
    /**
     * Length of the time axis in milliseconds; a point at this offset lands on the "Now" tick.
     */
    private long nowSinceMinimum;
    private Paint gridPaint, axisPaint, progressPaint, dotPaint;
    private TextPaint labelPaint;
    private Path path;
    private float textIndent, textSize;
    /**
     * Space kept under the axis for the time labels; getPaddingBottom adds it, so it only takes
     * effect after the first onDraw.
     */
    private int bottomPadding;
    private RectF dotBounds;
    private Rect textBounds;
    private boolean noResults = false;

    public LearningCurveGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        dotBounds = new RectF();
        initPaints();
    }

    private void initPaints() {
        float mainLineWidth = this.getResources().getDimension(AppResourceIds.DimenRes.graph_main_line_width);
        textSize = this.getResources().getDimension(AppResourceIds.DimenRes.graph_text_size);

        float horizontalLineWidth = this.getResources().getDimension(AppResourceIds.DimenRes.graph_horizontal_line_width);

        float dashEffectFirstValue = this.getResources().getDimension(AppResourceIds.DimenRes.graph_dash_effect_first_value);
        float dashEffectSecondValue = this.getResources().getDimension(AppResourceIds.DimenRes.graph_dash_effect_second_value);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(horizontalLineWidth);
        gridPaint.setAntiAlias(true);
        gridPaint.setPathEffect(new DashPathEffect(new float[] {
                dashEffectFirstValue, dashEffectSecondValue
        }, 0));

        labelPaint = new TextPaint();
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setAntiAlias(true);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(horizontalLineWidth);
        axisPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(mainLineWidth);
        progressPaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(Color.WHITE);
        dotPaint.setAntiAlias(true);

        textIndent = this.getResources().getDimension(AppResourceIds.DimenRes.graph_text_indent);

        path = new Path();
    }

    public void setMaxProgress(double targetMaxProgress) {
        maxProgress = (float) targetMaxProgress;
    }

    public void setPastProgressList(List<Map.Entry<Long, Double>> targetProgressList) {
        pastProgress = targetProgressList;
    }

    public void setNowSinceMinimumDate(long nowSinceTargetMinimumDate) {
        nowSinceMinimum = nowSinceTargetMinimumDate;
    }

    public void setNoResultsCase(boolean noResultsCase){
        noResults = noResultsCase;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The gradient background is shown only when there are results.
        if (!noResults){
            this.setBackgroundResource(AppResourceIds.DrawableRes.mock_test_graph_gradient);
        }

        final int textColor = AppHelper.getThemeColor(this.getContext(), AppResourceIds.ColorRes.headerTextColor);

        gridPaint.setColor(textColor);
        axisPaint.setColor(textColor);
        labelPaint.setColor(textColor);
        labelPaint.setTextSize(textSize);

        // bottomPadding and bottom add up to the full height, so with no layout padding
        // toCanvasY(0) falls on the axis line drawn here.
        bottomPadding = (int) (this.getHeight() * 0.0952381f);
        final float bottom = (this.getHeight() * 0.9047619f);

        path.rewind();
        path.moveTo(this.getPaddingLeft(), bottom);
        path.lineTo(this.getWidth() - this.getPaddingRight(), bottom);
        canvas.drawPath(path, axisPaint);

        float xAxisLeftOffset = this.getWidth() * 0.12f;
        float x0thirds = 0, x1thirds = 0, x2thirds = 0;

        if (!noResults){
            // The ticks sit at one, two and three thirds of the width less the left offset, so
            // x2thirds, the "Now" tick, is also the right end of the time scale used for the line.
            x0thirds = (this.getWidth() - xAxisLeftOffset) / 3f;
            x1thirds = x0thirds * 2f;
            x2thirds = x0thirds * 3f;
            float y0 = bottom;
            float y1 = bottom + bottom * 0.014f;
            canvas.drawLine(x0thirds, y0, x0thirds, y1, axisPaint);
            canvas.drawLine(x1thirds, y0, x1thirds, y1, axisPaint);
            canvas.drawLine(x2thirds, y0, x2thirds, y1, axisPaint);
        }

        if (!noResults){
            String xAxisLabel;
            float verticalShiftInPixels = this.getHeight() * 0.024f;

            // The first tick sits one third of the way from the start, so its label is two thirds
            // of the span ago. Example: a span of 30 days gives "20d ago" here and "10d ago" at
            // the middle tick.
            xAxisLabel = formatTimeAgo(2 * (nowSinceMinimum / 3));
            labelPaint.getTextBounds(xAxisLabel, 0, xAxisLabel.length(), textBounds);
            float xLabelOffsetLeft = -textBounds.width() / 2f - textBounds.left;
            float xLabelOffsetTop = textBounds.height() / 2f - textBounds.bottom;
            canvas.drawText(xAxisLabel, xLabelOffsetLeft + x0thirds, this.getHeight() - 2 * xLabelOffsetTop - verticalShiftInPixels, labelPaint);

            xAxisLabel = formatTimeAgo(nowSinceMinimum / 3);
            labelPaint.getTextBounds(xAxisLabel, 0, xAxisLabel.length(), textBounds);
            xLabelOffsetLeft = -textBounds.width() / 2f - textBounds.left;
            xLabelOffsetTop = textBounds.height() / 2f - textBounds.bottom;
            canvas.drawText(xAxisLabel, xLabelOffsetLeft + x1thirds, this.getHeight() - 2 * xLabelOffsetTop - verticalShiftInPixels, labelPaint);

            xAxisLabel = "Now";
            labelPaint.getTextBounds(xAxisLabel, 0, xAxisLabel.length(), textBounds);
            xLabelOffsetLeft = -textBounds.width() / 2f - textBounds.left;
            // The vertical offset measured for the previous label is reused for "Now".
            canvas.drawText(xAxisLabel, xLabelOffsetLeft + x2thirds, this.getHeight() - 2 * xLabelOffsetTop - verticalShiftInPixels, labelPaint);
        }

        int initialYAxisValue = 100;

        if (!noResults){
            // The top of the y axis is the maximum percent rounded up to a multiple of 4, so the
            // four grid lines are whole numbers. Example: a maximum of 37.2 gives 40, with lines
            // at 10, 20, 30 and 40. A maximum of 0 gives 4, so the axis never has a zero height.
            initialYAxisValue = Math.max(4, (int)(Math.ceil(this.maxProgress)));
            while(initialYAxisValue % 4 != 0){
                initialYAxisValue++;
            }
        }

        int[] yAxisScaleIntegersArray = new int[4];
        yAxisMax = initialYAxisValue;
        // The four lines sit at a quarter, a half, three quarters and all of the top value.
        yAxisScaleIntegersArray[3] = (int)(yAxisMax);
        initialYAxisValue = yAxisScaleIntegersArray[3] / 4;
        yAxisScaleIntegersArray[0] = initialYAxisValue;
        yAxisScaleIntegersArray[1] = initialYAxisValue*2;
        yAxisScaleIntegersArray[2] = initialYAxisValue*3;

        for (int i=0; i<4; i++){
            int value = yAxisScaleIntegersArray[i];
            float y = toCanvasY(value);

            path.rewind();
            path.moveTo(this.getPaddingLeft(), y);
            path.lineTo(this.getWidth() - this.getPaddingRight(), y);
            canvas.drawPath(path, gridPaint);

            canvas.drawText(String.valueOf(value) + "%", getPaddingLeft() + textIndent, y - textIndent, labelPaint);
        }

        if (!noResults){
            int graphLineColor = AppHelper.getThemeColor(this.getContext(), AppResourceIds.ColorRes.mockGraphLineColor);
            progressPaint.setColor(graphLineColor);
            path.rewind();
            // The line starts at 0 % at the left padding; each x is the point's share of the span
            // times x2thirds.
            path.moveTo(this.getPaddingLeft(), toCanvasY(0f));

            for (Map.Entry<Long, Double> entry : pastProgress) {
                long time = entry.getKey();
                double val = entry.getValue() * 100;
                float y = toCanvasY((float) val);
                float x = (float)(time / (double)nowSinceMinimum) * x2thirds;
                path.lineTo(x, y);
            }

            canvas.drawPath(path, progressPaint);
        }

        float dotProgressValue = 0;

        if (!noResults){
            // The box is drawn just right of the last point, 0.8 of the left offset wide and a
            // third of it high, centred on the point's height.
            Map.Entry<Long, Double> lastProgress = pastProgress.get(pastProgress.size() - 1);
            float x = (float)(lastProgress.getKey() / (double)nowSinceMinimum) * x2thirds;
            dotProgressValue = (float) lastProgress.getValue().doubleValue() * 100f;
            float y = toCanvasY(dotProgressValue);
            dotBounds.set(xAxisLeftOffset * 0.1f + x, y - xAxisLeftOffset/6f, x + xAxisLeftOffset * 0.9f, y + xAxisLeftOffset/6f);
            canvas.drawRoundRect(dotBounds, 10f, 10f, dotPaint);
        }

        if (!noResults){
            String labelText = formatPercent(dotProgressValue) ;

            // The label uses the background colour to stand out on the white box; onDraw resets
            // this paint's colour at the start of each pass.
            labelPaint.setColor(AppHelper.getThemeColor(this.getContext(), AppResourceIds.ColorRes.mainBackground));

            labelPaint.getTextBounds(labelText, 0, labelText.length(), textBounds);
            float labelOffsetLeft = -textBounds.width() / 2f - textBounds.left;
            float labelOffsetTop = textBounds.height() / 2f - textBounds.bottom;
            canvas.drawText(labelText, dotBounds.centerX() + labelOffsetLeft, dotBounds.centerY() + labelOffsetTop, labelPaint);
        }
    }

    /**
     * Maps a percent to a pixel row: 0 goes to the bottom of the padded area and yAxisMax to its
     * top. Example: with an effective height of 300 px, no top padding and yAxisMax 40, a value of
     * 10 maps to 225.
     */
    private float toCanvasY(float yAxisValue) {
        final float effectiveHeightInPixels = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        return (effectiveHeightInPixels - (effectiveHeightInPixels * (yAxisValue / yAxisMax))) + this.getPaddingTop();
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom() + bottomPadding;
    }

    /**
     * Reports the largest unit with a non-zero whole count, truncated. Example: 90,000,000 ms is
     * 25 hours, so it gives "1d ago"; anything under a second gives "0s ago".
     */
    public String formatTimeAgo(long duration) {
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        if (days != 0){
            return String.valueOf(days) + "d ago";
        }

        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        if (hours != 0){
            return String.valueOf(hours) + "h ago";
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        if (minutes != 0){
            return String.valueOf(minutes) + "m ago";
        }

        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        return String.valueOf(seconds) + "s ago";
    }

    /**
     * Values of 1 or more are truncated to whole percents, e.g. 37.9 gives "37%"; values between 0
     * and 1 show one decimal, with anything under 0.1 shown as "0.1%"; 0 or less gives "0%".
     */
    public String formatPercent(float percentValue) {
        if (percentValue >= 1) {
            return String.valueOf((int)percentValue)+ "%";
        }
        if (percentValue > 0) {
            if (percentValue < 0.1f) {
                return "0.1%";
            }
            return String.format(Locale.ENGLISH, "%.1f", percentValue) + "%"; //1 point after a comma
        }
        return "0%";
    }
}
