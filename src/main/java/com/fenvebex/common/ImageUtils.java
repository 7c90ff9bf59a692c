package com.fenvebex.common;

import android.media.ExifInterface;

/**
 * Picture helpers.
 */
public class ImageUtils {
	/** The clockwise rotation in degrees that the picture's EXIF orientation asks for; 0 when none. */
	public static int getOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ImageUtils", e);
			return 0;
		}
	}
}
