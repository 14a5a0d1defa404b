/*
 * Receives the real item index when CycleViewPager selects a different page.
 */
package com.rensafen.simplelife.widget.cycleview;

public interface OnPageChangedListener {
    void onPageSelected(int position);
}
