/*
 * Creates its LabelPointer once in the constructor and paints it on each redraw; setLabelVisible
 * switches the label on or off.
 */
package com.lanrizo.theorytest.auxiliary.label;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws the flag label in its top-left corner over its children.
 */
public class LabeledLinearLayout extends LinearLayout {
    private LabelPointer labelPointer;

    public LabeledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPointer = new LabelPointer(context);
    }

    public void setLabelVisible(boolean visible) {
        labelPointer.setVisible(visible);
        // Without invalidate the change would only show at the next unrelated redraw.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Painted after the children so that none of them can cover the label.
        labelPointer.draw(canvas);
    }
}
