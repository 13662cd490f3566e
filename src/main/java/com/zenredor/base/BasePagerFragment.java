package com.zenredor.base;

import com.zenredor.fragments.BaseFragmentNew;

/**
 * A page of the main menu pager; told when the user switches to it.
 */
public abstract class BasePagerFragment extends BaseFragmentNew {

    public abstract void onPageSelected();
}
