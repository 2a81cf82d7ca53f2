package com.dravaza.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import tw.gov.prisalin.callservice.MyApplication;

/**
 * Fixed temp image file for the camera and crop flow: the crop app writes its JPEG to getTempUri()
 * and the caller reads it back from getTempFile(). Every crop overwrites the same file.
 */
public class SdCardUtils {

	private static final String TAG = "SdCardUtils : ";
	private static final String TEMP_FILE_NAME = "crop_temp.jpg";

	/**
	 * The temp file in the app's external pictures dir, or its external cache dir, or its internal
	 * cache dir, whichever is available first. With no application context it falls back to the
	 * root of external storage. The file is created empty if absent, so the path always names an
	 * existing file when the directory is writable.
	 */
	public static File getTempFile() {
		File dir = getTempDir();
		File file = new File(dir, TEMP_FILE_NAME);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			Log.e(TAG, "createNewFile : " + e.getMessage());
		} catch (SecurityException e) {
			Log.e(TAG, "createNewFile : " + e.getMessage());
		}
		return file;
	}

	/**
	 * A file:// Uri of getTempFile(), for the crop intent's "output" extra.
	 */
	public static Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	private static File getTempDir() {
		Context context = MyApplication.getAppContext();
		File dir = null;
		if (context != null) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				if (dir == null) {
					dir = context.getExternalCacheDir();
				}
			}
			if (dir == null) {
				dir = context.getCacheDir();
			}
		} else {
			dir = Environment.getExternalStorageDirectory();
		}
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
