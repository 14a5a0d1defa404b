// Stand-in for XPopup's CenterPopupView: a popup shown in the middle of the screen, 80% of its width.
package com.zwlee.xpopup.core;

import android.content.Context;

public class CenterPopupView extends BasePopupView {

    public CenterPopupView(Context context) {
        super(context);
    }

    @Override
    int popupWidth() {
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
    }
}
