package com.lanrizo.theorytest.auxiliary;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Base adapter for pagers that show one fragment per page. Pages restored from saved state do not
 * pass through getItem, so subclasses track the live fragment by position in instantiateItem.
 */
public abstract class FragmentPagerBase extends FragmentStatePagerAdapter {

    public FragmentPagerBase(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
