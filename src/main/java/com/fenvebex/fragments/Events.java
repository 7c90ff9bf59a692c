/*
 * Shows a paged list of nearby events in a fragment, mixing event rows with text separators and
 * banner rows, all held in the shared static list CommonBase.Events. Every reload follows the same
 * order: clear that list, reset the offset _EventCount to 0, then call LoadMoreItems.
 * LoadMoreItems starts AsyncItemsLoader, which fetches a location, asks CurrentSync.GetEvents for
 * the page at the current offset and appends it through ListAdapter.addList. Showing the fragment,
 * searching, cancelling a search, refresh and some activity results trigger reloads, and scrolling
 * to the end fetches the next page. When no location is available, the Homebase activity is opened
 * for a result, and RESULT_OK from it reloads the list.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.activities.Homebase;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.PoiListViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Events extends BaseFragment {
	private static final int ACTION_FILTER = 1;
	private static final int ACTION_HOMEBASE = 2;
	public static final int ACTION_REFERENCE_UPDATE = 3;
	private static final int INTENT_DEMO_MYPROFILE = 5;
	/**
	 * Offset passed to GetEvents for the next page; each non-empty page adds the count the server
	 * reports. It is static, so every instance of this fragment shares it, just as they share
	 * CommonBase.Events.
	 */
	private static int _EventCount = 0;
	private View _View;
	private ListAdapter adapterList;
	private ListView list_main;
	private boolean loading = false;
	/**
	 * Search text sent with every page request; null means no search filter.
	 */
	private String _Search = null;
	/**
	 * Chooses the left action bar button: BACK when true, SLIDEMENU otherwise.
	 */
	private boolean _BackMode = false;
	/**
	 * Set the first time a load finds no location and opens Homebase, so later loads without a
	 * location do not open it again.
	 */
	private boolean waitingForHomebase = false;
	/**
	 * Location the last load used, written by the loader on its background thread; onShow compares
	 * its provider and coordinates with the current ones.
	 */
	private Map _LoadedLocation = null;
	private PopupWindow _PopUp = null;

	public FrameLayout _FloBanner = null;

	@Override
	public void NotifyMe(int Action, Bundle params) {
		if (Action == Events.ACTION_REFERENCE_UPDATE) {
			if (params.containsKey("REFERENCE")) {
				_BackMode = params.getString("REFERENCE").equals("PublicWall");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == ACTION_FILTER) {
				CommonBase.Events.clear();
				_EventCount = 0;
				LoadMoreItems();
			} else if (requestCode == ACTION_HOMEBASE) {
				if (resultCode == Activity.RESULT_OK) {
					CommonBase.Events.clear();
					_EventCount = 0;
					LoadMoreItems();
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}

	private void LoadMoreItems() {
		try {
			// The loading flag keeps scroll callbacks and refreshes from starting overlapping
			// loaders. onPostExecute clears it again on its success, empty and no-location paths.
			if (!loading) {
				loading = true;
				CommonBase.DebugLog("Obderix -> Events", "LoadMoreItems");

				AsyncItemsLoader loader = new Events.AsyncItemsLoader();
				loader.execute();
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}

	@Override
	public void onShow() {
		try {
			Map location;
			location = CommonBase.GetLocation(false);

			// The list reloads from offset 0 when the location provider differs from the one the
			// last load used, or that load had none.
			if (location != null && (_LoadedLocation == null || !location.get("provider").toString().equals(_LoadedLocation.get("provider").toString()))) {
				CommonBase.Events.clear();
				_EventCount = 0;
				LoadMoreItems();
			} else {
				// reload when the position moved more than 500 since the last load
				if (location != null && _LoadedLocation != null &&  MyLocationManager.GetDistance(Double.parseDouble(location.get("geo_lat").toString()), Double.parseDouble(location.get("geo_lng").toString()),Double.parseDouble(_LoadedLocation.get("geo_lat").toString()),Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 500) {
					CommonBase.Events.clear();
					_EventCount = 0;
					LoadMoreItems();
				}
			}

			// The banner click listener is installed on every show and removed in onHide, so
			// banner taps reach the sliding activity only while this fragment is visible.
			CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener(((SlidingWrapper) getActivity())));
		} catch (Exception ex) {
			CommonBase.DebugLog("Events", ex);
		}

	}

	@Override
	public void onHide() {
		try {
			CommonBase.BannerManager.setOnBannerClickListener(null);
		} catch (Exception e) {
			// Clearing the listener stops banner taps from reaching this fragment's activity after
			// it is hidden.
			CommonBase.DebugLog("Chat", e);
		}
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// CommonBase.Events may still be null here, since onFirstShow creates it, so it is cleared
		// only when it exists.
		_View = inflater.inflate(R.layout.events, container, false);
		((SlidingWrapper) getActivity()).ShowProgressBar();

		_FloBanner = (FrameLayout) _View.findViewById(R.id.flo_banner);
		ImageView imv_banner = (ImageView) _View.findViewById(R.id.imv_banner);
		CommonBase.BannerManager.AttachBannerView(imv_banner, ObderixBannerManager.ProximityOrigin.EVENT);
		if (CommonBase.Events != null) {
			CommonBase.Events.clear();
			_EventCount = 0;
		}

		Button btn_cancelsearch = (Button) _View.findViewById(R.id.btn_cancelsearch);

		btn_cancelsearch.setOnClickListener(new View.OnClickListener() {

			// Hides the keyboard and the cancel button. The list reloads unfiltered only when the
			// box has text or a search is active; otherwise nothing is fetched.
			public void onClick(View v) {
				TTFEditText txt_search = (TTFEditText) _View.findViewById(R.id.txt_search);
				txt_search.clearFocus();
				InputMethodManager imm = (InputMethodManager) txt_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				((Button) _View.findViewById(R.id.btn_cancelsearch)).setVisibility(View.GONE);

				if (!txt_search.getText().toString().equals("") || _Search != null) {
					((SlidingWrapper) getActivity()).ShowProgressBar();
					txt_search.setText("");
					_Search = null;
					CommonBase.Events.clear();
					_EventCount = 0;
					LoadMoreItems();
				}

			}
		});
		TTFEditText searchBox = (TTFEditText) _View.findViewById(R.id.txt_search);

		searchBox.setOnEditorActionListener(new SearchOnEditorActionListener());

		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// The cancel button appears when the box gains focus; losing focus does not hide it.
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus)
					((Button) _View.findViewById(R.id.btn_cancelsearch)).setVisibility(View.VISIBLE);
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Any edit to the search text makes the cancel button visible.
			public void afterTextChanged(Editable s) {
				((Button) _View.findViewById(R.id.btn_cancelsearch)).setVisibility(View.VISIBLE);
			}
		});

		adapterList = new ListAdapter(getActivity(), _View.getContext());
		list_main = ((ListView) _View.findViewById(R.id.lst_items));
		list_main.setAdapter(adapterList);
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is requested when the last visible row reaches the end of the list
				// and the list has at least 10 rows. For example, with firstVisibleItem 20,
				// visibleItemCount 8 and totalItemCount 28: 28 >= 28 and 28 >= 10, so a load
				// starts. A list of fewer than 10 rows never pages by scrolling.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= 10;
				if (loadMore && !loading) {
					LoadMoreItems();
				}
			}
		});

		return _View;
	}

	private void HideCheckinDialog() {
		// Runs on the UI thread, so it may be called from any thread.
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				FrameLayout flo_checkin = (FrameLayout) _View.findViewById(R.id.flo_checkin);
				TTFTextView txv_checkin_title = (TTFTextView) _View.findViewById(R.id.txv_checkin_title);
				TTFTextView txv_checkin_info = (TTFTextView) _View.findViewById(R.id.txv_checkin_info);

				flo_checkin.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public void onFirstShow() {
		((SlidingWrapper) getActivity()).ShowProgressBar();
		CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener(((SlidingWrapper) getActivity())));
		CommonBase.Events = new ArrayList<FenvebexCustomer>();
		_EventCount = 0;
		LoadMoreItems();
		AsyncTooltipCheck tt = new AsyncTooltipCheck();
		tt.execute(getActivity(), "events");
	}

	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		/**
		 * Only the keyboard's search action is handled, and it returns true to mark the action
		 * consumed. The progress bar is shown first and hidden again when no load starts. The
		 * keyboard is hidden in both cases.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				((SlidingWrapper) getActivity()).ShowProgressBar();

				TTFEditText searchBox = (TTFEditText) _View.findViewById(R.id.txt_search);

				String searchString = searchBox.getText().toString();
				// An empty search neither clears nor reloads, so a previous _Search stays in
				// effect; nor does one made while a page still loads, as that page would land
				// in the cleared list.
				if (searchString.length() > 0 && !loading) {

					_Search = searchString;
					CommonBase.Events.clear();
					_EventCount = 0;
					LoadMoreItems();
				} else {
					((SlidingWrapper) getActivity()).HideProgressBar();
				}
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Adapts CommonBase.Events directly: the count, the row type and the row data all read that
	 * shared list, so any change to it must be followed by a change notice.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context mContext; // to reference the Context
		public int pageSize = 28;

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_BANNER = 1;
		private static final int TYPE_SEPARATOR = 2;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		public static final int ACTIVITY_CREATE = 10;
		private Activity activity;

		public ListAdapter(Activity poiNearbeeEvents, Context context) {
			mContext = context;
			activity = poiNearbeeEvents;

		}

		/**
		 * The row type follows the exact runtime class of the entry: String is a separator,
		 * HashMap is a banner, FenvebexCustomer is an event. Any other class, including subclasses
		 * of these, falls back to TYPE_ITEM and is then cast to FenvebexCustomer.
		 */
		public int getItemViewType(int position) {
			int type = TYPE_ITEM;
			if (CommonBase.Events.get(position).getClass().equals(String.class)) {
				type = TYPE_SEPARATOR;
			} else if (CommonBase.Events.get(position).getClass().equals(HashMap.class)) {
				type = TYPE_BANNER;
			} else if (CommonBase.Events.get(position).getClass().equals(FenvebexCustomer.class)) {
				type = TYPE_ITEM;
			}
			return type;
		}

		public int getCount() {
			return CommonBase.Events.size();
		}

		/**
		 * Returns the position rather than the entry; callers wanting the entry must read
		 * CommonBase.Events themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Appends the page at the end of the shared list. A null page adds nothing, but the change
		 * notice is still sent.
		 */
		public void addList(ArrayList newlist) {
			if (newlist != null) {
				CommonBase.Events.addAll(CommonBase.Events.size(), newlist);
			}
			super.notifyDataSetChanged();
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		/**
		 * A new holder is built per row type when nothing is recycled. ListView recycles only
		 * views of the same type, based on getItemViewType and getViewTypeCount, so a recycled
		 * holder already matches the row. A recycled holder has its tags, texts and drawing caches
		 * cleared and its image reset to the placeholder, so no data from its previous row stays
		 * visible. Any exception is logged, and whatever convertView holds by then is returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflator = activity.getLayoutInflater();
			final int type = getItemViewType(position);
			try {
				PoiListViewHolder view;
				if (convertView == null) {
					view = new PoiListViewHolder(mContext);
					view.TYPE = type;
					switch (type) {
						case TYPE_ITEM:
							convertView = inflator.inflate(R.layout.eventlistitem, null);
							view.rloRow = (RelativeLayout) convertView.findViewById(R.id.rlo_poi);
							view.imgImage = (ImageView) convertView.findViewById(R.id.imv_image);
							view.txvName = (TTFTextView) convertView.findViewById(R.id.txv_name);
							view.txvHeader = (TTFTextView) convertView.findViewById(R.id.txv_header);
							view.calDayname = (TTFTextView) convertView.findViewById(R.id.txv_calendar_dayname);
							view.calDate = (TTFTextView) convertView.findViewById(R.id.txv_calendar_date);
							view.calMonth = (TTFTextView) convertView.findViewById(R.id.txv_calendar_monthname);

							convertView.setTag(view);
							convertView.setClickable(true);
							break;
						case TYPE_BANNER:
							convertView = inflator.inflate(R.layout.bannerrow, null);
							view.imgBannerImage = (ImageView) convertView.findViewById(R.id.bannerimage);

							convertView.setTag(view);
							break;
						case TYPE_SEPARATOR:
							convertView = inflator.inflate(R.layout.infolistitem, null);
							view.txvName = (TTFTextView) convertView.findViewById(R.id.conversationdate);
							view.TYPE = type;
							convertView.setTag(view);
							break;
					}
				} else {
					view = (PoiListViewHolder) convertView.getTag();
					if (view.frame != null)
						view.frame.setTag(null);
					if (view.imgBannerImage != null)
						view.imgBannerImage.destroyDrawingCache();
					if (view.imgFollowState != null)
						view.imgFollowState.destroyDrawingCache();
					if (view.imgCheckState != null)
						view.imgCheckState.destroyDrawingCache();
					if (view.imgBannerImage != null)
						view.imgBannerImage.setTag(null);
					if (view.imgFollowState != null)
						view.imgFollowState.setTag(null);
					if (view.imgCheckState != null)
						view.imgCheckState.setTag(null);
					if (view.imgImage != null)
						view.imgImage.setTag(null);

					if (view.imgImage != null)
						view.imgImage.destroyDrawingCache();
					if (view.txvHeader != null)
						view.txvHeader.setText(null);
					if (view.txvName != null)
						view.txvName.setText(null);
					if (view.txvInfo != null)
						view.txvInfo.setText(null);
					if (view.calDayname != null)
						view.calDayname.setText(null);
					if (view.calDate != null)
						view.calDate.setText(null);
					if (view.calMonth != null)
						view.calMonth.setText(null);
					if (view.txvCheckState != null)
						view.txvCheckState.setText(null);
					if (view.txvFollowState != null)
						view.txvFollowState.setText(null);
					if (view.floPremium != null)
						view.floPremium.setVisibility(View.GONE);

					if (view.imgImage != null)
						view.imgImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage_event));
				}

				if (type == TYPE_ITEM) {
					// Casts the entry to FenvebexCustomer; per getItemViewType, a class other than
					// the three known ones also reaches this cast.
					final FenvebexCustomer event = (FenvebexCustomer) CommonBase.Events.get(position);
					view.lastPosition = position;
					view.rloRow.setClickable(true);
					// The click handler reads the holder from the clicked view's tag. It opens
					// ProfileHost with that holder's customer and last position, and marks the
					// source as the public wall.
					view.rloRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								PoiListViewHolder h = (PoiListViewHolder) v.getTag();
                                final FenvebexCustomer event = h.poi;
								Intent intent = new Intent(getActivity(), ProfileHost.class);

								intent.putExtra("REFERENCE", "PublicWall");
								intent.putExtra("profileId", event.identifier);
								intent.putExtra("profileNick", event.nickname);
								intent.putExtra("profilePayloads", "");
								intent.putExtra("position", String.valueOf(h.lastPosition));
								intent.putExtra("source", "events");
								
								intent.putExtra("FenvebexCustomer", event);                                
	
								startActivity(intent);
							} catch (Exception ex) {
								CommonBase.DebugLog("Events", ex);
							}
						}

					});

					view.poi = event;

					view.imgImage.setTag(event.identifier);
					view.Id = event.identifier;

					String nickname = event.nickname;

					view.txvName.setText(nickname);

					// The birthday field holds the event's timestamp in the form
					// yyyy-MM-dd'T'HH:mm:ss, read in the device's time zone. The formats below
					// turn it into a short weekday name, a two-digit day, a full month name and an
					// HH:mm time. A parse failure throws, the catch below logs it, and the row's
					// remaining fields stay unset.
					SimpleDateFormat pformate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					pformate.setTimeZone(TimeZone.getDefault());
					Date dt = pformate.parse(event.birthday);
					SimpleDateFormat dfmonthname = new SimpleDateFormat("MMMM");
					SimpleDateFormat dfdayname = new SimpleDateFormat("EEE");
					SimpleDateFormat dfday = new SimpleDateFormat("dd");
					SimpleDateFormat dftime = new SimpleDateFormat("HH:mm");

					view.calDayname.setText(dfdayname.format(dt));
					view.calDate.setText(dfday.format(dt));
					view.calMonth.setText(dfmonthname.format(dt));

					double lat = Double.parseDouble(event.geo_lat);
					double lng = Double.parseDouble(event.geo_lng);

					Location location = new Location("reverseGeocoded");
					location.setLatitude(lat);
					location.setLongitude(lng);

					// Distance runs from the current location to the event. The float is formatted
					// as a string and passed to GetCountryDistance, and the header shows it after
					// the time, such as "HH:mm, " plus that distance text.
					HashMap<String, String> mylocation = CommonBase.GetLocation(false);

					String Distance = CommonBase.GetCountryDistance(String.valueOf((float) MyLocationManager.GetDistance(Double.parseDouble(mylocation.get("geo_lat")),Double.parseDouble(mylocation.get("geo_lng")), lat, lng)));

					view.txvHeader.setText(dftime.format(dt) + ", " + Distance);
					// The image request uses size 0 and the "image" kind for the event's
					// identifier and payload.
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(event.identifier, event.payload, 0, "image"), view.imgImage);
					convertView.setTag(view);
				} else if (type == TYPE_SEPARATOR) {
					// An empty click listener makes separator rows take taps without doing
					// anything.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
					view.txvName.setText(CommonBase.Events.get(position).toString());
					convertView.setTag(view);
				} else {
					// Banner rows are filled by the banner manager under the EVENT origin, just as
					// the header banner is.
					CommonBase.BannerManager.AttachBannerView(view.imgBannerImage, ObderixBannerManager.ProximityOrigin.EVENT);
					convertView.setTag(view);
				}
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			return convertView;
		}

	}

	/**
	 * Loads one page off the UI thread. The result is -99 when no location is available, the
	 * page's list when the server reports a positive count, or null for an empty or failed page.
	 */
	public class AsyncItemsLoader extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			ArrayList output = null;
			try {
				// A single true parameter delays the request by one second; LoadMoreItems passes
				// none.
				if (params.length == 1 && (Boolean) params[0] == true) {
					Thread.sleep(1000);
				}

				_LoadedLocation = CommonBase.GetLocation(true);
				if (_LoadedLocation == null) {

					return -99;
				}

				// items[0] is the number of entries the server reports and items[1] is the list.
				// For example, at offset 0 a reported count of 20 moves the offset to 20 for the
				// next scroll.
				Object[] items = CommonBase.CurrentSync.GetEvents(_Search, _EventCount);
				if (items != null && items.length > 0 && (Integer) items[0] > 0) {
					output = (ArrayList) items[1];

					_EventCount = _EventCount + (Integer) items[0];

				} else {
					output = null;
				}

			} catch (Exception ex) {
				CommonBase.DebugLog("Events", ex);
			}
			return output;
		}

		@Override
		protected void onPreExecute() {
			// Sets the flag again, so a loader started without LoadMoreItems also blocks
			// overlapping loads.
			loading = true;

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// The progress bars are touched only when the host is exactly SlidingWrapper;
				// subclasses and a detached fragment are skipped.
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper) getActivity()).HideActionBarProgressBar();
					}
				}
				// No location: loading is released and Homebase is opened once for a result. Its
				// OK result reloads the list through onActivityResult.
				if (result != null && result.getClass().equals(Integer.class) && (Integer) result == -99) {
					CommonBase.DebugLog("Events", "AsyncItemsLoader Result is null");

					loading = false;
					if (!waitingForHomebase) {
						waitingForHomebase = true;
						Intent intent = new Intent(getActivity(), Homebase.class);
						startActivityForResult(intent, ACTION_HOMEBASE);

					}
				} else if (result == null) {
					// Pages already shown are kept as they are: a change notice would lay the list
					// out again, and its scroll callback would ask for the same empty page at once.
					// Only a list emptied for this load is refreshed and shown as empty.
					if (CommonBase.Events.isEmpty()) {
						adapterList.notifyDataSetChanged();
						((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
					}
					((SlidingWrapper) getActivity()).HideActionBarProgressBar();
					((SlidingWrapper) getActivity()).HideProgressBar();
					loading = false;

				} else {

					CommonBase.DebugLog("Events", "AsyncItemsLoader Result is not null");
					// The list is created if missing, because addList appends to it.
					if (CommonBase.Events == null)
						CommonBase.Events = new ArrayList<FenvebexCustomer>();
					((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);

					// Hides the empty panel and appends the page; clearing loading last lets the
					// next scroll fetch the following page.
					adapterList.addList((ArrayList) result);
					adapterList.notifyDataSetChanged();
					((SlidingWrapper) getActivity()).HideActionBarProgressBar();
					((SlidingWrapper) getActivity()).HideProgressBar();
					loading = false;
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Events", ex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing is handed to CommonBase, which receives this fragment.
		CommonBase.HandlePause(this);
	}

	/**
	 * Has three states. A showing popup is dismissed. A missing popup is built and shown below the
	 * title bar. A built but hidden popup is shown again. The title arrow is set active while the
	 * popup is shown.
	 */
	private void TogglePopUp() {
		try {
			if (_PopUp != null && _PopUp.isShowing()) {
				_PopUp.dismiss();
				((SlidingWrapper) getActivity()).SetTitleArrow("Events", true, false);
			} else if (_PopUp == null) {

				// The change-position item opens MyProfilePositions, and the add item opens
				// CreatePoi; both dismiss the popup first.
				LayoutInflater mInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = mInflater.inflate(R.layout.events_popupmenu, null);
                TextView item_change_position = (TextView) layout.findViewById(R.id.item_change_position);
                item_change_position.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							_PopUp.dismiss();
							if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper) getActivity()).LoadContent("MyProfilePositions", true, true, null, null);
							}
						} catch (Exception ex) {
							CommonBase.DebugLog("PublicWall", ex);
						}
					}
				});
                
                TextView item_addpoi = (TextView) layout.findViewById(R.id.item_addpoi);
                item_addpoi.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {
							_PopUp.dismiss();
							if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper) getActivity()).LoadContent("CreatePoi");
							}
						} catch (Exception ex) {
							CommonBase.DebugLog("PublicWall", ex);
						}
					}
				});

				// Measures the menu layout before the popup is created; the popup itself takes the
				// full width and wraps its height.
				layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

				_PopUp = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				// A background drawable together with outside touchability lets the popup receive
				// outside touches and close on them.
				_PopUp.setBackgroundDrawable(new BitmapDrawable());
				_PopUp.setOutsideTouchable(true);
				_PopUp.setFocusable(true);

				_PopUp.setTouchInterceptor(new View.OnTouchListener() {

					// Only outside touches are consumed, dismissing the popup; all other events
					// return false so the menu items still get them.
					public boolean onTouch(View v, MotionEvent event) {
						boolean handled = false;
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							_PopUp.dismiss();
							handled = true;
						}

						return handled;
					}
				});

				_PopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
					// Resets the title arrow on every dismissal, whether from a menu item, an
					// outside touch or a title press.
					public void onDismiss() {
						((SlidingWrapper) getActivity()).SetTitleArrow("Events", true, false);
					}
				});

				_PopUp.showAsDropDown(((SlidingWrapper) getActivity()).GetTitleBar(), 0, 0);
				((SlidingWrapper) getActivity()).SetTitleArrow("Events", true, true);

			} else {
				_PopUp.showAsDropDown(((SlidingWrapper) getActivity()).GetTitleBar(), 0, 0);
				((SlidingWrapper) getActivity()).SetTitleArrow("Events", true, true);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ActionBarSettings GetActionBarSettings() {
		try {
			ActionBarSettings _Settings;

			// The location is fetched on a separate thread and the subtitle is set later on the UI
			// thread, so the settings below are returned before the subtitle is known.
			new Thread(new Runnable() {
				public void run() {
					try {
						Map location = CommonBase.GetLocation(true);
						getActivity().runOnUiThread(new ParamizedRunnable(location) {
							@Override
							public void run() {
								try {
									String pos = getResources().getString(R.string.nearby_current_position);
									Map location = (Map) Argument;
									// The subtitle reads "current position" for the hardware
									// provider or when there is no location, "home city" for the
									// homebase provider, and the city name for any other provider
									// that has one.
									if (location != null) {
										if (location.get("provider").toString().equals("hardware"))
											pos = getResources().getString(R.string.nearby_current_position);
										else if (location.get("provider").toString().equals("homebase"))
											pos = getResources().getString(R.string.home_city);
										else if (location.get("city") != null)
											pos = location.get("city").toString();
									}

									if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
										((SlidingWrapper) getActivity()).SetSubTitle("Events", pos);
									}
								} catch (Exception ex) {
									CommonBase.DebugLog("PublicWall", ex);
								}
							}
						});
					} catch (Exception ex) {
						CommonBase.DebugLog("PublicWall", ex);
					}
				}
			}).start();

			_Settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_events));
			_Settings.TitleArrowVisible = true;
			_Settings.TitleArrowActive = false;
			_Settings.setActionBarTitlePressListener(new ActionBarSettings.ActionBarTitlePressListener() {
				public void onActionBarTitlePressed() {
					// A title press scrolls the list back to the top and then toggles the popup
					// menu.
					list_main.setSelectionFromTop(0, 0);
					TogglePopUp();
				}
			});
			// The right side shows refresh and chat buttons. In the handler, any button other than
			// add-event and refresh, chat included, opens the secondary menu.
			_Settings.RightButtons.clear();
			_Settings.RightButtons.add(ActionBarSettings.ActionBarButton.REFRESH);
			_Settings.RightButtons.add(ActionBarSettings.ActionBarButton.SLIDECHAT);
			_Settings.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {

				public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
					if (button == ActionBarSettings.ActionBarButton.ADDEVENT) {
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)					
							((SlidingWrapper) getActivity()).LoadContent("CreatePoi");	
					} else if (button == ActionBarSettings.ActionBarButton.REFRESH) {
						// Refresh restarts paging from offset 0, unless a page still loads.
						if (!loading) {
							CommonBase.Events.clear();
							_EventCount = 0;
							LoadMoreItems();
						}
					} else {
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)					
							((SlidingWrapper) getActivity()).showSecondaryMenu();
					}
				}

			});
			if (_BackMode)
				_Settings.LeftButton = ActionBarSettings.ActionBarButton.BACK;
			else
				_Settings.LeftButton = ActionBarSettings.ActionBarButton.SLIDEMENU;

			return _Settings;
		} catch (Exception ex) {
			CommonBase.DebugLog("Events", ex);
			return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.nearby_events));
		}
	}

}
