/*
 * Shows the profiles that liked one message, in a list backed by a grid adapter. The message id
 * from the constructor is passed to a background loader, which fetches a profile list, and
 * onPostExecute hands that list to the adapter on the UI thread. The loading flag stops loads from
 * overlapping: LoadItems sets it, and onPostExecute clears it on both the success path and the
 * failure path. An empty-state frame is shown only when no likers come back and the user's profile
 * payload is non-empty.
 */
package com.fenvebex.fragments;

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

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;

public class MessageLikes extends BaseFragment {
    private static int ROWHEIGHT = 120;
    private View _View;
    private ListView list_main;
    private ProximityGridAdapter userAdapter;
    /**
     * Stays true from LoadItems until onPostExecute runs. While it or _NoMoreItems is true,
     * LoadItems starts nothing.
     */
    private boolean loading = false;
    private boolean _NoMoreItems = false;
    private HashMap<String, Object> _Message = null;
	/**
	 * Set only by the one-argument constructor. With the no-argument constructor it stays null,
	 * params[0].toString() throws in doInBackground, and the catch turns that into false.
	 */
	private String _MessageId = null;
    /**
     * Written on the background thread and read in onPostExecute, which runs after it. It keeps
     * the last list that loaded successfully.
     */
    private ProfileListObject _Profiles;
    
    public MessageLikes()
    {
    }

    public MessageLikes(HashMap<String, Object> Message)
    {
        // The map must contain "messageId". If it does not, get returns null and toString throws
        // inside the constructor.
        _MessageId = Message.get("messageId").toString();
    }
        
    @Override
    public void onShow() {
    	// Each show reloads the likers unless a load is already running.
    	LoadItems();
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onFirstShow() {
        // Only the first show brings up the full progress bar. The loader's onPostExecute hides
        // it.
        if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
            ((SlidingWrapper)getActivity()).ShowProgressBar();
        }

        LoadItems();
    }
    

    @Override
    public ActionBarSettings GetActionBarSettings() {
        return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.likers_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _View = inflater.inflate(R.layout.messagelikes, container, false);

        try {
        	ImageView imv_addpictures = (ImageView) _View.findViewById(R.id.imv_addpictures);
        	
        	if (imv_addpictures != null){
        		imv_addpictures.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Intent intent = new Intent(getActivity(), MyProfileImagesGrid.class);
    					startActivity(intent);
    				}
        		});	
        	}
        	
        	// CommonBase.ProximityColumnCount is also passed to FillProfilesList in the loader.
        	userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), 
        			CommonBase.ProximityRowHeight,
        			CommonBase.ProximityColumnCount, 6);

            list_main = (ListView) _View.findViewById(R.id.profileslistview);
            // Child views get focus first, and the list takes focus only if none of them accepts
            // it.
            list_main.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

            LinearLayout llp = new LinearLayout(_View.getContext());
            AbsListView.LayoutParams llpP = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            llp.setWeightSum(10);
            llp.setLayoutParams(llpP);

            list_main.setAdapter(userAdapter);
        }
        catch (Exception ex) {
            CommonBase.DebugLog("ProfileFollowers", ex);
        }

        return _View;
    }
    
    private void LoadItems(){
    			
    	try{
    		if (!loading && !_NoMoreItems)
    		{
    			// The flag is set before execute, so calls that arrive while the task is pending
    			// or running are ignored.
    			loading = true;
    			CommonBase.DebugLog("Obderix -> MessageLikes","LoadItems");
    			AsyncGridItemLoader GridItemLoader = new AsyncGridItemLoader();
    			GridItemLoader.execute(_MessageId);	
    		}
		}catch(Exception ex){
			CommonBase.DebugLog(null,ex);
		}    
    }
    
    
    public class AsyncGridItemLoader extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			Boolean b;
			try {
				ProfileListObject tmpData = new ProfileListObject();
				
				tmpData = CommonBase.CurrentSync.FillProfilesList(false, 9, "messagelikes", null, params[0].toString(), true, true, false, false, tmpData, CommonBase.ProximityColumnCount);
				
				// FillProfilesList answers null when the load fails; the shown likers stay.
				if (tmpData != null) _Profiles = tmpData;
				
				// The result is true only when a list came back. onPostExecute reads false as a
				// failed load.
				b = tmpData != null;
				return b;
			} catch (Exception e) {
				CommonBase.DebugLog("MessagesLikes",e);
				b = false;
				return b;
			}
		}

	    @Override
	    protected void onPreExecute() {
	    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
			}
	    	
	    	loading = true;
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	    	try{
				// Hides both the full progress bar shown in onFirstShow and the action-bar one
				// shown in onPreExecute.
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
					((SlidingWrapper)getActivity()).HideProgressBar();
				}
	    		
	    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
	                ((SlidingWrapper)getActivity()).HideActionBarProgressBar();
	            }
	    		
	    		// On failure the flag is cleared so a later show can retry, and the adapter keeps
	    		// what it was showing.
	    		if (Boolean.FALSE.equals(result)) {
	    			loading = false;
	    			((ProgressBar)_View.findViewById(R.id.rightProgressBar)).setVisibility(View.INVISIBLE);
	    			return;
	    		}
	    		
	    		userAdapter.SetLocalList(_Profiles);
		        userAdapter.notifyDataSetChanged();
				
		        loading = false;
			    
			    // Zero likers with a non-null, non-empty payload shows flo_empty. Zero likers with
			    // a null or empty payload hides it, and any likers hide it too.
			    if (_Profiles.ProfileCount==0)
			    {
			    	if (CommonBase.MyProfile.payload!=null && !CommonBase.MyProfile.payload.equals("")){
			    		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
			    	}
			    	else{
			    		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
			    	}
			    }
			    else{
			    	((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
			    }
			    
			    ((ProgressBar)_View.findViewById(R.id.rightProgressBar)).setVisibility(View.INVISIBLE);
			    
		    }catch(Exception ex){
		    	CommonBase.DebugLog("Visitors",ex);
		    }    	
			
	    }
	}
}
