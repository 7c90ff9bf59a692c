/*
 * Shows one customer profile and lets the user act on it. The profile arrives as a serialized
 * FenvebexCustomer argument. onCreateView inflates the layout, loads the picture and, if
 * LoadDetails was already requested, starts loading. LoadProfileInfos then fills the header and
 * calls LoadProfileActions for the action bar and LoadProfileDetails for the info rows. Background
 * AsyncTask subclasses call ObderixApi, ProfileCache and CommonBase.CurrentSync, often replace the
 * shared _Profile, and redraw through LoadProfileActions or LoadProfileDetails. Layouts and
 * actions differ for the customer types "poi", "channel" and every other type. _Profile and _View
 * are shared by all tasks, and onDestroy clears both.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.ProfileGuestList;
import com.fenvebex.activities.ProfileImages;
import com.fenvebex.activities.ProfileMap;
import com.fenvebex.activities.ProfileReport;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexInterest;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every drawing method reads views from _View and data from _Profile, so none of them may run
 * before onCreateView has set both fields.
 */
public class ProfileNew extends Fragment {

	private static final int ACTION_CHAT = 6;
	/**
	 * Request code for the stamp picker. It is passed to getActivity().startActivityForResult, so
	 * the result is delivered to the hosting activity, not to this fragment.
	 */
	private static final int ACTION_SELECT_STAMP = 5;

	/**
	 * Built in LoadProfileImage and reused by the delayed full-size load, which shows the noimage
	 * drawable when the full image fails or its URI is empty.
	 */
	private DisplayImageOptions fullOptions;

	/**
	 * Profile on screen. It is set from the arguments, swapped for a cached copy or a server
	 * reload by LoadDetails and several tasks, and set to null in onDestroy.
	 */
	private FenvebexCustomer _Profile = null;
	private View _View = null;
	/**
	 * Tasks that onDestroy cancels. In the shown code only the follow click adds a task here,
	 * while several tasks remove themselves in onPostExecute.
	 */
	private ArrayList<AsyncTask> _RunningTasks = new ArrayList<AsyncTask>();
	/**
	 * Set in onCreateView for the user's own profile and the three listed identifiers. It disables
	 * follow, stamp, chat and the verify icon.
	 */
	private boolean _ProfileActionBlock = false;
	/**
	 * Seed for ids given to dynamically built row views. GetNextId increments before returning, so
	 * the first id handed out is 7401.
	 */
	private int _DetailsId = 7400;
	private LoadingDialog mLoadingDialog;
	/**
	 * Set true when LoadProfileInfos starts. Only the user branch of LoadProfileDetails sets it
	 * back to false. AsyncLoadProfile with refresh=true skips redrawing while it is true.
	 */
	private boolean _Loading = false;
	/**
	 * Keeps showProgressDialog from showing the dialog a second time while one is already up.
	 */
	private boolean _ProgressVisible = false;
	/**
	 * Remembers a LoadDetails call made before onCreateView, so the view creation can start the
	 * load itself.
	 */
	private boolean _LoadDetails = false;
	/**
	 * The "more" popup currently shown. Its item handlers dismiss it through this field before
	 * they act.
	 */
	private PopupWindow _PopUp = null;
	/**
	 * onLoadBegin is fired from onCreateView. onLoadEnd is fired only at the end of
	 * AsyncLoadInterests.
	 */
	private LoadingListener _LoadingListener = null;

	public ProfileNew() {
		// The fragment is not kept across configuration changes, so a recreated instance reads its
		// profile from the arguments again.
		setRetainInstance(false);
	}

	public FenvebexCustomer GetCurrentProfile() {
		// Null before onCreateView has read the arguments and after onDestroy.
		return _Profile;
	}
	
	
	public interface LoadingListener {
		public void onLoadBegin();
		public void onLoadEnd();
	}

	/**
	 * Must be set before onCreateView for onLoadBegin to be delivered.
	 */
	public void setLoadingListener(LoadingListener listener) {
		_LoadingListener = listener;
	}
	

