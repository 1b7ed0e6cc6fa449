/*
 * One shared instance whose directory and limit are set beforehand and read by add, all under the
 * instance lock, so an add never sees a half-changed setting. Until both are set, add does
 * nothing.
 */
package com.fenberix.extension.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the downloaded voice files of one folder within a size limit in bytes (none while the limit
 * is 0 or less): add evicts the folder's oldest files beyond it, never the one just added.
 */
public class VoiceCacheManager {
    private static final VoiceCacheManager instance = new VoiceCacheManager();
    private File directory;
    private long maxSize;

    public static VoiceCacheManager getInstance() {
        return instance;
    }

    public synchronized void setDirectory(File directory) {
        this.directory = directory;
    }

    public synchronized void setMaxSize(int size) {
        this.maxSize = size;
    }

    public synchronized void add(String path) {
        // A later setDirectory or setMaxSize call changes what the next add cleans.
        if (directory == null || maxSize <= 0) return;
        File added = new File(path);
        File[] files = directory.listFiles();
        if (files == null) return;
        long total = 0;
        // The total counts every entry the folder lists, not only voice files.
        for (File f : files) total += f.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Oldest first by lastModified, stopping as soon as the total fits. Example: limit 1000
        // and three 400-byte files, A oldest and the added C newest, total 1200, so A is deleted
        // and the total of 800 ends the loop. A file that fails to delete is passed over and its
        // size still counts.
        for (File f : files) {
            if (total <= maxSize) break;
            long size = f.length();
            if (f.isFile() && !f.equals(added) && f.delete()) {
                total -= size;
            }
        }
    }
}
