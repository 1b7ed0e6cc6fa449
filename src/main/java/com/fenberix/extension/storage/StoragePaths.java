/*
 * Resolves the voice folder for the chosen environment, creating it on any call that finds it
 * missing.
 */
package com.fenberix.extension.storage;

import android.content.Context;

import com.fenberix.extension.utils.DeviceUtil;

import java.io.File;

/**
 * The voice file folder under DeviceUtil's storage dir: one for the test env, one for the product.
 */
public class StoragePaths {
    private final boolean test;

    public StoragePaths(boolean test) {
        this.test = test;
    }

    /** The folder path without a trailing "/"; the folder is made if missing. */
    public String getPath(Context context) {
        File dir = new File(DeviceUtil.getStorageDir(context), test ? "voice_test" : "voice");
        if (!dir.exists()) {
            // The result of mkdirs is ignored, so callers get the path either way and see a
            // failure only when they write there.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
