/*
 * Shows the user's interests as collapsible groups of toggle rows and saves each toggle change to
 * the profile. On first show, AsyncInterestsLoader fetches the interest list off the UI thread.
 * Back on the UI thread, it builds one header and box per interest Group inside llo_interests and
 * checks toggles from the comma-separated MyProfile.interests. A toggle click starts an
 * AsyncSetInterest task, which sends the change, reverts the toggle if the profile does not
 * reflect it, and unchecks the other toggles of its RadioGroup through _ToggleButtonGroups.
 * Pressing back runs ExitMe, which syncs the profile, reports the interest count to SlidingWrapper
 * and finishes the control.
 */
package com.fenvebex.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexInterest;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each progress-bar call compares getActivity().getClass() with SlidingWrapper.class by exact
 * class, so a subclass of SlidingWrapper gets no progress bar from these checks.
 */
public class MyProfileInterests extends BaseFragment {

    /**
     * Set by onCreateView; the loader's onPostExecute looks up llo_interests in it, so the view
     * must exist before a loader result is laid out.
     */
    private View _View = null;
    private ArrayList _Interests = null;

    /**
     * Listener for toggle buttons on click event
     */
    private View.OnClickListener toggleClick = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // A fresh task is made per click, because an AsyncTask instance can be executed only
            // once; the clicked view is passed so the task can read the interest stored in its
            // tag.
            MyProfileInterests.AsyncSetInterest x = new MyProfileInterests.AsyncSetInterest();
            x.execute(v);
        }
    };

    /**
     * Maps each non-empty RadioGroup name to the toggles built for it, in build order. The loader
     * fills it and AsyncSetInterest.onPostExecute reads it to uncheck siblings.
     */
    private HashMap<String, ArrayList> _ToggleButtonGroups = null;
    /**
     * Written on the worker thread in doInBackground and on the UI thread in onPostExecute, so
     * both threads share it.
     */
    private boolean _InterestsLoading = false;


    /**
     * No work here; the interest list is loaded only from onFirstShow.
     */
    @Override
    public void onShow()
    {

    }

    @Override
    public void onHide()
    {

    }

    @Override
    public void onFirstShow()
    {
        // Starts the load; its onPreExecute shows the progress bar and its onPostExecute hides it
        // again.
        AsyncInterestsLoader x = new AsyncInterestsLoader();
        x.execute();
    }

    @Override
    public ActionBarSettings GetActionBarSettings()
    {
        // Back-style bar titled from settings_interests_header. Only the BACK button is acted on,
        // and it leaves through ExitMe so the profile is synced before the control closes.
        ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.settings_interests_header));
        abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener()
        {
            @Override
            public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button)
            {
                try
                {

                    if (button == ActionBarSettings.ActionBarButton.BACK)
                    {
                        // Other buttons fall through with no effect; any exception from leaving is
                        // logged instead of propagating into the action bar.
                        ExitMe();
                    }
                }
                catch (Exception ex)
                {
                    CommonBase.DebugLog("MyProfileInterests", ex);
                }
            }
        });
        return abs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to container, because the returned view is attached by the
        // fragment machinery.
        _View = inflater.inflate(R.layout.myprofileinterests, container, false);

        try
        {
            // A new empty map each time the view is created; the next loader build fills it again.
            _ToggleButtonGroups = new HashMap<String, ArrayList>();
        }
        catch (Exception ex)
        {
            CommonBase.DebugLog("MyProfileInterests", ex);
        }

        return _View;
    }

    /**
     * Syncs the profile on a plain thread and passes the number of saved interests to
     * SlidingWrapper.SetControlResult. It then posts the progress-bar hide and FinishControl to
     * the UI thread. The UI step runs even when syncing or reporting throws, because the two try
     * blocks are separate.
     */
    private void ExitMe()
    {
        if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        {
            ((SlidingWrapper) getActivity()).ShowProgressBar();
        }
        // The sync and count run off the UI thread; only the final view changes are posted back.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // The sync runs before the count is read, so the count reflects the profile
                    // after syncing.
                    CommonBase.CurrentSync.SyncProfile();
                    String interests = CommonBase.MyProfile.interests;
                    // The empty string is handled apart because "".split(",") yields one empty
                    // element, not zero. Example: "4,9,12" reports 3 and "" reports 0.
                    if (interests.equals(""))
                    {
                        ((SlidingWrapper)getActivity()).SetControlResult(0, null);
                    }
                    else
                    {
                        ((SlidingWrapper)getActivity()).SetControlResult(interests.split(",").length, null);
                    }
                }
                catch (Exception ex)
                {
                    CommonBase.DebugLog(null, ex);
                }

                try
                {
                    // View changes must run on the UI thread. The progress bar is hidden before
                    // FinishControl closes the control.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                                {
                                    ((SlidingWrapper) getActivity()).HideProgressBar();
                                }
                                if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                                {
                                    ((SlidingWrapper)getActivity()).FinishControl();
                                }
                            }
                            catch (Exception ex)
                            {
                                CommonBase.DebugLog(null, ex);
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    CommonBase.DebugLog(null, ex);
                }
            }
        }).start();
    }

    /**
     * Async class used to load interests for user
     */
    public class AsyncInterestsLoader extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object... params)
        {
            // Stays null unless this run takes the guard and the fetch succeeds; onPostExecute
            // builds nothing for null.
            ArrayList<FenvebexInterest> results = null;
            // A loader that starts while another is still running returns null and builds nothing.
            // The flag is cleared after a non-null result has been laid out, or when fetching fails.
            if (!_InterestsLoading)
            {
                _InterestsLoading = true;
                try
                {
                    // Called with null and false; the returned list goes to onPostExecute
                    // unchanged.
                    results = CommonBase.CurrentSync.GetInterests(null, false);
                }
                catch (Exception ex)
                {
                    CommonBase.DebugLog("MyProfileInterests", ex);
                    _InterestsLoading = false;
                }
            }
            return results;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the bar is visible during the fetch.
            if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
            {
                ((SlidingWrapper) getActivity()).ShowProgressBar();
            }
        }

        /**
         * Interests are laid out in result order: the first interest of a Group creates its
         * header, box and spacer, and later ones of that Group append a row to its box. Example:
         * groups A, B, A give header A with two rows, then header B with one row. The progress bar
         * is hidden whether or not a result arrived.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            //if a result was returned
            if (result != null)
            {
                try
                {
                    //used to create header boxes
                    HashMap<String, View> headers = new HashMap<String, View>();
                    // headers maps each Group to its vertical row box rather than to the header
                    // frame, which is why the append branch casts the stored view to LinearLayout.
                    HashMap<String, ImageView> insideLinearBackgrounds = new HashMap<String, ImageView>();

                    //loop through results
                    String[] userAdded = CommonBase.MyProfile.interests.split(",");
                    // userAdded holds the profile's saved interest ids, split once and reused for
                    // every toggle below.
                    LinearLayout llo_interests = (LinearLayout) _View.findViewById(R.id.llo_interests);
                    // Cleared first so a repeated build does not stack a second copy of every
                    // group.
                    llo_interests.removeAllViews();
                    for (FenvebexInterest interest : (ArrayList<FenvebexInterest>) result)
                    {
                        Object test = insideLinearBackgrounds.get(interest.Group);
                        //if we have a box already created for this group
                        if (headers.containsKey(interest.Group))
                        {
                            // Same row as the new-group branch builds, but appended to the group's
                            // existing box instead of a new one.
                            FrameLayout.LayoutParams flp_inner_box = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            flp_inner_box.setMargins(15, 0, 15, 0);
                            FrameLayout flo_inner_box = new FrameLayout(getActivity());
                            flo_inner_box.setLayoutParams(flp_inner_box);

                            flo_inner_box.setBackgroundResource(R.drawable.box_single_gray);
                            // Vertical padding scales with density while the side margins above
                            // are raw pixels. Math.round(10 * density) gives 15 px at 1.5 and 20
                            // px at 2.0.
                            flo_inner_box.setPadding(0, Math.round(10 * CommonBase.DevicePixelDensity), 0, Math.round(10 * CommonBase.DevicePixelDensity));

                            //create background image
                            FrameLayout.LayoutParams flp_row_bg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            flp_row_bg.gravity = Gravity.CENTER_VERTICAL;

                            ImageView imv_row_bg = new ImageView(getActivity());
                            imv_row_bg.setLayoutParams(flp_row_bg);
                            imv_row_bg.setScaleType(ImageView.ScaleType.FIT_XY);
                            flo_inner_box.addView(imv_row_bg);

                            //add to insideLinearBackgrounds to track last one added
                            insideLinearBackgrounds.put(interest.Group, imv_row_bg);

                            //create row
                            LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp_row.gravity = Gravity.CENTER_VERTICAL;

                            LinearLayout llo_row = new LinearLayout(getActivity());
                            llo_row.setOrientation(LinearLayout.HORIZONTAL);
                            llo_row.setPadding(5, 0, 5, 0);
                            // weightSum 1 with the title's weight 1 gives all spare width to the
                            // title, which pushes the toggle to the row's right edge.
                            llo_row.setWeightSum(1);
                            llo_row.setLayoutParams(llp_row);


                            //toggle button title row
                            LinearLayout.LayoutParams llp_txv_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
                            llp_txv_row.weight = (float)1.0;

                            TTFTextView txv_row = new TTFTextView(getActivity());
                            txv_row.setLayoutParams(llp_txv_row);
                            txv_row.setText(interest.Name);
                            txv_row.setTextColor(Color.BLACK);
                            txv_row.setTextSize(18);

                            LinearLayout.LayoutParams llp_tgl_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp_tgl_row.gravity = Gravity.CENTER_VERTICAL;
                            ToggleButton tgl_row = new ToggleButton(getActivity());
                            tgl_row.setLayoutParams(llp_tgl_row);
                            // The interest is kept in the tag; AsyncSetInterest reads it back to
                            // learn the clicked id and RadioGroup.
                            tgl_row.setTag(interest);
                            // Initial state comes from CommonBase.ArrayContains on the id's string
                            // form and the saved ids in userAdded.
                            tgl_row.setChecked(CommonBase.ArrayContains(String.valueOf(interest.InterestId), userAdded));

                            //Check if we have radio buttons and set listener
                            if (interest.RadioGroup != null && !interest.RadioGroup.equals(""))
                            {
                                String group = interest.RadioGroup;
                                // The first toggle of a RadioGroup creates its list and later ones
                                // append to it, so list order follows result order across all
                                // groups.
                                if (_ToggleButtonGroups.get(group) == null)
                                {
                                    ArrayList<ToggleButton> tgl_group = new ArrayList<ToggleButton>();
                                    tgl_group.add(tgl_row);
                                    _ToggleButtonGroups.put(group, tgl_group);
                                }
                                else
                                {
                                    _ToggleButtonGroups.get(group).add(tgl_row);
                                }
                            }
                            // Every toggle shares toggleClick, so each click starts its own
                            // AsyncSetInterest.
                            tgl_row.setOnClickListener(toggleClick);

                            //populate
                            llo_row.addView(txv_row);
                            llo_row.addView(tgl_row);

                            // The row goes on top of the background image in the frame, because it
                            // is added to the frame after the image.
                            flo_inner_box.addView(llo_row);

                            //add inner box to main LinearLayout
                            String key = interest.Group;
                            ((LinearLayout) headers.get(interest.Group)).addView(flo_inner_box);
                        }
                        else
                        {
                            //create interest header
                            //create box for title of interest
                            FrameLayout flo_box_header = new FrameLayout(getActivity());
                            // Header frame: a dark box holding an image layer, the group title and
                            // a right-aligned down arrow, drawn in that add order.
                            FrameLayout.LayoutParams flp_box_header = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            flp_box_header.setMargins(10, 10, 10, 10);
                            flo_box_header.setBackgroundResource(R.drawable.box_single_graydark);
                            flo_box_header.setPadding(0, Math.round(10 * CommonBase.DevicePixelDensity), 0, Math.round(10 * CommonBase.DevicePixelDensity));
                            flo_box_header.setLayoutParams(flp_box_header);

                            ImageView imv_header = new ImageView(getActivity());
                            imv_header.setTag("image");
                            imv_header.setScaleType(ImageView.ScaleType.FIT_XY);

                            //arrow
                            FrameLayout.LayoutParams flp_imv_arrow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            flp_imv_arrow.rightMargin = Math.round(10 * CommonBase.DevicePixelDensity);
                            flp_imv_arrow.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

                            ImageView imv_arrow = new ImageView(getActivity());
                            imv_arrow.setTag("arrow");
                            imv_arrow.setImageResource(R.drawable.box_arrow_down);
                            imv_arrow.setScaleType(ImageView.ScaleType.FIT_XY);
                            imv_arrow.setLayoutParams(flp_imv_arrow);

                            //header title
                            FrameLayout.LayoutParams flp_header = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            // The 40 raw-pixel right margin keeps the title text away from the
                            // arrow gravity-aligned at the right.
                            flp_header.rightMargin = 40;
                            flp_header.gravity = Gravity.CENTER_VERTICAL;
                            TTFTextView txv_header = new TTFTextView(getActivity());
                            txv_header.setPadding(14, 0, 0, 0);
                            txv_header.setTextSize(18);
                            txv_header.setTextColor(Color.WHITE);
                            txv_header.setText(interest.Group);
                            txv_header.setLayoutParams(flp_header);

                            flo_box_header.addView(imv_header);
                            flo_box_header.addView(txv_header);
                            flo_box_header.addView(imv_arrow);

                            //create vertical inner box
                            LinearLayout.LayoutParams llp_box = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // llo_box holds this group's rows. It is the view stored in headers
                            // and the one handed to CollapsableBox together with the header frame.
                            LinearLayout llo_box = new LinearLayout(getActivity());
                            llo_box.setOrientation(LinearLayout.VERTICAL);
                            llo_box.setLayoutParams(llp_box);


                            // First row of the new group, built the same way as in the append
                            // branch above.
                            FrameLayout.LayoutParams flp_inner_box = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            flp_inner_box.setMargins(15, 0, 15, 0);
                            FrameLayout flo_inner_box = new FrameLayout(getActivity());
                            flo_inner_box.setLayoutParams(flp_inner_box);

                            flo_inner_box.setBackgroundResource(R.drawable.box_single_gray);
                            flo_inner_box.setPadding(0, Math.round(10 * CommonBase.DevicePixelDensity), 0, Math.round(10 * CommonBase.DevicePixelDensity));

                            //create background image
                            FrameLayout.LayoutParams flp_row_bg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            flp_row_bg.gravity = Gravity.CENTER_VERTICAL;

                            ImageView imv_row_bg = new ImageView(getActivity());
                            imv_row_bg.setLayoutParams(flp_row_bg);
                            imv_row_bg.setScaleType(ImageView.ScaleType.FIT_XY);
                            flo_inner_box.addView(imv_row_bg);

                            //add to insideLinearBackgrounds to track last one added
                            insideLinearBackgrounds.put(interest.Group, imv_row_bg);

                            //create row
                            LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp_row.gravity = Gravity.CENTER_VERTICAL;

                            LinearLayout llo_row = new LinearLayout(getActivity());
                            llo_row.setOrientation(LinearLayout.HORIZONTAL);
                            llo_row.setPadding(5, 0, 5, 0);
                            llo_row.setWeightSum(1);
                            llo_row.setLayoutParams(llp_row);

                            //toggle button title row
                            LinearLayout.LayoutParams llp_txv_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
                            llp_txv_row.weight = (float)1.0;

                            TTFTextView txv_row = new TTFTextView(getActivity());
                            txv_row.setLayoutParams(llp_txv_row);
                            txv_row.setText(interest.Name);
                            txv_row.setTextColor(Color.BLACK);
                            txv_row.setTextSize(18);


                            LinearLayout.LayoutParams llp_tgl_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp_tgl_row.gravity = Gravity.CENTER_VERTICAL;
                            ToggleButton tgl_row = new ToggleButton(getActivity());
                            tgl_row.setLayoutParams(llp_tgl_row);
                            tgl_row.setTag(interest);
                            tgl_row.setChecked(CommonBase.ArrayContains(String.valueOf(interest.InterestId), userAdded));

                            //Check if we have radio buttons and set listener
                            if (interest.RadioGroup != null && !interest.RadioGroup.equals(""))
                            {
                                String group = interest.RadioGroup;
                                if (_ToggleButtonGroups.get(group) == null)
                                {
                                    ArrayList<ToggleButton> tgl_group = new ArrayList<ToggleButton>();
                                    tgl_group.add(tgl_row);
                                    _ToggleButtonGroups.put(group, tgl_group);
                                }
                                else
                                {
                                    _ToggleButtonGroups.get(group).add(tgl_row);
                                }
                            }
                            tgl_row.setOnClickListener(toggleClick);

                            llo_row.addView(txv_row);
                            llo_row.addView(tgl_row);

                            flo_inner_box.addView(llo_row);

                            llo_box.addView(flo_inner_box);

                            //add views to main linear layout
                            llo_interests.addView(flo_box_header);
                            // Header, box, then a 10-pixel spacer are appended in order, so each
                            // group's rows sit directly under its own header.
                            llo_interests.addView(llo_box);

                            //add gap
                            FrameLayout flo_space = new FrameLayout(getActivity());
                            FrameLayout.LayoutParams flp_space = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 10);
                            flo_space.setLayoutParams(flp_space);
                            llo_interests.addView(flo_space);

                            //set collapsable box
                            CollapsableBox box = new CollapsableBox(getActivity(), flo_box_header, llo_box, false);

                            //add this header box to list
                            String key = interest.Group;
                            // Registering the box sends later interests with this Group into the
                            // append branch.
                            headers.put(interest.Group, llo_box);

                        }
                    }
                    // Reached only after every row is built, which lets a later loader run pass
                    // the guard.
                    _InterestsLoading = false;
                }
                catch (Exception ex)
                {
                    CommonBase.DebugLog(null, ex);
                }

            }

            try
            {
                // Runs for every outcome, including a null result from a blocked or failed fetch.
                if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                {
                    ((SlidingWrapper) getActivity()).HideProgressBar();
                }
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("MyProfileInterests", ex);
            }
        }

    }

    /**
     * Async class used to set an interest and uncheck the other toggles of its radio group
     */
    public class AsyncSetInterest extends AsyncTask
    {

        /**
         * The clicked toggle, set in doInBackground and used in onPostExecute to revert it or to
         * skip it among its group siblings. It stays null if reading the parameter throws.
         */
        ToggleButton _Tgl = null;

        @Override
        protected Object doInBackground(Object... params)
        {
            Object[] results = null;
            try
            {
                _Tgl = (ToggleButton)params[0];
                FenvebexInterest interest = (FenvebexInterest)_Tgl.getTag();
                // ToggleButton flips its checked state before its click listener runs, so this is
                // the state the user just chose.
                boolean selected = _Tgl.isChecked();

                // rab is true exactly when the interest has a non-empty RadioGroup; it is sent to
                // UpdateProfileInterests together with the id and the new state.
                boolean rab = true;
                if (interest.RadioGroup != null && !interest.RadioGroup.equals(""))
                {
                    rab = true;
                }
                else
                {
                    rab = false;
                }

                CommonBase.CurrentSync.UpdateProfileInterests(String.valueOf(interest.InterestId), selected, rab);
                // The result array is built only after UpdateProfileInterests returns. If the update
                // failed (the profile's interests are as they were) or anything throws first, null is
                // returned and onPostExecute sets the clicked toggle back to its previous state.
                if (CommonBase.ArrayContains(String.valueOf(interest.InterestId), CommonBase.MyProfile.interests.split(",")) != selected)
                    return null;
                // Pairs the interest with the chosen state for onPostExecute to read.
                results = new Object[2];
                results[0] = interest;
                results[1] = selected;
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("MyProfileInterests", ex);
            }

            return results;
        }

        @Override
        protected void onPreExecute()
        {
            if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
            {
                ((SlidingWrapper) getActivity()).ShowProgressBar();
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {

            // Undoes the user's flip when the change did not take. Example: the user checks a
            // toggle, the profile still lacks the id, and the toggle is unchecked again.
            if (result == null && _Tgl != null)
            {
                _Tgl.setChecked(!_Tgl.isChecked());
            }

            try
            {
                // With a null result these casts throw and the catch only logs, so radio siblings
                // are left as they were.
                FenvebexInterest interest = (FenvebexInterest)((Object[])result)[0];
                boolean added = (boolean)((Object[])result)[1];

                // After a save in either direction, every other toggle of the same RadioGroup is
                // unchecked on screen while the clicked one keeps its state.
                if (interest.RadioGroup != null && !interest.RadioGroup.equals(""))
                {
                    ArrayList<ToggleButton> btns = _ToggleButtonGroups.get(interest.RadioGroup);
                    for (ToggleButton btn : btns)
                    {
                        // View does not override equals, so this is an identity test that skips
                        // only the clicked instance.
                        if (!btn.equals(_Tgl))
                        {
                            btn.setChecked(false);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog(null, ex);
            }


            try
            {
                // Paired with onPreExecute and run after the revert and sibling updates, so the
                // bar stays up until the screen matches the saved state.
                if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
                {
                    ((SlidingWrapper) getActivity()).HideProgressBar();
                }
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("MyProfileInterests", ex);
            }
        }

    }


}
