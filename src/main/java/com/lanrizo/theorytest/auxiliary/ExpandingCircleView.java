package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanrizo.theorytest.R;

/**
 * A filled circle in the centre of the view whose radius grows up to getMaxRadius(), half the
 * smaller side; it marks a topic done at 100%.
 */
public class ExpandingCircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;

    public ExpandingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.compatibleGreenColor));
    }

    /**
     * Before the first layout the size comes from the layout params, so a row bound before it is
     * laid out still gets the full radius.
     */
    public int getMaxRadius() {
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = getWidth() > 0 || params == null ? getWidth() : params.width;
        int height = getHeight() > 0 || params == null ? getHeight() : params.height;
        return Math.max(0, Math.min(width, height) / 2);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(radius, getMaxRadius()), paint);
    }
}
