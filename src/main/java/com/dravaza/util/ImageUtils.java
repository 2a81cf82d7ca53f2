/*
 * Turns a local image file into Base64 text by decoding it, recompressing it as JPEG at quality 70
 * and encoding the bytes. It also downloads an image from a URL into a Bitmap, logging any
 * IOException and returning null in that case.
 */
package com.dravaza.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.kobjects.base64.Base64;

public class ImageUtils {

	private static final String TAG = "ImageUtils : ";
	
	public static String loadImage(String sFile) {
		Bitmap bo = BitmapFactory.decodeFile(sFile);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Quality 70 is on JPEG's 0–100 scale, so the encoded bytes are a lossy re-encoding, not
		// the file's original bytes.
		bo.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
		byte imageBytes[] = outputStream.toByteArray();
		return base64Enc(imageBytes);
	}
	
	public static String base64Enc(byte[] bytes) {
		return Base64.encode(bytes);
	}
	
	public static Bitmap getRemoteImage(String url) {
		BufferedInputStream in = null;
		Bitmap bmp = null;
		try {
			Log.i(TAG,"url : " + url );
			URL _url = new URL(url);
			URLConnection cn = _url.openConnection();
			cn.connect();
			in = new BufferedInputStream(cn.getInputStream());
			// decodeStream gives null when the data isn't a decodable image, so callers get null
			// both for that case and for a network error.
			bmp = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e(TAG,e.toString());
		} finally {

			// The stream is closed in finally so it is released on success and after a caught
			// IOException alike.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}
	
}
