/*
 * Computes MD5 digests of files and compares digest strings. getMd5ByFile maps the whole file
 * read-only, hashes it, and renders the digest as hexadecimal through BigInteger. Because
 * BigInteger drops leading zeros, a digest beginning with 0x0a prints as 31 characters. The
 * md5Check overloads compare two files, a string with a file, or two strings.
 */
package com.fenberix.extension.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileUtil {
    public static String getMd5ByFile(File file) throws FileNotFoundException {
        String value = null;
        // A missing file throws FileNotFoundException to the caller; any later failure is printed
        // and yields null.
        FileInputStream in = new FileInputStream(file);
        try {
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            BigInteger bi = new BigInteger(1, md5.digest());
            value = bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static boolean md5Check(File file1, File file2) throws FileNotFoundException {
        String firstMd5 = getMd5ByFile(file1);
        String secondMd5 = getMd5ByFile(file2);
        // Returns false when either digest failed, so two unreadable files never count as equal.
        if (firstMd5 == null || secondMd5 == null) {
            return false;
        }
        return firstMd5.equals(secondMd5);
    }

    public static boolean md5Check(String md5, File file) throws FileNotFoundException {
        if (md5 == null) {
            return false;
        }
        String fileMd5 = getMd5ByFile(file);
        // If the file's digest is null, equals returns false.
        return md5.equals(fileMd5);
    }

    public static boolean md5Check(String firstMd5, String secondMd5){
        if(firstMd5 == null || secondMd5 == null){
            return  false;
        }
        return firstMd5.equals(secondMd5);
    }
}
