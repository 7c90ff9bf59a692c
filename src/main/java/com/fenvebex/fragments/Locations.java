/*
 * Shows a scrolling grid of nearby points of interest for the current position, with search, a
 * category filter, check-in/check-out and follow toggles, and a title-bar popup menu. Every list
 * load goes through LoadItems, which uses the loading flag to start at most one
 * AsyncGridItemLoader; the loader resolves the position, asks CommonBase.CurrentSync to refill
 * CommonBase.LocationData, and on the UI thread refreshes the adapter and the empty view. State
 * shared with the rest of the app lives in CommonBase (LocationData, Locations,
 * LocationCategoryFilter, BannerManager), and _LoadedLocation remembers the position of the last
 * load so onShow and the loader can tell when to start over. onCreateView must run before any load
 * finishes, because the loader's completion reads _View and _locationAdapter; onFirstShow starts
 * the first load. Most paths cast the host activity to SlidingWrapper, and some only do so after
 * checking that its class is exactly SlidingWrapper.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.ActionBarSettings.ActionBarTitlePressListener;
import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.PoiListViewHolder;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.PoiGridAdapter;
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

/**
 * Fragment screen that lists locations. It keeps one loader at a time and reloads when the
 * position, the filter or the search text changes.
 */
public class Locations extends BaseFragment {
    /**
     * Shared by all instances because it is static. It is reset to zero each time the shared
     * Locations list is cleared.
     */
    private static int _LocationCount = 0;
    private View _View;
    private PoiGridAdapter _locationAdapter;
    private ListView list_main;
    /**
     * Guards LoadItems and the scroll-triggered paging so that only one loader runs. LoadItems
     * sets it before the task starts, and only the loader's onPostExecute clears it.
     */
    private boolean loading = false;
    /**
     * The active search text, or null when there is no search. It is passed to the loader as its
     * first parameter.
     */
    private String _Search = null;
    /**
     * Chooses the left action-bar button in GetActionBarSettings: BACK when true, SLIDEMENU
     * otherwise.
     */
    private boolean _BackMode = false;
    private boolean waitingForHomebase = false;
    /**
     * The location map (provider, geo_lat, geo_lng, ...) used by the last load. The loader sets
     * it, and onShow and the loader compare against it to decide whether the list must start over.
     */
    private Map _LoadedLocation = null;
    private PopupWindow _PopUp = null;
    public FrameLayout _FloBanner = null;
    /**
     * While false, onShow reloads every time a category filter is set in CommonBase.
     */
    public boolean _UsingCategoryFilter = false;
    /**
     * Request codes: ACTION_FILTER and ACTION_HOMEBASE are handled in onActivityResult, and
     * ACTION_REFERENCE_UPDATE in NotifyMe.
     */
    public final static int ACTION_REFERENCE_UPDATE = 3;
    private static final int ACTION_FILTER = 1;
    private static final int INTENT_DEMO_MYPROFILE = 5;
    private static final int ACTION_HOMEBASE = 2;

    /**
     * Handles only ACTION_REFERENCE_UPDATE, and for it extras must be non-null. A REFERENCE of
     * "PublicWall" turns back mode on, any other value turns it off, and a missing key leaves it
     * as it was.
     */
    public void NotifyMe(int action, Bundle extras) {
        switch (action) {
        case ACTION_REFERENCE_UPDATE:
            if (extras.containsKey("REFERENCE")) {
                _BackMode = (extras.getString("REFERENCE")
                        .equals("PublicWall"));
            }
        }
    }

    /**
     * A result from the filter screen always reloads from the start, whatever its result code. A
     * result from the home-base screen reloads only on RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        try {
            if (requestCode == ACTION_FILTER) {
                LoadItems(true);
            } else if (requestCode == ACTION_HOMEBASE) {
                if (resultCode == Activity.RESULT_OK) {
                    LoadItems(true);
                }
            }
        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }

    }

    /**
     * clearList true restarts the list from its first page, and false appends the next page. The
     * call does nothing while a load is already running, so repeated scroll events do not start
     * parallel tasks.
     */
    private void LoadItems(boolean clearList) {
        try {
            if (!loading) {
                loading = true;
                CommonBase.DebugLog("Obderix -> Locations",
                        "LoadMoreItems");
                AsyncGridItemLoader l = new AsyncGridItemLoader();
                // Loader parameters in order: search text, clearList, force. force is false here
                // because the loading check above already keeps tasks from overlapping.
                l.execute(_Search, clearList, false);
            }
        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }
    }

