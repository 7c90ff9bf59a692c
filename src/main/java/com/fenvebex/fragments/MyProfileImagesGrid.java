/*
 * Lists my uploaded pictures in a grid and adds new ones. ShowPictures runs on first show and
 * every later show; it takes the "imagefull" positions from CommonBase.MyProfile.payload into
 * _Positions, and PicturesAdapter shows one thumbnail per position. ADD opens a dialog that
 * prepares the shared temp file CommonBase.NewUploadImage and starts the camera or the gallery.
 * onActivityResult fills that file, HandleUploadByRadium shows it upright in the photo-effects
 * editor, and Upload writes the edited bitmap back to the file, posts it at the next free position
 * and resyncs the profile before the grid is refreshed. The file reference is shared state, set in
 * ChoosePicture and onActivityResult and cleared in Upload.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * My pictures in a grid (opened by Visitors). ADD takes a picture with the camera or chooses one
 * from the gallery, passes it through the photo-effects editor and uploads it as the next
 * "imagefull" position, as RegisterDemo does for the first picture.
 */
public class MyProfileImagesGrid extends BaseFragment {
	/**
	 * The two request codes that onActivityResult accepts; results with any other code are
	 * ignored.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;
	private static final int ACTION_SELECT_PICTURE = 3;

	private View _View;
	/**
	 * Positions in payload order, read by the adapter. ShowPictures replaces the whole list rather
	 * than editing it.
	 */
	private ArrayList<Integer> _Positions = new ArrayList<Integer>();
	private PicturesAdapter _Adapter;

