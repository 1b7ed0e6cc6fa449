/*
 * Produces a device identifier that persists across calls. getUuid tries the first line of a file
 * under the base directory, then the same file under the storage directory, then a shared
 * preference, and finally generates a random UUID. Whatever value it settles on after the first
 * file misses is written to the storage-directory file, never the base one. The two directory
 * helpers choose external storage when it is mounted and the app's files directory otherwise.
 */
package com.fenberix.extension.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceUtil {

	/**
	 * Built at call time from bytes decoded with the platform default charset; getBaseDir appends
	 * it to the chosen root.
	 */
	private static String getSubDirName() {
		return  new String(new byte[] { 121, 97, 121,97 });
	}

	/**
	 * 获取唯一标识
	 */
	public static String getUuid(Context context) {
		String uuidDir = getBaseDir(context) + "/uuinfo";
		String value = readTextFile(uuidDir, "phone_uuid.tmp");
		// The first non-empty source wins; this base-directory file is only read here, never
		// written.
		if (!TextUtils.isEmpty(value)) {
			return value;
		}

		uuidDir = getStorageDir(context) + "/uuinfo";
		value = readTextFile(uuidDir, "phone_uuid.tmp");
		// readTextFile returns "" for a missing file but null for an empty one, so both cases are
		// tested.
		if (value == null || value.length() == 0) {
			value = DeviceUtil.getSharedPref(context, "dev_uuid", "");
			if (TextUtils.isEmpty(value) || value.length() == 0) {
				// Removing the dashes leaves 32 hex characters.
				value = UUID.randomUUID().toString().replaceAll("-", "").trim();
				DeviceUtil.saveSharedPref(context, "dev_uuid", value);
			}
			// Runs whether the value came from preferences or was just generated, so a deleted
			// storage file is recreated on the next call.
			writeTextFile(uuidDir, value, "phone_uuid.tmp");
		}

		return value;
	}

	/**
	 * 读取指定目录下文件的第一行
	 */
	private static String readTextFile(String dirPath, String fileName) {
		// Stays "" when the file is missing or opening it fails; readLine sets it to null for an
		// empty file.
		String line = "";
		BufferedReader buffReader = null;
		try {
			File file = new File(dirPath + File.separator + fileName);
			if (file.exists()) {
				buffReader = new BufferedReader(new FileReader(file));
				line = buffReader.readLine();
			}

		} catch (IOException ex) {
			ex.printStackTrace();

		} finally {
			if (buffReader != null) {
				try {
					buffReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return line;
	}

	/**
	 * 写文件
	 */
	private static void writeTextFile(String dirPath, String text,
			String fileName) {
		BufferedWriter buffWriter = null;
		try {
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// FileWriter replaces any earlier content. No line break is written, so readTextFile's
			// single readLine returns the whole value.
			buffWriter = new BufferedWriter(new FileWriter(dirPath
					+ File.separator + fileName));
			buffWriter.write(text);
			buffWriter.flush();
		} catch (IOException ex) {
			ex.printStackTrace();

		} finally {
			if (buffWriter != null) {
				try {
					buffWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取sdcard存储数据目录路径[无/]
	 * 
	 * @param context
	 * @return
	 */
	public static String getStorageDir(Context context) {
		String dir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Without the write permission, or when storage is not mounted, the path falls back to
			// the internal files directory; every branch ends in the same sub-folder name.
			if (hasExternalStoragePermission(context)) {
				dir = Environment.getExternalStorageDirectory().toString()
						+ File.separator + "blm";
			} else {
				dir = context.getFilesDir().getAbsolutePath() + File.separator
						+ "blm";
			}
		} else {
			dir = context.getFilesDir().getAbsolutePath() + File.separator
					+ "blm";
		}
		return dir;
	}

	/**
	 * 获取共享信息
	 */
	public static String getSharedPref(Context c, String key, String defVal) {
		SharedPreferences prefs = c.getSharedPreferences("jb_sp", Context.MODE_PRIVATE);
		return prefs.getString(key, defVal);
	}

	/**
	 * 保存共享信息
	 */
	public static void saveSharedPref(Context c, String key, String value) {
		SharedPreferences prefs = c.getSharedPreferences("jb_sp", Context.MODE_PRIVATE);
		// commit writes synchronously and returns only after the store is updated.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * 获取文件操作基础目录[无/]
	 * 
	 * @param context
	 * @return
	 */
	public static String getBaseDir(Context context) {
		String dir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Unlike getStorageDir, this path does not check the write permission.
			dir = Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator + getSubDirName();
		} else {
			dir = context.getFilesDir().getAbsolutePath() + File.separator
					+ getSubDirName();
		}
		return dir;
	}

	private static boolean hasExternalStoragePermission(Context context) {
		int perm = context.getPackageManager().checkPermission(
				"android.permission.WRITE_EXTERNAL_STORAGE",
				context.getPackageName());
		return perm == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

}
