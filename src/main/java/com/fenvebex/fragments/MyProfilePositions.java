/*
 * Shows the user's saved positions as a list under a static map of the current location, with
 * buttons to add a position, open help, switch to GPS and toggle stealth mode. onShow calls
 * LoadItems, which runs AsyncListItemLoader to fetch positions from CommonBase.CurrentSync off the
 * UI thread. The loader hands them to ListAdapter.addList and then starts AsyncMapImageLoader,
 * which downloads a map, draws a marker and labels on it, and puts the result in _MapImage. The
 * shared loading flag allows one list load at a time. NotifyMe records which screen to return to,
 * and onCreateView must run before onShow because it creates the adapter and finds the map view.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvebex.activities.MyProfilePositionAdd;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyProfilePositions extends BaseFragment {
    public static final int ACTION_REFERENCE_UPDATE = 1;

    /**
     * Created in onCreateView; both the list loader and the GPS button use it, so neither may run
     * before the view exists.
     */
    private ListAdapter adapter;
    private ListView list_main;
    /**
     * Set by LoadItems and by the loader's onPreExecute, and cleared in its onPostExecute.
     */
    private boolean loading = false;
    private boolean goSpringboard = false;
    private View _View;
    private ImageView _MapImage = null;
    /**
     * Screen name passed to SlidingWrapper.LoadContent on back or close-on-load; null or empty
     * makes back call FinishControl instead.
     */
    private String _ActivityReference = null;
    /**
     * True only when the stored reference is "PublicWall".
     */
    private boolean _BackMode = false;
    /**
     * Set by NotifyMe and consumed by the next onShow.
     */
    private boolean _CloseOnLoad = false;

    /**
     * Receives host notifications: ACTION_REFERENCE_UPDATE stores the return target from the
     * "REFERENCE" extra, and 4321 arms a one-shot close on the next show. Any other code is
     * ignored, and any exception is logged.
     */
    public void NotifyMe(int what, Bundle notifyData) {
        try {
            if (what == ACTION_REFERENCE_UPDATE) {
                if (notifyData.containsKey("REFERENCE")) {
                    // Ignoring this screen's own name keeps the back button from reloading the
                    // same screen.
                    if (!notifyData.getString("REFERENCE").equals("MyProfilePositions")) {
                        this._ActivityReference = notifyData.getString("REFERENCE");
                        this._BackMode = (notifyData.getString("REFERENCE").equals("PublicWall")) ? true : false;
                        // The action bar is rebuilt only when the host's class is exactly
                        // SlidingWrapper; getClass() comparison excludes subclasses.
                        if ((this.getActivity() != null) && (this.getActivity().getClass() == SlidingWrapper.class)) {
                            ((SlidingWrapper) this.getActivity()).UpdateActionBar(this.GetActionBarSettings());
                        }
                    }
                }
            } else if (what == 4321) {
                // 4321 is also the request code used to start MyProfilePositionAdd, so after an
                // add the next show goes back to the stored reference instead of reloading.
                this._CloseOnLoad = true;
            }
        } catch (Exception ex) {
            CommonBase.DebugLog("MyProfilePositions", ex);
        }
    }

    /**
     * Starts the background list fetch unless one is running; a second call during a load is
     * dropped, so repeated remove taps start only one query.
     */
    private void LoadItems() {
        try {
            if (!loading) {
                loading = true;
                AsyncListItemLoader lo = new AsyncListItemLoader();
                lo.execute();
            }
        } catch (Exception ex) {
            CommonBase.DebugLog("MyProfilePositions", ex);
        }
    }

    /**
     * Called when the screen becomes visible. With _CloseOnLoad set, it clears the flag and
     * navigates to _ActivityReference; otherwise it reloads.
     */
    public void onShow () {
        if (this._CloseOnLoad) {
            this._CloseOnLoad = false;
            if ((this.getActivity() != null) && (this.getActivity().getClass() == SlidingWrapper.class)) {
                ((SlidingWrapper)this.getActivity()).LoadContent (this._ActivityReference);
            }
        } else {
            this.LoadItems();
            // This map load runs beside the list load; the list loader starts a second map load
            // when it finishes.
            AsyncMapImageLoader imgloader = new AsyncMapImageLoader();
            imgloader.execute(this._MapImage);
        }
    }

    public void onHide() {
    }

    public void onFirstShow() {
    }

    /**
     * Builds a BACK-style bar titled nearby_my_locations. getActivity() is dereferenced without a
     * check, so the fragment must be attached.
     */
    public ActionBarSettings GetActionBarSettings () {
        ActionBarSettings abs = null;
        abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getActivity().getResources().getString(R.string.nearby_my_locations), null);
        abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
            @Override
            public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) {
                try {
                    if (b == ActionBarSettings.ActionBarButton.BACK) {
                        // Back goes to the stored reference when non-empty, otherwise closes
                        // through FinishControl; a non-SlidingWrapper host throws
                        // ClassCastException, which the catch logs.
                        if ((_ActivityReference != null) && (!_ActivityReference.equals(""))) {
                            ((SlidingWrapper) getActivity()).LoadContent(_ActivityReference);
                        } else {
                            ((SlidingWrapper) getActivity()).FinishControl();
                        }
                    }
                } catch (Exception ex) {
                    CommonBase.DebugLog("MyProfilePositions", ex);
                }
            }
        });
        return abs;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every lookup below assumes this layout; a missing id throws and the catch logs it,
        // leaving the remaining setup undone.
        _View = inflater.inflate(R.layout.myprofilepositions, container, false);

        try {
            FrameLayout flo_add = (FrameLayout) _View.findViewById(R.id.flo_add);
            flo_add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent (getActivity(), MyProfilePositionAdd.class);
                    // Started through the activity, so the result arrives at the activity with
                    // request code 4321.
                    getActivity().startActivityForResult(i, 4321);
                }
            });
            FrameLayout flo_info = (FrameLayout) _View.findViewById(R.id.flo_info);
            flo_info.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent (getActivity(), WebViewer.class);
                    i.putExtra("url", getActivity().getResources().getString(R.string.nearby_positions_help));
                    getActivity().startActivity(i);
                }
            });
            FrameLayout flo_gps = (FrameLayout) _View.findViewById(R.id.flo_gps);
            flo_gps.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Builds a pseudo position with Id "0" and empty coordinates, the same Id
                    // getView treats as the current-position row.
                    HashMap<String, Object> o = new HashMap<String, Object> ();
                    o.put("name", getActivity().getResources().getString(R.string.nearby_current_position));
                    o.put("geo_lat", "");
                    o.put("geo_lng", "");
                    o.put("city", "");
                    o.put("street","");
                    o.put("selected", "Y");
                    o.put("visible", "Y");
                    o.put("Id", "0");
                    CommonBase.CurrentSync.SelectPosition(o);
                    // The toast only warns when GetLocation reports the "homebase" provider;
                    // selection proceeds either way.
                    if (CommonBase.GetLocation(false).get("provider").toString().equals("homebase")) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.gps_deactivated_using_homebase), Toast.LENGTH_LONG).show();
                    }
                    AppService.NotifyService(8, "");
                    // Redraws rows so the checkbox icons follow the new selection before the
                    // screen is closed.
                    adapter.notifyDataSetChanged();
                    if ((getActivity() != null) && (getActivity().getClass() == SlidingWrapper.class)) {
                        ((SlidingWrapper) getActivity()).FinishControl();
                    }
                }
            });
            LinearLayout l = (LinearLayout) _View.findViewById(R.id.llo_stealth);
            ToggleButton tgl_stealth = (ToggleButton) _View.findViewById(R.id.tgl_stealth);
            tgl_stealth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Without prime and without a stored stealth setting, stealth cannot be turned
                    // on: switching on is reverted and the Goodies screen opens in PRIME mode with
                    // this screen as reference, while switching off just returns.
                    if (!CommonBase.HasPrime() && !CommonBase.AppSettings.getBoolean("settingStealth", false)) {
                        if (!isChecked) {
                            return;
                        }
                        ToggleButton tgl_stealth = (ToggleButton) _View.findViewById(R.id.tgl_stealth);
                        // This re-enters the listener with isChecked false, which returns at the
                        // check above, so it does not loop.
                        tgl_stealth.setChecked(false);
                        HashMap<String, Object> ext = new HashMap<String, Object> ();
                        ext.put("MODE", "PRIME");
                        ext.put("REFERENCE", "MyProfilePositions");
                        if ((getActivity() != null) && (getActivity().getClass() == SlidingWrapper.class)) {
                            ((SlidingWrapper) getActivity()).LoadContent ("Goodies", ext);
                        }
                    } else {
                        // Otherwise the global flag and the stored preference follow the toggle,
                        // committed synchronously.
                        CommonBase.InStealthMode = isChecked;
                        SharedPreferences.Editor ed = CommonBase.AppSettings.edit();
                        ed.putBoolean("settingStealth", isChecked);
                        ed.commit();
                        if (isChecked) {
                            // In stealth mode a placeholder position in the ocean is reported to the server
                            Thread thread = new Thread(new Runnable(){
                                // The network call runs on a separate thread, unlike the branch
                                // below, which calls updateServerPosition on the UI thread.
                                public void run() {
                                    try {
                                        ObderixApi.CurrentPosition("20.0", "-45.0", "North Atlantic Ocean", "");
                                    } catch (Exception ex) {
                                        CommonBase.DebugLog("MyProfilePositions", ex);
                                    }
                                }
                            });
                            thread.start();
                        } else {
                            try {
                                MyLocationManager.updateServerPosition();
                                AppService.NotifyService(21, "");
                            } catch (Exception ex) {
                                CommonBase.DebugLog("MyProfilePositions", ex);
                            }
                        }
                    }
                }});
            // The listener is already attached, so when the stored value differs from the inflated
            // state this fires it, re-saving the setting and, when on, re-sending the stealth
            // position.
            tgl_stealth.setChecked(CommonBase.AppSettings.getBoolean("settingStealth", false));
            this._MapImage = (ImageView) _View.findViewById(R.id.imv_map);
            this.adapter = new ListAdapter(this.getActivity(), _View.getContext());
            this.list_main = (ListView) _View.findViewById(R.id.lst_positions);
            list_main.setAdapter(this.adapter);
            list_main.setClickable(true);
            // Registers the list for a context menu.
            registerForContextMenu(list_main);
        } catch (Exception ex) {
            CommonBase.DebugLog("MyProfilePositions", ex);
        }

        return _View;
    }

    /**
     * Reloads the list for any result, ignoring request and result codes.
     */
    public void onActivityResult(int reqCode, int resCode, Intent intent) {
        LoadItems();
    }

    /**
     * Holds one row's subviews and the position map last bound to it; it is stored as the tag of
     * the row and of each clickable child so listeners read the current position after recycling.
     */
    public class PositionViewHolder extends View {
        public HashMap<String, Object> position;
        public ImageView imgViewChecked;
        public ImageView imgViewRemove;
        public TTFTextView txtViewName;
        public TTFTextView txtViewAddress;
        public FrameLayout floRow;

        public PositionViewHolder(Context context) {
            super(context);
        }
    }

    public class ListAdapter extends BaseAdapter {
        public static final int ACTIVITY_CREATE = 10;
        private Context mContext;
        private Activity activity;
        public int pageSize = 28;
        /**
         * Raw list of position maps; null until the first load, giving a count of 0.
         */
        private ArrayList _PositionList = null;

        public ListAdapter(Activity act, Context c) {
            mContext = c;
            activity = act;
        }

        public int getCount() {
            return (_PositionList != null ? _PositionList.size() : 0);
        }

        /**
         * Replaces the list rather than appending; passing null empties the view.
         */
        public void addList(ArrayList l2) {
            this._PositionList = l2;
            super.notifyDataSetChanged();
        }

        /**
         * Returns the index itself; rows read their data through the holder instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the holder from the tag when a row is recycled, then rebinds its data and every
         * listener, so stale listeners from a previous position are replaced.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            PositionViewHolder view;
            LayoutInflater inflator = activity.getLayoutInflater();
            try {
                if (convertView == null) {
                    view = new PositionViewHolder(this.mContext);

                    // Inflated without a parent, so root layout parameters from the item layout
                    // are not applied.
                    convertView = inflator.inflate(R.layout.positionlistitem, null);

                    view.floRow = (FrameLayout) convertView.findViewById(R.id.row);
                    view.imgViewChecked = (ImageView) convertView.findViewById(R.id.imv_check);
                    view.imgViewRemove = (ImageView) convertView.findViewById(R.id.imv_remove);
                    view.txtViewName = (TTFTextView) convertView.findViewById(R.id.txv_name);
                    view.txtViewAddress = (TTFTextView) convertView.findViewById(R.id.txv_address);

                    convertView.setTag(view);
                    convertView.setClickable(true);
                }
                else {
                    view = (PositionViewHolder) convertView.getTag();
                    convertView.setTag(view);
                }

                // Each element is expected to be a map with "Id", "selected", "name" and "street"
                // values; a missing key throws and is logged below.
                final HashMap<String, Object> pos = (HashMap<String, Object>) this._PositionList.get(position);
                view.position = pos;

                // The Id "0" current-position entry cannot be removed, so its remove icon is
                // hidden but keeps its space.
                if (pos.get("Id").toString().equals("0")) {
                    view.imgViewRemove.setVisibility(View.INVISIBLE);
                } else {
                    view.imgViewRemove.setVisibility(View.VISIBLE);
                    view.imgViewRemove.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            LoadItems();
                        }
                    });
                }
                // Only the exact string "Y" shows the active checkbox.
                if (pos.get("selected").toString().equals("Y") ) {
                    view.imgViewChecked.setImageResource (R.drawable.checkbox_active);
                } else {
                    view.imgViewChecked.setImageResource(R.drawable.checkbox);
                }

                view.floRow.setTag(view);
                // Row, name and checkbox all select the position and go to "PublicWall".
                view.floRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PositionViewHolder v1 = (PositionViewHolder) v.getTag();
                        CommonBase.CurrentSync.SelectPosition(v1.position);
                        if ((getActivity() != null) && (getActivity().getClass() == SlidingWrapper.class)) {
                            ((SlidingWrapper) getActivity()).LoadContent ("PublicWall");
                        }
                    }
                });
                view.txtViewName.setTag(view);
                view.txtViewName.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PositionViewHolder v1 = (PositionViewHolder) v.getTag();
                        CommonBase.CurrentSync.SelectPosition(v1.position);
                        if ((getActivity() != null) && (getActivity().getClass() == SlidingWrapper.class)) {
                            ((SlidingWrapper) getActivity()).LoadContent ("PublicWall");
                        }
                    }
                });
                view.imgViewChecked.setTag(view);
                view.imgViewChecked.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PositionViewHolder v1 = (PositionViewHolder) v.getTag();
                        CommonBase.CurrentSync.SelectPosition(v1.position);
                        if ((getActivity() != null) && (getActivity().getClass() == SlidingWrapper.class)) {
                            ((SlidingWrapper) getActivity()).LoadContent ("PublicWall");
                        }
                    }
                });
                view.imgViewRemove.setTag(view);
                // Replaces the listener set above, since a view keeps one click listener. It
                // switches the selection to the Id "0" entry before removing, then reloads.
                view.imgViewRemove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PositionViewHolder v1 = (PositionViewHolder) v.getTag();
                        HashMap<String, Object> dummyNearby = new HashMap<String, Object>();
                        dummyNearby.put("Id", "0");
                        CommonBase.CurrentSync.SelectPosition(dummyNearby);
                        CommonBase.CurrentSync.RemovePosition(v1.position);
                        LoadItems();
                    }
                });

                // Longer texts are cut for display: a 25-character name has more than 20, so it
                // becomes its first 17 characters plus "...", 20 in all.
                if (pos.get("Id").toString().equals("0")) {
                    view.txtViewName.setText(getActivity().getResources().getString(R.string.nearby_current_position));
                    view.txtViewAddress.setText("");
                    view.txtViewAddress.setVisibility (View.GONE);
                } else {
                    view.txtViewName.setText((pos.get("name").toString().length() > 20) ? pos.get("name").toString().substring(0, 17) + "..." : pos.get("name").toString());
                    view.txtViewAddress.setText((pos.get("street").toString().length() > 20) ? pos.get("street").toString().substring(0, 17) + "..." : pos.get("street").toString());
                    view.txtViewAddress.setVisibility (View.VISIBLE);
                }
            } catch (Exception ex) {
                // Binding errors are logged and the partly bound row is still returned.
                CommonBase.DebugLog(null, ex);
            }
            return convertView;
        }
    }

    /**
     * Fetches positions in the background and shows a progress bar while running.
     */
    public class AsyncListItemLoader extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {
            ArrayList<HashMap<String, Object>> newItems = null;
            try {
                // On failure the result stays null, and addList(null) then empties the list.
                newItems = CommonBase.CurrentSync.GetPositions();
            } catch (Exception ex) {
                CommonBase.DebugLog("MyProfilePositions", ex);
            }
            return (Object) newItems;
        }

        @Override
        protected void onPreExecute() {
            if ((getActivity() != null) && (getActivity().getClass() == SlidingWrapper.class)) {
                ((SlidingWrapper) getActivity()).ShowProgressBar();
            }
            // Also sets the flag when execute is called without LoadItems.
            loading = true;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs outside the try, so the progress bar is hidden and loading cleared only if this
            // succeeds.
            adapter.addList((ArrayList<HashMap<String, Object>>) result);
            try {
                if ((getActivity() != null) && (getActivity().getClass() == SlidingWrapper.class)) {
                    ((SlidingWrapper) getActivity()).HideProgressBar();
                }
                // Refreshes the map after every list load, so a newly selected position is drawn.
                AsyncMapImageLoader imgloader = new AsyncMapImageLoader();
                imgloader.execute(_MapImage);
            } catch (Exception ex) {
                CommonBase.DebugLog("MyProfilePositions", ex);
            }
            loading = false;
        }
    }

    /**
     * Takes the target ImageView as the first execute argument and keeps it for onPostExecute.
     */
    public class AsyncMapImageLoader extends AsyncTask {
        private View imv = null;

        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                imv = (View) arg0[0];
                Bitmap bmOverlay = null;
                int imgWidth = 0, imgHeight = 0;
                // With no location the task returns null and the image is left unchanged.
                Map location = CommonBase.GetLocation(true);
                if (location != null) {
                    String lat = location.get("geo_lat").toString();
                    String lng = location.get("geo_lng").toString();
                    imgWidth = Math.round(CommonBase.DevicePixelWidth);
                    // The map is full device width and 160 display units tall, requested in the
                    // URL and used again for scaling.
                    imgHeight = CommonBase.DisplayPixel(160);
                    InputStream is = ObderixApi.DownloadWebDataToStream("http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=14&size=" + String.valueOf(CommonBase.DevicePixelWidth) + "x" + String.valueOf(CommonBase.DisplayPixel(160)) + "&maptype=roadmap&sensor=false");

                    if (is != null) {
                        Bitmap mBitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
                        // Scaling ensures the bitmap matches the requested size even if the
                        // service returns different dimensions.
                        mBitmap = Bitmap.createScaledBitmap(mBitmap, imgWidth, imgHeight, true);
                        // The overlay is a new ARGB_4444 bitmap; the map, marker and text are
                        // drawn onto it, leaving the decoded map unchanged.
                        bmOverlay = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(bmOverlay);
                        Paint paintCity = new Paint();
                        paintCity.setColor(Color.WHITE);
                        // City text size is 30 times density; at density 2 that is 60 pixels, and
                        // the first line's baseline is 60 + 10 = 70.
                        paintCity.setTextSize(Math.round(30f * CommonBase.DevicePixelDensity));
                        paintCity.setFlags(Paint.ANTI_ALIAS_FLAG);
                        paintCity.setShadowLayer(8, 0, 0, Color.parseColor("#000000"));
                        Paint paintStreet = new Paint();
                        paintStreet.setColor(Color.WHITE);
                        paintStreet.setTextSize(Math.round(20f * CommonBase.DevicePixelDensity));
                        paintStreet.setFlags(Paint.ANTI_ALIAS_FLAG);
                        paintStreet.setShadowLayer(6, 0, 0, Color.parseColor("#000000"));
                        canvas.drawBitmap(mBitmap, 0, 0, null);
                        Bitmap gpsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.proximity_map_gps);
                        // Centers the marker by subtracting half its size from the canvas center.
                        canvas.drawBitmap(gpsBitmap, canvas.getWidth() / 2 - gpsBitmap.getWidth() / 2, canvas.getHeight() / 2 - gpsBitmap.getHeight() / 2, null);
                        // The label depends on provider: "hardware" shows the current-position
                        // string, "homebase" the home city string, and any other provider shows
                        // city and street when present.
                        if (location.get("provider").toString().equals("hardware")) {
                            canvas.drawText(getResources().getString(R.string.nearby_current_position), 10, (Math.round(30f * CommonBase.DevicePixelDensity) + 10), paintCity);
                        } else if (location.get("provider").toString().equals("homebase")) {
                            canvas.drawText(getResources().getString(R.string.home_city), 10, (Math.round(30f * CommonBase.DevicePixelDensity) + 10), paintCity);
                        } else {
                            if (location.get("city") != null) {
                                canvas.drawText(location.get("city").toString(), 10, (Math.round(30f * CommonBase.DevicePixelDensity) + 10), paintCity);
                            }
                            if (location.get("street") != null) {
                                // The street line sits one city-text height lower; at density 2
                                // its baseline is 70 + 60 = 130.
                                canvas.drawText(location.get("street").toString(), 10, (Math.round(30f * CommonBase.DevicePixelDensity) + 10) + (Math.round(30f * CommonBase.DevicePixelDensity)), paintStreet);
                            }
                        }
                    }
                }
                // Null when the download returned no stream.
                return bmOverlay;
            } catch (Exception ex) {
                CommonBase.DebugLog("Obderix -> Community", ex);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only a non-null bitmap is shown, with width matched to the parent and height
            // wrapping the image.
            if (result != null) {
                ((ImageView) imv).setImageBitmap((Bitmap)result);
                ((ImageView) imv).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