	@Override
	public void onShow() {
		ShowPictures();
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onFirstShow() {
		ShowPictures();
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.myprofile_pictures));
		abs.RightButtons.add(ActionBarSettings.ActionBarButton.ADD);
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
				// Any button other than ADD, such as BACK, finishes the control when the host's
				// class is SlidingWrapper.
				if (button == ActionBarSettings.ActionBarButton.ADD)
					ChoosePicture();
				else if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper) getActivity()).FinishControl();
			}
		});
		return abs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.myprofileimagesgrid, container, false);
		_Adapter = new PicturesAdapter();
		((GridView) _View.findViewById(R.id.grd_pictures)).setAdapter(_Adapter);
		return _View;
	}

	/**
	 * Positions of the "imagefull" entries of a payload (";"-separated entries, field 1 the
	 * position), as ProfileImagesViewPagerAdapter reads them.
	 */
	public static ArrayList<Integer> GetPositions(String payload) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		if (payload != null) {
			// Example: "imagefull,0,x;imagethumb,0,x;imagefull,2,x" gives [0, 2], and a null
			// payload gives an empty list. The match is a substring test, and a non-numeric field
			// 1 throws NumberFormatException to the caller.
			for (String entry : payload.split(";")) {
				if (entry.contains("imagefull"))
					positions.add(Integer.parseInt(entry.split(",")[1]));
			}
		}
		return positions;
	}

	private void ShowPictures() {
		try {
			_Positions = GetPositions(CommonBase.MyProfile.payload);
			_Adapter.notifyDataSetChanged();
			// The empty text is visible exactly when there are no positions.
			_View.findViewById(R.id.txv_empty).setVisibility(_Positions.isEmpty() ? View.VISIBLE : View.GONE);
		} catch (Exception ex) {
			CommonBase.DebugLog("MyProfileImagesGrid", ex);
		}
	}

	private void ChoosePicture() {
		String[] items = { getResources().getString(R.string.setting_picture_take), getResources().getString(R.string.setting_picture_choose) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.setting_picture_title_messages));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The file is created before either app starts because the capture intent writes
				// into it through EXTRA_OUTPUT. For a gallery pick, onActivityResult replaces it.
				CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
				if (CommonBase.NewUploadImage == null) {
					new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.recording_cannot_attach_image)).setCancelable(true).create().show();
					return;
				}
				// Passing false as ownerOnly makes the file writable for every user, not only the
				// owner, so another app such as the camera can write to it.
				CommonBase.NewUploadImage.setWritable(true, false);
				CommonBase.DisableWarmstartDetection = true;
				// Started on the activity, which hands the result to the current fragment.
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CommonBase.NewUploadImage));
					getActivity().startActivityForResult(intent, ACTION_TAKE_PICTURE);
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					getActivity().startActivityForResult(Intent.createChooser(intent, null), ACTION_SELECT_PICTURE);
				}
			}
		});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or unrelated results return early and leave the temp file as it is.
		if ((requestCode != ACTION_TAKE_PICTURE && requestCode != ACTION_SELECT_PICTURE) || resultCode != Activity.RESULT_OK)
			return;
		try {
			Uri uri = data != null ? data.getData() : null;
			// The gallery returns a Uri. The file at its resolved path is copied into a fresh temp
			// file, which replaces the one made in ChoosePicture.
			if (requestCode == ACTION_SELECT_PICTURE && uri != null) {
				CommonBase.NewUploadImage = CommonBase.GetTempFile();
				CommonBase.CopyFile(new File(CommonBase.GetImagePath(getActivity(), uri)), CommonBase.NewUploadImage);
			} else if (requestCode == ACTION_TAKE_PICTURE && uri == null && data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
				// Without a Uri the camera delivered only a small bitmap in the "data" extra.
				FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
				((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
			// When neither branch ran, the file is used as the camera left it through
			// EXTRA_OUTPUT. The editor opens only if the file exists.
			if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
				HandleUploadByRadium();
		} catch (Exception ex) {
			CommonBase.DebugLog("MyProfileImagesGrid", ex);
		}
	}

	private void HandleUploadByRadium() {
		R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
		// The editor is enabled with keys from string resources only while PhotoeffectsInitialised
		// is false; this method never sets that flag.
		if (!CommonBase.PhotoeffectsInitialised) {
			sdk.enable(getActivity().getApplicationContext(), getResources().getString(R.string.radiumkey), getResources().getString(R.string.playstorekey), 0);
			sdk.setCustomTabs(new String[] { "filterpacks", "borderpacks", "textpacks", "drawpacks" });
		}
		// Load the image and correct its rotation, so the editor shows it upright.
		int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());
		Bitmap imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
		// Example: an orientation of 90 turns the bitmap a quarter turn. The original is recycled
		// once the rotated copy exists, so only one bitmap stays in use.
		if (imageBitmap != null && angle != 0) {
			Matrix mat = new Matrix();
			mat.postRotate(angle);
			Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
			imageBitmap.recycle();
			imageBitmap = correctBmp;
		}
		sdk.launchPhotoEffects(getActivity().getApplicationContext(), imageBitmap, true, new R1PhotoEffectsSDK.PhotoEffectsListener() {
			@Override
			public void onEffectsCanceled() {
			}

			@Override
			public void onEffectsComplete(final Bitmap output) {
				// A null output uploads nothing, and a cancel does nothing either; in both cases
				// CommonBase.NewUploadImage still points at the temp file.
				if (output != null)
					Upload(output);
			}
		});
	}

	/**
	 * Saves the edited picture, uploads it behind my last picture and reloads my profile, off the
	 * UI thread.
	 */
	private void Upload(final Bitmap picture) {
		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			((SlidingWrapper) getActivity()).ShowProgressBar();
		new Thread(new Runnable() {
			public void run() {
				try {
					File file = CommonBase.NewUploadImage;
					FileOutputStream fos = new FileOutputStream(file);
					// The edited bitmap overwrites the camera or gallery copy in the same file, as
					// JPEG at quality 100.
					picture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
					// The shared reference is cleared once the file is written; the local variable
					// file keeps the path for the upload.
					CommonBase.NewUploadImage = null;
					// The next position is one past the highest existing one. For example, [0, 2]
					// gives 3, and with no pictures it is 0.
					int position = 0;
					for (Integer p : GetPositions(CommonBase.MyProfile.payload))
						position = Math.max(position, p + 1);
					ObderixApi.PostProfileImage("imagefull", String.valueOf(position), CommonBase.ReadFile(file));
					CommonBase.CurrentSync.SyncProfile();
				} catch (Exception ex) {
					CommonBase.DebugLog("MyProfileImagesGrid", ex);
				}
				// Runs after both success and failure, so the progress bar is hidden either way.
				// If there is no activity, the call throws, and the exception is caught and
				// logged.
				try {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								((SlidingWrapper) getActivity()).HideProgressBar();
							ShowPictures();
						}
					});
				} catch (Exception ex) {
					CommonBase.DebugLog("MyProfileImagesGrid", ex);
				}
			}
		}).start();
	}

	private class PicturesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _Positions.size();
		}

		@Override
		public Object getItem(int position) {
			return _Positions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imv = (ImageView) convertView;
			if (imv == null) {
				imv = new ImageView(parent.getContext());
				imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Each tile is 100 dp high, scaled by the device density; for example, density 2
				// gives 200 px.
				imv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(100 * CommonBase.DevicePixelDensity)));
			}
			// A recycled view only gets a new image. The URL uses the position value from the
			// payload, not the adapter index.
			CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(CommonBase.MyProfile.identifier, CommonBase.MyProfile.payload, _Positions.get(position), "imagethumb"), imv);
			return imv;
		}
	}
}
