// Stand-in for the com.zwlee utilcode DeviceUtils: dp conversion, screen size and status bar height.
package com.zwlee.utilcode;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static int dip2px(float dp) {
        return (int) (dp * UtilCode.app().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static DisplayMetrics getScreenPix(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (activity != null && activity.getWindowManager() != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics.setTo(UtilCode.app().getResources().getDisplayMetrics());
        }
        return metrics;
    }

    public static int getStatusBarHeight() {
        Resources res = UtilCode.app().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : dip2px(24f);
    }
}
