/*
 * Shows follower profiles in a list backed by ProximityGridAdapter, loaded by AsyncGridItemLoader
 * into the shared CommonBase.FollowerData. LoadItems starts a load on first show and on every
 * later show, and the loading flag keeps loads from overlapping. A load first needs a location
 * from CommonBase.GetLocation. Without one, the task returns -99 and onPostExecute opens Homebase
 * for a result; onActivityResult reloads when Homebase returns RESULT_OK. After a load,
 * onPostExecute chooses among the overlay frames flo_empty_no_image, flo_disabled and flo_empty
 * from the profile count, the profile payload and the settingShowVisitors setting.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenvebex.activities.Homebase;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.Map;

public class ProfileFollowers extends BaseFragment {
	// Global vars //
	 private static final int ACTION_HOMEBASE = 2;
	 private static final int INTENT_DEMO_PROFILE = 5;
	 
	// Listview //
	private ListView list_main;

	private static int ROWHEIGHT = 120;
	/**
	 * Set while a load is pending and cleared in each result branch of onPostExecute, so repeated
	 * onShow calls start at most one task at a time.
	 */
	private boolean loading = false;
	private boolean _NoMoreItems = false;
	private String _ProfileId = null;
	private boolean waitingForHomebase = false;
	/**
	 * Last location from CommonBase.GetLocation(true); null means the load stops with -99 before
	 * any profile fetch.
	 */
	private Map _LoadedLocation = null;
	private View _View;

	private ProximityGridAdapter userAdapter;
	
    @Override
    public void onShow() {
    	// Called on each show, so returning to the screen refreshes the list unless a load is
    	// already running.
    	LoadItems();
    }
    
    @Override
    public void onHide() {

    }

    @Override
    public void onFirstShow() {
    	LoadItems();
    }
    
	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT,getResources().getString(R.string.nearby_add));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		_View = inflater.inflate(R.layout.profilefollowers, container, false);
	
		try {

			// Add Images //
			ImageView imv_addpictures = (ImageView)_View.findViewById(R.id.imv_addpictures);
			if (imv_addpictures != null) {
				imv_addpictures.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(getActivity(),MyProfileImagesGrid.class);
						startActivity(intent);
					}
				});
			}
			
			// This adapter uses CommonBase's row height and column count, and it is the one that
			// receives data in onPostExecute via SetLocalList.
			userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight,CommonBase.ProximityColumnCount, 2);
	
			// Add data to listview //
			list_main = (ListView)_View.findViewById(R.id.profileslistview);
			// Lets focusable views inside rows take focus before the list itself does.
			list_main.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			
			LinearLayout llp = new LinearLayout(_View.getContext());
	        AbsListView.LayoutParams llpP = new AbsListView.LayoutParams (AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	        
	        llp.setWeightSum((float)10.0);
	        llp.setLayoutParams(llpP);
	        list_main.setAdapter(userAdapter);
	        
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileFollowers", e);
		}
        
        return _View;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only results from Homebase are handled: RESULT_OK retries the load, a result code of
			// -2 calls FinishControl on the host, and any other code, such as RESULT_CANCELED,
			// changes nothing.
			if (requestCode == ACTION_HOMEBASE) {
				if (resultCode == Activity.RESULT_OK) {
					LoadItems();
				} else { // failed
					if (resultCode == -2) {
				    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				    		((SlidingWrapper)getActivity()).FinishControl();
				    	}
					}
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	private void LoadItems() {
		AsyncGridItemLoader async;
		try {
			// Skips the call while a load is running or once _NoMoreItems is set.
			if (!loading && !_NoMoreItems) {

				loading = true;
				
		    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
		    		((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
		    	}
				
				CommonBase.DebugLog("Obderix -> Visitor", "LoadMoreItems");

				async = new AsyncGridItemLoader();
				async.execute();
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public class AsyncGridItemLoader extends AsyncTask {
	    protected Object doInBackground(Object... params) {
	    	try	{
	   
	   			ProfileListObject tmpData = new ProfileListObject();
	   			_LoadedLocation = CommonBase.GetLocation(true);
	   			if (_LoadedLocation == null) {
	   				return -99;
	   			} else {
					// Writes the result into the static CommonBase.FollowerData, which
					// onPostExecute reads back instead of using the task's return value.
					CommonBase.FollowerData = CommonBase.CurrentSync.FillProfilesList(false, 9, "follow", null, _ProfileId, true, true, false, false, tmpData, CommonBase.ProximityColumnCount);
	   			}
	   		
	   			// Return values are true after a fetch, -99 with no location and false on any
	   			// exception; onPostExecute tells these three apart.
	   			return true;
	   			
	        } catch (Exception ex) {
	        	CommonBase.DebugLog("ProfileFollowers", ex);
	        	return false;
	        }
	    }
	
		protected void onPreExecute() {
	    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
	    		((SlidingWrapper)getActivity()).HideActionBarProgressBar();
	    	}
	    	
	    	loading = true;
		}
	
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object success) {
	    	try	{
	    		
		    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
		    		((SlidingWrapper)getActivity()).HideProgressBar();
		    	}
		    	
	    		// Boolean.FALSE.equals handles every result kind, so only the exception case stops
	    		// here; an Integer -99 or true does not match.
	    		if (Boolean.FALSE.equals(success)) {
	    			loading = false;
	    			ProgressBar rightProgressBar = (ProgressBar)_View.findViewById(R.id.rightProgressBar);
	    			rightProgressBar.setVisibility(ProgressBar.INVISIBLE);
	    			return;
	    		}
	    		
	    		// Show empty List //
	    		if ((CommonBase.FollowerData == null || CommonBase.FollowerData.ProfileCount == 0) && (CommonBase.MyProfile.payload == null || CommonBase.MyProfile.payload.equals(""))) {
	    			// This runs before the -99 check, so with no data and an empty payload the
	    			// no-image frame is shown even when Homebase is about to open.
	    			FrameLayout flo_empty_no_image = (FrameLayout)_View.findViewById(R.id.flo_empty_no_image);
	    			flo_empty_no_image.setVisibility(FrameLayout.VISIBLE);
	    		}
	    		
	    		// Check of success flag can only be done when data is already checked for count //
	    		if (success != null && success.getClass().equals(Integer.class) && (Integer)success == -99) {
	    			
		    		// waitingForHomebase is only ever set here, so Homebase is opened at most once
		    		// per fragment instance.
		    		// Loading is cleared so that a RESULT_OK from Homebase can start a new
		    		// LoadItems.
		    		loading = false;
		    		if (!waitingForHomebase) {
		    			waitingForHomebase = true;
		    			Intent intent = new Intent(getActivity(), Homebase.class);
		    			startActivityForResult(intent, ACTION_HOMEBASE);
		    		}
		    		
	    		} else {
	    			// Hands the shared FollowerData to the adapter, then notifies it so the list
	    			// redraws.
	    			userAdapter.SetLocalList(CommonBase.FollowerData);
	    			userAdapter.notifyDataSetChanged();
			        
			        loading = false;
			        
			    	// With no profiles: an empty payload shows flo_empty_no_image, a payload with
			    	// settingShowVisitors present but not "true" shows flo_disabled, and otherwise
			    	// flo_empty is shown; with any profiles all three are hidden.
			    	if (CommonBase.FollowerData.ProfileCount == 0) {
			    		// Show empty list fragment //
			    		
			    		if (CommonBase.MyProfile.payload == null || CommonBase.MyProfile.payload.equals("")) {
			    			FrameLayout flo_empty_no_image = (FrameLayout)_View.findViewById(R.id.flo_empty_no_image);
		
			    			flo_empty_no_image.setVisibility(FrameLayout.VISIBLE);
				    		
				    		View disImage = _View.findViewById(R.id.flo_disabled);
				    		disImage.setVisibility(FrameLayout.GONE);
		
				    		View empImage = _View.findViewById(R.id.flo_empty);
				    		empImage.setVisibility(FrameLayout.GONE);
			    		} else {
			    			// A null Settings_2 or a missing key counts as enabled and falls
			    			// through to the flo_empty branch.
			    			if (CommonBase.Settings_2 != null && CommonBase.Settings_2.get("settingShowVisitors") != null && !CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true")) {
					    		View disImage = _View.findViewById(R.id.flo_disabled);
				    			disImage.setVisibility(FrameLayout.VISIBLE);
				    			// Returning here skips the hide below, so rightProgressBar is hidden first.
				    			ProgressBar rightProgressBar = (ProgressBar)_View.findViewById(R.id.rightProgressBar);
				    			rightProgressBar.setVisibility(ProgressBar.INVISIBLE);
				    			return;
				    		} else {
					    		View disImage = _View.findViewById(R.id.flo_disabled);
					    		disImage.setVisibility(FrameLayout.GONE);
						    		
				    			View empImage = _View.findViewById(R.id.flo_empty);
				    			empImage.setVisibility(FrameLayout.VISIBLE);
				    			FrameLayout flo_empty_no_image = (FrameLayout)_View.findViewById(R.id.flo_empty_no_image);
			    				flo_empty_no_image.setVisibility(FrameLayout.GONE);
			    			}
			    		}
			    	} else {
			    		View disImage = _View.findViewById(R.id.flo_disabled);
			    		disImage.setVisibility(FrameLayout.GONE);
			    		
			    		View empImage = _View.findViewById(R.id.flo_empty);
			    		empImage.setVisibility(FrameLayout.GONE);
			    		
		    			FrameLayout flo_empty_no_image = (FrameLayout)_View.findViewById(R.id.flo_empty_no_image);
	    				flo_empty_no_image.setVisibility(FrameLayout.GONE);
		    		}
	
			        // Every branch that does not return reaches this point, so the right progress
			        // bar is hidden after any completed list update.
			        ProgressBar rightProgressBar = (ProgressBar)_View.findViewById(R.id.rightProgressBar);
			        rightProgressBar.setVisibility(ProgressBar.INVISIBLE);
	    		}
	        }
	        catch (Exception ex) {
	        	CommonBase.DebugLog("Visitors", ex);
	        }
	    }
	}
}
