/*
 * Draws a line chart of percentage scores inside the view's padded area: three dashed reference
 * lines at 25, 50 and 75 percent, a solid line at 85 percent, then a polyline through the chart
 * values with a filled circle on each value. The paints and one reusable path are built once in
 * the constructor, but their colours are set again on every draw. The colours come from fixed
 * values when isDimmed is set and from theme attributes when it is not. setChartData must run
 * before anything is drawn. valueToY and indexToX turn a percentage and a value index into canvas
 * coordinates.
 */
package com.lanrizo.theorytest.mocktest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanrizo.theorytest.R;
import com.lanrizo.theorytest.auxiliary.AppHelper;

/**
 * Should be drawn: 3 horizontal dashed lines with percentage points: 25% 50% 75%.
 * One prominent solid line with the value 85%.
 * Then draw the line with chart values and highlight them with circles.
 */

public class CustomGraph extends View {

    /**
     * Holds a leading zero followed by the scores passed to setChartData; it stays null until that
     * call, and onDraw draws nothing while it is null.
     */
    private int[] chartValues;
    /**
     * Radius of every value circle; graphInset takes the same value.
     */
    private float pointRadius;
    private Paint gridPaint;
    private Paint labelPaint;
    private Paint highlightPaint;
    private Paint highlightLabelPaint;
    private Paint linePaint;
    private Paint pointPaint;
    /**
     * One path reused for every line; each drawing step rewinds it first so that earlier segments
     * are not drawn again.
     */
    private Path path;
    /**
     * Taken off the usable width so the last value lands one radius inside the right padding and
     * its circle stops at that edge.
     */
    private float graphInset;
    private float labelIndent;

    /**
     * Selects fixed colours over theme colours in onDraw; setDimmed changes it and also swaps the
     * background.
     */
    boolean isDimmed = false;

