/*
 * Holds the main menu pages in two parallel lists filled by addItem, so index i in each refers to
 * the same tab. The pager reads pages and count from the fragment list, and callers read the
 * toolbar flag for the selected position. The menu type and chat flag are only stored and
 * returned, not used by the adapter itself.
 */
package com.zenredor.menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main menu, in tab order, each with a flag telling whether the top search toolbar
 * shows above it.
 */
public class MenuPagerAdapterNew extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Boolean> showToolbar = new ArrayList<>();
    private final MenuAdapterType type;
    private final boolean hasChat;

    public MenuPagerAdapterNew(FragmentManager fm, MenuAdapterType type, boolean hasChat) {
        super(fm);
        this.type = type;
        this.hasChat = hasChat;
    }

    public MenuPagerAdapterNew(FragmentManager fm, MenuAdapterType type) {
        this(fm, type, false);
    }

    /**
     * Tab order is call order; adding to both lists keeps them the same length.
     */
    public void addItem(Fragment fragment, boolean shouldShowToolbar) {
        fragments.add(fragment);
        showToolbar.add(shouldShowToolbar);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public boolean getShouldShowToolbar(int position) {
        // A position outside the added pages throws IndexOutOfBoundsException.
        return showToolbar.get(position);
    }

    public MenuAdapterType getType() {
        return type;
    }

    public boolean isHasChat() {
        return hasChat;
    }
}