    @Override
    public void onShow() {
        try {
            Boolean reload = false;
            Map loc = CommonBase.GetLocation(false);
            // A reload happens when the location provider differs from the one used for the last
            // load (or that load had none), or when the position has moved more than 500 units.
            if (loc != null
                    && (_LoadedLocation == null || !loc.get("provider").toString()
                            .equals(_LoadedLocation.get("provider").toString()))
            ) {
                reload = true;
            } else {
                // This branch runs only when the provider is the same as before. For example, a
                // move of 620 reloads and a move of 300 keeps the current list.
                if (loc != null && _LoadedLocation != null) {
                    double dist = MyLocationManager.GetDistance(
                            Double.parseDouble(loc.get("geo_lat")
                                    .toString()),
                            Double.parseDouble(loc.get("geo_lng")
                                    .toString()),
                            Double.parseDouble(_LoadedLocation
                                    .get("geo_lat").toString()),
                            Double.parseDouble(_LoadedLocation
                                    .get("geo_lng").toString()));
                    if (dist > 500) {
                        reload = true;
                    }
                }
            }

            if (reload) {
                LoadItems(true);
            }

            // The banner click listener is installed while the screen is visible and removed again
            // in onHide.
            CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)this.getActivity()));

             //Reload if there is a filter
             if((!_UsingCategoryFilter) && CommonBase.LocationCategoryFilter != null) {
             LoadItems(true);
             }
                // The filter icon shows its active state exactly when
                // CommonBase.LocationCategoryFilter is non-null. The class check uses equality, so
                // a subclass of SlidingWrapper gets no update.
                if (this.getActivity() != null && this.getActivity().getClass() == SlidingWrapper.class)
                    ((SlidingWrapper)this.getActivity()).SetActionBarFilterIcon("Locations", true, CommonBase.LocationCategoryFilter == null ? false : true);
        } catch (Exception ex) {
            CommonBase.DebugLog("Events", ex);
        }
    }

    @Override
    public void onHide() {
        try {
            // Detaches the listener set in onShow and onFirstShow, so banner taps do nothing while
            // this screen is hidden.
            CommonBase.BannerManager.setOnBannerClickListener(null);
        } catch (Exception ex) {
            CommonBase.DebugLog("Chat", ex);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The progress bar shown below is hidden later by the loader's onPostExecute, or by the
        // empty-search path of the editor listener.
        _View = inflater.inflate(R.layout.locations, container, false);
        ((SlidingWrapper) getActivity()).ShowProgressBar();
        _FloBanner = (FrameLayout) _View.findViewById(R.id.flo_banner);
        ImageView imv_banner = (ImageView) _View.findViewById(R.id.imv_banner);
        // Registers the banner image with the shared banner manager using the LOCATION origin.
        CommonBase.BannerManager.AttachBannerView(imv_banner,
                ObderixBannerManager.ProximityOrigin.LOCATION);
        // Empties the shared Locations list when the view is rebuilt, so a new view does not start
        // with items from an earlier one.
        if (CommonBase.Locations != null) {
            CommonBase.Locations.clear();
            _LocationCount = 0;
        }

        Button btn_cancelsearch = (Button) _View
                .findViewById(R.id.btn_cancelsearch);
        // Cancel hides the keyboard and itself. It reloads only when there was text in the box or
        // an active search, so tapping it on an empty, unsearched box just closes the keyboard.
        btn_cancelsearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TTFEditText txt_search = (TTFEditText) _View
                        .findViewById(R.id.txt_search);
                txt_search.clearFocus();
                InputMethodManager imm = (InputMethodManager) txt_search
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                ((Button) _View.findViewById(R.id.btn_cancelsearch))
                        .setVisibility(View.GONE);
                if (!txt_search.getText().toString().equals("")
                        || _Search != null) {
                    ((SlidingWrapper) getActivity()).ShowProgressBar();
                    txt_search.setText("");
                    // Clears the search before reloading so the loader gets a null search and
                    // fetches the unfiltered list.
                    _Search = null;
                    CommonBase.Locations.clear();
                    _LocationCount = 0;
                    LoadItems(true);
                }
            }
        });
        TTFEditText searchBox = (TTFEditText) _View
                .findViewById(R.id.txt_search);
        // Searches run only from the keyboard's search action and not while typing.
        searchBox.setOnEditorActionListener(new SearchOnEditorActionListener());
        // Gaining focus shows the cancel button. Losing focus does not hide it; only the cancel
        // tap does.
        searchBox.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) _View.findViewById(R.id.btn_cancelsearch))
                            .setVisibility(View.VISIBLE);
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            // Any text edit, including the setText("") done by cancel, makes the cancel button
            // visible again. The cancel handler hides it first and then clears the text, so the
            // cancel button ends up visible after a cancel that cleared text.
            @Override
            public void afterTextChanged(Editable s) {
                ((Button) _View.findViewById(R.id.btn_cancelsearch))
                        .setVisibility(View.VISIBLE);
            }
        });

        // Row height and column count come from CommonBase. The loader replaces
        // CommonBase.LocationData and then calls notifyDataSetChanged on this adapter.
        _locationAdapter = new PoiGridAdapter(getActivity(), _View.getContext(),
                CommonBase.ProximityRowHeight,
                CommonBase.ProximityColumnCount, 1);
        list_main = (ListView) _View.findViewById(R.id.lst_items);
        list_main.setAdapter(_locationAdapter);
        list_main.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view,
                    int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Pages in more items once the last row is visible. Example: first 10, visible 5,
                // total 15 gives 15 >= 15 and 15 >= 8, so it loads. A total of 6 never pages, so
                // short lists do not trigger loads.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount
                        && totalItemCount >=
                                8;

                if (loadMore && !loading) {
                    LoadItems(false);
                }
            }
        });

        return _View;
    }

    /**
     * Handles only IME_ACTION_SEARCH and returns true to consume it. Other actions return false
     * and are left to the default handling.
     */
    class SearchOnEditorActionListener implements OnEditorActionListener {
        public boolean onEditorAction(TextView v, int actionId,
                KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ((SlidingWrapper) getActivity()).ShowProgressBar();
                EditText searchBox = (TTFEditText) _View
                        .findViewById(R.id.txt_search);
                String searchString = searchBox.getText().toString();
                // An empty query keeps any earlier _Search and only hides the progress bar shown
                // above. Clearing a search is done with the cancel button.
                if (searchString.length() > 0) {
                    _Search = searchString;
                    LoadItems(true);
                } else {
                    ((SlidingWrapper) getActivity()).HideProgressBar();
                }
                // The keyboard is hidden for both empty and non-empty queries.
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    }

    private void HideCheckinDialog() {
        // Posted to the view so it runs on the UI thread. This is needed because the five-second
        // timer thread in ShowCheckinDialog calls it.
        _View.post(new Runnable() {
            public void run() {
                FrameLayout flo_checkin = (FrameLayout) _View
                        .findViewById(R.id.flo_checkin);
                TextView txv_checkin_title = (TTFTextView) _View
                        .findViewById(R.id.txv_checkin_title);
                TextView txv_checkin_info = (TTFTextView) _View
                        .findViewById(R.id.txv_checkin_info);
                flo_checkin.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Must run on the UI thread; it is called from AsyncCheckin.onPostExecute. add picks an extra
     * voucher line when checking in: 2 appends the success text and 3 the failure text, each
     * followed by a newline. Any other value appends nothing, so add 0 gives the info text
     * followed by two blank lines.
     */
    private void ShowCheckinDialog(boolean checkedIn, String infoText,
            int add) {
        try {
            final FrameLayout flo_checkin = (FrameLayout) _View
                    .findViewById(R.id.flo_checkin);
            TextView txv_checkin_title = (TTFTextView) _View
                    .findViewById(R.id.txv_checkin_title);
            TextView txv_checkin_info = (TTFTextView) _View
                    .findViewById(R.id.txv_checkin_info);

            if (checkedIn) {
                txv_checkin_title
                        .setText(R.string.event_profile_did_checkin);
                txv_checkin_info
                        .setText(
                                infoText
                                        + "\n\n"
                                        + (add == 2 ? getResources()
                                                .getString(
                                                        R.string.event_checkin_voucher_success)
                                                + "\n" : add == 3 ? getResources()
                                                .getString(
                                                        R.string.event_checkin_voucher_failed)
                                                + "\n" : ""));
            } else {
                txv_checkin_title
                        .setText(getResources().getString(
                                R.string.event_profile_did_checkout));
                txv_checkin_info.setText(infoText);
            }

            flo_checkin.setVisibility(View.VISIBLE);
            // A tap hides the overlay early. The timer below hides it again later, which has no
            // visible effect once it is already gone.
            flo_checkin.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    HideCheckinDialog();
                }
            });

            // Auto-hides after five seconds. If a second check-in starts within five seconds, the
            // first timer can hide the newer message early.
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        CommonBase.DebugLog(null, e);
                    }
                    HideCheckinDialog();
                }
            });
            th.start();

        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }
    }

    private void HideFollowDialog() {
        // Posted to the view so the follow overlay's timer thread can call it safely from off the
        // UI thread.
        _View.post(new Runnable() {
            public void run() {
                FrameLayout flo_follow = (FrameLayout) _View
                        .findViewById(R.id.flo_follow);
                TextView txv_follow_title = (TTFTextView) _View
                        .findViewById(R.id.txv_follow_title);
                TextView txv_follow_info = (TTFTextView) _View
                        .findViewById(R.id.txv_follow_info);
                flo_follow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The title and text depend only on follow. Tapping hides the overlay at once, and otherwise
     * the timer thread hides it after five seconds.
     */
    private void ShowFollowDialog(boolean follow, String name) {
        try {
            final FrameLayout flo_follow = (FrameLayout) _View
                    .findViewById(R.id.flo_follow);
            TextView txv_follow_title = (TTFTextView) _View
                    .findViewById(R.id.txv_follow_title);
            TextView txv_follow_info = (TTFTextView) _View
                    .findViewById(R.id.txv_follow_info);

            if (follow) {
                txv_follow_title.setText(getResources().getString(
                        R.string.profile_follow));
                txv_follow_info.setText(getResources().getString(
                        R.string.profile_follow_alert));
            } else {
                txv_follow_title.setText(getResources().getString(
                        R.string.profile_unfollow));
                txv_follow_info.setText(getResources().getString(
                        R.string.profile_unfollow_alert));
            }

            flo_follow.setVisibility(View.VISIBLE);
            flo_follow.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    HideFollowDialog();
                }
            });

            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        CommonBase.DebugLog(null, e);
                    }
                    HideFollowDialog();
                }
            });
            th.start();

        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }
    }

    /**
     * Toggles check-in for the location in args[0], a PoiListViewHolder. It returns 1 after a
     * checkout, and after a check-in it returns 2 or 3 for server responses 1 or 3 and 0 for any
     * other response. It returns null if anything throws.
     */
    public class AsyncCheckin extends AsyncTask<Object, Integer, Object> {
        PoiListViewHolder _Ev = null;

        protected Object doInBackground(Object... args) {
            try {
                _Ev = (PoiListViewHolder) args[0];

                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                // The server receives the device's local time as text, for example "2024-01-05
                // 14:30:00" in this pattern.
                String currentTime = sdf.format(new Date());

                int response;
                // The direction is decided from the locally known checked-in users: if this user
                // is among them, the task checks out.
                if (_Ev.poi.checkedInUsers
                        .contains(CommonBase.MyProfile.identifier)) {

                    response = ObderixApi.CheckLocation(_Ev.Id, "checkout",
                            currentTime);
                    ArrayList profiles = ObderixApi
                            .ExtendedProfile(_Ev.Id);
                    // Refreshes checkedInUsers from the first extended profile, so the next toggle
                    // decides from the server's current state.
                    _Ev.poi.checkedInUsers = ((FenvebexCustomer) profiles.get(0)).checkedInUsers;
                    return 1;
                } else {

                    response = ObderixApi.CheckLocation(_Ev.Id, "checkin",
                            currentTime);
                    ArrayList profiles = ObderixApi
                            .ExtendedProfile(_Ev.Id);
                    _Ev.poi.checkedInUsers = ((FenvebexCustomer) profiles.get(0)).checkedInUsers;

                    if (response == 1)
                        return 2;
                    else if (response == 3)
                        return 3;
                    else
                        return 0;
                }
            } catch (Exception ex) {
                CommonBase.DebugLog("Locations", ex);
            }
            return null;
        }

        protected void onPreExecute() {
            ((SlidingWrapper) getActivity()).ShowProgressBar();
        }

        /**
         * A result of 1 sets the UI to "can check in"; any other value shows the checked-in state
         * and passes the code on as the voucher selector. A null result fails on unboxing and is
         * caught, so only the progress bar is hidden.
         */
        protected void onPostExecute(Object result) {
            try {
                ((SlidingWrapper) getActivity()).HideProgressBar();
                if ((Integer) result == 1) {
                    _Ev.imgCheckState.setImageResource(R.drawable.button_checkin);
                    _Ev.txvCheckState
                            .setText(R.string.profile_checkin);
                    ShowCheckinDialog(false, _Ev.poi.nickname, 0);
                } else {
                    _Ev.imgCheckState.setImageResource(R.drawable.button_checkin_active);
                    _Ev.txvCheckState
                            .setText(R.string.event_profile_checkout);
                    ShowCheckinDialog(true, _Ev.poi.nickname + " "
                            + _Ev.poi.street + "\n" + _Ev.poi.city,
                            (Integer) result);
                }
            } catch (Exception ex) {
                CommonBase.DebugLog(null, ex);
            }
        }
    }

    /**
     * Toggles following for the location in args[0]. It returns 1 after unfollowing, 2 after
     * following, and null on failure.
     */
    public class AsyncFollow extends AsyncTask<Object, Integer, Object> {
        PoiListViewHolder _Poi = null;

        protected Object doInBackground(Object... args) {
            try {
                _Poi = (PoiListViewHolder) args[0];

                // The state is read from the flag string. Unfollowing deletes the substring, so
                // "x,follow" becomes "x,". Following appends, so "" becomes ",follow".
                if (_Poi.poi.flagstatus.contains("follow")) {
                    ObderixApi.DeleteFlagProfile(_Poi.Id, "follow");
                    _Poi.poi.flagstatus = _Poi.poi.flagstatus
                            .replace("follow", "");
                    return 1;
                } else {

                    ObderixApi.FlagProfile(_Poi.Id, "follow", null);
                    _Poi.poi.flagstatus = _Poi.poi.flagstatus + ","
                            + "follow";
                    return 2;
                }
            } catch (Exception ex) {
                CommonBase.DebugLog("Locations", ex);
            }
            return null;
        }

        protected void onPreExecute() {
            ((SlidingWrapper) getActivity()).ShowProgressBar();
        }

        /**
         * The result drives the button image and label. Unfollowed (1) shows the follow button,
         * and any other value shows the active, unfollow state.
         */
        protected void onPostExecute(Object result) {
            try {
                ((SlidingWrapper) getActivity()).HideProgressBar();
                if ((Integer) result == 1) {
                    _Poi.imgFollowState.setImageResource(R.drawable.button_follow);
                    _Poi.txvFollowState
                            .setText(R.string.profile_follow);
                    ShowFollowDialog(false, _Poi.poi.nickname);
                } else {
                    _Poi.imgFollowState.setImageResource(R.drawable.button_follow_active);
                    _Poi.txvFollowState
                            .setText(R.string.profile_unfollow);
                    ShowFollowDialog(true, _Poi.poi.nickname);
                }
            } catch (Exception ex) {
                CommonBase.DebugLog(null, ex);
            }
        }
    }

    /**
     * Refills the shared location list off the UI thread. Parameters are search text (may be
     * null), clearList and force, and missing trailing parameters default to null, false and
     * false. It returns the used location map on success, -99 when no position is available, and
     * null when an exception escapes.
     */
    public class AsyncGridItemLoader extends AsyncTask<Object, Integer, Object> {
        protected Object doInBackground(Object... params) {
            try {

                String search = null;
                if (params.length > 0) {
                    if (params[0] != null)
                        search = params[0].toString();
                }

                boolean clearList = false;
                if (params.length > 1) {
                    clearList = (Boolean) params[1];
                }

                boolean force = false;
                if (params.length > 2) {
                    force = (Boolean) params[2];
                }

                // With force, it polls every second until no other load is running. LoadItems
                // always passes false, so it never waits here.
                if (force)
                    while (loading) {
                        Thread.sleep(1000);
                    }
                loading = true;

                CommonBase.CurrentSync.GetCategory(null);

                HashMap<String, String> nloc = CommonBase.GetLocation(true);
                // A move of more than 500 since the last load turns an append into a full reload,
                // because the old pages were ranked for the old position.
                if (_LoadedLocation != null && nloc != null) {
                    double dist = MyLocationManager.GetDistance(Double
                            .parseDouble(nloc.get("geo_lat").toString()),
                            Double.parseDouble(nloc.get("geo_lng")
                                    .toString()),
                            Double.parseDouble(_LoadedLocation
                                    .get("geo_lat").toString()),
                            Double.parseDouble(_LoadedLocation
                                    .get("geo_lng").toString()));
                    if (dist > 500) {
                        clearList = true;
                    }
                }
                // Stored before the null check, so a failed lookup clears _LoadedLocation and the
                // next onShow reloads once a position returns.
                _LoadedLocation = nloc;

                if (nloc == null) {
                    // No position means no fetch. onPostExecute still runs, and since -99 is not
                    // null it shows the empty view only if the existing data is empty.
                    return -99;
                }
                CommonBase.DebugLog(
                        "Locations",
                        "GPS Ranking - "
                                + CommonBase.GetLocation(false).get("ranking")
                                        .toString());

                try {
                    int limit = clearList ? 0 : CommonBase.LocationData.ProfileCount;
                    // The previous list object is reused with its search text updated and passed
                    // back, so appends continue from the items it already holds.
                    ProfileListObject u = CommonBase.LocationData;
                    if (u != null)
                        u.Search = search;

                    // A search also restarts the list. The page size is eight rows of the grid's
                    // columns; for example, 3 columns request 24 items.
                    CommonBase.LocationData = CommonBase.CurrentSync
                            .FillProfilesList(clearList || (search != null && !search.equals("")),
                            Math.round(CommonBase.ProximityColumnCount * 8),
                            "poi", search, null, true,
                            CommonBase.ShowListBanners, false, false, u,
                                CommonBase.ProximityColumnCount);

                } catch (Exception ex) {
                    CommonBase.DebugLog("Locations", ex);
                }

                // Scrolls to the top after a full reload. The scroll is posted to the UI thread
                // because this still runs in the background.
                if(clearList) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            list_main.smoothScrollToPosition(0);
                        }
                    });
                }
                // The location map serves as a non-null success marker for onPostExecute.
                return _LoadedLocation;

            } catch (Exception ex) {
                CommonBase.DebugLog("CommunityUsers", ex);
            }

            return null;
        }

        protected void onPreExecute() {
            if (getActivity() != null
                    && getActivity() != null && getActivity().getClass() ==
                    SlidingWrapper.class)
                ((SlidingWrapper)getActivity())
                    .ShowActionBarProgressBar();
        }

        /**
         * Runs on the UI thread. It clears loading even when the fetch failed, so later scrolls or
         * refreshes can load again.
         */
        protected void onPostExecute(Object result) {
            try {
                _locationAdapter.notifyDataSetChanged();
                loading = false;
                FrameLayout flo_empty = (FrameLayout) _View
                        .findViewById(R.id.flo_empty);

                // The empty panel is shown for a null result or for missing or empty items;
                // otherwise it is hidden.
                if (result != null && CommonBase.LocationData != null
                        && CommonBase.LocationData.Items != null
                        && CommonBase.LocationData.Items.size() != 0) {

                    flo_empty.setVisibility(View.GONE);
                } else {
                    flo_empty.setVisibility(View.VISIBLE);
                }
                if (getActivity() != null
                        && getActivity().getClass() == SlidingWrapper.class)
                    ((SlidingWrapper)getActivity())
                        .HideActionBarProgressBar();
                if (getActivity() != null
                        && getActivity().getClass() == SlidingWrapper.class)
                    ((SlidingWrapper)getActivity()).HideProgressBar();
            } catch (Exception ex) {
                CommonBase.DebugLog("CommunityUsers", ex);
            }
        }
    }

    /**
     * Installs the banner listener and starts the first full load. AsyncTooltipCheck is also run
     * with the key "locations".
     */
    @Override
    public void onFirstShow() {
        ((SlidingWrapper) getActivity()).ShowProgressBar();
        CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)this.getActivity()));
        LoadItems(true);

        AsyncTooltipCheck tt = new AsyncTooltipCheck();
        tt.execute(getActivity(), "locations");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the pause to the shared CommonBase handler after the platform's own pause
        // handling.
        CommonBase.HandlePause(this);
    }

    /**
     * Opens or closes the title-bar menu. The popup is built on first use and then reused, and the
     * title arrow is set active while it is open.
     */
    private void TogglePopUp() {
        try {
            if (_PopUp != null && _PopUp.isShowing()) {
                _PopUp.dismiss();
                ((SlidingWrapper) getActivity()).SetTitleArrow("Locations",
                        true, false);
            } else {
                if (_PopUp == null) {
                    LayoutInflater mInflater = (LayoutInflater) getActivity()
                            .getApplicationContext().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);

                    View layout = mInflater.inflate(
                            R.layout.events_popupmenu, null);
                    TextView item_change_position = (TextView) layout
                            .findViewById(R.id.item_change_position);
                    item_change_position
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Each menu item dismisses the popup before it navigates.
                                        // The dismiss listener then resets the title arrow.
                                        _PopUp.dismiss();
                                        if (getActivity() != null
                                                && getActivity()
                                                        .getClass() == SlidingWrapper.class)
                                            ((SlidingWrapper) getActivity())
                                                    .LoadContent(
                                                            "MyProfilePositions",
                                                            true, true, null,
                                                            null);
                                    } catch (Exception ex) {
                                        CommonBase.DebugLog("PublicWall", ex);
                                    }
                                }
                            });
                    TextView item_addpoi = (TextView) layout
                            .findViewById(R.id.item_addpoi);
                    item_addpoi.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                _PopUp.dismiss();
                                if (getActivity() != null
                                        && getActivity().getClass() ==
                                        SlidingWrapper.class)
                                    ((SlidingWrapper) getActivity())
                                            .LoadContent("CreatePoi");
                            } catch (Exception ex) {
                                CommonBase.DebugLog("PublicWall", ex);
                            }
                        }
                    });

                    // The layout is measured before the popup window is created from it.
                    layout.measure(0, 0);
                    _PopUp = new PopupWindow(layout,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, true);
                    // A PopupWindow dismisses on outside touches only when it has a background, so
                    // an empty drawable is set to enable outside-touch handling.
                    _PopUp.setBackgroundDrawable(new BitmapDrawable());

                    _PopUp.setOutsideTouchable(true);
                    _PopUp.setFocusable(true);

                    // Touches outside the popup close it and are consumed, and all other touches
                    // go on to the popup.
                    _PopUp.setTouchInterceptor(new OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean result = false;
                            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                _PopUp.dismiss();
                                result = true;
                            }
                            return result;
                        }
                    });

                    // Every dismissal, whether from an outside touch, the title or a menu item,
                    // resets the title arrow to inactive.
                    _PopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        public void onDismiss() {
                            ((SlidingWrapper) getActivity()).SetTitleArrow(
                                    "Locations", true, false);
                        }
                    });
                    _PopUp.showAsDropDown(
                            ((SlidingWrapper) getActivity()).GetTitleBar(), 0,
                            0);
                    ((SlidingWrapper) getActivity()).SetTitleArrow(
                            "Locations", true, true);
                } else {
                    _PopUp.showAsDropDown(
                            ((SlidingWrapper) getActivity()).GetTitleBar(), 0,
                            0);
                    ((SlidingWrapper) getActivity()).SetTitleArrow(
                            "Locations", true, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the action-bar setup in the calling thread and returns it at once. The subtitle is
     * filled in later by a worker thread that looks up the location and posts the result back to
     * the UI thread.
     */
    @Override
    public ActionBarSettings GetActionBarSettings() {
        ActionBarSettings abs = null;
        try {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The location map reaches the UI runnable through ParamizedRunnable's
                        // Argument.
                        final Map location = CommonBase.GetLocation(true);
                        getActivity().runOnUiThread(
                                new ParamizedRunnable(location) {
                                    public void run() {
                                        try {
                                            String Area = getResources()
                                                    .getString(
                                                            R.string.nearby_current_position);
                                            Map loc = (Map) Argument;
                                            if (loc != null) {
                                                // Subtitle choice: "hardware" shows the
                                                // current-position text, "homebase" the home-city
                                                // text, and other providers the map's city when
                                                // present. With no location, the current-position
                                                // text is kept.
                                                if (loc.get("provider")
                                                        .toString()
                                                        .equals("hardware")) {
                                                    Area = getResources()
                                                            .getString(
                                                                    R.string.nearby_current_position);
                                                } else if (loc.get("provider")
                                                        .toString()
                                                        .equals("homebase")) {
                                                    Area = getResources()
                                                            .getString(
                                                                    R.string.home_city);
                                                } else {
                                                    if (loc.get("city") != null) {
                                                        Area = loc.get("city")
                                                                .toString();
                                                    }
                                                }
                                            }
                                            if (getActivity() != null
                                                    && getActivity().getClass
                                                    () ==
                                                    SlidingWrapper.class)
                                                ((SlidingWrapper)
                                                        getActivity()).SetSubTitle("Locations", Area);
                                        } catch (Exception ex) {
                                            CommonBase.DebugLog("PublicWall",
                                                    ex);
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        CommonBase.DebugLog("PublicWall", ex);
                    }
                }
            }).start();

            abs = new ActionBarSettings(
                    ActionBarSettings.ActionBarSetting.DEFAULT,
                    getResources().getString(R.string.nearby_locations));
            abs.TitleArrowVisible = true;
            abs.TitleArrowActive = false;
            // Tapping the title jumps the list to the top and opens or closes the popup menu.
            abs.setActionBarTitlePressListener(new ActionBarTitlePressListener() {
                public void onActionBarTitlePressed() {
                    list_main.setSelectionFromTop(0, 0);
                    TogglePopUp();
                }
            });

            // The right side gets refresh, filter and chat-slide buttons, in that order.
            abs.RightButtons.clear();
            abs.RightButtons.add(ActionBarButton.REFRESH);
            abs.RightButtons.add(ActionBarButton.FILTER);
            abs.RightButtons.add(ActionBarButton.SLIDECHAT);

            // ADDLOCATION opens CreatePoi and REFRESH reloads from the start. FILTER clears an
            // active filter and reloads, or opens LocationFilter when none is set. Every other
            // button opens the secondary menu.
            abs.setActionBarButtonPressListener(new ActionBarButtonPressListener() {
                public void onActionBarButtonPressed(ActionBarButton b) {
                    if (b == ActionBarButton.ADDLOCATION) {
                        if (getActivity() != null
                                && getActivity().getClass() == SlidingWrapper.class)
                            ((SlidingWrapper) getActivity())
                                    .LoadContent("CreatePoi");
                    } else {
                        if (b == ActionBarButton.REFRESH) {
                            LoadItems(true);
                        } else {
                            if (b == ActionBarButton.FILTER) {
                                if (CommonBase.LocationCategoryFilter != null) {
                                    CommonBase.LocationCategoryFilter = null;
                                    if (getActivity() != null
                                            && getActivity().getClass() == SlidingWrapper.class)
                                        ((SlidingWrapper)getActivity()).SetActionBarFilterIcon("Locations", true, false);
                                    LoadItems(true);
                                } else {
                                    if (getActivity() != null
                                            && getActivity().getClass() == SlidingWrapper.class)
                                        ((SlidingWrapper) getActivity())
                                                .LoadContent("LocationFilter");
                                }
                            } else {
                                if (getActivity() != null
                                        && getActivity().getClass() == SlidingWrapper.class)
                                    ((SlidingWrapper) getActivity())
                                            .showSecondaryMenu();
                            }
                        }
                    }
                }
            });
            if (_BackMode) {
                abs.LeftButton = ActionBarButton.BACK;
            } else {
                abs.LeftButton = ActionBarButton.SLIDEMENU;
            }
        } catch (Exception ex) {
            CommonBase.DebugLog("Locations", ex);
            // On any failure, a plain settings object with only the title is returned, so the
            // action bar still shows something.
            abs = new ActionBarSettings(
                    ActionBarSettings.ActionBarSetting.DEFAULT,
                    getResources().getString(R.string.nearby_locations));
        }

        return abs;
    }
}
