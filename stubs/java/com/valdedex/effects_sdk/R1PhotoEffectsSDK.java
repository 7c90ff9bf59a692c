/*
 * Stand-in for the R1 photo-effects SDK (com.valdedex.effects_sdk), a photo editor that no registry
 * serves: no editor opens; launchPhotoEffects hands the picture back unchanged through the listener,
 * so attaching pictures goes on.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class R1PhotoEffectsSDK
{
	/** Longest side of the picture that getScaledBitmap hands to the editor. */
	private static final int MAX_SIDE = 1280;
	private static R1PhotoEffectsSDK _Manager;

	public interface PhotoEffectsListener
	{
		void onEffectsComplete(Bitmap result);

		void onEffectsCanceled();
	}

	private R1PhotoEffectsSDK()
	{
	}

	public static synchronized R1PhotoEffectsSDK getManager()
	{
		if (_Manager == null)
			_Manager = new R1PhotoEffectsSDK();
		return _Manager;
	}

	/** Nothing to set up: this stand-in has no editor to license. */
	public void enable(Context context, String key, String storeKey, int n)
	{
	}

	/** Nothing to order: this stand-in shows no editor tabs. */
	public void setCustomTabs(String[] tabs)
	{
	}

	/** Decodes the picture, halved until its longest side is at most MAX_SIDE; null if it can't be read. */
	public Bitmap getScaledBitmap(File file)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public void launchPhotoEffects(Context context, Bitmap picture, boolean flag, PhotoEffectsListener listener)
	{
		if (picture != null)
			listener.onEffectsComplete(picture);
		else
			listener.onEffectsCanceled();
	}
}
