/*
 * Receives a clicked carousel page view with its item index.
 */
package com.rensafen.simplelife.widget.cycleview;

import android.view.View;

public interface OnPageItemClickedListener {
    void onPageItemClicked(View pageItemView, int position);
}