    public CustomGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();

    }

    private void initPaints() {

        setBackgroundResource(R.drawable.mock_test_graph_gradient);

        // All drawable dimensions
        pointRadius = getResources().getDimension(R.dimen.graph_circle_radius);
        graphInset = pointRadius;

        float graphTextSize = getResources().getDimension(R.dimen.graph_text_size);
        float horizontalLineWidth = getResources().getDimension(R.dimen.graph_horizontal_line_width);
        float mainLineWidth = getResources().getDimension(R.dimen.graph_main_line_width);
        float dashEffectFirstValue = getResources().getDimension(R.dimen.graph_dash_effect_first_value);
        float dashEffectSecondValue = getResources().getDimension(R.dimen.graph_dash_effect_second_value);

        labelIndent = getResources().getDimension(R.dimen.graph_text_indent);

        // Common properties
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(horizontalLineWidth);
        gridPaint.setAntiAlias(true);
        // The two dimensions are the on and off lengths of each dash, with the pattern starting at
        // phase zero.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{dashEffectFirstValue, dashEffectSecondValue}, 0.0f));

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextSize(graphTextSize);
        labelPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(horizontalLineWidth);
        highlightPaint.setAntiAlias(true);

        highlightLabelPaint = new Paint();
        highlightLabelPaint.setStyle(Paint.Style.STROKE);
        highlightLabelPaint.setTextSize(graphTextSize);
        highlightLabelPaint.setAntiAlias(true);

        // Drawing results
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(mainLineWidth);
        linePaint.setAntiAlias(true);

        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);

        path = new Path();
    }

    /**
     * Copies the values after a leading zero, so {40, 70} becomes {0, 40, 70}; an empty array
     * leaves only the zero. It does not request a redraw itself.
     */
    public void setChartData(int[] values) {
        chartValues = new int[values.length + 1];
        // The polyline starts from 0 percent at the left edge, though onDraw moves to valueToY(0)
        // directly rather than reading this element.
        chartValues[0] = 0; // adding zero in the beginning
        for (int i = 0; i < values.length; i++) chartValues[i + 1] = values[i];
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Rendering is disabled when chart data is null or empty
        if (chartValues == null || chartValues.length <= 0) return;

        // Dimmed mode uses fixed colours for the dashed grid and its labels.
        if(isDimmed){
            gridPaint.setColor(Color.parseColor("#288ad0"));
            labelPaint.setColor(Color.parseColor("#3189cb"));
        } else {
            // Set dynamic values
            int headerTextColor = AppHelper.getThemeColor(getContext(), R.attr.headerTextColor);
            // Alpha 153 out of 255 draws the grid and labels at about 60 percent opacity.
            headerTextColor = ColorUtils.setAlphaComponent(headerTextColor, 153);

            gridPaint.setColor(headerTextColor);
            labelPaint.setColor(headerTextColor);
        }

        // Draw 3 horizontal dash lines as reference points
        for (int i = 1; i < 4; i++) {
            // The loop runs for i = 1, 2 and 3, giving lines at 25, 50 and 75 percent.
            int lineValue = 25 * i;
            float valueY = valueToY(lineValue);
            // rewind clears the previous line's segments but keeps the path's allocated storage
            // for reuse.
            path.rewind();
            path.moveTo(getPaddingLeft(), valueY);
            path.lineTo(getWidth() - getPaddingRight(), valueY);
            canvas.drawPath(path, gridPaint);

            String text = String.valueOf(lineValue) + "%";
            // Each label sits labelIndent to the right of the left padding and labelIndent above
            // its line.
            canvas.drawText(text, getPaddingLeft() + labelIndent, valueY - labelIndent, labelPaint);
        }

        if(isDimmed){
            highlightPaint.setColor(Color.parseColor("#509ed6"));
            highlightLabelPaint.setColor(Color.parseColor("#4d99ce"));
        } else {
            int headerTextColor = AppHelper.getThemeColor(getContext(), R.attr.headerTextColor);
            highlightPaint.setColor(headerTextColor);
            highlightLabelPaint.setColor(headerTextColor);
        }

        // Draw one line to mark the passing score
        int passingValue = 85;
        path.rewind();
        float valueY = valueToY(passingValue);
        path.moveTo(getPaddingLeft(), valueY);
        path.lineTo(getWidth() - getPaddingRight(), valueY);
        canvas.drawPath(path, highlightPaint);

        String text = String.valueOf(passingValue) + "%";
        canvas.drawText(text, getPaddingLeft() + labelIndent, valueY - labelIndent, highlightLabelPaint);

        if(isDimmed){
            linePaint.setColor(Color.parseColor("#057ca5"));
        } else {
            // Set other dynamic colours
            int graphLineColor = AppHelper.getThemeColor(getContext(), R.attr.mockGraphLineColor);
            linePaint.setColor(graphLineColor);
        }

        // Draw actual results: line and points
        path.rewind();
        // First point has the value of zero
        path.moveTo(getPaddingLeft(), valueToY(0));

        // Handle a special case when there are only two points
        if(chartValues.length == 2){
            float offsetX = getGraphWidth() / 2;
            path.lineTo(getPaddingLeft() + offsetX, valueToY(chartValues[1]));
        } else {
            // Results
            for (int j = 1; j < chartValues.length; j++) {
                // With four entries (three scores), j = 1, 2 and 3 give x at 1/3, 2/3 and 3/3 of
                // the graph width from the left padding.
                float coordX = indexToX(j);
                path.lineTo(coordX, valueToY(chartValues[j]));
            }

        }
        // The line is drawn before the circles, so each circle covers a joint of the line.
        canvas.drawPath(path, linePaint);

        if(isDimmed){
            pointPaint.setColor(Color.parseColor("#67a1d2"));
        } else {
            // Set another dynamic colour
            int graphEllipseColor = AppHelper.getThemeColor(getContext(), R.attr.mockGraphElipseColor);
            pointPaint.setColor(graphEllipseColor);
        }

        // Handle a special case when there are only two points
        if(chartValues.length == 2){
            float offsetX = getGraphWidth() / 2;
            canvas.drawCircle(getPaddingLeft() + offsetX, valueToY(chartValues[1]), pointRadius, pointPaint);

        } else {
            // Draw points
            for (int j = 1; j < chartValues.length; j++) {
                float coordX = indexToX(j);
                canvas.drawCircle(coordX, valueToY(chartValues[j]), pointRadius, pointPaint);
            }
        }
    }

    /**
     * Maps 0 to the bottom of the padded area and 100 to its top; with height 200 and padding 10
     * on top and bottom, 50 gives 180 - 90 + 10 = 100. Values above 100 land above the top
     * padding.
     */
    private float valueToY(int value) {
        float graphHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return graphHeight - (value / 100f) * graphHeight + getPaddingTop();
    }

    /**
     * Spreads indexes 0 to length - 1 evenly from the left padding to the inset right end.
     */
    private float indexToX(int index) {
        float graphWidth = getGraphWidth();
        return ((float) index / (chartValues.length - 1) * graphWidth + getPaddingLeft());
    }

    /**
     * Width between the paddings minus graphInset, which leaves room for the last circle.
     */
    private float getGraphWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - graphInset;
    }

    /**
     * Swaps the background gradient to match the mode and invalidates so that onDraw runs again
     * with the new colours.
     */
    public void setDimmed(boolean dimmed) {
        isDimmed = dimmed;
        if(isDimmed){
            setBackgroundResource(R.drawable.mock_test_graph_gradient_dimmed);
        } else {
            setBackgroundResource(R.drawable.mock_test_graph_gradient);
        }
        invalidate();
    }
}
