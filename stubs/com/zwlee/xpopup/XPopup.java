// Stand-in for the com.zwlee fork of XPopup: the builder that configures a custom popup before it is shown.
package com.zwlee.xpopup;

import android.content.Context;

import com.zwlee.xpopup.core.BasePopupView;

public final class XPopup {

    private XPopup() {
    }

    public static final class Builder {
        private boolean autoOpenSoftInput;
        private boolean moveUpToKeyboard = true;

        /**
         * The context is ignored here, while XPopup's Builder keeps it for the popups it creates.
         */
        public Builder(Context context) {
            // the popup shows over its own view's Activity
        }

        /** Focus the popup's first text field and open the keyboard when it shows. */
        public Builder autoOpenSoftInput(boolean autoOpenSoftInput) {
            this.autoOpenSoftInput = autoOpenSoftInput;
            return this;
        }

        /** Resize the popup's window above the keyboard (true, the default) or leave it where it is. */
        public Builder moveUpToKeyboard(boolean moveUpToKeyboard) {
            this.moveUpToKeyboard = moveUpToKeyboard;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.setKeyboardOptions(autoOpenSoftInput, moveUpToKeyboard);
            return popupView;
        }
    }
}
