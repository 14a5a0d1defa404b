// Stand-in for the com.zwlee utilcode ImageTools: writes a bitmap to a file as JPEG.
package com.zwlee.utilcode;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageTools {

    private ImageTools() {
    }

    /** Saves the bitmap as a JPEG at path (replacing the file); false when it cannot be written. */
    public static boolean saveJPGE_After(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
