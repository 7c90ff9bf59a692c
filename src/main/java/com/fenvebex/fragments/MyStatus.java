/*
 * Builds the status picker screen: on first show AsyncStatusLoader fetches the status list off the
 * main thread, and its onPostExecute turns each status map into a white row plus a separator
 * inside llo_statuses. Each row carries its status map as its tag, so a tap hands that map to
 * AsyncSetStatus. AsyncSetStatus calls the server and, on success, records the new id in
 * CommonBase.MyProfile.status_id. Both tasks bracket their work with the SlidingWrapper progress
 * bar. The layout must already be inflated into _View before the loader finishes, because rows are
 * added there.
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the selectable statuses from ObderixApi.GetStatus() as tappable rows. Tapping a row sends
 * that status to the server and then opens CommunityUsers with the "online" filter.
 */
public class MyStatus extends BaseFragment {
	
	/**
	 * Restored from the saved state under ARG_POSITION; it stays -1 when there is no saved state.
	 */
	int mCurrentPosition = -1;
	static final String ARG_POSITION = "position";
	
	private View _View;
	/**
	 * Holds the raw list from ObderixApi.GetStatus(), written by the background thread in
	 * onFirstShow; the visible rows are built from the loader's own result instead.
	 */
	private ArrayList _Statuse = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
		}
		// Kept in _View because both async tasks look up views and the context through it after
		// this method has returned.
		_View = inflater.inflate(R.layout.mystatus, container, false);
		return _View;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onFirstShow() {
		// Rows are built by this task's onPostExecute, which runs on the main thread once the
		// fetch completes.
		AsyncStatusLoader t = new AsyncStatusLoader();
		t.execute();
		
		// A second fetch runs on a plain thread, independent of the loader, and its list is kept
		// in _Statuse.
		new Thread(new Runnable() {
	        public void run() {
	        	try {
	        		_Statuse = ObderixApi.GetStatus();
	        		
	        		ArrayList<CharSequence> _data = new ArrayList<CharSequence>();
	        		
	        		for (Object _item : _Statuse) {
	                	_data.add(((HashMap<String, Object>)_item).get("StatusName").toString());
	        		}
	        		
	        	} catch (Exception ex) {
	        		CommonBase.DebugLog(null, ex);
	        	}
	        	
	        	return;
	        }
		}).start();
	}
	
    @Override
    public void onStart() {
        super.onStart();
    }
    
	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK,getResources().getString(R.string.settings_status));
	}
	
	public class AsyncStatusLoader extends AsyncTask {
	    protected Object doInBackground(Object... params) {
	    	final String TAG = "MyStatus";
	        try	{
	        	 // Returns the list of status maps; any exception yields null, which onPostExecute
	        	 // has to survive.
	        	 return ObderixApi.GetStatus();
	        } 
	        catch (Exception e) {
	        	CommonBase.DebugLog(TAG, e);
	        	return null;
	        }
	    }

		protected void onPreExecute() {
	    	// The exact class check means the progress bar is shown only when the host activity is
	    	// SlidingWrapper itself, not a subclass, and nothing happens once the fragment is
	    	// detached.
	    	if (getActivity()!= null && getActivity().getClass() == SlidingWrapper.class) {
	    		((SlidingWrapper)getActivity()).ShowProgressBar();
	    	}
	    }
		
		
	    /**
	     * Builds one row per status: a checkbox image and the status name, then a separator of
	     * height DisplayPixel(1), so three statuses add six children to llo_statuses.
	     */
	    protected void onPostExecute(Object statuse) {
	    	try {
	    		String VAR_StatusId = "StatusId";
	    		String VAR_StatusName = "StatusName";
		    	LinearLayout llp_box;
	    		LayoutParams llpP_txv_row;
	    		LayoutParams llpP_img_checked;
	    		LayoutParams llpP_flo_sep;
	    		ImageView img_checked;
	    		TextView txv_row;
	    		FrameLayout flo_sep;
		        
	    		// Get status container //
		    	LinearLayout llo_statuses = (LinearLayout)_View.findViewById(R.id.llo_statuses);
		    	
		    	// Build Status Layout //
		    	for(Object oStatus : (ArrayList)statuse) {
		    		
		    		// Each entry must be a map with StatusId and StatusName; a missing key throws,
		    		// is logged by the catch below and stops the remaining rows from being built.
		    		final HashMap<String, Object> status = (HashMap<String, Object>)oStatus;
		    		
		    		llp_box = new LinearLayout(_View.getContext());
		    		llp_box.setBackgroundColor(Color.WHITE);
		    		llp_box.setOrientation(LinearLayout.HORIZONTAL);
		    		llp_box.setPadding(CommonBase.DisplayPixel(10),CommonBase.DisplayPixel(10),CommonBase.DisplayPixel(10),CommonBase.DisplayPixel(10));
		    		// The map is stored as the tag so the click listener can pass the exact status
		    		// to AsyncSetStatus without an index lookup.
		    		llp_box.setTag(status);
		    		llp_box.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
					    	AsyncSetStatus async = new AsyncSetStatus();
					    	async.execute(v.getTag());
						}
					});
		    		
		        	llpP_img_checked = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	llpP_img_checked.gravity = Gravity.CENTER_VERTICAL;
		        	llpP_img_checked.setMargins(CommonBase.DisplayPixel(10),0,CommonBase.DisplayPixel(10),0);  
		        	
		    	    img_checked = new ImageView(_View.getContext());
		    	    img_checked.setLayoutParams(llpP_img_checked);
		    	    // Ids are compared as strings: if MyProfile.status_id is "3" and this status's
		    	    // StatusId is 3, toString gives "3" and the row shows checkbox_active.
		    	    if (!CommonBase.MyProfile.status_id.equals(status.get(VAR_StatusId).toString())) {
		    	    	img_checked.setImageResource(R.drawable.checkbox);
		    	    } else {
		    	    	img_checked.setImageResource(R.drawable.checkbox_active);
		    	    }
		    	    img_checked.setId(1);
		    	    
		        	llpP_txv_row = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	    txv_row = new TextView(_View.getContext());
		    	    txv_row.setLayoutParams(llpP_txv_row);
		    	    txv_row.setText(status.get(VAR_StatusName).toString());
		    	    txv_row.setTextColor(_View.getResources().getColor(R.color.activeText));
		    	    txv_row.setTextSize(18);
			    	llp_box.addView(img_checked);
			    	llp_box.addView(txv_row);
			    	llo_statuses.addView(llp_box);
			    	
		        	llpP_flo_sep = new LayoutParams(LayoutParams.FILL_PARENT, CommonBase.DisplayPixel(1));  
		    	    flo_sep = new FrameLayout(_View.getContext());
		    	    flo_sep.setLayoutParams(llpP_flo_sep);
		    	    flo_sep.setBackgroundColor(_View.getResources().getColor(R.color.defaultBackground));
		    	    llo_statuses.addView(flo_sep);
		    	}
		        
	        } catch (Exception ex) {
	        	CommonBase.DebugLog(null, ex);
	        }
	    	
	    	// Placed after the try/catch so the progress bar is hidden even when the result is
	    	// null or a row fails to build.
	    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
	    		((SlidingWrapper)getActivity()).HideProgressBar();
	    	}
	    }
	}
	
	/**
	 * Sends the tapped status to the server. It returns true only when ObderixApi.SetStatus accepts
	 * it.
	 */
	public class AsyncSetStatus extends AsyncTask {
	    protected Object doInBackground(Object... statuse) {
	    	final String TAG = "MyStatus";
	        try	{
	        	HashMap<String, Object> status = (HashMap<String, Object>)statuse[0];
	        	
	        	// The local profile id changes only after the server accepts the new status, so a
	        	// failed or throwing call leaves MyProfile.status_id as it was.
	        	if (ObderixApi.SetStatus(status.get("StatusId").toString())) {
	        		CommonBase.MyProfile.status_id = status.get("StatusId").toString(); 
	        		return true;
	        	} else {
	        		return false;
	        	}
	        } 
	        catch (Exception e) {
	        	CommonBase.DebugLog(TAG, e);
	        	return false;
	        }
	    }

		protected void onPreExecute() {
	    	if (getActivity()!= null && getActivity().getClass() == SlidingWrapper.class) {
	    		((SlidingWrapper)getActivity()).ShowProgressBar();
	    	}
	    }
		
		
	    /**
	     * Hides the progress bar and then opens CommunityUsers with filter "online" whatever the
	     * returned success value is.
	     */
	    protected void onPostExecute(Object success) {
	    	if (getActivity()!= null && getActivity().getClass() == SlidingWrapper.class) {
	    		((SlidingWrapper)getActivity()).HideProgressBar();
	    	}

	    	HashMap<String, Object> arguments = new HashMap<String, Object>();
	    	arguments.put("filter", "online");
	    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
	    		((SlidingWrapper)getActivity()).LoadContent("CommunityUsers", arguments);
	    	}
	    }
	}
}
