package com.lanrizo.theorytest.auxiliary;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Base adapter for pagers that show one fragment per page. Pages are rebuilt through getItem
 * whenever the pager re-creates them, so subclasses can track the live fragment by position.
 */
public abstract class FragmentPagerBase extends FragmentStatePagerAdapter {

    public FragmentPagerBase(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
