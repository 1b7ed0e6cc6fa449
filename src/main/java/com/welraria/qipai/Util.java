/*
 * Converts a Bitmap to compressed JPEG bytes, for example for a share thumbnail.
 */
package com.welraria.qipai;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
    /**
     * JPEG bytes (quality 70) of bmp, e.g. for a WeChat thumbnail. With needRecycle the bitmap is
     * recycled once it is written. WeChat refuses a thumbnail over 64 KB: a 150x150 JPEG at this
     * quality stays well under that whatever the picture, where a PNG of a detailed one does not.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, output);
        if (needRecycle) {
            bmp.recycle();
        }
        // The returned bytes are compressed output held by the stream, so they stay usable after
        // the bitmap is recycled.
        return output.toByteArray();
    }
}
