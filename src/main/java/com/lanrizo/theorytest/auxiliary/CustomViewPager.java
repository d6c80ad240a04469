package com.lanrizo.theorytest.auxiliary;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A pager that the screens' previous and next buttons move by one page, with a smooth scroll.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void nextPage() {
        setCurrentItem(getCurrentItem() + 1, true);
    }

    public void previousPage() {
        setCurrentItem(getCurrentItem() - 1, true);
    }
}
