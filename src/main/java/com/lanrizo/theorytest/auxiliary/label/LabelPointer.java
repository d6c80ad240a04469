package com.lanrizo.theorytest.auxiliary.label;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;

import com.lanrizo.theorytest.R;

/**
 * Label pointer data to draw a line towards an anchor
 */
public class LabelPointer {
    private Context context;

    private Paint paint;
    private Path path;

    private float startX, startY, endX, endY;
    private int headSize;
    private int strokeWidth;

    private boolean visible = true;
    public void setVisible(boolean visibility) { visible = visibility; }

    public LabelPointer(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        headSize = dpToPx(18.0f);
        strokeWidth = dpToPx(10.0f);

        startX = 0;
        startY = headSize + strokeWidth / 2;
        endX = startY;
        endY = startX;

        paint = new Paint();

        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        path = new Path();
        path.reset();

        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Convert from Density-independent pixels to pixels
     *
     * @param dp Density-independent pixels
     * @return Equivalent pixel value for current system
     */
    private int dpToPx(float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Draw onto Canvas
     *
     * @param canvas The Canvas to draw upon
     */
    protected void draw(Canvas canvas) {
        if (!visible)
            return;

        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        canvas.drawPath(path, paint);
    }
}
