// Stand-in for the com.zwlee utilcode ResUtils: strings and colours from the app's resources.
package com.zwlee.utilcode;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public final class ResUtils {

    private ResUtils() {
    }

    public static String getStringFromResource(@StringRes int id, Object... args) {
        return args == null || args.length == 0 ? UtilCode.app().getString(id) : UtilCode.app().getString(id, args);
    }

    public static int getColorFromResource(@ColorRes int id) {
        return ContextCompat.getColor(UtilCode.app(), id);
    }
}
