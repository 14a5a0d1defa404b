/*
 * Finite ViewPagerAdapter: one page per view, page positions are real indexes, starting at 0.
 */
package com.rensafen.simplelife.widget.cycleview;

public class NoCycleViewPagerAdapter extends ViewPagerAdapter {

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    int getRealItem(int position) {
        return position;
    }

    @Override
    int getFirstItem() {
        return 0;
    }
}
