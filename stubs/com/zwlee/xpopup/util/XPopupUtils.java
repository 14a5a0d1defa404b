// Stand-in for XPopup's XPopupUtils: draws a (laid out) view into a bitmap.
package com.zwlee.xpopup.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public final class XPopupUtils {

    private XPopupUtils() {
    }

    public static Bitmap view2Bitmap(View view) {
        int width = Math.max(1, view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth());
        int height = Math.max(1, view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view.getBackground() == null) canvas.drawColor(android.graphics.Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
