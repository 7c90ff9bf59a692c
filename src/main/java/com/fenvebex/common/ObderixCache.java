package com.fenvebex.common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Local cache of message attachments, maps and stamps. Files live in the app's cache folder
 * (CommonBase.AppCacheDir/AppPackageName); table cache_common maps each file name (picUrl) to
 * its path (localuri). The Load* methods that fill views work on their own thread and post the
 * result to the views, so they may be called from any thread; the others block.
 */
public class ObderixCache {
	private final ExecutorService _Loader = Executors.newSingleThreadExecutor();
	private final Handler _Ui = new Handler(Looper.getMainLooper());

	private static File CacheDir() {
		File dir = new File(CommonBase.AppCacheDir, CommonBase.AppPackageName);
		dir.mkdirs();
		return dir;
	}

	/** Writes the data into the cache folder under fileName; with overwrite an old file is replaced. */
	public File WriteCachedFile(byte[] data, String fileName, boolean overwrite) {
		File f = new File(CacheDir(), fileName);
		if (f.exists() && !overwrite)
			return f;
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return f;
		} catch (Exception e) {
			CommonBase.DebugLog("ObderixCache", e);
			return null;
		}
	}

	/** The cached file recorded under this name, null when there is none. */
	private File GetCachedFile(String fileName) {
		SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT localuri FROM cache_common WHERE picUrl=? ORDER BY id DESC LIMIT 1;", new String[] { fileName });
		try {
			if (c.moveToFirst() && new File(c.getString(0)).exists())
				return new File(c.getString(0));
		} finally {
			c.close();
		}
		return null;
	}

	/** Writes the data into the cache and records it in cache_common. */
	private File PutCachedFile(byte[] data, String fileName) {
		File f = WriteCachedFile(data, fileName, true);
		if (f != null)
			CommonBase.DatabaseHelper.getWritableDatabase().execSQL("INSERT INTO cache_common (created, localuri, picUrl) VALUES (DATETIME('now'), ?, ?);",
				new String[] { f.getAbsolutePath(), fileName });
		return f;
	}

	/** The cached file of this name, else the bytes of the URL (a GET) cached under it. */
	private File Fetch(String fileName, String url) {
		File f = GetCachedFile(fileName);
		return f != null ? f : Keep(fileName, ObderixApi.DownloadWebData(url));
	}

	/** The cached attachment of a message, else the one loaded from the server. */
	private File FetchAttachment(String messageId, String kind, String fileName) {
		File f = GetCachedFile(fileName);
		return f != null ? f : Keep(fileName, ObderixApi.GetMessageAttachment(messageId, kind));
	}

	/** Caches a successful download under this name; null for a failed one. */
	private File Keep(String fileName, DownloadResult result) {
		return result != null && result.ResponseCode == 200 && result.Data != null ? PutCachedFile(result.Data, fileName) : null;
	}

	/** Shows the picture file in the target (an ImageView) and hides the progress view, on the UI thread. */
	private void Show(final File f, final View target, final View progress, final Object tag) {
		final Bitmap bitmap = f != null ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
		_Ui.post(new Runnable() {
			public void run() {
				if (progress != null)
					progress.setVisibility(View.GONE);
				if (bitmap != null && target instanceof ImageView && target.getTag() == tag)
					((ImageView) target).setImageBitmap(bitmap);
			}
		});
	}

	public void LoadMessageImage(final String messageId, final String type, final View target, final View progress) {
		final Object tag = target.getTag();
		_Loader.submit(new Runnable() {
			public void run() {
				try {
					Show(Fetch("message_" + type + "_" + messageId + ".jpg", CommonBase.GetMessagePayloadUrl(messageId, null, type)), target, progress, tag);
				} catch (Exception e) {
					CommonBase.DebugLog("ObderixCache", e);
				}
			}
		});
	}

	/** The map picture of a position, from the same static map service as the other map pictures of the app. */
	public void LoadMessageMap(final String lat, final String lng, final View target, final View progress) {
		final Object tag = target.getTag();
		_Loader.submit(new Runnable() {
			public void run() {
				try {
					File f = Fetch("message_map_" + lat + "_" + lng + ".png", "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng
						+ "&zoom=14&size=" + CommonBase.DisplayPixel(160) + "x" + CommonBase.DisplayPixel(60) + "&maptype=roadmap&sensor=false");
					Show(f, target, progress, tag);
				} catch (Exception e) {
					CommonBase.DebugLog("ObderixCache", e);
				}
			}
		});
	}

	public File LoadMessageAudio(String messageId) {
		return FetchAttachment(messageId, "audio", "message_audio_" + messageId + ".3gp");
	}

	public File GetMessageVideo(String messageId) {
		return FetchAttachment(messageId, "video", "message_video_" + messageId + ".mp4");
	}

	/** The stamps this account may send (maps StampId, Name, localuri), their pictures cached; null on a server error. */
	public ArrayList SyncStamps() {
		ArrayList stamps = ObderixApi.GetStamps();
		if (stamps == null)
			return null;
		for (Object o : stamps) {
			HashMap<String, Object> stamp = (HashMap<String, Object>) o;
			File f = Fetch("stamp_" + stamp.get("StampId") + ".png", CommonBase.APIPREFIX + "stamp/" + stamp.get("StampId"));
			stamp.put("localuri", f != null ? f.getAbsolutePath() : "");
		}
		return stamps;
	}

	public void LoadStamp(String stampId, ImageView img, TextView name) {
		LoadStamp(stampId, img, name, null);
	}

	/**
	 * Shows a stamp's picture and name. The buy offer appears when the stamp is not among those
	 * this account may send (CommonBase.Stamps, loaded from the server when still empty).
	 */
	public void LoadStamp(final String stampId, final ImageView img, final TextView name, final FrameLayout buyStamp) {
		final Object tag = img.getTag();
		_Loader.submit(new Runnable() {
			public void run() {
				try {
					ArrayList stamps = CommonBase.Stamps;
					if (stamps == null || stamps.isEmpty()) {
						stamps = SyncStamps();
						if (stamps == null)
							stamps = new ArrayList();
						CommonBase.Stamps = stamps;
					}
					String stampName = null;
					for (Object o : stamps)
						if (stampId.equals(String.valueOf(((HashMap<String, Object>) o).get("StampId"))))
							stampName = String.valueOf(((HashMap<String, Object>) o).get("Name"));
					final String text = stampName;
					_Ui.post(new Runnable() {
						public void run() {
							if (text != null && img.getTag() == tag)
								name.setText(text);
							if (buyStamp != null)
								buyStamp.setVisibility(text == null ? View.VISIBLE : View.GONE);
						}
					});
					Show(Fetch("stamp_" + stampId + ".png", CommonBase.APIPREFIX + "stamp/" + stampId), img, null, tag);
				} catch (Exception e) {
					CommonBase.DebugLog("ObderixCache", e);
				}
			}
		});
	}

	/** Decoding options that scale the picture down to about the target's size (the screen width when it has none yet). */
	public static BitmapFactory.Options getBitmapOptions(String path, ImageView target) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int width = target != null && target.getWidth() > 0 ? target.getWidth() : CommonBase.DevicePixelWidth;
		int height = target != null && target.getHeight() > 0 ? target.getHeight() : CommonBase.DevicePixelWidth;
		opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, width, height);
		opts.inJustDecodeBounds = false;
		return opts;
	}
}
