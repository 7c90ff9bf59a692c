package com.fenvebex.common;

import java.io.ByteArrayOutputStream;
import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Prepares photos for upload.
 */
public class ImageHelper {
	/**
	 * The photo as JPEG bytes, turned upright by its EXIF orientation and scaled down to at most
	 * 1280 pixels on its longer side (160 for a thumbnail); null when it cannot be read.
	 */
	public static byte[] GetPhoto(File file, boolean thumbnail) {
		try {
			int max = thumbnail ? 160 : 1280;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, max, max);
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			if (bitmap == null)
				return null;
			Matrix matrix = new Matrix();
			float scale = Math.min(1f, (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			matrix.postScale(scale, scale);
			matrix.postRotate(ImageUtils.getOrientation(file.getAbsolutePath()));
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return out.toByteArray();
		} catch (Exception e) {
			CommonBase.DebugLog("ImageHelper", e);
			return null;
		}
	}
}