	/**
	 * Creates the LoadingDialog on first use with the current activity. Any exception, for example
	 * when the fragment is detached, is only printed.
	 */
	protected void showProgressDialog() {
		try { if (!_ProgressVisible) {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(this.getActivity());
			}
			if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
				_ProgressVisible = true;
			}
		} } catch (Exception ex) { ex.printStackTrace(); }
	}
	protected void dismissProgressDialog() {
		try {
		// The flag is cleared before cancelling, so the next showProgressDialog can show the
		// dialog again even if cancel throws.
		_ProgressVisible = false;
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.cancel();
		} } catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			_Profile = null;
			mLoadingDialog = null;
			_View = null;
			// Logs how many tracked tasks are about to be cancelled.
			CommonBase.DebugLog("ProfileNew", "Killing " + String.valueOf(_RunningTasks.size()) + " open Tasks...");
			for (AsyncTask task : _RunningTasks) {
				try {
					// cancel(true) also interrupts the worker thread if the task is already
					// running. Exceptions are swallowed, so one failing task does not stop the
					// loop.
					task.cancel(true);
					CommonBase.DebugLog("ProfileNew", "Killed one Task.");
				}
				catch (Exception ex) {}
			}
			// Drops the references so cancelled tasks are not held by the list.
			_RunningTasks.clear();
		} catch (Exception e) { CommonBase.DebugLog(null, e); }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Public entry to start loading details. When _Profile or _View is still missing, only the
	 * flag is set, and onCreateView later runs the same steps.
	 */
	public void LoadDetails() {
		try {
			_LoadDetails = true;
			if (_Profile != null && _View != null) {
				// A profile that is not updated or has no created value is incomplete, so a fuller
				// copy is looked up in ProfileCache with flags true,false.
				if (!_Profile.IsUpdated || _Profile.created == null) {
					FenvebexCustomer cacheProfile = ProfileCache.GetProfile(_Profile.identifier, true, false);
					// A complete cached copy is drawn at once. A refresh is still started with
					// refresh=true, so the cached data shows while the fresh copy loads.
					if (cacheProfile != null && cacheProfile.IsUpdated && cacheProfile.created != null) {
						this._Profile = cacheProfile;
						AsyncLoadProfile a = new AsyncLoadProfile();
						a.execute(this._Profile.identifier, true);
					} else {
						//Not cached or not up to date, reload
						AsyncLoadProfile a = new AsyncLoadProfile();
						// With no usable cache the task runs with refresh=false, and
						// LoadProfileInfos runs unconditionally when it finishes.
						a.execute(this._Profile.identifier, false);
					}
				} else {
					// An already complete profile is drawn directly without any network task.
					LoadProfileInfos();
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("Profile", ex);
		}
	}

	public void SetVerify() {
	}

	/**
	 * Both arguments are ignored. The action bar is redrawn, which rereads the last sent stamp
	 * from CurrentSync.
	 */
	public void UpdateStamp(String stampId, String profileId) {
		try {
			LoadProfileActions();
		} catch (Exception ex) { CommonBase.DebugLog("ProfileHost", ex); }
	}

	public void RefreshStamp() {
		try {
			// Same redraw as UpdateStamp, without arguments.
			LoadProfileActions();
		} catch (Exception ex) { CommonBase.DebugLog("ProfileHost", ex); }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		_View = new View(this.getActivity());
		// Inflated without attaching. The fragment manager attaches the returned view to the
		// container.
		_View = inflater.inflate(R.layout.profilenew, container, false);

		try {
			// The profile is passed under the "FenvebexCustomer" argument key. A null profile sends
			// the user to the "PublicWall" screen.
			_Profile = (FenvebexCustomer)this.getArguments().getSerializable("FenvebexCustomer");
			if (_Profile == null) {
				CommonBase.DebugLog("Profile", "Cancel Load Profile Control - Profile Parameter is empty");
				Intent _intent = new Intent(_View.getContext(), SlidingWrapper.class);
				_intent.putExtra("CONTROL", "PublicWall");
				_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				_View.getContext().startActivity(_intent);
			}
			
			if (_LoadingListener != null) {
				// Fired before any loading starts. The matching onLoadEnd comes from
				// AsyncLoadInterests.
				_LoadingListener.onLoadBegin();
			}
			
			//Block actions on own and reserved profiles
			if (_Profile != null && _Profile.identifier.equals(CommonBase.MyProfile.identifier)
					|| (_Profile.identifier.equals("56788")
							|| _Profile.identifier.equals("111762")
							|| _Profile.identifier.equals("130452"))) {
				// Own profile or one of the listed identifiers: action buttons stay visible, but
				// their click handlers do nothing.
				_ProfileActionBlock = true;
			}

			// The picture loads whether or not details were requested.
			LoadProfileImage();
			
			//Load details immediately
			if (_LoadDetails) {
				// Same cache decision as in LoadDetails, taken here when LoadDetails ran before
				// the view existed.
				if (!_Profile.IsUpdated || _Profile.created == null) {
					FenvebexCustomer cacheProfile = ProfileCache.GetProfile(_Profile.identifier, true, false);
					if (cacheProfile != null && cacheProfile.IsUpdated && cacheProfile.created != null) {
						this._Profile = cacheProfile;
						AsyncLoadProfile a = new AsyncLoadProfile();
						a.execute(this._Profile.identifier, true);
					} else {
						//Not cached or not up to date, reload
						AsyncLoadProfile a = new AsyncLoadProfile();
						a.execute(this._Profile.identifier, false);
					}
				} else {
					LoadProfileInfos();
				}
			}
			
		} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }

		return _View;
	}
	
	private void LoadProfileImage() {
		try {
			// The profile ImageView from the inflated layout. Both loads and the click handler
			// below need it.
			ImageView imv_profileimage = (ImageView)_View.findViewById(R.id.imv_profileimage);
			
			// RGB_565 uses 2 bytes per pixel instead of 4. IN_SAMPLE_INT lets the decoder
			// downsample by whole factors, and EXIF orientation is honoured.
			fullOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.noimage)
			.showImageOnFail(R.drawable.noimage)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.considerExifParams(true)
			.build();
			
			if (imv_profileimage != null && _Profile != null) {
				//Load thumb
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profile.identifier, _Profile.payload, 0, "imagethumb"), imv_profileimage, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ImageView imageView = (ImageView) view;
						// The bitmap is set by hand in addition to what the loader does.
						imageView.setImageBitmap(loadedImage);

						//Load full image after a short delay
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(500L);
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												try {
													// The view is looked up again because the fragment
													// may have been torn down during the delay. A null
													// _View throws here, and the catch only logs it.
													ImageView imv_profileimage = (ImageView)_View.findViewById(R.id.imv_profileimage);
													if (imv_profileimage != null && _Profile != null) {
													// Requests "imagefull" at offset 0 into the same
													// view, so it replaces the thumbnail once loaded.
													CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profile.identifier, _Profile.payload, 0, "imagefull"), imv_profileimage, fullOptions);
												}} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
											}
										});
									}
								} catch (Exception ex) { CommonBase.DebugLog("RankMe", ex); }
							}
						}).start();
					}});
			}

			//Set OnClick
			if (imv_profileimage != null && _Profile != null) {
				// Tapping the picture opens the image gallery. The offset is passed as the string
				// "0".
				imv_profileimage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Without a non-empty payload there are no images to browse, so the
							// tap does nothing.
							if (_Profile != null && _Profile.payload != null && !_Profile.payload.equals("")) {
								Intent imagesIntent = new Intent(v.getContext(), ProfileImages.class);
								imagesIntent.putExtra("profileId", _Profile.identifier);
								imagesIntent.putExtra("payload", _Profile.payload);
								imagesIntent.putExtra("offset", "0");
								v.getContext().startActivity(imagesIntent);
							}
						} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
					}
				});
			}
		} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
	}

	/**
	 * Fills the header (nickname, subtitle, picture count, online bubble, category, distance
	 * circle), then builds actions and details and starts the unread-message count. Any exception
	 * abandons the rest of the method, including actions and details.
	 */
	private void LoadProfileInfos() {
		try {
			if (_Profile != null) {
				// Marks a load in progress for AsyncLoadProfile's refresh check. It is cleared
				// only at the end of the user branch of LoadProfileDetails.
				_Loading = true;
				
				//Get Images
				ArrayList<String> newPositions = new ArrayList<String>();
				String payloadString = _Profile.payload;
				// The payload holds ";"-separated entries with ","-separated fields. For example,
				// "imagethumb,1;imagefull,1;imagethumb,2" yields ["1","2"]. A null payload throws
				// here.
				if (payloadString.contains("imagethumb")) {
					String[] payloads = payloadString.split(";");
					for (String payload : payloads) {
						String[] payloadAttr = payload.split(",");
						// An "imagethumb" entry without a second field throws
						// ArrayIndexOutOfBounds, which ends the method through the outer catch.
						if (payloadAttr[0].equals("imagethumb")) {
							newPositions.add(payloadAttr[1]);
						}
					}
				}
		
				//Set profile nickname
				TTFTextView txv_nickname = (TTFTextView)_View.findViewById(R.id.txv_nickname);
				txv_nickname.setText(_Profile.nickname);
		
				//Set short infos
				if (_Profile.customer_type.equals("channel")) {
					TTFTextView txv_city = (TTFTextView)_View.findViewById(R.id.txv_city);
					txv_city.setText(CommonBase.CurrentSync.GetChannelCategory(_Profile.category_id).get("name").toString());
					TTFTextView txv_info = (TTFTextView)_View.findViewById(R.id.txv_info);
					txv_info.setVisibility(View.GONE);
				} else if (_Profile.customer_type.equals("poi")) {
					TTFTextView txv_city = (TTFTextView)_View.findViewById(R.id.txv_city);
					// Points of interest show street and city on two lines, separated by CRLF.
					txv_city.setText(_Profile.street + "\r\n" + _Profile.city);
					TTFTextView txv_info = (TTFTextView)_View.findViewById(R.id.txv_info);
					txv_info.setVisibility(View.GONE);
				} else {
					TTFTextView txv_city = (TTFTextView)_View.findViewById(R.id.txv_city);
					if (_Profile.city == null || _Profile.city.equals("")) {
						txv_city.setVisibility(View.GONE);
					} else {
						txv_city.setText(_Profile.city);
					}
					// Builds a comma-separated subtitle. A separator is added only when something
					// precedes it. Example: age "30", height "0", weight null, status_name
					// "single" gives "30J, single".
					String shortInfo = "";
					if (_Profile != null && _Profile.age != null && !_Profile.age.equals("0")) {
						shortInfo += (shortInfo.length() > 0 ? ", " : "");
						shortInfo += (_Profile.age != null ? _Profile.age + "J" : "");
					}
					if (_Profile != null && _Profile.height != null && !_Profile.height.equals("0")) {
						shortInfo += (shortInfo.length() > 0 ? ", " : "");
						shortInfo += (_Profile.height != null ? CommonBase.GetCountryHeight(_Profile.height) : "");
					}
					if (_Profile != null && _Profile.weight != null && !_Profile.weight.equals("0")) {
						shortInfo += (shortInfo.length() > 0 ? ", " : "");
						shortInfo += (_Profile.weight != null ? CommonBase.GetCountryWeight(_Profile.weight) : "");
					}
					if (_Profile != null && _Profile.status_name != null && !_Profile.status_name.equals("")) {
						shortInfo += (shortInfo.length() > 0 ? ", " : "");
						shortInfo +=_Profile.status_name;
					}
		
					TTFTextView txv_info = (TTFTextView)_View.findViewById(R.id.txv_info);
					// The check for null never succeeds because shortInfo starts as "". The
					// effective test is the empty string, which hides the line.
					if (shortInfo == null || shortInfo.equals("")) {
						txv_info.setVisibility(View.GONE);
					} else {
						txv_info.setText(shortInfo);
					}
				}
				
				TextView txv_picturecount = (TextView)_View.findViewById(R.id.txv_picturecount);
				// Fills the picture-counter format with the number of "imagethumb" entries. For
				// example, 2 thumbnails give the format filled with "2".
				txv_picturecount.setText(String.format(_View.getResources().getString(R.string.profile_image_counter), String.valueOf(newPositions.size())));
				
				//Last activity as time
				TextView txv_onlinetime = (TextView)_View.findViewById(R.id.txv_onlinetime);
				txv_onlinetime.setText(_Profile.GetLastActivityText(this.getActivity()));

				//Set bubble color
				FrameLayout flo_onlinetime = (FrameLayout)_View.findViewById(R.id.flo_onlinetime);
				// The online bubble applies only to person profiles.
				if (_Profile.customer_type.equals("poi") || _Profile.customer_type.equals("channel")) {
					flo_onlinetime.setVisibility(View.GONE);
				} else {					
					if (_Profile.lastactivity != null) {
						SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
						// The parsed date is discarded. The call only makes a malformed
						// lastactivity throw, which aborts the rest of this method.
						curFormater.parse(_Profile.lastactivity);
						
						// Minutes since last activity pick the bubble. Under 10 gives bubble3,
						// under 1440 gives bubble2 (both middle bands share it), and otherwise
						// bubble1. Example: 45 gives bubble2, 2000 gives bubble1.
						if (_Profile.lastactivity_minutes < 10) {
							//NOW
							flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble3);
						} else if (_Profile.lastactivity_minutes < 60) {
							//Within one hour
							flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble2);
						} else if (_Profile.lastactivity_minutes < 1440) {
							//Within 24hours
							flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble2);
						} else {
							//Longer Offline
							flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble1);
						}
					}
				}
				
				//Set Category
				if (_Profile.customer_type.equals("poi")) {
					FrameLayout flo_categoryname = (FrameLayout)_View.findViewById(R.id.flo_categoryname);
					TextView txv_categoryname = (TextView)_View.findViewById(R.id.txv_categoryname);
					// Category lookup by id. The label stays hidden when the lookup returns null.
					HashMap<String, Object> cat = CommonBase.CurrentSync.GetCategory(_Profile.category_id);
					if (cat != null) {
						flo_categoryname.setVisibility(View.VISIBLE);
						txv_categoryname.setText(cat.get("name").toString());
					}
				}
	
				//Load Distance
				ImageView imv_circle_distance = (ImageView)_View.findViewById(R.id.imv_circle_distance);
				TextView txv_circle_distance = (TextView)_View.findViewById(R.id.txv_circle_distance);
				// Channels have no location, so both the circle and its caption are hidden.
				if (_Profile.customer_type.equals("channel")) {
					imv_circle_distance.setVisibility(View.GONE);
					txv_circle_distance.setVisibility(View.GONE);
				} else {
					imv_circle_distance.setVisibility(View.VISIBLE);
					txv_circle_distance.setVisibility(View.VISIBLE);
					// A null latitude, or any string beginning with "0.0", is treated as no
					// position and gets the grey circle with the no-position text.
					if (_Profile.geo_lat == null || _Profile.geo_lat.startsWith("0.0")) {
						//Position is invalid
						imv_circle_distance.setImageResource(R.drawable.profile_circle_grey);
						txv_circle_distance.setText(_View.getContext().getResources().getString(R.string.no_position));
					} else {
						// The caption prefers the server's distance_text and falls back to the
						// city. With neither present, the caption is left as it was.
						if (_Profile.distance_text != null && !_Profile.distance_text.equals("")) {
							txv_circle_distance.setText(_Profile.distance_text);
						} else if (_Profile.city != null && !_Profile.city.equals("")) {
							txv_circle_distance.setText(_Profile.city);
						}
						if (_Profile.distance != null) {
							// Distance is parsed as a float in the units the thresholds assume.
							// Example: 750 gives green, 12000 gives yellow, 80000 gives grey. A
							// non-numeric string throws and aborts the method.
							float distance = Float.parseFloat(_Profile.distance);
							if (distance < 1000) {
								//Under 1 KM - Green
								imv_circle_distance.setImageResource(R.drawable.profile_circle_green);
							} else if (distance < 50000) {
								//Under 50 KM - Yellow
								imv_circle_distance.setImageResource(R.drawable.profile_circle_yellow);
							} else {
								//More than 50 KM - Grey
								imv_circle_distance.setImageResource(R.drawable.profile_circle_grey);								
							}
							
							// The circle opens the map only when a distance exists. allowzoom is
							// true for every customer type except "user".
							imv_circle_distance.setOnClickListener(new OnClickListener() {
								public void onClick(View arg0) {
		                        	try {
										Intent mapIntent = new Intent(_View.getContext(), ProfileMap.class);
										mapIntent.putExtra( "profileId", _Profile.identifier);
										mapIntent.putExtra( "allowzoom", !_Profile.customer_type.equals("user"));
								        getActivity().startActivity(mapIntent);
									} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
								}
							});
	
							//Load Map
							AsyncMapCircleLoader a = new AsyncMapCircleLoader();
							// Replaces the coloured circle with a round static map image in the
							// background, if the download succeeds.
							a.execute(imv_circle_distance, _Profile);
						}
					}
				}
	
				//Set Follow, Report, ...
				LoadProfileActions();
	
				//Load Details
				LoadProfileDetails();
	
				AsyncNewMessageCount a = new AsyncNewMessageCount();
				// Counts unread messages from this profile to badge the chat button.
				a.execute(_Profile.identifier);
			}
		} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
	}

	/**
	 * The radius argument is not used. The output is as large as the input. A default-paint circle
	 * of radius width/2 is drawn, then the bitmap through a clamp shader at radius width/2-2,
	 * which leaves a 2-pixel ring. Example: a 100x100 input gives radii 50 and 48.
	 */
	private Bitmap CreateRoundBitmap(int radius, Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setStrokeWidth(5);

		Canvas c = new Canvas(output);
		c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);

		BitmapShader shader = new BitmapShader(bitmap,  TileMode.CLAMP, TileMode.CLAMP);
		paint.setAntiAlias(true);
		paint.setShader(shader);
		c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, (bitmap.getWidth()/2)-2, paint);

		return output;
	}


	//***************************
	//*** Profile Details View **
	//***************************

	private int GetNextId() { _DetailsId++; return _DetailsId; }

	/**
	 * Builds one white row: a bold title taking 40% of the device width, and HTML content to its
	 * right. An optional arrow and an optional verify icon are aligned right. spaced adds
	 * DisplayPixel(5) of bottom margin.
	 */
	public RelativeLayout GetDetailRow(String title, String content, boolean arrowIcon, boolean verifiedIcon, boolean spaced) {
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (spaced) {
			llp.setMargins(0, 0, 0, CommonBase.DisplayPixel(5));
		} else {
			llp.setMargins(0, 0, 0, 0);
		}
		RelativeLayout rloRow = new RelativeLayout(_View.getContext());
		rloRow.setBackgroundColor(Color.WHITE);
		rloRow.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
		rloRow.setLayoutParams(llp);

		// Integer division happens first. For example, a width of 1080 gives 108*4 = 432 px, and
		// 1085 also gives 432.
		RelativeLayout.LayoutParams llpTitle = new RelativeLayout.LayoutParams((CommonBase.DevicePixelWidth / 10) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		llpTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llpTitle.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView txvTitle = new TTFTextView(_View.getContext());
		txvTitle.setGravity(Gravity.RIGHT | Gravity.TOP);
		// A unique id is needed so the content's RIGHT_OF rule can reference the title.
		txvTitle.setId(this.GetNextId());
		txvTitle.setText(title);
		txvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		txvTitle.setTypeface(null, Typeface.BOLD);
		txvTitle.setTextColor(_View.getContext().getResources().getColor(R.color.darkGreyText));
		txvTitle.setLayoutParams(llpTitle);

		RelativeLayout.LayoutParams llpContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		llpContent.leftMargin = CommonBase.DisplayPixel(5);
		llpContent.addRule(RelativeLayout.RIGHT_OF, txvTitle.getId());
		llpContent.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView txvContent = new TTFTextView(_View.getContext());
		txvContent.setGravity(Gravity.LEFT | Gravity.TOP);
		txvContent.setId(this.GetNextId());
		// The content is parsed as HTML, so the font tags built by AsyncLoadInterests render as
		// coloured text. A literal '<' in plain content is treated as markup.
		txvContent.setText(Html.fromHtml(content));
		txvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		// The default tag is the md5 of the title. A verify row overwrites it with the fixed tag
		// that AsyncLoadVerifyStatus searches for with findViewWithTag, which returns a single
		// view.
		txvContent.setTag(CommonBase.md5(title));
		if (verifiedIcon) txvContent.setTag("txvVerifiedContent");
		txvContent.setTextColor(_View.getContext().getResources().getColor(R.color.darkGreyText));
		// Extra right padding keeps the text from running under the right-aligned verify icon.
		if (verifiedIcon) txvContent.setPadding(0, 0, CommonBase.DisplayPixel(5), 0);
		txvContent.setLayoutParams(llpContent);

		rloRow.addView(txvTitle);
		rloRow.addView(txvContent);

		if (arrowIcon) {
			RelativeLayout.LayoutParams llpArrow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			llpArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			llpArrow.addRule(RelativeLayout.CENTER_VERTICAL);

			ImageView imvArrow = new ImageView(_View.getContext());
			imvArrow.setImageResource(R.drawable.arrow_red);
			imvArrow.setScaleType(ScaleType.CENTER_INSIDE);
			imvArrow.setLayoutParams(llpArrow);

			// The arrow marks rows that the caller makes clickable.
			rloRow.addView(imvArrow, llpArrow);
		}
		if (verifiedIcon) {
			RelativeLayout.LayoutParams llpVerified = new RelativeLayout.LayoutParams(CommonBase.DisplayPixel(26), CommonBase.DisplayPixel(26));
			llpVerified.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			llpVerified.addRule(RelativeLayout.CENTER_VERTICAL);

			ImageView imvVerified = new ImageView(_View.getContext());
			imvVerified.setScaleType(ScaleType.CENTER_INSIDE);
			imvVerified.setLayoutParams(llpVerified);
			imvVerified.setTag("imvVerified");

			// The red icon reflects the "known" flag on this profile. Flag detection here is a
			// plain substring test.
			if (_Profile.flagstatus.contains("known")) {
				imvVerified.setImageResource(R.drawable.profile_real_red);
			} else {
				imvVerified.setImageResource(R.drawable.profile_real);
			}

			imvVerified.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					try {
						// Tapping the icon checks the server status and then toggles the flag. It
						// does nothing on blocked profiles.
						if (!_ProfileActionBlock) {
							AsyncShowVerifyDialog a = new AsyncShowVerifyDialog();
							a.execute();
						}
					} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
				}
			});

			rloRow.addView(imvVerified, llpVerified);
		}

		return rloRow;
	}

	/**
	 * Builds the guest-list row: a title at 40% and a horizontal strip at 60% of the device width,
	 * plus an arrow. The strip is tagged "lloGuests" and holds a spinner until AsyncGuestList
	 * fills or hides it.
	 */
	public RelativeLayout GetGuestlistRow() {
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout rloRow = new RelativeLayout(_View.getContext());
		rloRow.setBackgroundColor(Color.WHITE);
		rloRow.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
		rloRow.setLayoutParams(llp);

		RelativeLayout.LayoutParams llpTitle = new RelativeLayout.LayoutParams((CommonBase.DevicePixelWidth / 10) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		llpTitle.rightMargin = CommonBase.DisplayPixel(5);
		llpTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llpTitle.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView txvTitle = new TTFTextView(_View.getContext());
		txvTitle.setId(this.GetNextId());
		txvTitle.setGravity(Gravity.RIGHT | Gravity.TOP);
		// TEXT_ALIGNMENT_GRAVITY makes the text follow the RIGHT|TOP gravity set above.
		txvTitle.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		txvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		txvTitle.setText(GetResourceString(R.string.guests_current));
		txvTitle.setTypeface(null, Typeface.BOLD);
		txvTitle.setTextColor(_View.getContext().getResources().getColor(R.color.darkGreyText));
		txvTitle.setLayoutParams(llpTitle);

		RelativeLayout.LayoutParams llpGuests = new RelativeLayout.LayoutParams((CommonBase.DevicePixelWidth / 10) * 6, RelativeLayout.LayoutParams.WRAP_CONTENT);
		llpGuests.addRule(RelativeLayout.RIGHT_OF, txvTitle.getId());
		llpGuests.addRule(RelativeLayout.CENTER_VERTICAL);
		
		//Guests Row
		HorizontalScrollView hsv = new HorizontalScrollView(_View.getContext());
		hsv.setLayoutParams(llpGuests);

		LinearLayout lloGuests = new LinearLayout(_View.getContext());
		// AsyncGuestList finds this container by tag and replaces the spinner with thumbnails.
		lloGuests.setTag("lloGuests");
		
		ProgressBar pgr = new ProgressBar(_View.getContext());
		lloGuests.addView(pgr);
		
		hsv.addView(lloGuests);

		RelativeLayout.LayoutParams llpArrow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		llpArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		llpArrow.addRule(RelativeLayout.CENTER_VERTICAL);

		ImageView imvArrow = new ImageView(_View.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		imvArrow.setScaleType(ScaleType.CENTER_INSIDE);
		imvArrow.setLayoutParams(llpArrow);

		rloRow.addView(txvTitle);
		rloRow.addView(hsv);
		rloRow.addView(imvArrow, llpArrow);

		return rloRow;
	}

	private String GetResourceString(int ressource) {
		// Uses _View's resources, so it throws once onDestroy has cleared _View.
		return _View.getResources().getString(ressource);
	}

	/**
	 * Clears and rebuilds the whole info list for the profile's type. Because LoadProfileDetails
	 * clears the list first, rerunning it after check-in or checkout does not duplicate rows.
	 */
	private void LoadProfileDetails() {
		try {
			LinearLayout llo_infos = (LinearLayout)_View.findViewById(R.id.llo_infos);
			llo_infos.removeAllViews();

			//Details
			if (_Profile.customer_type.equals("poi")) {
				//Postings
				RelativeLayout rloPostings = GetDetailRow(GetResourceString(R.string.profile_postings_title), (_Profile.activityCount.equals("0") ? GetResourceString(R.string.profile_postings_empty) : String.format(GetResourceString(R.string.profile_postings_number), _Profile.activityCount)), true, false, false);
				rloPostings.setOnClickListener(new OnClickListener() {
	                public void onClick(View v) {
	                	try {
	                		Bundle bundle = new Bundle();
	                		bundle.putSerializable("PROFILE", _Profile);
							Intent _intent = new Intent(v.getContext(), SlidingWrapper.class);
							_intent.putExtra("CONTROL", "ProfilePostings");
							_intent.putExtra("REFERENCE", "Profile");
							_intent.putExtra("profile", bundle);
							_intent.putExtra("identifier", _Profile.identifier);
							_intent.putExtra("nickname", _Profile.nickname);
		                    v.getContext().startActivity(_intent);
	                	} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
	                }
	            });
				llo_infos.addView(rloPostings);
				
				RelativeLayout rloGuestlist = GetGuestlistRow();
				// The tag lets AsyncGuestList hide this row when there are no guests or the
				// request fails.
				rloGuestlist.setTag("rloGuestlist");
				rloGuestlist.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Bundle profileBundle = new Bundle();
							profileBundle.putSerializable("PROFILE", _Profile);
							Intent guestListIntent = new Intent(v.getContext(), ProfileGuestList.class);
							guestListIntent.putExtra("profileId", _Profile.identifier);
							v.getContext().startActivity(guestListIntent);
						} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
					}
				});
				llo_infos.addView(rloGuestlist);
				
				//Followers
				RelativeLayout rloFollowers = GetDetailRow(GetResourceString(R.string.profile_followers), String.format(GetResourceString(R.string.followed_by), (_Profile.followCount == null ? "0" : _Profile.followCount)), false, false, true);
				llo_infos.addView(rloFollowers);
				
				//About
				if (_Profile.additionalinfo != null && !_Profile.additionalinfo.equals("")) {
					RelativeLayout rloAbout = GetDetailRow(GetResourceString(R.string.setting_profile_additionalinfo), _Profile.additionalinfo, false, false, true);
					llo_infos.addView(rloAbout);
				}
				
				//Website
				if (_Profile.info_url != null && !_Profile.info_url.equals("")) {
					RelativeLayout rloWebsite = GetDetailRow(GetResourceString(R.string.profile_website_title), _Profile.info_url, true, false, false);
					rloWebsite.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								Intent _intent = new Intent(v.getContext(), WebViewer.class);
								_intent.putExtra("url", _Profile.info_url);
		                        getActivity().startActivity(_intent);
							} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
						}
					});
					llo_infos.addView(rloWebsite);
				}
				
				//Tickets
				if (_Profile.ticketUrl != null && !_Profile.ticketUrl.equals("")) {
					// The row text is the price plus a space and then the ticket link when a price
					// is set. Otherwise it is just the link. Tapping opens the link in WebViewer.
					RelativeLayout rloTicket = GetDetailRow(GetResourceString(R.string.profile_tickets_title), ((_Profile.price != null && !_Profile.price.equals("") ? _Profile.price + " " : "") + _Profile.ticketUrl), true, false, false);
					rloTicket.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								Intent _intent = new Intent(v.getContext(), WebViewer.class);
								_intent.putExtra("url", _Profile.ticketUrl);
		                        getActivity().startActivity(_intent);
							} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
						}
					});
					llo_infos.addView(rloTicket);
				}
				
				// Fetches guests after the rows exist, so the tag lookups in onPostExecute can
				// find them.
				AsyncGuestList a = new AsyncGuestList();
				a.execute();
			} else if (_Profile.customer_type.equals("channel")) {
				//Postings
				RelativeLayout rloPostings = GetDetailRow(GetResourceString(R.string.profile_postings_title), (_Profile.activityCount.equals("0") ? GetResourceString(R.string.profile_postings_empty) : String.format(GetResourceString(R.string.profile_postings_number), _Profile.activityCount)), true, false, false);
				rloPostings.setOnClickListener(new OnClickListener() {
	                public void onClick(View v) {
	                	try {
	                		Bundle bundle = new Bundle();
	                		bundle.putSerializable("PROFILE", _Profile);
							Intent _intent = new Intent(v.getContext(), SlidingWrapper.class);
							_intent.putExtra("CONTROL", "ProfilePostings");
							_intent.putExtra("REFERENCE", "Profile");
							_intent.putExtra("profile", bundle);
							_intent.putExtra("identifier", _Profile.identifier);
							_intent.putExtra("nickname", _Profile.nickname);
		                    v.getContext().startActivity(_intent);
	                	} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
	                }
	            });
				llo_infos.addView(rloPostings);
	
				//Donate
				if (_Profile.ticketUrl != null && !_Profile.ticketUrl.equals("")) {
					// For channels the same ticketUrl and price fields feed a donate row.
					RelativeLayout rloTicket = GetDetailRow(GetResourceString(R.string.profile_donate_title), ((_Profile.price != null && !_Profile.price.equals("") ? _Profile.price + " " : "") + _Profile.ticketUrl), true, false, true);
					rloTicket.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								Intent _intent = new Intent(v.getContext(), WebViewer.class);
								_intent.putExtra("url", _Profile.ticketUrl);
		                        getActivity().startActivity(_intent);
							} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
						}
					});
					
					llo_infos.addView(rloTicket);
				}
				
				//About
				if (_Profile.additionalinfo != null && !_Profile.additionalinfo.equals("")) {
					RelativeLayout rloAbout = GetDetailRow(GetResourceString(R.string.setting_profile_additionalinfo), _Profile.additionalinfo, false, false, true);
					llo_infos.addView(rloAbout);
				}
			} else {
				//Postings
				RelativeLayout rloPostings = GetDetailRow(GetResourceString(R.string.profile_postings_title), (_Profile.activityCount.equals("0") ? GetResourceString(R.string.profile_postings_empty) : String.format(GetResourceString(R.string.profile_postings_number), _Profile.activityCount)), true, false, false);
				rloPostings.setOnClickListener(new OnClickListener() {
	                public void onClick(View v) {
	                	try {
	                		Bundle bundle = new Bundle();
	                		bundle.putSerializable("PROFILE", _Profile);
							Intent _intent = new Intent(v.getContext(), SlidingWrapper.class);
							_intent.putExtra("CONTROL", "ProfilePostings");
							_intent.putExtra("REFERENCE", "Profile");
							_intent.putExtra("profile", bundle);
							_intent.putExtra("identifier", _Profile.identifier);
							_intent.putExtra("nickname", _Profile.nickname);
		                    v.getContext().startActivity(_intent);
	                	} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
	                }
	            });
				llo_infos.addView(rloPostings);
	
				//Followers
				RelativeLayout rloFollowers = GetDetailRow(GetResourceString(R.string.profile_followers), String.format(GetResourceString(R.string.followed_by), (_Profile.followCount == null ? "0" : _Profile.followCount)), false, false, false);
				llo_infos.addView(rloFollowers);
	
				//Last Visit
				String lastVisitText = "";
				// last_visited is parsed as UTC before the "0001" check. A null or malformed value
				// throws, which skips every later row and leaves _Loading true.
				SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date visited = curFormater.parse(_Profile.last_visited);
				SimpleDateFormat visitedFormat = new SimpleDateFormat("dd.MM HH:mm");
				// A year "0001" timestamp means the user never visited.
				if (_Profile.last_visited.startsWith("0001")) {
					lastVisitText = GetResourceString(R.string.user_has_not_visited);
				} else {
					// Only prime users see an exact interval, and the others see a generic visited
					// text. Integer division truncates: 90 minutes gives 1 hour, 3000 minutes
					// gives 2 days.
					if (CommonBase.HasPrime()) {
						long minutessincevisit = ((new Date().getTime() - visited.getTime()) / 1000 / 60);
						if (minutessincevisit < 60) {
							lastVisitText = String.format(GetResourceString(R.string.interval_minutes_ago), String.valueOf(minutessincevisit));
						} else if (minutessincevisit < 24*60) {
							lastVisitText = String.format(GetResourceString(R.string.interval_hours_ago), String.valueOf(Math.round(minutessincevisit / 60)));
						} else {
							lastVisitText = String.format(GetResourceString(R.string.interval_days_ago), String.valueOf(Math.round(minutessincevisit / 60 / 24)));
						}
					} else {
						lastVisitText += GetResourceString(R.string.user_has_visited);
					}
				}
				llo_infos.addView(GetDetailRow(GetResourceString(R.string.user_last_visited), lastVisitText, false, false, false));
	
				//Verification
				if (_Profile.profileauthenticitylevel != null && Integer.parseInt(_Profile.profileauthenticitylevel) >= 10) {
					// This is the only row built with verifiedIcon, so its content and icon can be
					// found by the tags used in AsyncLoadVerifyStatus.
					llo_infos.addView(GetDetailRow(GetResourceString(R.string.verified), GetResourceString(R.string.profile_verified_yes), false, true, false));
				} else {
					llo_infos.addView(GetDetailRow(GetResourceString(R.string.verified), GetResourceString(R.string.profile_verified_no), false, true, false));
				}
	
				//Check if user confirmed email
				if (_Profile.emailConfirmed != null && _Profile.emailConfirmed.equals("true")) {
					llo_infos.addView(GetDetailRow(GetResourceString(R.string.verified_email), GetResourceString(R.string.user_info_email_confirmed), false, false, true));
				} else {
					llo_infos.addView(GetDetailRow(GetResourceString(R.string.verified_email), GetResourceString(R.string.user_info_email_not_confirmed), false, false, true));
				}
	
				//Load verified status
				AsyncLoadVerifyStatus a = new AsyncLoadVerifyStatus();
				// Asks the server for the authenticity status and corrects the verify row's text
				// and icon afterwards.
				a.execute();
				
				//Interests
				AsyncLoadInterests a2 = new AsyncLoadInterests();
				// The interests are appended to the same list after all synchronous rows.
				a2.execute(llo_infos);
				
				_Loading = false;
			}

		} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
	}

	/**
	 * Redraws the action bar from _Profile and sets every click handler again, replacing the
	 * previous ones. Every toggle task calls it after changing flags.
	 */
	private void LoadProfileActions() {
		try {
			LinearLayout llo_actions = (LinearLayout)_View.findViewById(R.id.llo_actions);
			RelativeLayout rlo_follow = (RelativeLayout)_View.findViewById(R.id.rlo_follow);
			ImageView imv_follow = (ImageView)_View.findViewById(R.id.imv_follow);
			TextView txv_follow = (TextView)_View.findViewById(R.id.txv_follow);
			// A plain substring test on flagstatus decides the following state.
			if (_Profile.flagstatus.contains("follow")) {
				imv_follow.setImageResource(R.drawable.profile_v3_follower_active);
				txv_follow.setText(_View.getContext().getResources().getString(R.string.profile_unfollow));
				txv_follow.setTextColor(_View.getResources().getColor(R.color.defaultText));
			} else {
				imv_follow.setImageResource(R.drawable.profile_v3_follower_grey);
				txv_follow.setText(_View.getContext().getResources().getString(R.string.profile_follow));
				txv_follow.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
			}
		    rlo_follow.setOnClickListener(new OnClickListener() {
		        public void onClick(View v){
		            try {
		            	if (!_ProfileActionBlock) {
							AsyncFollow af = new AsyncFollow();
							// Registered so onDestroy can cancel it. AsyncFollow removes itself in
							// onPostExecute.
							_RunningTasks.add(af);
							// From API 11 the default executor is serial, so the thread pool keeps
							// the follow request from waiting behind other tasks.
							if (Build.VERSION.SDK_INT >= 11) af.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
							else af.execute();
		            	}
					} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
		        }
			});

			//Stamp
			RelativeLayout rlo_stamp = (RelativeLayout)_View.findViewById(R.id.rlo_stamp);
			ImageView imv_stamp = (ImageView)_View.findViewById(R.id.imv_stamp);
			TextView txv_stamp = (TextView)_View.findViewById(R.id.txv_stamp);
			
			// Shows the last stamp sent to this profile. The id is matched against
			// CommonBase.Stamps, and the icon is loaded from that stamp's local file path.
			String lastSendStamp = CommonBase.CurrentSync.GetLastSendStamp(_Profile.identifier);
			if (lastSendStamp != null) {
				boolean f = false;
				for (Object os : CommonBase.Stamps) {
					HashMap<String, Object> s = (HashMap<String, Object>)os;
					if (s.get("StampId").toString().equals(lastSendStamp)) {
						Drawable img = Drawable.createFromPath(s.get("localuri").toString());
						imv_stamp.setImageDrawable(img);
						f = true;
						break;
					}
				}
				// With no matching stamp the default icon is shown and the text colour is left
				// unchanged.
				if (!f) {
					imv_stamp.setImageResource(R.drawable.profile_v3_stamp);
				} else {
					txv_stamp.setTextColor(_View.getResources().getColor(R.color.defaultText));
				}
			} else {
				imv_stamp.setImageResource(R.drawable.profile_v3_stamp);
			}

			rlo_stamp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (!_ProfileActionBlock) {
							Intent stampIntent = new Intent(getActivity(), ChatAttachmentStamp.class );
							stampIntent.putExtra("profileId", _Profile.identifier);
	                        stampIntent.putExtra("language", (_Profile.mainLanguage != null ? _Profile.mainLanguage : null));
							// Started on the activity with ACTION_SELECT_STAMP, so the activity
							// receives the result. UpdateStamp or RefreshStamp then redraws this
							// bar.
							getActivity().startActivityForResult(stampIntent, ACTION_SELECT_STAMP);
						}
					} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
				}
			});

			//More Menu
			RelativeLayout rlo_more = (RelativeLayout)_View.findViewById(R.id.rlo_more);
			ImageView imv_more = (ImageView)_View.findViewById(R.id.imv_more);
			TextView txv_more = (TextView)_View.findViewById(R.id.txv_more);
			rlo_more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
			            // The popup is inflated fresh on every tap, so its block label always
			            // reflects the current flags.
			            LayoutInflater mInflater = (LayoutInflater)ProfileNew.this.getActivity().getApplicationContext().getSystemService(ProfileNew.this.getActivity().LAYOUT_INFLATER_SERVICE);
			            View popupLayout = mInflater.inflate(R.layout.profilenew_popupmenu, null);
			            // Measuring with 0, which is MeasureSpec.UNSPECIFIED, lets the layout
			            // compute its natural size before it is shown as a wrap-content popup.
			            popupLayout.measure(0, 0);
	
			            //Verify
			            TextView txv_verify = (TextView)popupLayout.findViewById(R.id.txv_verify);
						ImageView imv_verify = (ImageView)popupLayout.findViewById(R.id.imv_verify);
						RelativeLayout rlo_verify = (RelativeLayout)popupLayout.findViewById(R.id.rlo_verify);
						rlo_verify.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								 _PopUp.dismiss();
								 AsyncShowVerifyDialog a = new AsyncShowVerifyDialog();
								 // The profile is passed as a parameter, but AsyncShowVerifyDialog
								 // reads the _Profile field.
								 a.execute(_Profile);
							}
			            });
	
						//Block
						TextView txv_block = (TextView)popupLayout.findViewById(R.id.txv_block);
						// The label offers unblock when the block flag is set, and block
						// otherwise.
						if (CommonBase.HasFlag(_Profile.flagstatus, "block")) {
				      		txv_block.setText(getResources().getString(R.string.chat_profile_unblock));
				    	} else {
				    		txv_block.setText(getResources().getString(R.string.chat_profile_block));
				    	}
						ImageView imv_block = (ImageView)popupLayout.findViewById(R.id.imv_block);
						RelativeLayout rlo_block = (RelativeLayout)popupLayout.findViewById(R.id.rlo_block);
						rlo_block.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									_PopUp.dismiss();
									FragmentManager fm = getFragmentManager();
						    		// Both branches confirm first. The dialog carries the profile
						    		// in TagObject, and Yes starts AsyncFlagBlock, which toggles
						    		// according to the current flags.
						    		if (CommonBase.HasFlag(_Profile.flagstatus, "block")) {
						    			CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.alert_title_flag_delete_block), 0, getResources().getString(R.string.alert_msg_flag_delete_block));
										_CommonDialog.TagObject = _Profile;
										_CommonDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
											@Override
											public void onClicked(DialogFragment d) {
												AsyncFlagBlock a = new AsyncFlagBlock();
												a.execute(d, ((CommonDialogFragment)d).TagObject);
											}
										});
										_CommonDialog.show(fm, "fragment_common");
									} else {
										CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.alert_title_flag_add_block), 0, getResources().getString(R.string.alert_msg_flag_add_block));
										_CommonDialog.TagObject = _Profile;
										_CommonDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
											@Override
											public void onClicked(DialogFragment d) {
												AsyncFlagBlock a = new AsyncFlagBlock();
												a.execute(d, ((CommonDialogFragment)d).TagObject);
											}
										});
										_CommonDialog.show(fm, "fragment_common");
									}
								} catch (Exception ex) { CommonBase.DebugLog("ProfileNew", ex); }
							}
						});
	
						//Report
						TextView txv_report = (TextView)popupLayout.findViewById(R.id.txv_report);
					    ImageView imv_report = (ImageView)popupLayout.findViewById(R.id.imv_report);
					    RelativeLayout rlo_report = (RelativeLayout)popupLayout.findViewById(R.id.rlo_report);
					    rlo_report.setOnClickListener(new OnClickListener() {
					    	public void onClick(View clickedView) {
					    		try {
					    			_PopUp.dismiss();
									Intent _intent = new Intent(getActivity(), ProfileReport.class);
									_intent.putExtra("profileId", _Profile.identifier);
									getActivity().startActivity(_intent);
								} catch (Exception ex) { CommonBase.DebugLog("ProfileNew", ex); }
							}
						});
	
					    //Help
					    TextView txv_help = (TextView)popupLayout.findViewById(R.id.txv_help);
					    ImageView imv_help = (ImageView)popupLayout.findViewById(R.id.imv_help);
					    RelativeLayout rlo_help = (RelativeLayout)popupLayout.findViewById(R.id.rlo_help);
						rlo_help.setOnClickListener(new OnClickListener() {
							public void onClick(View clickedView) {
					    		try {
									_PopUp.dismiss();
									Intent _intent = new Intent(getActivity(), WebViewer.class);
									// Opens a help page whose URL comes from a string resource,
									// with overview mode off.
									_intent.putExtra("url", getResources().getString(R.string.profile_matchme_help));
									_intent.putExtra("overviewmode", false);
									getActivity().startActivity(_intent);
								} catch (Exception ex) { CommonBase.DebugLog("ProfileNew", ex); }
							}
						});

			            // Created after the item handlers above, which read _PopUp only when
			            // clicked.
			            _PopUp = new PopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);

			            // An empty background drawable lets PopupWindow handle outside touches and
			            // the back key on older platform versions.
			            _PopUp.setBackgroundDrawable(new BitmapDrawable());
					    _PopUp.setOutsideTouchable(true);
			            _PopUp.setFocusable(true);
					    _PopUp.setTouchInterceptor(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								boolean result = false;
								// A touch outside the popup closes it and is consumed, so it does
								// not reach the views underneath.
								if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
									_PopUp.dismiss();
									result = true;
								}
						        return result;
							}
					    });
			            _PopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
			               @Override
			               public void onDismiss() {
			               }
			            });
			            // Drops down below the tapped "more" button.
			            _PopUp.showAsDropDown(v);
					} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
				}
			});

			//Chat
			RelativeLayout rlo_chat = (RelativeLayout)_View.findViewById(R.id.rlo_chat);
			rlo_chat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						// Chat opens only for unblocked profiles that are not channels. A null
						// customer_type also disables it.
						if (!_ProfileActionBlock && (_Profile.customer_type != null && !_Profile.customer_type.equals("channel"))) {
					        Intent _intent = new Intent(v.getContext(), SlidingWrapper.class);
	                        _intent.putExtra("CONTROL", "Chat");
	                        _intent.putExtra("REFERENCE", "Profile");
	                        _intent.putExtra("EDITMODE", "true");
	                        _intent.putExtra("profileId", _Profile.identifier);
	                        _intent.putExtra("profileNick", _Profile.nickname);
	                        _intent.putExtra("profilePayloads", _Profile.payload);
	                        _intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                        v.getContext().startActivity(_intent);
						}
					} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
				}
			});
			
			// For points of interest the bar becomes check-in plus rating, and stamp, more and
			// chat are hidden.
			if (_Profile.customer_type.equals("poi")) {
				//Show CheckIn Button
				ImageView imv_spacer_more = (ImageView)_View.findViewById(R.id.imv_spacer_more);
				ImageView imv_spacer_chat = (ImageView)_View.findViewById(R.id.imv_spacer_chat);
				ImageView imv_spacer_rate = (ImageView)_View.findViewById(R.id.imv_spacer_rate);
	
				RelativeLayout rlo_poi_checkin = (RelativeLayout)_View.findViewById(R.id.rlo_poi_checkin);
				rlo_poi_checkin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AsyncCheckProfile a = new AsyncCheckProfile();
						// Toggles check-in or checkout depending on whether the user is already in
						// checkedInUsers.
						a.execute();
					}
	            });
	
				// The weight sum matches the two buttons left visible.
				llo_actions.setWeightSum(2);
	
				//Checkin
				ImageView imv_poi_checkin = (ImageView)_View.findViewById(R.id.imv_poi_checkin);
				TextView txv_poi_checkin = (TextView)_View.findViewById(R.id.txv_poi_checkin);
				// A checked-in user sees the red checkout state. Otherwise the grey check-in state
				// is shown.
				if (_Profile.checkedInUsers.contains(CommonBase.MyProfile.identifier)) {
					//Checked in
					imv_poi_checkin.setImageResource(R.drawable.profile_checkin_red);
					txv_poi_checkin.setTextColor(_View.getResources().getColor(R.color.defaultText));
					txv_poi_checkin.setText(GetResourceString(R.string.profile_checkout));
				} else {
					imv_poi_checkin.setImageResource(R.drawable.profile_checkin_grey);
					txv_poi_checkin.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
					txv_poi_checkin.setText(GetResourceString(R.string.profile_checkin));
				}
	
				//Rating
				RelativeLayout rlo_poi_rate = (RelativeLayout)_View.findViewById(R.id.rlo_poi_rate);
	
				RatingBar rab_poi_rate = (RatingBar)_View.findViewById(R.id.rab_poi_rate);
				// The listener is removed before setRating, so showing the stored average does not
				// fire the previous listener and send a rating.
				rab_poi_rate.setOnRatingBarChangeListener(null);
				if (_Profile.avg_top_rating != null && !_Profile.avg_top_rating.equals("")) {
					// A non-numeric average throws and abandons the rest of the bar setup.
					rab_poi_rate.setRating(Float.parseFloat(_Profile.avg_top_rating));
				}
				// Only checked-in users can rate. Each change sends the new rating through
				// AsyncRateProfile.
				if (_Profile.checkedInUsers.contains(CommonBase.MyProfile.identifier)) {
					rab_poi_rate.setOnTouchListener(null);
					rab_poi_rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				    	@Override
				    	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				    		try {
				    			AsyncRateProfile a = new AsyncRateProfile();
								a.execute(rating);
				    		} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
				    	}
			    	});
				} else {
					rab_poi_rate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View clickedView) {
							// Category ids "5" and "10" take the event wording of the hint, and
							// all others the location wording.
							if (_Profile.category_id.equals("5") || _Profile.category_id.equals("10")) {
								FragmentManager fm = getFragmentManager();
								CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.event_need_checkin_before_rating), false, 3000);
								_CommonDialog.show(fm, "fragment_common");
							} else {
								FragmentManager fm = getFragmentManager();
								CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.location_need_checkin_before_rating), false, 3000);
								_CommonDialog.show(fm, "fragment_common");
							}
						}
					});
					// The touch listener returns true for every event, so the bar never changes
					// for users who are not checked in. On finger up it shows the check-in hint
					// for 3000 ms.
					rab_poi_rate.setOnTouchListener(new View.OnTouchListener() {
					    public boolean onTouch(View v, MotionEvent motionevent) {
					    	//Rating requires a checkin, only show the hint
					    	if (motionevent.getAction() == MotionEvent.ACTION_UP) {
					    		if (_Profile.category_id.equals("5") || _Profile.category_id.equals("10")) {
									FragmentManager fm = getFragmentManager();
									CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.event_need_checkin_before_rating), false, 3000);
									_CommonDialog.show(fm, "fragment_common");
								} else {
									FragmentManager fm = getFragmentManager();
									CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.location_need_checkin_before_rating), false, 3000);
									_CommonDialog.show(fm, "fragment_common");
								}
					    	}
					    	return true;
					    }
					});
				}
	
				rlo_poi_checkin.setVisibility(View.VISIBLE);
	
				//Hide other Buttons
				rlo_stamp.setVisibility(View.GONE);
				imv_spacer_more.setVisibility(View.GONE);
				rlo_more.setVisibility(View.GONE);
				imv_spacer_chat.setVisibility(View.GONE);
				rlo_chat.setVisibility(View.GONE);
			} else if (_Profile.customer_type.equals("channel")) {
				ImageView imv_spacer_more = (ImageView)_View.findViewById(R.id.imv_spacer_more);
				ImageView imv_spacer_chat = (ImageView)_View.findViewById(R.id.imv_spacer_chat);
				ImageView imv_spacer_stamp = (ImageView)_View.findViewById(R.id.imv_spacer_stamp);
	
				// As for points of interest, the weight sum matches the two buttons left visible.
				llo_actions.setWeightSum(2);
	
				//Send Push
				RelativeLayout rlo_push = (RelativeLayout)_View.findViewById(R.id.rlo_push);
				rlo_push.setVisibility(View.VISIBLE);
				rlo_push.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							AsyncFlagPush a = new AsyncFlagPush();
							// Sends "N" to turn push off when the "top" flag is set, and "Y" to
							// turn it on otherwise.
							a.execute(_Profile.flagstatus.contains("top") ? "N" : "Y");
						} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
					}
				});
	
	        	ImageView imv_push = (ImageView)_View.findViewById(R.id.imv_push);
				TextView txv_push = (TextView)_View.findViewById(R.id.txv_push);
	
				// The push button shows its state from the same "top" flag.
				if (_Profile.flagstatus.contains("top")) {
					//Push enabled
					imv_push.setImageResource(R.drawable.profile_push_red);
					txv_push.setTextColor(_View.getResources().getColor(R.color.defaultText));
					txv_push.setText(GetResourceString(R.string.channel_push_enabled));
				} else {
					imv_push.setImageResource(R.drawable.profile_push_grey);
					txv_push.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
					txv_push.setText(GetResourceString(R.string.channel_push_disabled));
				}
	
				//Hide other Buttons
				imv_spacer_stamp.setVisibility(View.GONE);
				rlo_stamp.setVisibility(View.GONE);
				imv_spacer_more.setVisibility(View.GONE);
				rlo_more.setVisibility(View.GONE);
				imv_spacer_chat.setVisibility(View.GONE);
				rlo_chat.setVisibility(View.GONE);
			}
		} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
	}


	//**********************
	//*** Load Map Task ****
	//**********************
	public class AsyncLoadProfileMap extends AsyncTask<Object, Void, Object> {
		ChatViewHolder viewHolder = null;
		boolean positionsChanges = false;

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}


		@Override
		protected void onPreExecute() { }

		@Override
		protected void onPostExecute(Object result) {
			// Only removes itself from the tracked list, where it is never added in the shown
			// code.
			_RunningTasks.remove(this);
		}
	}

	
	/**
	 * In the background it groups the profile's interests by group name, with shared interests
	 * wrapped in a highlight font tag. In onPostExecute it adds a match summary and one row per
	 * group to the list it received.
	 */
	public class AsyncLoadInterests extends AsyncTask<Object, Void, Object> {
		private HashMap<String, String> _InterestGroups = null;
		private ArrayList _InterestGroupsArray = null;
		private List<String> _ExistingInterest = null;
		private ArrayList<String[]> _SortedInterestGroups = null;
		private LinearLayout llo_infos = null;
		
		/**
		 * Each group is stored as [group, html], with names joined by ", ". A name is appended
		 * unless ", " plus that exact markup is already present, which does not catch a repeat of
		 * the group's first name. Repeated ids are filtered by the caller anyway.
		 */
		private void PutGroup(String group, String text, boolean match) {
			if (_SortedInterestGroups == null) _SortedInterestGroups = new ArrayList<String[]>();

			String[] existingGroup = null;
			for (String[] g : _SortedInterestGroups) { if (g[0].equals(group)) { existingGroup = g;	break; } }

			if (existingGroup != null) {
				if (!existingGroup[1].contains(", " + (match ? "<font color=\"" + _View.getResources().getString(R.string.highlightcolor) + "\">" + text + "</font>" : text))) {
					existingGroup[1] += ", " + (match ? "<font color=\"" + _View.getResources().getString(R.string.highlightcolor) + "\">" + text + "</font>" : text);
				}
			} else {
				String newG[] = new String[2];
				newG[0] = group;
				newG[1] = (match ? "<font color=\"" + _View.getResources().getString(R.string.highlightcolor) + "\">" + text + "</font>" : text);
				
				if (!_SortedInterestGroups.contains(newG)) _SortedInterestGroups.add(newG);
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The list container to append to is passed as the first parameter.
				llo_infos = (LinearLayout)params[0];
				
				_InterestGroups = new HashMap<String, String>();
				_InterestGroupsArray = new ArrayList();
				_ExistingInterest = new ArrayList<String>();
	
				if (_Profile.interests != null) {
					// Resolves the profile's interest list into FenvebexInterest objects, and each
					// id is handled once through _ExistingInterest.
					for (FenvebexInterest interest : CommonBase.CurrentSync.GetInterests(_Profile.interests, false)) {
						// An interest counts as shared when my comma-separated list contains its
						// id as a whole entry. For example, with "3,17,42" the id 17 matches
						// through ",17,".
						if (!_ExistingInterest.contains(interest.InterestId.toString())) {
							
							//Checking is my interests
							boolean z = ("," + CommonBase.MyProfile.interests + ",").contains("," + interest.InterestId.toString() + ",");
	
		                    // z marks an interest the user shares, and PutGroup highlights it.
		                    PutGroup(interest.Group, interest.Name, z);
	
							_ExistingInterest.add(interest.InterestId.toString());
						}
					}
				}
			} catch (Exception ex) { CommonBase.DebugLog("ProfileNew", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			((FrameLayout)_View.findViewById(R.id.flo_progress)).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				((FrameLayout)_View.findViewById(R.id.flo_progress)).setVisibility(View.GONE);
				
				// Channels get no interest section.
				if (_Profile != null && !_Profile.customer_type.equals("channel")) {
					String[] interestsUser = (_Profile.interests != null ? _Profile.interests.split(",") : new String[0]);
					String[] interestsMine = CommonBase.MyProfile.interests.split(",");
					int matchCount = 0;
					for (String interest : interestsUser) {
						// Counts the profile's non-blank ids that appear as whole entries in my
						// list. Example: "3,17,42" against "17,42,99" gives 2.
						if (interest.trim().length() > 0 && ("," + CommonBase.MyProfile.interests + ",").contains("," + interest.trim() + ",")) {
							matchCount++;
						}
					}
					
					//Show how many interests match with my interests
					LinearLayout.LayoutParams llp_txv_matchinterests = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llp_txv_matchinterests.gravity = Gravity.CENTER;
					TextView txv_matchinterests = new TTFTextView(_View.getContext());
					txv_matchinterests.setLayoutParams(llp_txv_matchinterests);
					txv_matchinterests.setTextColor(Color.parseColor("#ffffff"));
					// Fills the common-interests format with the nickname and the count and
					// renders it as HTML.
					txv_matchinterests.setText(Html.fromHtml(String.format(_View.getResources().getString(R.string.profile_common_interests), _Profile.nickname, String.valueOf(matchCount))));
					txv_matchinterests.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					txv_matchinterests.setGravity(Gravity.CENTER);
					txv_matchinterests.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
					txv_matchinterests.setBackgroundColor(Color.parseColor("#aaaaaa"));
					
					llo_infos.addView(txv_matchinterests);
	
					if (_SortedInterestGroups != null) {
						for (String[] g : _SortedInterestGroups) {
							// Group "0" and a value of only "," are left out.
							if (!g[0].equals("0") && !g[1].equals(",")) {
								llo_infos.addView(GetDetailRow(g[0], g[1], false, false, false));
							}
						}
					}
				}
				
				if (_LoadingListener != null) {
					// Runs after the interests, which is the last step of a person profile load.
					_LoadingListener.onLoadEnd();
				}
			} catch (Exception ex) { CommonBase.DebugLog(null, ex); }
		}
	}

	
	//**********************
	//*** Load Task ********
	//**********************
	public class AsyncLoadProfile extends AsyncTask<Object, Void, Object> {
		private ChatViewHolder viewHolder = null;
		private boolean positionsChanges = false;
		private boolean _refresh = false;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				CommonBase.CurrentSync.GetCategory(null);
				// Loads the profile with flags false,true and replaces _Profile on the worker
				// thread. _refresh records which path started the load.
				_Profile = ProfileCache.GetProfile(params[0].toString(), false, true);
				_refresh = (Boolean)params[1];
			}  catch (Exception ex) { CommonBase.DebugLog("ProfileNew", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			((FrameLayout)_View.findViewById(R.id.flo_progress)).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				((FrameLayout)_View.findViewById(R.id.flo_progress)).setVisibility(View.GONE);

				// A refresh that arrives while a draw is still in progress is dropped. A plain
				// load always redraws.
				if (_refresh && !_Loading) {
					LoadProfileInfos();
				} else if (!_refresh) {
					LoadProfileInfos();
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); } finally { _RunningTasks.remove(this); }
		}
	}

	public class AsyncLoadVerifyStatus extends AsyncTask<Object, Void, Object> {
		private boolean _Retry = false;
		private int FirstLevel = 0;
		private int SecondLevel = 0;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (_Profile != null) {
					HashMap<String, Object> authStatus = ObderixApi.GetProfileAuthenticityStatus(_Profile.identifier);
					if (authStatus != null) {
						Log.v("Profile", "AuthFirstLevel: " + authStatus.get("FirstLevel").toString());
						Log.v("Profile", "ProfileAuthenticityLevel: " + (_Profile.profileauthenticitylevel != null ? _Profile.profileauthenticitylevel : "NULL"));
						FirstLevel = Integer.parseInt(authStatus.get("FirstLevel").toString());
						SecondLevel = Integer.parseInt(authStatus.get("SecondLevel").toString());
						// The profile counts as verified when its own level is at least 10, or
						// else when the server's FirstLevel is at least 10. A missing status or an
						// exception returns null.
						return ((_Profile.profileauthenticitylevel != null && Integer.parseInt(_Profile.profileauthenticitylevel) >= 10) ? true : (Integer.parseInt(authStatus.get("FirstLevel").toString()) >= 10 ? true : false));
					} else {
						CommonBase.DebugLog("Profile", "AuthFirstLevel: NULL");
					}
				}
			}
			catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				dismissProgressDialog();

				if (_View != null) {

					TextView txvVerifiedContent = (TextView)_View.findViewWithTag("txvVerifiedContent");
					ImageView imvVerified = (ImageView)_View.findViewWithTag("imvVerified");

					// true shows the verified text and the red icon, and false shows the
					// unverified ones.
					if (result != null && (Boolean)result) {
						if (txvVerifiedContent != null) txvVerifiedContent.setText(GetResourceString(R.string.profile_verified_yes));
						if (imvVerified != null) imvVerified.setImageResource(R.drawable.profile_real_red);
					} else if (result != null) {
						if (txvVerifiedContent != null) txvVerifiedContent.setText(GetResourceString(R.string.profile_verified_no));
						if (imvVerified != null) imvVerified.setImageResource(R.drawable.profile_real);
					} else if (!_Retry) {
						//Load verified status
						AsyncLoadVerifyStatus a = new AsyncLoadVerifyStatus();
						// Both a missing status and a failed request give null. A null from the
						// first request starts one more request, and the row stays as drawn.
						a._Retry = true;
						a.execute();
					}
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
		}
	}


	//**********************
	//*** Verify Task *******
	//**********************
	public class AsyncFlagVerify extends AsyncTask<Object, Void, Object> {
		/**
		 * "Y" sets the "known" flag and anything else removes it. Both reload _Profile from
		 * ProfileCache, and the Boolean result sets the icon.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (params[0].toString().equals("Y")) {
					ObderixApi.FlagProfile(_Profile.identifier, "known", null);
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
		        	return true;
				} else {
					ObderixApi.DeleteFlagProfile(_Profile.identifier, "known");
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return false;
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				dismissProgressDialog();
				ImageView imvVerified = (ImageView)_View.findViewWithTag("imvVerified");
				// A null result from a failed call fails to unbox here, and the catch leaves the
				// icon as it was.
				if ((Boolean)result) {
					imvVerified.setImageResource(R.drawable.profile_real_red);
				} else {
					imvVerified.setImageResource(R.drawable.profile_real);
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
		}
	}

	public class AsyncShowVerifyDialog extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			HashMap<String, Object> map = null;
			try {
				// Skips the request for the user's own profile. A null result in onPostExecute
				// does nothing.
				if (_Profile == null || !_Profile.identifier.equals(CommonBase.MyProfile.identifier)) {
					map = ObderixApi.GetProfileAuthenticityStatus(_Profile.identifier);
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return map;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			if (result != null) {
				try {
					HashMap<String, Object> map = (HashMap<String, Object>)result;

			    	// An already flagged profile is unflagged without asking. Otherwise a
			    	// confirmation dialog is shown, and Yes flags it.
			    	if (_Profile.flagstatus.contains("known")) {
	    				AsyncFlagVerify a = new AsyncFlagVerify();
						a.execute("N");

			    	} else {
			    		Resources res = getResources();
			    		String verifyBody = String.format(res.getString(R.string.event_profile_fake_view_message_format_p3), _Profile.nickname);
			            FragmentManager fm = getFragmentManager();
						CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.profile_fake_title), R.drawable.profile_real_red, verifyBody);

						_CommonDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
							@Override
							public void onClicked(DialogFragment d) {
								d.dismiss();
								AsyncFlagVerify a = new AsyncFlagVerify();
								a.execute("Y");
							}
						});

						_CommonDialog.show(fm, "fragment_common");
			    	}
				} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }

			}
		}
	}



	//**********************
	//*** Matching Task *****
	//**********************
	public class AsyncMatching extends AsyncTask<Object, Void, Object> {
		private String matching = null;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				String profileId = params[0].toString();
				matching = params[1].toString();

				// The current matching value decides the direction: "5", "7" or "9" removes the
				// flag and sets "0". Any other value sets the flag with "3" and stores "5".
				if (matching.equals("5") || matching.equals("7") || matching.equals("9")) {
					ObderixApi.DeleteFlagProfile(profileId, "matching");
					_Profile.matching = "0";
					return "0";
				} else {
					ObderixApi.FlagProfile(profileId, "matching", "3");
					_Profile.matching = "5";
					return "5";
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {

				dismissProgressDialog();

				//Refresh Button
				LoadProfileActions();

				// The returned "0" or "5" picks the removed or added message. null shows nothing.
				if (result != null && result.toString().equals("0")) {
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.profile_like_removed_title), 0, getResources().getString(R.string.profile_like_removed_text), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				} else if (result != null && result.toString().equals("5")) {
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.profile_like_title), 0, getResources().getString(R.string.profile_like_text), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); } finally { _RunningTasks.remove(this); }
		}
	}

	//**********************
	//*** Flag Block Task ***
	//**********************
	public class AsyncFlagBlock extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				HashMap<String, String> flags = CommonBase.GetFlags(_Profile.flagstatus);
				// The raw string and the parsed map must agree. With the flag present in both it
				// unblocks, and with it absent from both it blocks. Otherwise null is returned.
				if (_Profile.flagstatus.contains("block") && flags.containsKey("block")) {
					flags.remove("block");
					_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
					ObderixApi.DeleteFlagProfile(_Profile.identifier, "block");
					return false;
				} else if (!_Profile.flagstatus.contains("block") && !flags.containsKey("block")) {
					flags.put("block", "1");
					_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
					// Blocking also deletes the local chat with this profile before the server
					// flag is sent.
					CommonBase.CurrentSync.DeleteChat(_Profile.identifier, true);
					ObderixApi.FlagProfile(_Profile.identifier, "block", null);
					return true;
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				dismissProgressDialog();

				//Refresh Button
				LoadProfileActions();

				// Only true shows the blocked message. false and null both show the unblock
				// message.
				if (result != null && (Boolean)result) {
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.alert_title_flag_add_block), 0, getResources().getString(R.string.alert_msg_flag_add_block), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				} else {
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment(getResources().getString(R.string.alert_title_flag_delete_block), 0, getResources().getString(R.string.alert_msg_flag_delete_block), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); } finally { _RunningTasks.remove(this); }
		}
	}

	//**********************
	//*** Flag Push Task ***
	//**********************
	public class AsyncFlagPush extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (params[0].toString().equals("Y")) {
					ObderixApi.FlagProfile(_Profile.identifier, "top", null);
					// Reloads the profile so the redrawn push button reflects the server state.
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return true;
				} else {
					ObderixApi.DeleteFlagProfile(_Profile.identifier, "top");
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return false;
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				dismissProgressDialog();
				//Refresh Button
				LoadProfileActions();
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
		}
	}

	//**********************
	//*** Follow Task *******
	//**********************
	public class AsyncFollow extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (_Profile.flagstatus.contains("follow")) {
					ObderixApi.DeleteFlagProfile(_Profile.identifier, "follow");
					// Unfollow removes every "follow" substring locally. For example, "x,follow"
					// becomes "x,", and the separator stays.
					String flagstatus = _Profile.flagstatus.replace("follow", "");
					_Profile.flagstatus = flagstatus;
					// 1 means unfollowed, 2 means followed, and null means the call failed.
					return 1;
				} else {
					ObderixApi.FlagProfile(_Profile.identifier, "follow", null);
					_Profile.flagstatus += "," + "follow";
					return 2;
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				dismissProgressDialog();

				//Refresh Button
				LoadProfileActions();

				// The dialog text is picked from the updated flagstatus, not from the task result.
				// If the server call threw, no message is shown.
				if (result != null && _Profile.flagstatus.contains("follow")) {
			        FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.profile_follow_alert), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				} else if (result != null) {
			        FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.profile_unfollow_alert), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); } finally { _RunningTasks.remove(this); }
		}
	}

	//**********************
	//*** Rate Task *********
	//**********************
	public class AsyncRateProfile extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The rating travels as the float's string, for example 3.5 becomes "3.5", under
				// the "top" flag.
				ObderixApi.FlagProfile(_Profile.identifier, "top", params[0].toString());
				_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() { showProgressDialog(); }

		@Override
		protected void onPostExecute(Object result) {
			// Redraws the bar from the reloaded profile, which is null if the request failed.
			dismissProgressDialog();
			try {
				//Refresh Button
				LoadProfileActions();
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
		}
	}

	//**********************
	//*** Checkin Task ******
	//**********************
	public class AsyncCheckProfile extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Membership in checkedInUsers chooses checkout or check-in.
				if (_Profile.checkedInUsers.contains(CommonBase.MyProfile.identifier)) {
					//Do checkout
					ObderixApi.CheckLocation(_Profile.identifier, "checkout", "");
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return false;
				} else {
					//Do Checkin
					SimpleDateFormat formatter;
					Date evDate;

					String startDateString;
					// Events check in at their start time. The birthday field is parsed as UTC and
					// reformatted in the device's default time zone. Other places use the current
					// local time.
					if (_Profile.category_id.equals("5") || _Profile.category_id.equals("10")) {
						//event
						formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

						evDate = formatter.parse(_Profile.birthday);
						long evt_start = evDate.getTime();
						startDateString = formatterOut.format(evDate);
					} else {
						//spot
						formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date now = new Date();
						startDateString = formatter.format(now);
					}

					// Check-in also follows the place. The locally appended flag is overwritten by
					// the cache reload that follows.
					ObderixApi.CheckLocation(_Profile.identifier, "checkin", startDateString);
					ObderixApi.FlagProfile(_Profile.identifier, "follow", null);
					String flagstatus = _Profile.flagstatus;
					flagstatus += "," + "follow";
					_Profile.flagstatus = flagstatus;
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return true;
				}
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object isCheckingIn) {
			dismissProgressDialog();
			try {
				// true reports check-in, false reports checkout, and null (failure) shows no
				// dialog but still redraws.
				if (isCheckingIn != null && (Boolean)isCheckingIn) {
					//You have been checked in
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.event_profile_did_checkin), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				} else if (isCheckingIn != null) {
					FragmentManager fm = getFragmentManager();
					CommonDialogFragment _CommonDialog = new CommonDialogFragment("", 0, getResources().getString(R.string.event_profile_did_checkout), false, 3000);
					_CommonDialog.show(fm, "fragment_common");
				}

				//Refresh Button
				LoadProfileActions();

				//Refresh Details
				LoadProfileDetails();
			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
		}
	}

	//**********************
	//*** Guestlist Task ******
	//**********************
	public class AsyncGuestList extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {

				// Requests up to 10 check-ins starting at offset 0.
				return ObderixApi.GetCheckins(_Profile.identifier, "10", "0");

			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				RelativeLayout rloGuestlist = (RelativeLayout)_View.findViewWithTag("rloGuestlist");
				LinearLayout lloGuests = (LinearLayout)_View.findViewWithTag("lloGuests");
				
				if (lloGuests != null) {
					// The placeholder spinner is removed before thumbnails are added or the row is
					// hidden.
					lloGuests.removeAllViews();
					
					if (result != null) {
						ArrayList<HashMap<String, Object>> guests = (ArrayList<HashMap<String, Object>>)result;
						if (guests.size() > 0) {
							int counter = 0;
							for (Object ocheck : (ArrayList)result) {
								// Counting starts at 0 and stops once counter exceeds 3, so at
								// most 4 guests are shown.
								if (counter > 3) break;
								HashMap<String, Object> check = (HashMap<String, Object>)ocheck;

								//Show Guest
								LinearLayout.LayoutParams llpImvCheck = new LinearLayout.LayoutParams((CommonBase.DevicePixelWidth / 10), LinearLayout.LayoutParams.MATCH_PARENT);
								llpImvCheck.rightMargin = CommonBase.DisplayPixel(2);
								ImageView imvCheck = new ImageView(_View.getContext());
								imvCheck.setScaleType(ScaleType.CENTER_CROP);
								imvCheck.setAdjustViewBounds(true);
								imvCheck.setLayoutParams(llpImvCheck);
								imvCheck.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View clickedView) {
										try {
											Bundle bundle = new Bundle();
											bundle.putSerializable("PROFILE", _Profile);
											
											Intent guestListIntent = new Intent(getActivity(), ProfileGuestList.class);
											guestListIntent.putExtra("profileId", _Profile.identifier);
											getActivity().startActivity(guestListIntent);
										} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
									}
					            });
								
								lloGuests.addView(imvCheck);

								// The guest's id is read from the "ICustomer" key and loaded as a
								// thumbnail.
								CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(check.get("ICustomer").toString(), null, 0, "imagethumb"), imvCheck);

								counter++;
							}
						} else {
							// An empty list and a failed request both hide the whole guest row.
							if (rloGuestlist != null) rloGuestlist.setVisibility(View.GONE);	
						}
					} else {
						if (rloGuestlist != null) rloGuestlist.setVisibility(View.GONE);
					}
				}

			} catch (Exception ex) { CommonBase.DebugLog("Profile", ex); }
		}
	}

	//**********************
	//*** Map Circle Loader **
	//**********************
	public class AsyncMapCircleLoader extends AsyncTask<Object, Void, Object> {
		private View imv = null;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				imv = (View)params[0];
				FenvebexCustomer profile = (FenvebexCustomer)params[1];

				Map location = CommonBase.GetLocation(true);
				// The download runs only when a current location is available. Otherwise the
				// coloured circle stays.
				if (location == null) return null;
				
				String lat = profile.geo_lat.toString();
				String lng = profile.geo_lng.toString();

				// Requests a road map centred on the profile's coordinates at zoom 14, sized
				// DisplayPixel(60) square.
				InputStream is = ObderixApi.DownloadWebDataToStream("http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=14&size=" + String.valueOf(CommonBase.DisplayPixel(60)) + "x" + String.valueOf(CommonBase.DisplayPixel(60)) + "&maptype=roadmap&sensor=false");
				if (is != null) {
					Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
					Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
					BitmapShader shader = new BitmapShader(bitmap,  TileMode.CLAMP, TileMode.CLAMP);

					Paint paint = new Paint();
					paint.setShader(shader);

					Canvas c = new Canvas(output);
					// Clips the map to a circle of radius width/2 around the centre, and the rest
					// of the output stays transparent.
					c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, (bitmap.getWidth()/2), paint);

					return output;
				}
			} catch(Exception e) { CommonBase.DebugLog("Obderix -> Community", e); }
			return null;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(Object result) {
			if (result != null) {
				((ImageView)imv).setImageBitmap((Bitmap)result);
			}
		}
	}

	//**********************
	//*** Load New Notifications **
	//**********************
	public class AsyncNewMessageCount extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				int nCount = CommonBase.CurrentSync.GetProfileNewMessageCount(params[0].toString());
				if (nCount > 0) {
					// Only positive counts are returned. Zero becomes null, which shows the
					// inactive icon.
					return nCount;
				}
			} catch (Exception ex) { CommonBase.DebugLog("ProfileNew", ex); }
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				ImageView imv_chat = (ImageView)_View.findViewById(R.id.imv_chat);
				TextView txv_chatcount = (TTFTextView)_View.findViewById(R.id.txv_chatcount);

				// A positive count shows the active icon and the number badge. Otherwise the badge
				// is hidden.
				if (txv_chatcount != null && result != null && (Integer)result > 0) {
					imv_chat.setImageResource(R.drawable.publicwall_chat_active);
					txv_chatcount.setVisibility(View.VISIBLE);
					txv_chatcount.setText(result != null ? result.toString() : "0");
				} else {
					imv_chat.setImageResource(R.drawable.publicwall_chat);
					txv_chatcount.setVisibility(View.GONE);
				}
			} catch (Exception ex) { CommonBase.DebugLog("ProfileNew", ex); }
		}
	}

}
