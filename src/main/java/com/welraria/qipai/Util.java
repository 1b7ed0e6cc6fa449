package com.welraria.qipai;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
    /**
     * PNG bytes of bmp, e.g. for a WeChat thumbnail. With needRecycle the bitmap is recycled once
     * it is written. PNG loses nothing, so the quality hint 0 only asks for the smallest output:
     * WeChat refuses a thumbnail over 64 KB.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 0, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
