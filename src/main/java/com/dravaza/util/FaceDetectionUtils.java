/*
 * Checks whether a bitmap contains at least one face by drawing it into an RGB_565 copy and
 * running Android's FaceDetector over that copy. The detector and its result array are both sized
 * by the caller's face limit. A null bitmap is reported as having no face. ImageCrop returns a
 * scaled bitmap with the same width and height as its input.
 */
package com.dravaza.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.FaceDetector;
import android.util.Log;

/**
 * 偵測圖片有沒有人臉
 *
 */
public class FaceDetectionUtils {

	private static final String TAG = "FaceDetectionUtils : ";
	private static final boolean CLOSE_FACE_DETECTION = false;
	
	/**
	 * The face limit sets both how many faces the detector looks for and the size of the array it
	 * fills, so the count it returns can't exceed it.
	 */
	public static boolean detected(Bitmap curBitmap,int detectMaxFace){
		int pictureWidth,pictureHeight;
		if(curBitmap != null){
			pictureWidth = curBitmap.getWidth();
			pictureHeight = curBitmap.getHeight();
			//說明：人臉檢測只能識別RGB_565格式圖片
			Bitmap faceBitmap = convert(curBitmap, Bitmap.Config.RGB_565);
			// The original width and height fit the converted copy because convert keeps the
			// source's size.
			FaceDetector detector = new FaceDetector(pictureWidth, pictureHeight,detectMaxFace);
			FaceDetector.Face[] face = new FaceDetector.Face[detectMaxFace];
			
			//如果發現人像，則存回來
			int findResult = detector.findFaces(faceBitmap, face);
			Log.i(TAG,"Number of Face Detected: "+ findResult);
			
			// 經由Face Detection 發現人像
			if(findResult > 0 ){
				return true;
			}
		} 
		return false;
	}
	
	/**加工圖片*/
	public static Bitmap ImageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth(); // 得到图片的宽，高
		int h = bitmap.getHeight();
		// Width and height are passed back unchanged, so the result has the input's dimensions;
		// false turns off filtering.
		return Bitmap.createScaledBitmap(bitmap, w, h, false);
	}
	
	/**
	 * Creates a blank bitmap of the same size in the target config and draws the source at (0,0),
	 * so the whole image is copied into the new pixel format.
	 */
	private static Bitmap convert(Bitmap src, android.graphics.Bitmap.Config dstCfg) {
		Bitmap inputBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), dstCfg);
		Canvas canvas = new Canvas(inputBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(src, 0, 0, paint);
		return inputBitmap;
	}
	
}
