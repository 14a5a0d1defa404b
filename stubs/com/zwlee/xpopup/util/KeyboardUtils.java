// Stand-in for XPopup's KeyboardUtils: closes the soft keyboard opened for a view, through
// utilcode's KeyboardUtil.
package com.zwlee.xpopup.util;

import android.view.View;

import com.zwlee.utilcode.KeyboardUtil;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void hideSoftInput(View view) {
        KeyboardUtil.hideKeyboard(view);
    }
}
