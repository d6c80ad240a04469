package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanrizo.theorytest.R;

/**
 * A RadioGroup drawn as a row of segments: each RadioButton loses its radio circle and gets a
 * background and text colour that show whether it is checked.
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                button.setButtonDrawable(null);
                button.setBackgroundResource(R.drawable.segmented_button_background);
                button.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.segmented_button_text));
                button.setGravity(Gravity.CENTER);
            }
        }
    }
}
