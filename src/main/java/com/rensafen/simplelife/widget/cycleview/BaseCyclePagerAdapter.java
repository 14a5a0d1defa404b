/*
 * Supplies a page count and a view for each position to the cycle pager.
 */
package com.rensafen.simplelife.widget.cycleview;

import android.view.View;

public abstract class BaseCyclePagerAdapter {
    public abstract int getCount();
    public abstract View getView(int position);
}
