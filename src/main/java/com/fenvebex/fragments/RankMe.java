/*
 * Presents a queue of customer profiles one at a time, posting a score for each through the app
 * service and moving on when the user taps the two score buttons or swipes the photo. Profiles are
 * fetched in batches by a background task that merges them into the shared list, while
 * _CurrentPosition and _MaxPosition track how far the user is and how many entries are loaded.
 * Advancing within two entries of the end triggers the next fetch. An optional age range,
 * persisted in the app settings, narrows server fetches and resets the queue whenever it changes.
 */
package com.fenvebex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class RankMe extends BaseFragment {
	/**
	 * Action code that NotifyMe recognises for passing a navigation reference and a start position
	 * in its Bundle.
	 */
	public static final int ACTION_REFERENCE_UPDATE = 1;
	
	/**
	 * Rebuilt in each ShowProfile pass and reused by the follow-up full-size image load, so both
	 * loads share the same fallback drawable and decoding settings.
	 */
	private DisplayImageOptions _RankmeOptions;
	private View _View = null;
	/**
	 * Profile currently on screen; ShowProfile compares identifiers against it to avoid reloading
	 * the same image and text twice in a row.
	 */
	private FenvebexCustomer _LastProfile = null;
	/**
	 * Loaded queue, indexed by _CurrentPosition; null before the first load and after a filter
	 * change, and entries already passed may be set to null by AsyncLoadNext.
	 */
	private ArrayList<FenvebexCustomer> _Profiles = null;
	private int _CurrentPosition = 0;
	/**
	 * Size of the list built by the last AsyncLoadNext run; zero means nothing has been loaded
	 * yet, which onShow uses to start the first fetch.
	 */
	private int _MaxPosition = 0;
	private FrameLayout _Progress = null;
	private float _TouchX1 = 0;
    private float _TouchX2 = 0;
    /**
     * Minimum horizontal travel in view pixels between touch down and up for the photo touch
     * handler to count a swipe.
     */
    private float _TouchMinDistance = 150;
    /**
     * Screen name the close and back actions return to; set only from NotifyMe.
     */
    private String _ActivityReference = null;
    /**
     * A lower bound below zero means no age filter; both bounds are kept at -1 together when
     * cleared.
     */
    private int _AgeFilterFrom = -1;
    private int _AgeFilterTo = -1;
    private boolean _BackMode = false;
    
    @Override
    public void NotifyMe(int action, Bundle data) {
    	// Any failure here, including a POSITION string that Integer.parseInt rejects, is caught
    	// and only logged.
    	try {
	    	if (action == ACTION_REFERENCE_UPDATE) {
				// References naming this screen or the profile screen are ignored so that
				// returning from a profile does not overwrite the original back target.
				if (data.containsKey("REFERENCE") && !data.getString("REFERENCE").equals("RankMe") && !data.getString("REFERENCE").equals("Profile") ) {
					_ActivityReference = data.get("REFERENCE").toString();
					_BackMode = data.getString("REFERENCE").equals("PublicWall") || data.getString("REFERENCE").equals("CommunityUsers") ? true : false;
					
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).UpdateActionBar(GetActionBarSettings()); 
				}
	    		
				if (data.containsKey("POSITION")) {
					// The filter is reread from settings here because it may have been changed
					// while another screen was active.
					_CurrentPosition = Integer.parseInt(data.getString("POSITION"));
					_AgeFilterFrom = CommonBase.AppSettings.getInt("RankMeFilterMinAge", -1);
					_AgeFilterTo = CommonBase.AppSettings.getInt("RankMeFilterMaxAge", -1);
					if (_AgeFilterFrom >= 0 && getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
						((SlidingWrapper)getActivity()).SetActionBarFilterIcon("RankMe", true, true);
					
					ShowProfile();
				}
	    	}
    	} catch (Exception err) { CommonBase.DebugLog("MyProfilePositions", err); }
    }
    
    /**
     * Fades the view out, swaps in the new bitmap when the fade-out ends, then fades it back in;
     * the second animation starts only from the first one's end callback, so the image never
     * changes while visible.
     */
    private void ImageViewAnimatedChange(ImageView v, final Bitmap new_image) {
	    final Animation anim_out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
	    final Animation anim_in  = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
	    anim_out.setAnimationListener(new Animation.AnimationListener() {
	        @Override public void onAnimationStart(Animation arg0) { }
	        @Override public void onAnimationRepeat(Animation arg0) {}
	        @Override public void onAnimationEnd(Animation arg0) {
	            v.setImageBitmap(new_image);
	            anim_in.setAnimationListener(new Animation.AnimationListener() {
	                @Override public void onAnimationStart(Animation arg0) {}
	                @Override public void onAnimationRepeat(Animation arg0) {}
	                @Override public void onAnimationEnd(Animation arg0) {}
	            });
	            v.startAnimation(anim_in);
	        }
	    });
	    v.startAnimation(anim_out);
	}
	 
    /**
     * Renders the profile at _CurrentPosition: photo, nickname and details, and an activity icon.
     * If the position is past the end of the list, get throws and the catch logs it, so the
     * previous profile stays on screen.
     */
    private void ShowProfile() {
    	try {
	    	if (_View != null) {
	    		FenvebexCustomer profile = _Profiles.get(_CurrentPosition);
	    		// Redraws only when the profile differs by identifier from the last one shown; a
	    		// null entry also forces the redraw path.
	    		if (_LastProfile == null || profile == null || !_LastProfile.identifier.equals(profile.identifier)) {
		    		CommonBase.DebugLog("RankMe", "## RankMe ## - Showing " + String.valueOf(_CurrentPosition));
		    		final ImageView imv = (ImageView)_View.findViewById(R.id.profileimage);
		    		
		    		_RankmeOptions = new DisplayImageOptions.Builder()
		    			.showImageForEmptyUri(R.drawable.noimage)
			    		.showImageOnFail(R.drawable.noimage)
			    		.cacheOnDisc(true)
			    		.considerExifParams(true)
			    		.bitmapConfig(Bitmap.Config.RGB_565)
			    		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			    		.build();
		
		    		// Loads the thumbnail first for a quick display; when it completes, a larger
		    		// variant is requested for the same view, chosen by
		    		// CommonBase.FastConnectionSpeed.
		    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).payload, 0, "imagethumb"), imv, _RankmeOptions, new SimpleImageLoadingListener() {
		    			@Override
		    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		    				((ImageView)view).setImageBitmap(loadedImage);
		    				
		    				// The callback hops to a new thread and straight back to the UI
		    				// thread, so the second displayImage call runs after the current
		    				// callback has returned.
		    				new Thread(new Runnable() {
		    					@Override
		    					public void run() {
		    						try {
		    							getActivity().runOnUiThread(new Runnable() {
		    								@Override
		    								public void run() {
		    									try {
		    										// The view and the profile are looked up again at
		    										// run time, so if the user has advanced meanwhile,
		    										// the larger image requested is for the new
		    										// _CurrentPosition.
		    										ImageView imv = (ImageView)_View.findViewById(R.id.profileimage);
	    											if (CommonBase.FastConnectionSpeed)
	    												CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).payload, 0, "imagefull"), imv, _RankmeOptions);
	    											else
	    												CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).payload, 0, "image"), imv, _RankmeOptions);
		    									} catch (Exception err) { CommonBase.DebugLog("RankMe", err); }
		    								} }); 
		    						} catch (Exception err) { CommonBase.DebugLog("RankMe", err); }
		    					}
		    				}).start();
		    			} });
		    		
		    		// Tags the image view with the displayed profile object.
		    		imv.setTag(_Profiles.get(_CurrentPosition));
		    		
	    			String info = _Profiles.get(_CurrentPosition).nickname;
	    			
	    			if (profile.city != null && !profile.city.equals(""))
	    				info += ", " + profile.city;
	    			
	    			// Second line of details is built as a comma-joined list: for age "25" and a
	    			// nonzero height it becomes "25J, " followed by the GetCountryHeight text;
	    			// values that are null or "0" are left out.
	    			String info2 = "";
	    			
	    			if (profile != null) {
	    				if (profile.age != null && !profile.age.equals("0")) {
				    			info2 += ((info2.length() > 0) ? ", " : "") + (( profile.age != null ) ? String.valueOf(profile.age) + "J" : "");  
	    				}
			    		if (profile != null) {
			    			if (profile.height != null && !profile.height.equals("0"))
			    				info2 += ((info2.length() > 0) ? ", " : "") + (( profile.height != null ) ? CommonBase.GetCountryHeight(profile.height) : "");
			    		}
			    		if (profile.weight != null && !profile.weight.equals("0"))
		    				info2 += ((info2.length() > 0) ? ", " : "") + (( profile.weight != null ) ? CommonBase.GetCountryWeight(profile.weight) : "");
		    		}
	    			
	    			// The two lines are separated by CR LF; when no details are present the second
	    			// line is empty.
	    			info += "\r\n" + info2;
	    			
			    	TextView txv_info = (TextView)_View.findViewById(R.id.txv_info);
			    	txv_info.setText(info);
			    	txv_info.setVisibility(View.VISIBLE);
			    	
			    	ImageView imv_online = (ImageView)_View.findViewById(R.id.imv_online);
		    		if ( profile.lastactivity != null ) {
		    			
		
						// lastactivity is parsed as an ISO-like timestamp without zone,
						// interpreted as UTC so it compares correctly with the device clock.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				        format.setTimeZone(TimeZone.getTimeZone("UTC"));
		    			Date lastActivity = format.parse(profile.lastactivity);;
		    			int lastActiveMinutes = Integer.valueOf(profile.lastactivity_minutes);
		    			// online state by time since last activity: 10 minutes, 1 hour, 1 day
						if (new Date().getTime()-600000L < lastActivity.getTime())
		    				imv_online.setImageResource(R.drawable.profile_ico_4);
						else if (new Date().getTime()-3600000L < lastActivity.getTime())
		    				imv_online.setImageResource(R.drawable.profile_ico_2);
						else if (new Date().getTime()-86400000L < lastActivity.getTime())
		    				imv_online.setImageResource(R.drawable.profile_ico_3);
						else if (new Date().getTime()-360000000L > lastActivity.getTime())	
		    				imv_online.setImageResource(R.drawable.profile_ico_1);
						else 
							imv_online.setImageResource(R.drawable.profile_ico_1);
		    		}
		    		
		    		// Recorded only after a full redraw, so a failure above leaves the old value
		    		// and the next call retries.
		    		_LastProfile = profile;
	    		}
	    	}
    	} catch (Exception err) { CommonBase.DebugLog("RankMe", err); }
    }
    
    /**
     * Sends the score for the current profile (here "3" from the thumb button or "0" from skip and
     * swipe), advances, and redraws.
     */
    private void Next(String result) {
    	try {
			CommonBase.DebugLog("RankMe", "## RankMe ## - Set " + result + " on position " + String.valueOf(_CurrentPosition));

			// Guards against scoring past the end; at the end nothing is sent, but the prefetch
			// check below still runs.
			if (_CurrentPosition < _Profiles.size()) {
				Bundle bundle = new Bundle();
				
				bundle.putString("profile", _Profiles.get(_CurrentPosition).identifier);
				bundle.putString("score", result);
				
				// The service receives the profile identifier and score in a Bundle under the
				// fixed action code 28.
				AppService.NotifyService(28, bundle);
				
				_CurrentPosition++;
				ShowProfile();
			}
			
			// Prefetches when fewer than two entries remain: with _MaxPosition 10, position 8
			// gives 10 > 10, no fetch, while position 9 gives 11 > 10 and starts one.
			if (( _CurrentPosition + 2 ) > _MaxPosition) {
				AsyncLoadNext a = new AsyncLoadNext();
				a.execute();
			}
		} catch (Exception err) { CommonBase.DebugLog("RankMe", err); }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.rankme, container, false);
		
		_Progress = (FrameLayout)_View.findViewById(R.id.flo_progress);
		
		// Filter bounds are restored from settings at view creation so they survive restarts.
		_AgeFilterFrom = CommonBase.AppSettings.getInt("RankMeFilterMinAge", -1);
		_AgeFilterTo = CommonBase.AppSettings.getInt("RankMeFilterMaxAge", -1);
		
		FrameLayout flo_thumb = (FrameLayout)_View.findViewById(R.id.flo_thumb);
		flo_thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Next("3");
			} });
		
		FrameLayout flo_skip = (FrameLayout)_View.findViewById(R.id.flo_skip);
		flo_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Next("0");
			} });
		
		FrameLayout flo_profile = (FrameLayout)_View.findViewById(R.id.flo_profile);
		flo_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FenvebexCustomer profile = _Profiles.get(_CurrentPosition);
					if (profile != null) {
						Intent intent = new Intent(getActivity(), ProfileHost.class);
						intent.putExtra("REFERENCE", getActivity().getLocalClassName());
						intent.putExtra("profileId", profile.identifier);
						intent.putExtra("position", "0");
						intent.putExtra("source", "none");
						
						getActivity().startActivity(intent);
					}
				} catch (Exception err) { CommonBase.DebugLog("RankMe", err); }
			} });
		
		final ImageView imv = (ImageView)_View.findViewById(R.id.profileimage);
        // The handler consumes every event it sees, returning true, so the view keeps receiving
        // the gesture through to ACTION_UP.
        imv.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		switch (event.getAction()) {
	        		case MotionEvent.ACTION_DOWN:
	        			_TouchX1 = event.getX();
	        			break;
	        		case MotionEvent.ACTION_UP:
	        			_TouchX2 = event.getX();
	
	        			// a horizontal swipe skips the profile
	        			float deltaX = _TouchX1 - _TouchX2;
	    				// Either direction counts: a 200 px move left or right exceeds the 150 px
	    				// threshold and skips, while a 100 px move is ignored.
	    				if (Math.abs(deltaX) > _TouchMinDistance) {
	    					Next("0");    					
	    				}
	    	        	break;
        		}
        		return true;
        		}
        });
    
        return _View; }
	
	@Override
	public void onFirstShow() {
		// Side sliding is disabled while this screen is shown, presumably so horizontal swipes on
		// the photo reach the touch handler; onHide turns it back on.
		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			((SlidingWrapper)getActivity()).DisableSlide();
	}
	
	@Override
	public void onShow() {
		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			((SlidingWrapper)getActivity()).DisableSlide();
		
    	// Starts the first fetch only when nothing has been loaded; later loads come from the
    	// near-end check in Next and the task callbacks.
    	if (_MaxPosition <= 0) {
			AsyncLoadNext a = new AsyncLoadNext();
			a.execute();
    	}
	}
	
	@Override
	public void onHide() {
		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			((SlidingWrapper)getActivity()).EnableSlide();
		 
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings() {
        // Builds the action bar with a close button on the left and filter and highlights buttons
        // on the right, plus listeners for the hardware back key and the bar buttons.
        ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.rankme_title), null);
        abs.LeftButton = ActionBarSettings.ActionBarButton.TXTCLOSE;
        abs.RightButtons = new ArrayList<ActionBarSettings.ActionBarButton>();
			abs.RightButtons.add(ActionBarSettings.ActionBarButton.FILTER);
			abs.RightButtons.add(ActionBarSettings.ActionBarButton.HIGHLIGHTS);
			
        // Hardware back closes this control and reloads the stored reference screen with a REFRESH
        // request.
        abs.setHwBackPressListener(new ActionBarSettings.HwBackPressListener() {
			@Override
			public void onHwBackPressed() {
				try {
					((SlidingWrapper)getActivity()).FinishControl();
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DO", "REFRESH");
					((SlidingWrapper)getActivity()).LoadContent(_ActivityReference, params);
				} catch (Exception err) { CommonBase.DebugLog("RankMe", err); }
			}
		});
        abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) {
				try {
					// Close and back behave like hardware back, returning to _ActivityReference
					// with REFRESH.
					if (b == ActionBarSettings.ActionBarButton.TXTCLOSE || b == ActionBarSettings.ActionBarButton.BACK) {
						((SlidingWrapper)getActivity()).FinishControl();
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("DO", "REFRESH");
						
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).LoadContent(_ActivityReference, params);
					} else {
						if (b == ActionBarSettings.ActionBarButton.FILTER || b == ActionBarSettings.ActionBarButton.FILTER_ACTIVE ) {
							// An active filter (lower bound of zero or more) is cleared and the
							// list reloaded; otherwise the dialog opens to set one.
							if (_AgeFilterFrom >= 0) {
								// Clearing writes -1 to memory and settings, resets the queue, and
								// refetches so unfiltered profiles replace the filtered list.
								_AgeFilterFrom = -1;
								_AgeFilterTo = -1;
								
								SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
								editor.putInt("RankMeFilterMinAge", -1);
								editor.putInt("RankMeFilterMaxAge", -1);
								editor.commit();
								
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
									((SlidingWrapper)getActivity()).SetActionBarFilterIcon("RankMe", true, false);
								
								_Profiles = null;
								_CurrentPosition = 0;
								
								AsyncLoadNext a = new AsyncLoadNext();
								a.execute();
							} else {
	      						// The filter is cleared before the dialog opens, so both fields
	      						// start empty and cancelling leaves no filter.
	      						_AgeFilterFrom = -1;
	      						_AgeFilterTo = -1;
	      						
	      						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	      						editor.putInt("RankMeFilterMinAge", -1);
	      						editor.putInt("RankMeFilterMaxAge", -1);
	      						editor.commit();
	      						
	      						LayoutInflater factory = LayoutInflater.from(_View.getContext());
	      						final View textEntryView = factory.inflate(R.layout.dialog_filter, null);
	      	      				final TTFEditText filter_start = (TTFEditText)textEntryView.findViewById(R.id.etx_start);
	      	      				final TTFEditText filter_end = (TTFEditText)textEntryView.findViewById(R.id.etx_end);
	      	      				filter_start.setText((_AgeFilterFrom >= 0) ? String.valueOf(_AgeFilterFrom) : "");
	      	      				filter_end.setText((_AgeFilterTo >= 0) ? String.valueOf(_AgeFilterTo) : "");
	      	      				
	      	      				 new AlertDialog.Builder(_View.getContext())
	      	                     .setTitle(getResources().getString(R.string.filter_age))
	      	                     .setView(textEntryView)
	      	                     .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	      	                         @Override
	      	                         public void onClick(DialogInterface dialog, int whichButton) {
	      	                        	 String start, end;
	      	                        	 
	      	                        	 // Empty fields default to 0 and 99, the range treated
	      	                        	 // below as no filter.
	      	                        	 if (filter_start.getText().toString().equals(""))
	      	                        		 start = "0";
	      	                        	 else
	      	                        		 start = filter_start.getText().toString(); 
	
	      	                        	 if (filter_end.getText().toString().equals(""))
	      	                        		 end = "99";
	      	                        	 else
	      	                        		 end = filter_end.getText().toString();
	
	      	                        	int tmpFrom = Integer.parseInt(start);
	      	                        	int tmpTo = Integer.parseInt(end);
	      	                        	
	      	                        	// Exactly 0 to 99 only marks the icon inactive; the queue
	      	                        	// is kept and nothing is refetched.
	      	                        	if (tmpFrom == 0 && tmpTo == 99) {
	      	                        		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	      	                        			((SlidingWrapper)getActivity()).SetActionBarFilterIcon("RankMe", true, false);
	      	                        	} else {
	      	                        		// A reversed range is swapped, so entering 40 and 20
	      	                        		// stores 20 to 40.
	      	                        		if (tmpFrom > tmpTo) {
	      	                        			int t = tmpTo;
	      	                        			tmpTo = tmpFrom;
	      	                        			tmpFrom = t;
	      	                        		}
	
	      	                        		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	      	                        			((SlidingWrapper)getActivity()).SetActionBarFilterIcon("RankMe", true, true);
	      	                        		
	      	      							_AgeFilterFrom = tmpFrom;
	      	      							_AgeFilterTo = tmpTo;
	      	      							
	      	      							SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	      	      		      				editor.putInt("RankMeFilterMinAge", _AgeFilterFrom);
	      	      		      				editor.putInt("RankMeFilterMaxAge", _AgeFilterTo);
	      	      		      				editor.commit();
	      	      							
	      	      							// Discarding the list makes AsyncLoadNext start a
	      	      							// fresh list, which also bypasses the preloaded
	      	      							// new-user profiles since a filter is now set.
	      	      							_Profiles = null;
	      	      							_CurrentPosition = 0;
	      	      							
	      	      							AsyncLoadNext a = new AsyncLoadNext();
	      	      							a.execute();
	      	                        	}
	      	                         }
	      	                     })
	      	                     .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	      	                         @Override
	      	                         public void onClick(DialogInterface dialog, int whichButton) {
	
	      	                         }
	      	                     })
	      	                     .show();
							} 
						} else {
							// Any other button, such as HIGHLIGHTS, opens the highlights screen
							// and passes this screen as its reference.
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "RankMe");
							if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								((SlidingWrapper)getActivity()).LoadContent("CommunityHighlights", params);
						}
					}
				} catch (Exception err) { CommonBase.DebugLog("RankMe", err); } }
        });
        
		return abs; 
	}

	/**
	 * Maps "one", "two", "three" and "skip" to scores "1", "2", "3" and "0" for the current
	 * profile and posts them with its RankMe_Position; the result is true or false, or null after
	 * an exception.
	 */
	private class AsyncExcecuter extends AsyncTask<Object, Integer, Object> { 
    	@Override
    	protected Object doInBackground(Object... params) {
    		Boolean b = false;
    		try {
	    		if (params[0].toString().equals("one"))
	    			b = ObderixApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "1");
	    		else if (params[0].toString().equals("two"))
	    			b = ObderixApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "2");
	    		else if (params[0].toString().equals("three"))
	    			b = ObderixApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "3");
	    		else if (params[0].toString().equals("skip"))
	    			b = ObderixApi.PostRankMeScore(_Profiles.get(_CurrentPosition).identifier, _Profiles.get(_CurrentPosition).RankMe_Position, "0");
	    		
    		} catch (Exception err) {
    			CommonBase.DebugLog("RankMe", err);
    			b = null;
    		}
    		return b; }

    	@Override
    	protected void onPreExecute() { }
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		try {
    			// After posting, moves to the next profile and applies the same near-end prefetch
    			// rule as Next.
    			++_CurrentPosition;
    			ShowProfile();
    			
    			if (( _CurrentPosition + 2 ) > _MaxPosition) {
    				AsyncLoadNext _AsyncLoadNext = new AsyncLoadNext();
    				_AsyncLoadNext.execute();
    			}
    		} catch (Exception err) { CommonBase.DebugLog(null, err); } }
	}
	
	
	/**
	 * Builds the next version of the queue off the UI thread, then publishes it and redraws on the
	 * UI thread.
	 */
	private class AsyncLoadNext extends AsyncTask<Object, Integer, Object> { 
		/**
		 * Set when the queue was empty at start; it is only written here.
		 */
		private boolean _FirstLoad = false;
		private ArrayList<FenvebexCustomer> _LoadedProfiles = null;
		
    	@Override
    	protected Object doInBackground(Object... params) {
    		try {
    			// The list is read once into a local so the copy below works from one consistent
    			// reference.
    			ArrayList<FenvebexCustomer> current = _Profiles;
    			if (current == null) {
    				_LoadedProfiles = new ArrayList<FenvebexCustomer>();
    				_FirstLoad = true;
    			} else {
    				// Works on a copy so the UI keeps using the old list until onPostExecute swaps
    				// it in; entries before _CurrentPosition-1 are nulled but not removed, so
    				// indices stay valid (at position 5, slots 0 to 3 become null).
    				_LoadedProfiles = new ArrayList<FenvebexCustomer>(current);
    				// release profiles that were already shown
    				for (int i = 0; i < _CurrentPosition-1; ++i)
    					_LoadedProfiles.set(i, null);
    			}
    			
    			int nAdded = 0;
    			
    			// A fresh, unfiltered queue is seeded from CommonBase.NewUserProfiles instead of
    			// the server.
    			if (CommonBase.NewUserProfiles != null && _LoadedProfiles.size() == 0 && _AgeFilterFrom < 0) {
    				_LoadedProfiles.addAll(CommonBase.NewUserProfiles);
    				nAdded = CommonBase.NewUserProfiles.size();
    			} else {
    				// Requests a batch with the arguments "10" and "0" and the current age bounds,
    				// where -1 means no bound.
    				ArrayList<FenvebexCustomer> profiles = ObderixApi.GetLatestProfiles("10","0", _AgeFilterFrom, _AgeFilterTo);
    				CommonBase.DebugLog("RankMe", "## RankMe ## - Got " + String.valueOf(profiles.size()) + " profiles from server");
    				
	    			for (FenvebexCustomer c : profiles) {
	    				if (_LoadedProfiles == null || _LoadedProfiles.size() == 0) {
	    					_LoadedProfiles.add(c);
	    					++nAdded;
	    				} else {
	    					boolean exists = false;
	    					for (int i = 0; i < _LoadedProfiles.size(); ++i) {
	    						// Duplicates are matched by identifier against non-null slots
	    						// only, so a nulled slot never blocks an incoming profile.
	    						if (_LoadedProfiles.get(i) != null && _LoadedProfiles.get(i).identifier.equals(c.identifier)) {
	    							exists = true;
	    							break;
	    						}
	    					}
	    					if (!exists) {
	    						_LoadedProfiles.add(c);
	    						++nAdded;
	    					}
	    				}
	    			}
    			}
    			
    			CommonBase.DebugLog("RankMe", "## RankMe ## - Added " + String.valueOf(nAdded) + " profiles");
    			
    			// Set on the background thread, before the new list is published in onPostExecute.
    			_MaxPosition = _LoadedProfiles.size();

	    		
	    		return nAdded;
    			
    		} catch (Exception err) {
    			CommonBase.DebugLog("RankMe", err);
    		} 
    		// Null signals a failed load; onPostExecute then keeps the previous list unless a new
    		// one was already built.
    		return null; }

    	@Override
    	protected void onPreExecute() {
    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
    			((SlidingWrapper)getActivity()).ShowProgressBar();
    	}
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		try {
    			// The built list replaces the shared one even when nothing new was added.
    			if (_LoadedProfiles != null)
    				_Profiles = _LoadedProfiles;
    			FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
    			// The empty notice hides when profiles were added and shows only when the user has
    			// already passed every loaded entry.
    			if (result != null && (Integer)result > 0)
    				flo_empty.setVisibility(View.GONE);
    			else if (_CurrentPosition >= _Profiles.size())
    				flo_empty.setVisibility(View.VISIBLE);
    			
    			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
    				((SlidingWrapper)getActivity()).HideProgressBar();
        		
    			// Restores the active filter icon after the load in case the action bar was
    			// rebuilt.
    			if (_AgeFilterFrom >= 0 && getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
    				((SlidingWrapper)getActivity()).SetActionBarFilterIcon("RankMe", true, true);
    			
    			// Redraws in case the current position now points to a newly loaded profile; an
    			// unchanged profile is skipped by the identifier check.
    			ShowProfile();
    			
    		} catch (Exception err) { CommonBase.DebugLog(null, err); } }
	}
}
