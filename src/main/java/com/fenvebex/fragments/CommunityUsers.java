/*
 * Shows a paged, location-based list of user profiles inside the SlidingWrapper activity, with a
 * header strip of the newest profiles and list footers for "loading more" and for an empty search.
 * onCreateView builds the list, attaches the banner and starts the new-user and position checks;
 * onFirstShow, onShow, the scroll listener, the action-bar buttons, the title pop-up menu and
 * NotifyMe all lead into LoadFirstItems or LoadMoreItems, which start an AsyncGridItemLoader. The
 * loader fetches a page into the shared CommonBase.ProximityData, records the location and filter
 * it used, and on completion sets the empty-state text or opens Homebase when no location is
 * known. The loading flag, the static _LastRefresh and _LoadedLocation, and the saved
 * ACTIVE_PROXIMITY_FILTER preference are the shared state that keeps loads from overlapping and
 * lets AsyncRefreshCheck decide when to reload.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.fenvebex.activities.Homebase;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.ActionBarSettings.ActionBarTitlePressListener;
import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialog.ButtonListener;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment meant to run inside SlidingWrapper: most calls into the host are guarded by
 * getActivity() != null plus an exact class match, so under any other activity they are skipped
 * without error, while TogglePopUp, the new-user thumbnail clicks, the subtitle lookup and the
 * loader's finally block cast to SlidingWrapper directly.
 */
public class CommunityUsers extends BaseFragment {
	
	/**
	 * Message code handled by NotifyMe: the bundle's "filter" string is saved as
	 * ACTIVE_PROXIMITY_FILTER and the list is reloaded from the start.
	 */
	public static final int ACTION_FILTER_UPDATE = 7;
	/**
	 * Message code handled by NotifyMe: the bundle's "REFERENCE" is stored in _ActivityReference
	 * and sets _BackMode.
	 */
	public static final int ACTION_REFERENCE_UPDATE = 8;
	
	private static final int ACTION_FILTER = 1;
	/**
	 * Request code passed to startActivityForResult when the loader finds no location, and matched
	 * in onActivityResult to reload or close the host.
	 */
	private static final int ACTION_HOMEBASE = 2;
	private static final int INTENT_DEMO_PROFILE = 5;
	private static final int ACTION_NEW_POSITION = 6;
	
	private static int ROWHEIGHT = 120;
	/**
	 * Static, so it is shared by every instance of this fragment; set when a load is started, and
	 * AsyncRefreshCheck reloads once it is more than ten minutes old.
	 */
	private static Date _LastRefresh = null;
	private static boolean disableClearFocus = false;
	/**
	 * Static location map (geo_lat, geo_lng, provider) that the last load used; both the loader
	 * and AsyncRefreshCheck compare the current location against it.
	 */
	private static Map _LoadedLocation = null;
	/**
	 * Static holder for the tag map of the view whose context menu was last opened with a non-"0"
	 * Id.
	 */
	private static HashMap<String, Object> _CtxItem = null;
	
	private View _View;
	private ListView list_main;
	private ProximityGridAdapter userAdapter;
	private String _InstanceFilter = null;
	/**
	 * True from the moment a loader's background work starts until its onPostExecute runs; it
	 * blocks scroll paging and unforced loads, and a forced loader polls it until it clears.
	 */
	private boolean loading = false;
	private ProgressDialog _GPSDialog = null;
	private boolean _Paused = false;
	private String _CurrentLoadedPosition = null;
	/**
	 * Status id to label dictionary, filled lazily from CurrentSync on first need by GetStatusText
	 * or the loader.
	 */
	private HashMap<String, String> _Statuse = null;
	/**
	 * Becomes true as soon as any load is started; while it is false AsyncRefreshCheck always asks
	 * for a reload.
	 */
	private boolean _Loaded = false;
	private ImageView _MapImage = null;
	/**
	 * Created on the first title press and reused afterwards, so its menu listeners are built only
	 * once.
	 */
	private PopupWindow _PopUp = null;
	public FrameLayout _FloBanner = null;
	private boolean _BackMode = false;
	private String _ActivityReference = null;
	/**
	 * Value of ACTIVE_PROXIMITY_FILTER read by the last loader run; onShow and AsyncRefreshCheck
	 * compare it with the saved preference to detect a filter change made elsewhere.
	 */
	private String _CurrentProximityFilter = null;
	private boolean _FilterMenuVisible = false;
	private boolean _PositionMenuVisible = false;
	private boolean _BlockTabMenu = false;
	private boolean waitingForHomebase = false;
	/**
	 * Search text handed to the loader as its first parameter; while it is non-empty, scroll
	 * paging is off, and the refresh button and AsyncRefreshCheck set it back to null.
	 */
	private String _Search = null;
	private int ProfileCount = 0;
	private TTFEditText _EtxSearch = null;
	private Button _BtnCancelSearch = null;
	private String _CurrentLocationProvider = null;
	/**
	 * Number of profiles the last page added, computed as ProfileCount after the fetch minus the
	 * count before it; starting at -1 means scroll paging waits for a first page, and 0 stops
	 * paging until a reset load.
	 */
	private int _LastReceivedProfileCount = -1;
	/**
	 * When set, the next loader completion skips its result handling and clears the flag again.
	 */
	private boolean _CancelCurrentTask = false;
	private String _CurrentFilterHash = null;
	private final Handler handler = new Handler();
	private boolean _Waiting = false;
	/**
	 * True until LoadFirstItems starts its load; onShow runs AsyncRefreshCheck only after that, so
	 * the first display does not trigger a second load.
	 */
	private boolean _FirstLoad = true;
	
    /**
     * Returns the label for a status id, loading the dictionary on first use; the result is null
     * when the id is absent or the dictionary lookup throws, since the exception is logged and
     * swallowed.
     */
    private String GetStatusText(String status_id) {
    	String result = null;
    	
    	try {
    		if (_Statuse == null) {
    			_Statuse = CommonBase.CurrentSync.GetStatusDictionary();
    		}
    		
    		result = _Statuse.get(status_id);
    	} catch (Exception ex) {
    		CommonBase.DebugLog(null, ex);
    	}
    	
    	return result;
    }
    
	/**
	 * Starts the first page load: offline, it only hides the progress bar and loading footer;
	 * online, and only when no load is running, it shows the footer and starts a non-reset,
	 * non-forced load for the current search.
	 */
	private void LoadFirstItems() {
		try {
		    
			if (CommonBase.IsOffline) {
		    	
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).HideProgressBar();
					}
				}
				
				// 8888 is the id given to the loading footer in onCreateView; findViewById on the
				// inflated root finds it because the footer is part of the list.
				FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
				flo_footer.setVisibility(View.INVISIBLE);
			} else {
				if (loading != true) {
					_Loaded = true;
					if (_View != null) {
						FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
						flo_footer.setVisibility(View.VISIBLE);
					}
					
					AsyncGridItemLoader fill = new AsyncGridItemLoader();
					// Three parameters, so the loader sees reset=false and no force flag; the
					// second value is passed through as given.
					fill.execute(_Search, true, false);
					// The time is taken when the load is started, not when it ends, so
					// AsyncRefreshCheck's ten-minute window counts from the request.
					_LastRefresh = new Date();
					_FirstLoad = false;
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Starts another page load; reset=true restarts from the first page, clears the list and
	 * scrolls to the top, while force=true starts even during a running load and makes the new
	 * loader wait in the background for the old one. Example: scroll paging calls (false, false),
	 * a filter change (true, false), and the position dialog's YES or a service message 20 call
	 * (true, true).
	 */
	public void LoadMoreItems(boolean reset, boolean force) {
		try {
			if (CommonBase.IsOffline) {
		    	
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).HideProgressBar();
					}
				}
				
				FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
				flo_footer.setVisibility(View.INVISIBLE);
			} else {
				
				FrameLayout flo_footer_no_more = (FrameLayout)_View.findViewById(7777);
				// The "no results" footer is hidden before every new load so a stale message is
				// not shown while the next page arrives.
				flo_footer_no_more.setVisibility(View.GONE);
				
				// Without force, a running load makes this call do nothing at all, including no
				// footer or timestamp change.
				if (loading != true || force == true) {
					_Loaded = true;
					
					// The full-screen progress bar is shown only for a reset; plain paging relies
					// on the loading footer at the list's end.
					if (reset == true) {
						if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper)getActivity()).ShowProgressBar();
							}
						}
					}

					FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
					flo_footer.setVisibility(View.VISIBLE);
					
					AsyncGridItemLoader fill = new AsyncGridItemLoader();
					// Four parameters: search text, an unchanged second value, reset and force,
					// read by the loader as params[0], params[2] and params[3].
					fill.execute(_Search, false, reset, force);
					_LastRefresh = new Date();
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
    		if (requestCode == ACTION_HOMEBASE) {
    			if (resultCode == Activity.RESULT_OK) {
    				LoadMoreItems(true, false);
	    		} else if (resultCode == -2) {
	    			if (getActivity() != null) {
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).FinishControl();
						}
					}
	    		}
    		} 
    	} catch (Exception ex) {
    		CommonBase.DebugLog(null, ex);
    	}
    } 
    
    /**
     * Saves the filter with commit, which writes synchronously, so the loader that reads
     * ACTIVE_PROXIMITY_FILTER in the background already sees the new value; the reload itself is
     * posted to the UI thread.
     */
    private void SetCurrentFilter(final String filter) {
    	try {
    		SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
			editor.putString("ACTIVE_PROXIMITY_FILTER", filter);
			editor.commit();
			
			// getActivity() is used without a null check here, so a detached fragment throws and
			// the catch below only logs it.
			getActivity().runOnUiThread(new Runnable() {	
				public void run() {
					if (getActivity() != null) {
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).ShowProgressBar();
						}
					}
					
					if (getActivity() != null) {
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
						}
					}
					
					// A reset load without force: if a load is running when this runnable
					// executes, nothing is reloaded.
					LoadMoreItems(true, false);
				}
			});
    	} catch (Exception ex) {
    		CommonBase.DebugLog("CommunityUsers", ex);
    	}
    }

    private void SetOnlineFilter(final boolean onlyOnline) {
    	try {
    		SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
			// Stored as "Y" or "N"; the loader's empty-state text reads this key to choose between
			// its online and offline messages.
			editor.putString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", onlyOnline ? "Y" : "N");
			editor.commit();
			
			getActivity().runOnUiThread(new Runnable() {	
				public void run() {
					if (getActivity() != null) {
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).ShowProgressBar();
						}
					}
					
					if (getActivity() != null) {
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
						}
					}
					
					LoadMoreItems(true, false);
				}
			});
    	} catch (Exception ex) {
    		CommonBase.DebugLog("CommunityUsers", ex);
    	}
    }
    
    private void RefreshNavigation() {
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_View = inflater.inflate(R.layout.communityusers, container, false);
    	
    	if (getActivity() != null) {
			if (getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
		}
    	
    	// Banner
    	_FloBanner = (FrameLayout)_View.findViewById(R.id.flo_banner);
    	ImageView imv_banner = (ImageView)_View.findViewById(R.id.imv_banner);
    	// The banner image is registered with the shared banner manager for the user proximity
    	// origin; onShow sets the click listener for it.
    	CommonBase.BannerManager.AttachBannerView(imv_banner, ObderixBannerManager.ProximityOrigin.USER);
    	
    	CommonBase.CurrentSync.GetFilterHash();
    	
    	// Get prime buttons
    	FrameLayout flo_getprime_hits = (FrameLayout)_View.findViewById(R.id.flo_getprime_hits);
    	// Both get-prime panels lead to the same "Goodies" content in the host.
    	flo_getprime_hits.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).LoadContent("Goodies");
					}
				}
			}
		});
    	
    	FrameLayout flo_getprime_followers = (FrameLayout)_View.findViewById(R.id.flo_getprime_followers);
    	flo_getprime_followers.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).LoadContent("Goodies");
					}
				}
			}
		});
    	
		// Row height and column count come from CommonBase, the same column count the loader uses
		// to size each page request.
		userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 1);
		list_main = (ListView)_View.findViewById(R.id.profileslistview);
		// FOCUS_AFTER_DESCENDANTS lets views inside the rows take focus before the list itself
		// does.
		list_main.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); 
		list_main.setDividerHeight(0);
		
		android.widget.AbsListView.LayoutParams llp_flo_footer = null;
		// Loading footer: 30 scaled pixels high, id 8888 so other methods can find it, and GONE
		// until a load makes it visible.
		FrameLayout flo_footer = new FrameLayout(_View.getContext());
		llp_flo_footer = new android.widget.AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30));
		flo_footer.setLayoutParams(llp_flo_footer);
		flo_footer.setId(8888);
		flo_footer.setVisibility(View.GONE);
		
		FrameLayout.LayoutParams llp_llo_footer = null;
		LinearLayout llo_footer = new LinearLayout(_View.getContext());
		llp_llo_footer = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llo_footer.setGravity(Gravity.CENTER);
		llo_footer.setLayoutParams(llp_llo_footer);
		llo_footer.setOrientation(LinearLayout.HORIZONTAL);
		// A weight sum of 10 split 4 to 6 gives the spinner 40 percent of the width and the
		// "loading more" text 60 percent.
		llo_footer.setWeightSum(10);
		
		LinearLayout.LayoutParams llp_pgr = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		llp_pgr.gravity = Gravity.RIGHT;
		llp_pgr.weight = 4;
		ProgressBar pgr_pw2 = new ProgressBar(_View.getContext());
		pgr_pw2.setLayoutParams(llp_pgr);
		llo_footer.addView(pgr_pw2);
		
		LinearLayout.LayoutParams llp_txv_date = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		llp_txv_date.gravity = Gravity.LEFT;
		llp_txv_date.weight = 6;
		TTFTextView txv_footer_date = new TTFTextView(_View.getContext());
		txv_footer_date.setGravity(Gravity.LEFT);
		txv_footer_date.setTextColor(Color.parseColor("#000000"));
		txv_footer_date.setText(R.string.table_footer_loading_more_profiles);
		txv_footer_date.setLayoutParams(llp_txv_date);
		txv_footer_date.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
		llo_footer.addView(txv_footer_date);
		
		flo_footer.addView(llo_footer);
		list_main.addFooterView(flo_footer);
		
		// no more footer
		android.widget.AbsListView.LayoutParams llp_flo_footer_no_more = null;
		// "No results" footer with id 7777; LoadMoreItems hides it before each load and the
		// loader's completion decides whether to show it.
		FrameLayout flo_footer_no_more = new FrameLayout(_View.getContext());
		flo_footer_no_more.setId(7777);
		flo_footer_no_more.setVisibility(View.GONE);
		llp_flo_footer_no_more = new android.widget.AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30));
		flo_footer_no_more.setLayoutParams(llp_flo_footer_no_more);
		
		FrameLayout.LayoutParams llp_txv_under = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_txv_under.gravity = Gravity.CENTER;
		TTFTextView txv_footer_no_more = new TTFTextView(_View.getContext());
		txv_footer_no_more.setGravity(Gravity.CENTER);
		txv_footer_no_more.setText(R.string.community_all_empty);
		txv_footer_no_more.setLayoutParams(llp_txv_under);
		txv_footer_no_more.setTextColor(Color.parseColor("#000000"));
		txv_footer_no_more.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
		flo_footer_no_more.addView(txv_footer_no_more);
		
		list_main.addFooterView(flo_footer_no_more);
		
		// new user list
		AsyncLoadNewUsers al = new AsyncLoadNewUsers();
		// The header strip of new users is fetched in parallel; it is added to the list only when
		// the task completes, after the adapter has been set.
		al.execute();

        AnimationAdapter animAdapter;
        // The swing-in animation adapter wraps the grid adapter and must be told the list via
        // setAbsListView before it is set on the list.
        animAdapter = new SwingBottomInAnimationAdapter(userAdapter);
        
        animAdapter.setAbsListView(list_main);
		list_main.setAdapter(animAdapter);
        
		list_main.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes header and footer views, so the last row plus the footer
                // trigger paging. Example: first visible 10, visible 6, total 17 gives 16 >= 16
                // and 17 >= 7, so a page is requested; under 7 items never pages.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1 && totalItemCount >= 7;
                if (loadMore) {
                    if (loading != true) {
                    	// Paging stops once a page added no profiles, stays off until the first
                    	// page arrives (-1), and is off while a search text is set.
                    	if (_LastReceivedProfileCount > 0) {
	                    	if (_Search == null || _Search.equals("")) {
	                    		LoadMoreItems(false, false);
	                    	}
                    	}
                    }
                }
        }});
		
		AsyncPositionCheck ac = new AsyncPositionCheck();
		// Started without parameters, so the check takes its cold-start branch.
		ac.execute();
		
		return _View;
    }
	
	/**
	 * Three states: showing, so dismiss it; never built, so build it and show it below the title
	 * bar; built but hidden, so show it again. The title arrow's last flag tracks whether the menu
	 * is open.
	 */
	private void TogglePopUp() {
		try {
			
			if (_PopUp != null && _PopUp.isShowing()) {
				_PopUp.dismiss();
				((SlidingWrapper)getActivity()).SetTitleArrow("CommunityUsers", true, false);
			} else if (_PopUp == null) {
			
				// inflate the pop-up menu
				LayoutInflater mInflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null root, so the layout takes its size from the PopupWindow
				// rather than from a parent.
				View layout = mInflater.inflate(R.layout.communityusers_popupmenu, null);
				
				// all
				TextView item_filter_all = (TextView)layout.findViewById(R.id.item_filter_all);
				// Each filter item dismisses the menu, updates the title and filter icon, brings
				// back the list panel in place of the trial panels, and then SetCurrentFilter
				// saves the filter and reloads from the start.
				item_filter_all.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							_PopUp.dismiss();
							
							if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.public_wall_news_title));
								}
							}
							
	    					if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).SetActionBarFilterIcon("CommunityUsers", true, false);
								}
							}
	    					
	    					FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
	    					FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
	    					FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
	    					flo_trial_followers.setVisibility(View.GONE);
	    					flo_trial_hits.setVisibility(View.GONE);
	    					flo_list.setVisibility(View.VISIBLE);
							
							SetCurrentFilter("all");
						} catch (Exception ex) {
							CommonBase.DebugLog("PublicWall", ex);
						}
					}
				});
				
				// follow
				TextView item_filter_follow = (TextView)layout.findViewById(R.id.item_filter_follow);
				item_filter_follow.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							_PopUp.dismiss();
							
							if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.public_wall_follow));
								}
							}
							
	    					if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).SetActionBarFilterIcon("CommunityUsers", false, false);
								}
							}
	    					
	    					FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
	    					FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
	    					FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
	    					
	    					flo_trial_followers.setVisibility(View.GONE);
	    					flo_trial_hits.setVisibility(View.GONE);
	    					flo_list.setVisibility(View.VISIBLE);
	    					
							SetCurrentFilter("follow");
						} catch (Exception ex) {
							CommonBase.DebugLog("PublicWall", ex);
						}
					}
				});
				
				// follow_me
				TextView item_filter_following = (TextView)layout.findViewById(R.id.item_filter_following);
				// Without prime, this item does not apply a filter: it shows the followers trial
				// panel with the follower count instead of the list.
				item_filter_following.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							_PopUp.dismiss();
							
							if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.community_follow_me));
								}
							}
							
	    					if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).SetActionBarFilterIcon("CommunityUsers", false, false);
								}
							}
	    					
	    					FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
	    					FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
	    					FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
							
	    					// Check for prime
	    					if (CommonBase.HasPrime() == false) {
		    					flo_trial_followers.setVisibility(View.VISIBLE);
		    					flo_trial_hits.setVisibility(View.GONE);
		    					flo_list.setVisibility(View.GONE);
		    					
		    					TextView txv_count2_followers = (TextView)_View.findViewById(R.id.txv_count2_followers);
		    					// The cached follower count is shown at once;
		    					// AsyncRefreshMyProfile replaces it with a freshly fetched value
		    					// when it completes.
		    					txv_count2_followers.setText(CommonBase.MyProfile.followCount);
		    					
		    					AsyncRefreshMyProfile cnt = new AsyncRefreshMyProfile();
		    					cnt.execute(txv_count2_followers);
	    					} else {
		    					flo_trial_followers.setVisibility(View.GONE);
		    					flo_trial_hits.setVisibility(View.GONE);
		    					flo_list.setVisibility(View.VISIBLE);
		    					
		    					// With prime, the list stays visible and the "followers" filter is
		    					// saved and loaded.
		    					SetCurrentFilter("followers");
	    					}
						} catch (Exception ex) {
							CommonBase.DebugLog("PublicWall", ex);
						}
					}
				});
				
				// change position
				TextView item_change_position = (TextView)layout.findViewById(R.id.item_change_position);
				// Opens the positions screen in the host; the list is not reloaded here.
				item_change_position.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
						  	_PopUp.dismiss();
							
	    					if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).LoadContent("MyProfilePositions", false, true, null, null);
								}
							}
			  				
						} catch (Exception ex) {
							CommonBase.DebugLog("PublicWall", ex);
						}
					}
				});
				
				// change status
				TextView item_status = (TextView)layout.findViewById(R.id.item_status);
				item_status.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
						  	_PopUp.dismiss();
							
	    					if (getActivity() != null) {
								if (getActivity().getClass() == SlidingWrapper.class) {
									((SlidingWrapper)getActivity()).LoadContent("MyStatus", false, true, null, null);
								}
							}
			  				
						} catch (Exception ex) {
							CommonBase.DebugLog("PublicWall", ex);
						}
					}
				});
				
				// measure(0, 0) measures the layout with unspecified size constraints before it is
				// placed in the window.
				layout.measure(0,0);
				
				_PopUp = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				// A non-null background drawable lets the PopupWindow handle outside touches and
				// the back key on many platform versions.
				_PopUp.setBackgroundDrawable(new BitmapDrawable());
				_PopUp.setOutsideTouchable(true);
				_PopUp.setFocusable(true);
				// Touches outside the menu dismiss it and are consumed, so they do not reach the
				// views underneath.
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
				// Runs however the menu closes, so the title arrow always returns to its closed
				// state.
				_PopUp.setOnDismissListener(new OnDismissListener() {	
					public void onDismiss() {
						((SlidingWrapper)getActivity()).SetTitleArrow("CommunityUsers", true, false);
					}
				});
				
				// Anchored directly beneath the host's title bar without offset.
				_PopUp.showAsDropDown(((SlidingWrapper)getActivity()).GetTitleBar(), 0, 0);
				((SlidingWrapper)getActivity()).SetTitleArrow("CommunityUsers", true, true);
			} else {
				_PopUp.showAsDropDown(((SlidingWrapper)getActivity()).GetTitleBar(), 0, 0);
				((SlidingWrapper)getActivity()).SetTitleArrow("CommunityUsers", true, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Row holder with views for check-in rows; it extends View so it is constructed from a
	 * Context.
	 */
	class CheckinListViewHolder extends View {
		public int lastPosition;
		public TTFTextView checkinDate;
		public TTFTextView checkinTime;
		public ImageView profileimage;
		public ImageView poiimage;
		public TTFTextView profilename;
		public TTFTextView poiName;
		public TTFTextView poiLocation;
		public TTFTextView poiDistance;
		
		public CheckinListViewHolder(Context context) {
			super(context);
		}
	}
    
	@Override
    public void onShow() {
    	try {
    		CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));
    		
    		if (_CurrentProximityFilter != null) {
    			// A changed filter will be picked up by the refresh check below, so the progress
    			// bar is shown in advance for that reload.
    			if (!_CurrentProximityFilter.equals(CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter))) {
    				if (getActivity() != null) {
						if (getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).ShowProgressBar();
						}
					}
    			}
    		}
    		
	    	// Only "all", "follow" and "followers" change the title here; other filter values keep
	    	// the current title.
	    	if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals("all")) {
	    		if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.public_wall_news_title));
					}
				}
	    	} else if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals("follow")) {
	    		if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.public_wall_follow));
					}
				}
	    	} else if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals("followers")) {
	    		if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.community_follow_me));
					}
				}
	    	}
	    	
	    	// check for empty profile list
    		if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", "").equals("custom")
					&& (CommonBase.ProximityData == null || CommonBase.ProximityData.Items.size() == 0)) {
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.public_wall_news_title));
					}
				}
				
				if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).SetActionBarFilterIcon("CommunityUsers", true, false);
					}
				}
				
				FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
				FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
				FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
				flo_trial_followers.setVisibility(View.GONE);
				flo_trial_hits.setVisibility(View.GONE);
				flo_list.setVisibility(View.VISIBLE);
				// SetCurrentFilter posts a reset load to the UI queue, while the forced call below
				// starts one at once; when the posted one runs it is skipped if loading is already
				// true.
				SetCurrentFilter("all");
				LoadMoreItems(true, true);
    		} else {
    			// check for needed refresh only after the first load
    			if (_FirstLoad != true) {
	    			AsyncRefreshCheck ac = new AsyncRefreshCheck();
	    			ac.execute();
    			}
    		}
	    	
    		RefreshNavigation();
    	} catch (Exception ex) {
    		CommonBase.DebugLog("CommunityUsers", ex);
    	} 
    }
	
	@Override
    public void onHide() {
		try {
			CommonBase.BannerManager.setOnBannerClickListener(null);
		} catch (Exception ex) {
    		CommonBase.DebugLog("CommunityUsers", ex);
    	} 
    }
	
    @Override
    public void onFirstShow() {
    	_FirstLoad = true;
    	LoadFirstItems();
    	
    	AsyncTooltipCheck tt = new AsyncTooltipCheck();
		tt.execute(getActivity(), "communityusers");
    }
    
    @Override
    public void NotifyMe(int what, Bundle data) {
		try {
			if (what == 20) {
				CommonBase.DebugLog("CommunityUsers", "GPS Ranking set Message from Service - " + CommonBase.GetLocation(false).get("ranking").toString());
				
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						LoadMoreItems(true, true);
					}
				});
			} else if (what == ACTION_REFERENCE_UPDATE) {
				if (data.containsKey("REFERENCE")) {
					// _BackMode is true only when the reference is "PublicWall"; the stored
					// reference is later passed to CommunityFilter as its REFERENCE.
					_BackMode = data.getString("REFERENCE").equals("PublicWall");
					_ActivityReference = data.getString("REFERENCE");
					
					if (data.containsKey("CancelSearch")) {
						data.getString("CancelSearch").equals("Y");
					}
				} 
			} else if (what == ACTION_FILTER_UPDATE){
				// set filter and refresh
				final String newFilter = data.getString("filter");
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putString("ACTIVE_PROXIMITY_FILTER", newFilter);
				// commit writes synchronously, so the loader started below reads the new filter.
				editor.commit();
				
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
                    	if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper)getActivity()).ShowProgressBar();
							}
						}
                    	
                    	if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
							}
						}
            			
            			// Display filter on actionbar
            			if (getActivity() != null) {
    						if (getActivity().getClass() == SlidingWrapper.class) {
    							((SlidingWrapper)getActivity()).SetActionBarFilterIcon("CommunityUsers", true, true);
    						}
    					}
            			
            			LoadMoreItems(true, false);
            			RefreshNavigation();
					}
				});
			}
		} catch (Exception ex) {
    		CommonBase.DebugLog("CommunityUsers", ex);
		}
    }
    
	/**
	 * Runnable for a background thread: it sleeps three seconds, then on the UI thread shows the
	 * loading footer and starts a reset load with the constructor argument as search text; the
	 * sleep must not run on the UI thread.
	 */
	public class ReloadThread implements Runnable {
		private Object Arg = null;
		
		public ReloadThread(Object parameter) {
			Arg = parameter;
		}
		
		public void run() {	
	 		try {
				Thread.sleep(3000);
					
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
						flo_footer.setVisibility(View.VISIBLE);
						
						AsyncGridItemLoader fill = new AsyncGridItemLoader();
						fill.execute(Arg, false, true);
					}
				});
	 		} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
    	}
	}
	
    /**
     * Decides in the background whether the list should be reloaded; the first matching rule wins
     * in this order: never loaded, filter changed, pending search, refresh blocked, ten minutes
     * elapsed, location provider changed, moved too far. Any exception yields false.
     */
    public class AsyncRefreshCheck extends AsyncTask {
    	
    	/**
    	 * Text of the decision, written to the debug log and kept for inspection.
    	 */
    	String reason = "";
    	
    	@Override
		protected Object doInBackground(Object... params) {
    		try {
    			// check for forced by data refresh from server (sync)
        		if (_Loaded == false) {
        			reason = "REFRESH CAUSE OF _Loaded=" + (_Loaded ? "Y" : "N");
        			CommonBase.DebugLog("CommunityUsers", reason);
        			return true;
        		}
        		
        		// check for filter change
        		if (_CurrentProximityFilter == null|| !_CurrentProximityFilter.equals(CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter))) {
        			reason = "REFRESH CAUSE OF _CurrentProximityFilter changed from " + _CurrentProximityFilter + " to " + (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter));
        			CommonBase.DebugLog("CommunityUsers", reason);
        			return true;	
        		}
        		
        		// check for search reset
        		if (_Search != null) {
        			// The search is cleared as a side effect, so the reload that follows lists
        			// without it.
        			_Search = null;
        			reason = "REFRESH CAUSE OF _Search changed";
        			CommonBase.DebugLog("CommunityUsers", reason);
            		return true;
        		}
        		
        		// block community refresh is active
        		if (CommonBase.BlockCommunityRefresh == true) {
        			reason = "NOT REFRESH CAUSE OF CommonBase.BlockCommunityRefresh=" + (CommonBase.BlockCommunityRefresh ? "Y" : "N");
        			CommonBase.DebugLog("CommunityUsers", reason);
        			return false;
        		}
        		
        		// need refresh because of elapsed time
        		if (_LastRefresh != null) {
            		long ib = _LastRefresh.getTime();
            		// 600000 milliseconds is ten minutes. Example: a load started 601 seconds ago
            		// gives ib + 600000 < now and a reload.
            		if (ib + 600000 < new Date().getTime()) {
                		reason = "REFRESH CAUSE OF _LastRefresh=" + _LastRefresh.toLocaleString();
        				CommonBase.DebugLog("CommunityUsers", reason);
            			return true;
            		}
            	}
        		
        		// check location provider
        		Map loc = CommonBase.GetLocation(false);
        		if (loc != null) {
	        		// Compares the provider of the current location with the provider the last
	        		// load used; a switch between providers forces a reload.
	        		if (!loc.get("provider").toString().equals(_LoadedLocation.get("provider").toString())) {
	        			reason = "REFRESH CAUSE OF location provider changed from " + _LoadedLocation.get("provider").toString() + " to " + loc.get("provider").toString();
	        			CommonBase.DebugLog("CommunityUsers", reason);
	        			return true;
	        		}
        		}
        		
        		// Check distances
				if (_LoadedLocation != null) {
					// Reloads when the current point is more than 500 away from the loaded one, in
					// the units MyLocationManager.GetDistance returns; the same distance is
					// computed again just for the log text.
					if (MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), 
							Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 500) {
	        			reason = "REFRESH CAUSE OF new location distance: " + String.valueOf(MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), 
								Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString())));
	        			CommonBase.DebugLog("CommunityUsers", reason);
			            return true;
					}
				}
			} catch (Exception ex) {
				reason = "EXCEPTION: " + ex.getMessage();
				CommonBase.DebugLog(null, ex);
			}
    		
    		return false;
    	}

    	@Override
		protected void onPreExecute() { 
    	}
    	
        @Override
		protected void onPostExecute(Object result) {
        	// doInBackground only returns Boolean values, so the cast holds; true shows the
        	// progress bar and reloads from the start without force.
        	if ((Boolean)result == true) {
        		
        		if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).ShowProgressBar();
					}
				}
        		
        		LoadMoreItems(true, false);
        	}
        }
    }
    
    /**
     * Loads one page of profiles. Parameters: [0] search text or null, [2] reset flag, [3] force
     * flag. Returns -99 when no location is available, the location map after a fetch, or null
     * when an exception escapes the outer try.
     */
    public class AsyncGridItemLoader extends AsyncTask {
    	
    	@Override
		protected Object doInBackground(Object... params) {
    		try {
    			// Set for every load; AsyncRefreshCheck reads it to skip time- and location-based
    			// reloads.
    			CommonBase.BlockCommunityRefresh = true;
    			
    			if (_Statuse == null) {
        			_Statuse = CommonBase.CurrentSync.GetStatusDictionary();
    			}
    			
    			// Set Parameters
    			boolean reset = false;
    			boolean cache = false;
    			
    			// Set array content
    			if (params.length > 2) { // reset instead of refresh
					// Missing parameters keep reset false, as with the three-argument call from
					// LoadFirstItems.
					reset = (Boolean)params[2];
				}
    			if (params.length > 3) { // force even if already loading
    				if ((Boolean)params[3] == true) {
	    				// A forced load polls once per second on its background thread until the
	    				// running loader's onPostExecute clears loading, so two fetches do not run
	    				// at once.
	    				while(loading == true) {
	    					Thread.sleep(1000);
	        			}
    				}
    			}
    			
    			// Set on the background thread; LoadMoreItems and the scroll listener read it to
    			// skip further unforced loads.
    			loading = true;
		    
				HashMap<String, String> loc = CommonBase.GetLocation(true);
				if (_LoadedLocation != null && loc != null) {
					// Moving more than 500, in GetDistance's units, since the last load turns a
					// paging request into a reset, so the list of the previous place is not
					// extended.
					if (MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), 
							Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 500) {
						reset = true;
					}
				}
				// Stored before the null check, so a missing location also clears the reference
				// point for the next comparison.
				_LoadedLocation = loc;
				
				// no location, homebase request maybe active
				if (loc == null) {
					// Sentinel checked in onPostExecute, which then opens Homebase.
					return -99;
				} else {
					CommonBase.DebugLog("CommunityUsers", "GPS Ranking - " + CommonBase.GetLocation(false).get("ranking").toString());
					
					try {
						int currentProfileCount = 0;
						// Baseline for counting how many profiles this page adds: 0 on reset,
						// otherwise the count already held in ProximityData.
						if (reset) {
							currentProfileCount = 0;
						} else {
							currentProfileCount = CommonBase.ProximityData.ProfileCount;
						}
						
						// Check search
						String search = null;
						// Recorded before the fetch so onShow and AsyncRefreshCheck compare
						// against the filter this load used.
						_CurrentProximityFilter = CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
						// An empty string counts as no search.
						if (params[0] != null) {
							if (!params[0].toString().equals("")) {
								search = params[0].toString();
							}
						}
						
						// Get filter options (nickname search)
						HashMap<String, Object> fi = CommonBase.CurrentSync.GetFilter();
						// With the custom filter, a non-empty nickname from the filter options
						// replaces the passed search text.
						if (fi.containsKey("nick") && fi.get("nick") != null && !fi.get("nick").toString().equals("") 
								&& CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals("custom")) {
							search = fi.get("nick").toString();
						}
						
						// set current location provider
						_CurrentLocationProvider = _LoadedLocation.get("provider") != null ? _LoadedLocation.get("provider").toString() : null;
						
						// Fill list
						ProfileListObject data = CommonBase.ProximityData;
						if (data != null) {
							data.Search = search;
						}
						
						// The list is cleared before filling on a reset or whenever a search is
						// active, so search results never append to the previous page. Example: a
						// search with reset=false still starts from an empty list.
						boolean clearOnBefore = false;
						if (reset) {
							clearOnBefore = true;
						} else {
							if ((search != null && !search.equals(""))) {
								clearOnBefore = true;
							}
						}
						
						// Page size is ProximityColumnCount times 8, e.g. 3 columns request 24
						// profiles; the previous data object is passed in and the returned one
						// replaces the shared ProximityData.
						data = CommonBase.CurrentSync.FillProfilesList(clearOnBefore, Math.round(CommonBase.ProximityColumnCount * 8), "user", search, null, true, CommonBase.ShowListBanners, false, cache, data, CommonBase.ProximityColumnCount);
						CommonBase.ProximityData = data;
						
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								// notifyDataSetChanged must run on the UI thread, so it is posted
								// there after the shared data is replaced.
								userAdapter.notifyDataSetChanged();
							}
						});
	        			
	        			_CurrentFilterHash = CommonBase.CurrentSync.GetFilterHash();
	        			// Example: 48 profiles before and 72 after give 24, so paging continues; a
	        			// page that adds 0 stops scroll paging.
	        			_LastReceivedProfileCount = data.ProfileCount - currentProfileCount;
					} catch (Exception ex) {
						// A failed fetch is logged only; the method still returns the location, so
						// completion treats it like a finished load.
						CommonBase.DebugLog("CommunityUsers", ex);
		    		}
					
					// go to 0 if reset
					if (reset) {
						// After a reset the list scrolls back to its first row on the UI thread.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								list_main.smoothScrollToPosition(0);
							}
						});
					}
					
					return loc;
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("CommunityUsers", ex);
    		}
			
			return null;
		}
    	
    	@Override
		protected void onPreExecute() {
    		if (getActivity() != null) {
				if (getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				}
			}
    	}
    	
        @Override
		protected void onPostExecute(Object result) {
        	try {
        		if (getActivity() != null) {
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					}
					if (getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).HideProgressBar();
					}
				}
        	} catch (Exception ex) {
    			CommonBase.DebugLog("CommunityUsers", ex);
    		}
        	
        	userAdapter.notifyDataSetChanged();
        	// Clearing the flag here, on the UI thread, also releases any forced loader polling it
        	// in the background.
        	loading = false;
        	RefreshNavigation();
        	
        	// check for cancel signal 
        	if (!_CancelCurrentTask) {
            	// LOADING FINISHED
        		try {
        			CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
        			
                	// no location: start homebase request
        			if (result != null && result.getClass().equals(Integer.class) && (Integer)result == -99) {
        				if (!waitingForHomebase) {
	        				waitingForHomebase = true;
	        				loading = false;
	        				CommonBase.DebugLog("CommunityUsers", "No Location, starting Homebase request");
	        				Intent intent = new Intent(_View.getContext(), Homebase.class);
	    					startActivityForResult(intent, ACTION_HOMEBASE);
        				}
	        		} else {
	        			
						// On success the result is the location map; an "error" key in it shows an
						// alert. A null result makes this line throw, and the catch logs it while
						// the finally block still hides the progress bar and loading footer.
						if (((Map)result).containsKey("error")) {
	        				AlertDialog.Builder alert = new AlertDialog.Builder(_View.getContext());
	    	        		alert.setTitle(getResources().getString(R.string.error));
	    	        		alert.setMessage(getResources().getString(R.string.error_geo_reset_device)); 
	    	        		AlertDialog alertd = alert.create();
	    	        		alertd.show();
						}
						
	    				// The "no results" footer is chosen only for the custom filter with zero
	    				// profiles.
	    				if (CommonBase.ProximityData != null && CommonBase.ProximityData.ProfileCount == 0 && CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals("custom")) {
	    					
	    					// Search no results
	    					FrameLayout flo_footer_no_more = (FrameLayout)_View.findViewById(7777);
	    					flo_footer_no_more.setVisibility(View.VISIBLE);
	    				} else {
	    					FrameLayout flo_footer_no_more = (FrameLayout)_View.findViewById(7777);
	    					flo_footer_no_more.setVisibility(View.GONE);
	    				}
					
						// display ui
	    				FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
	    				
	        			// The empty panel appears when there is no data or zero profiles; its text
	        			// depends on the filter, and for most filters on
	        			// ACTIVE_PROXIMITY_FILTER_ONLYONLINE.
	        			if (CommonBase.ProximityData == null || CommonBase.ProximityData.ProfileCount == 0) {
	        				
		        			TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
	        				String currentfilter = CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
	        				
	        				if (currentfilter.equals("online")) {
		        				txv_empty.setText(getActivity().getResources().getString(R.string.community_all_empty_online));
		        			} else if (currentfilter.equals("all")) {
		    	        		// When ACTIVE_PROXIMITY_FILTER_ONLYONLINE is unset, its default is
		    	        		// "Y" if the current location's ranking is "2" and "N" otherwise.
		    	        		// Example: filter "follow", preference unset, ranking "2" gives
		    	        		// the online empty text.
		    	        		if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2") ? "Y" : "N").equals("Y")) {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_all_empty_online));
		    	        		} else {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_all_empty_offline));
		    	        		}
		        			} else if (currentfilter.equals("new")) {
		        				if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2") ? "Y" : "N").equals("Y")) {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_new_empty_online));
		    	        		} else {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_new_empty_offline));
		    	        		}
		        			} else if (currentfilter.equals("flags")) {
		        				if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2") ? "Y" : "N").equals("Y")) {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_online));
		    	        		} else {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_offline));
		    	        		}
		        			} else if (currentfilter.equals("custom")) {
		        				// For the custom filter the message depends on whether a nickname
		        				// was part of the search filter.
		        				if (CommonBase.CurrentSync.GetFilter("nick") != null && !CommonBase.CurrentSync.GetFilter("nick").equals("")) {
		        					txv_empty.setText(getActivity().getResources().getString(R.string.proximity_no_results_nickname));
		        				} else {
		        					txv_empty.setText(getActivity().getResources().getString(R.string.proximity_no_results_search));
		        				}
		        			} else if (currentfilter.equals("follow")) {
		        				if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2") ? "Y" : "N").equals("Y")) {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_online));
		    	        		} else {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_offline));
		    	        		}
		        			} else if (currentfilter.equals("followers")) {
		        				if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2") ? "Y" : "N").equals("Y")) {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_follow_me_empty_online));
		    	        		} else {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_follow_me_empty_offline));
		    	        		}
		        			} else if (currentfilter.equals("matching")) {
		        				if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2") ? "Y" : "N").equals("Y")) {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_hits_empty_online));
		    	        		} else {
		    	        			txv_empty.setText(getActivity().getResources().getString(R.string.community_hits_empty_offline));
		    	        		}
		        			}
	        			
	        				flo_empty.setVisibility(View.VISIBLE);
	        			} else {
	        				flo_empty.setVisibility(View.GONE);
	        			}
	        			
	        			FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
	        			flo_footer.setVisibility(View.INVISIBLE);
	        			
	        			FrameLayout flo_footer_no_more = (FrameLayout)_View.findViewById(7777);
	        			flo_footer_no_more.setVisibility(View.INVISIBLE);
	        			
	        			if (getActivity() != null) {
							if (getActivity().getClass() == SlidingWrapper.class) {
								((SlidingWrapper)getActivity()).HideProgressBar();
							}
						}
					}
				} catch (Exception ex) { 
					CommonBase.DebugLog(null, ex);
				} finally {
					((SlidingWrapper)CommonBase.SlideWrapper).HideProgressBar();
	        		FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
					flo_footer.setVisibility(View.INVISIBLE);
				}
        	} else { // Cancel Signal
        		// The cancel signal affects only one completion and is cleared here.
        		_CancelCurrentTask = false;
        	}
        }
    }
    
    /**
     * Fetches the own profile into CommonBase.MyProfile in the background and writes its follower
     * count into the TextView given as the first parameter; if the fetch throws, "0" is returned
     * and shown.
     */
    public class AsyncRefreshMyProfile extends AsyncTask {
    	TextView txv_counter = null;
    	
    	@Override
    	protected Object doInBackground(Object... params) {
    		String result = "0";
    		
    		try {
    			txv_counter = (TextView)params[0];
    			
    			CommonBase.MyProfile = ProfileCache.GetProfile(null, false, true);
    			result = CommonBase.MyProfile.followCount;
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			
			return result;
		}
    	
        @Override
		protected void onPreExecute() {
        }
    	
        @Override
		protected void onPostExecute(Object result) {
        	// A null follower count leaves the TextView unchanged.
        	if (result != null) {
        		txv_counter.setText(result.toString());
        	}
        }
	}
    
    /**
     * Requests up to 500 "matching" profiles and writes their count into the TextView given as the
     * first parameter; "0" when the call returns null or throws.
     */
    public class AsyncMatchesCounter extends AsyncTask {
    	TextView txv_counter = null;
    	
    	@Override
		protected Object doInBackground(Object... params) {
			String result = "0";
			
			try {
				txv_counter = (TextView)params[0];
				int limit = 500;
				
				ArrayList<FenvebexCustomer> profiles = ObderixApi.ProximityProfiles(limit, 0, "matching", null, null, false);
				if (profiles != null) {
					result = String.valueOf(profiles.size());
				} else {
					result = "0";
				}
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			
			return result;
		}
    	
        @Override
		protected void onPreExecute() {
        }
    	
        @Override
		protected void onPostExecute(Object result) {
        	if (result != null) {
        		txv_counter.setText(result.toString());
        	}
        }
    }
    
    /**
     * Decides whether to offer switching from a selected position back to the current position.
     * Only a "selected" provider can lead to a prompt; a positive answer records the prompt time
     * in obderixLastBeamRequest before returning, so the next prompt waits at least twelve hours.
     */
    public class AsyncPositionCheck extends AsyncTask {
		private boolean _WarmStart = false;
    	
    	@Override
		protected Object doInBackground(Object... params) {
			try {  
			   	if (params != null) {
			   		if (params.length > 0) {
			   			// Any parameter at all selects the warm-start rules; onCreateView passes
			   			// none.
			   			_WarmStart = true;
			   		}
			   	}
			   	
		   		Map loc = CommonBase.GetLocation(false);
		   		
		   		// check for: selected position
				boolean IsSelectedPosition = loc.get("provider").equals("selected");
		   		// Hardware, homebase or any other provider never leads to a prompt.
		   		if (!IsSelectedPosition) return false;
		   		
		   		// Warm start also needs a saved last position more than 1000 away, in
		   		// GetDistance's units, and a stored prompt time older than twelve hours; an unset
		   		// prompt time never prompts on this path.
		   		if (_WarmStart) {
					if (CommonBase.CurrentLocation != null) {
						String lastlat = CommonBase.AppSettings.getString("LastPositionLat", "");
						String lastlng = CommonBase.AppSettings.getString("LastPositionLng", "");
						if (!lastlat.equals("")) {
							double distance = MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), 
									Double.parseDouble(lastlat), Double.parseDouble(lastlng));
							if (distance > 1000) {
								long lastplace = CommonBase.AppSettings.getLong("obderixLastBeamRequest", -1);
						   		if (lastplace > 0) { 
						   			long timeAgo = new Date().getTime() - lastplace;
				    				// 43200000 milliseconds is twelve hours. Example: a prompt
				    				// stored 13 hours ago leads to a new prompt and a new
				    				// timestamp.
				    				if (timeAgo > 43200000) {
				    					Editor editor = CommonBase.AppSettings.edit();
               						    editor.putLong("obderixLastBeamRequest", new Date().getTime());
               						    editor.commit();	
               						    // The two-second pause delays the dialog after the
               						    // decision, on the background thread.
               						    Thread.sleep(2000);
               						    return true;
				    				}
						   		}
							}
						}
					}
		   		} else {
		   			long lastplace = CommonBase.AppSettings.getLong("obderixLastBeamRequest", -1);
			   		// A stored time of 0 or less, including the -1 default and the -1 written by
			   		// the YES button, prompts at once on cold start.
			   		if (lastplace > 0) { 
			   			long timeAgo = new Date().getTime() - lastplace;
	    				if (timeAgo > 43200000) {
	    					Editor editor = CommonBase.AppSettings.edit();
		   				    editor.putLong("obderixLastBeamRequest", new Date().getTime());
		   				    editor.commit();	
		   				    Thread.sleep(2000);
		   				    return true;
	    				}
			   		}  else {
			   			Editor editor = CommonBase.AppSettings.edit();
  					    editor.putLong("obderixLastBeamRequest", new Date().getTime());
  					    editor.commit();
  					    Thread.sleep(2000);
  					    return true;
			   		}
		   		}
			   	
			   	return false;
	    	} catch (Exception ex) {
	    		CommonBase.DebugLog("AsyncMotdCheck", ex);
	    	}
			
			return false;
    	}
			
        @Override
		protected void onPreExecute() {
        }
    	
        @Override
		protected void onPostExecute(Object result) {
        	try {
        		if (result != null) {
        			if ((Boolean)result) {
        				CommonDialog nlvs = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.position_switch_nearby_title), getActivity().getResources().getString(R.string.position_switch_nearby_message));
			    		nlvs.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
			    		nlvs.setOnButtonListener(new ButtonListener() {
							public void onClicked(Dialog dialog, CommonDialogButton button) {
								try {
					    			dialog.dismiss();
					        			
				    				if (button.Type == CommonDialogButton.DialogButton.YES) {
				    					Editor editor = CommonBase.AppSettings.edit();
		   							    editor.putLong("obderixLastBeamRequest", -1);
		   							    editor.commit();
		   							 
		   							    // Entry with empty coordinates, Id "0" and
		   							    // selected/visible set to "Y", named with the
		   							    // current-position text.
		   							    HashMap<String, Object> pos = new HashMap<String, Object>();
				    					pos.put("name", _View.getResources().getString(R.string.nearby_current_position));
				    					pos.put("geo_lat", "");
				    					pos.put("geo_lng", "");
				    					pos.put("city", "");
				    					pos.put("street", "");
				    					pos.put("selected", "Y");
				    					pos.put("visible", "Y");
				    					pos.put("Id", "0");
				    					
				    					CommonBase.CurrentSync.SelectPosition(pos);
				    					
		        						// If the location still reports the homebase provider
		        						// after the selection, a toast tells the user that
		        						// homebase is in use.
		        						if (CommonBase.GetLocation(false).get("provider").toString().equals("homebase")) {
		        							Toast.makeText(_View.getContext(), _View.getResources().getString(R.string.gps_deactivated_using_homebase), Toast.LENGTH_LONG).show();
		        						}
		        						AppService.NotifyService(8, "");
		        						getResources().getString(R.string.nearby_current_position);
		        						LoadMoreItems(true, true);
				    				}
								} catch (Exception ex) { 
									CommonBase.DebugLog("PublicWall", ex);
								} 
							}
						});
			    		nlvs.Show();
        			}
        		}
        	} catch (Exception ex) {
        		CommonBase.DebugLog(null, ex);
        	}
        }
	}
    
    public class AsyncLoadNewUsers extends AsyncTask {
    	
    	@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			
			try {
				int start_age = CommonBase.AppSettings.getInt("RankMeFilterMinAge", -1);
				int end_age = CommonBase.AppSettings.getInt("RankMeFilterMaxAge", -1);
					
				ArrayList<FenvebexCustomer> AllNewImages = ObderixApi.GetLatestProfiles("7", "0", start_age, end_age);
				result = AllNewImages;
				if (AllNewImages != null) {
					CommonBase.NewUserProfiles = AllNewImages;
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("AsyncLoadNewUsers", ex);
				// A failure returns false rather than null, so onPostExecute still runs its try
				// block; the cast to a list then fails and is logged, and no header is added.
				result = false;
			}
			
			return result;
		}
    	
        @Override
		protected void onPreExecute() {
        }
    	
		@Override
		protected void onPostExecute(Object result) {
        	if (result != null) {
				try {
					ArrayList<FenvebexCustomer> NewUsers = (ArrayList<FenvebexCustomer>)result;
					
		    		// 773399 is the id given to the header built below.
		    		if (list_main.findViewById(773399) != null) {
		    			list_main.removeView(list_main.findViewById(773399));
		    		}
					
					// The header is 80 scaled pixels high; inside a RelativeLayout with no rules
					// both children sit at the top left, so the 110-wide caption box lies over the
					// first thumbnails.
					android.widget.AbsListView.LayoutParams llp_flo_header_newusers = new android.widget.AbsListView.LayoutParams(
							android.widget.AbsListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(80));
					RelativeLayout flo_header_newusers = new RelativeLayout(_View.getContext());
					flo_header_newusers.setLayoutParams(llp_flo_header_newusers);
					flo_header_newusers.setId(773399);
					
					RelativeLayout.LayoutParams llp_llo_newusers_list = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(80));
					LinearLayout llo_newusers_list = new LinearLayout(_View.getContext());
					llo_newusers_list.setLayoutParams(llp_llo_newusers_list);
					
					// Width 0 with weight 1 on each of the seven images splits the row width
					// equally; all seven share this one LayoutParams object.
					LinearLayout.LayoutParams llp_imv = new LinearLayout.LayoutParams(0, CommonBase.DisplayPixel(80));
					llp_imv.weight = 1;
					ImageView imv_profile01 = new ImageView(_View.getContext());
					imv_profile01.setLayoutParams(llp_imv);
					imv_profile01.setAdjustViewBounds(true);
					imv_profile01.setScaleType(ScaleType.CENTER_CROP);
					// Each thumbnail opens RankMe with its own index, 0 to 6, as POSITION and this
					// fragment as REFERENCE.
					imv_profile01.setOnClickListener(new OnClickListener() {	
						public void onClick(View v) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "CommunityUsers");
							params.put("POSITION", 0);
							((SlidingWrapper)getActivity()).LoadContent("RankMe", params);
						}
					});
					llo_newusers_list.addView(imv_profile01);
					
					ImageView imv_profile02 = new ImageView(_View.getContext());
					imv_profile02.setLayoutParams(llp_imv);
					imv_profile02.setAdjustViewBounds(true);
					imv_profile02.setScaleType(ScaleType.CENTER_CROP);
					imv_profile02.setOnClickListener(new OnClickListener() {	
						public void onClick(View v) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "CommunityUsers");
							params.put("POSITION", 1);
							((SlidingWrapper)getActivity()).LoadContent("RankMe", params);
						}
					});
					llo_newusers_list.addView(imv_profile02);
					
					ImageView imv_profile03 = new ImageView(_View.getContext());
					imv_profile03.setLayoutParams(llp_imv);
					imv_profile03.setAdjustViewBounds(true);
					imv_profile03.setScaleType(ScaleType.CENTER_CROP);
					imv_profile03.setOnClickListener(new OnClickListener() {	
						public void onClick(View v) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "CommunityUsers");
							params.put("POSITION", 2);
							((SlidingWrapper)getActivity()).LoadContent("RankMe", params);
						}
					});
					llo_newusers_list.addView(imv_profile03);
					
					ImageView imv_profile04 = new ImageView(_View.getContext());
					imv_profile04.setLayoutParams(llp_imv);
					imv_profile04.setAdjustViewBounds(true);
					imv_profile04.setScaleType(ScaleType.CENTER_CROP);
					imv_profile04.setOnClickListener(new OnClickListener() {	
						public void onClick(View v) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "CommunityUsers");
							params.put("POSITION", 3);
							((SlidingWrapper)getActivity()).LoadContent("RankMe", params);
						}
					});
					llo_newusers_list.addView(imv_profile04);
					
					ImageView imv_profile05 = new ImageView(_View.getContext());
					imv_profile05.setLayoutParams(llp_imv);
					imv_profile05.setAdjustViewBounds(true);
					imv_profile05.setScaleType(ScaleType.CENTER_CROP);
					imv_profile05.setOnClickListener(new OnClickListener() {	
						public void onClick(View v) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "CommunityUsers");
							params.put("POSITION", 4);
							((SlidingWrapper)getActivity()).LoadContent("RankMe", params);
						}
					});
					llo_newusers_list.addView(imv_profile05);
					
					ImageView imv_profile06 = new ImageView(_View.getContext());
					imv_profile06.setLayoutParams(llp_imv);
					imv_profile06.setAdjustViewBounds(true);
					imv_profile06.setScaleType(ScaleType.CENTER_CROP);
					imv_profile06.setOnClickListener(new OnClickListener() {	
						public void onClick(View v) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "CommunityUsers");
							params.put("POSITION", 5);
							((SlidingWrapper)getActivity()).LoadContent("RankMe", params);
						}
					});
					llo_newusers_list.addView(imv_profile06);
					
					ImageView imv_profile07 = new ImageView(_View.getContext());
					imv_profile07.setLayoutParams(llp_imv);
					imv_profile07.setAdjustViewBounds(true);
					imv_profile07.setScaleType(ScaleType.CENTER_CROP);
					imv_profile07.setOnClickListener(new OnClickListener() {	
						public void onClick(View v) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("REFERENCE", "CommunityUsers");
							params.put("POSITION", 6);
							((SlidingWrapper)getActivity()).LoadContent("RankMe", params);
						}
					});
					llo_newusers_list.addView(imv_profile07);
					
					LinearLayout.LayoutParams llp_flo_newusers_overlay = new LinearLayout.LayoutParams(
							CommonBase.DisplayPixel(110), CommonBase.DisplayPixel(80));
					FrameLayout flo_newusers_overlay = new FrameLayout(_View.getContext());
					flo_newusers_overlay.setLayoutParams(llp_flo_newusers_overlay);
					flo_newusers_overlay.setBackgroundDrawable(_View.getContext().getResources().getDrawable(R.drawable.proximity_doyoulike));
					
					FrameLayout.LayoutParams llp_txv_newusers_overlay = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					llp_txv_newusers_overlay.gravity = Gravity.CENTER;
					TTFTextView txv_newusers_overlay = new TTFTextView(_View.getContext());
					txv_newusers_overlay.setLayoutParams(llp_txv_newusers_overlay);
					txv_newusers_overlay.setText(R.string.rankme_title);
					txv_newusers_overlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					txv_newusers_overlay.setTypeface(null, Typeface.BOLD);
					txv_newusers_overlay.setGravity(Gravity.CENTER);
					
					flo_newusers_overlay.addView(txv_newusers_overlay);
					
					flo_header_newusers.addView(llo_newusers_list);
					flo_header_newusers.addView(flo_newusers_overlay);
					// The header is added to the list after the adapter was set in onCreateView.
					list_main.addHeaderView(flo_header_newusers);
					
					// Images come from entries 0 to 6; with fewer than seven entries the first
					// missing index throws, the catch logs it, and the header keeps the images
					// already requested.
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(NewUsers.get(0).identifier, NewUsers.get(0).payload, 0, "imagethumb"), imv_profile01);
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(NewUsers.get(1).identifier, NewUsers.get(1).payload, 0, "imagethumb"), imv_profile02);
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(NewUsers.get(2).identifier, NewUsers.get(2).payload, 0, "imagethumb"), imv_profile03);
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(NewUsers.get(3).identifier, NewUsers.get(3).payload, 0, "imagethumb"), imv_profile04);
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(NewUsers.get(4).identifier, NewUsers.get(4).payload, 0, "imagethumb"), imv_profile05);
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(NewUsers.get(5).identifier, NewUsers.get(5).payload, 0, "imagethumb"), imv_profile06);
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(NewUsers.get(6).identifier, NewUsers.get(6).payload, 0, "imagethumb"), imv_profile07);
				} catch (Exception ex) {
					CommonBase.DebugLog("CommunityUsers", ex);
				}
        	}
        }
    }
    
	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings result = null;
		
		try {
			
        	new Thread(new Runnable() {
				public void run() {
					
					try {
						String city = null;
			            
						// The location lookup runs on a new thread and the subtitle is posted back
						// through runOnUiThread, since view changes must happen on the UI thread.
						Map loc = CommonBase.GetLocation(true);
			            // "hardware" shows the current-position text, "homebase" the home-city
			            // text, any other provider the location's city, or no subtitle when the
			            // city is missing.
			            if (loc.get("provider").toString().equals("hardware")) {
							city = getActivity().getResources().getString(R.string.nearby_current_position);
						} else if (loc.get("provider").toString().equals("homebase")) {
							city = getActivity().getResources().getString(R.string.home_city);
						} else {
							if (loc.get("city") != null) {
								city = loc.get("city").toString();
							}
						}
			            
			            // ParamizedRunnable carries the city as Argument into the UI-thread
			            // runnable.
			            getActivity().runOnUiThread(new ParamizedRunnable(city) {
							public void run() {
								if (getActivity() != null) {
									if (getActivity().getClass() == SlidingWrapper.class) {
										((SlidingWrapper)getActivity()).SetSubTitle("CommunityUsers", Argument != null ? Argument.toString() : null);
									}
								}
							}
						});
					} catch (Exception ex) {
						CommonBase.DebugLog("CommunityUsers", ex);
					}
				}
        	}).start();
			
			result = new ActionBarSettings(ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.public_wall_news_title), null);
    		result.TitleArrowVisible = true;
    		result.TitleArrowActive = false;
    		result.setActionBarTitlePressListener(new ActionBarTitlePressListener() {
    			@Override
				public void onActionBarTitlePressed() {
    				// Pressing the title first jumps the list back to its top and then opens or
    				// closes the filter menu.
    				list_main.setSelectionFromTop(0, 0);
    				TogglePopUp();
    			}
    		});
			
			result.RightButtons.clear();
			result.RightButtons.add(ActionBarButton.REFRESH);
			
			// add button for filter
			if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", "").equals("custom")) {
				result.RightButtons.add(ActionBarButton.FILTER_ACTIVE);
			} else {
				result.RightButtons.add(ActionBarButton.FILTER);
			}
			
			// add button for slide chat
			result.RightButtons.add(ActionBarButton.SLIDECHAT);
			
			result.setActionBarButtonPressListener(new ActionBarButtonPressListener() {
				public void onActionBarButtonPressed(ActionBarButton b) {
					try {
						
						// Refresh drops any search, sends code 8 to the service and reloads from
						// the start without force.
						if (b == ActionBarButton.REFRESH) {
				        	_Search = null;
							AppService.NotifyService(8, "");
							LoadMoreItems(true, false);
							
				        // Filter
	        			} else if (b == ActionBarButton.FILTER) {
							FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
	    					FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
	    					FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
	    					flo_trial_followers.setVisibility(View.GONE);
	    					flo_trial_hits.setVisibility(View.GONE);
	    					flo_list.setVisibility(View.VISIBLE);
							
	        				// With the custom filter active, the filter button clears it and
	        				// returns to "all"; otherwise it clears the old filter values and
	        				// opens the filter screen.
	        				if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", "").equals("custom")) {
	        					
	        					// Einstellungen zurücksetzen
	        					CommonBase.CurrentSync.ResetFilter();
	        					
	        					if (getActivity() != null) {
									if (getActivity().getClass() == SlidingWrapper.class) {
										((SlidingWrapper)getActivity()).SetActionBarFilterIcon("CommunityUsers", true, false);
									}
								}
	        					
	        					if (getActivity() != null) {
									if (getActivity().getClass() == SlidingWrapper.class) {
										((SlidingWrapper)getActivity()).SetTitle("CommunityUsers", _View.getResources().getString(R.string.public_wall_news_title));
									}
								}
	        					
	        					SetCurrentFilter("all");
	        					
	        				} else {
	        		        	// Filter auswählen
	        		        	_BackMode = false;
	        		        	
	        		        	// RESET OLD VALUES
	        		        	CommonBase.CurrentSync.ResetFilter();
	        		        	
	        					HashMap<String, Object> pars = new HashMap<String, Object>();
	        					// The filter screen receives the stored caller reference, or this
	        					// fragment's name when none was set.
	        					pars.put("REFERENCE", _ActivityReference == null ? "CommunityUsers" : _ActivityReference);
	        					
	        					if (getActivity() != null) {
									if (getActivity().getClass() == SlidingWrapper.class) {
										((SlidingWrapper)getActivity()).LoadContent("CommunityFilter", pars);
									}
								}
	        				}
		    	        }
					} catch (Exception ex) {
						CommonBase.DebugLog("CommunityUsers", ex);
					}
				}
			});
			
			result.LeftButton = ActionBarButton.SLIDEMENU;
		} catch (Exception ex) {
			CommonBase.DebugLog("CommunityUsers", ex);
			result = new ActionBarSettings(ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.public_wall_news_title), null);
		}
		
		return result;
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (v.getTag() != null && v.getTag().getClass() == HashMap.class && !((HashMap<String, String>)v.getTag()).get("Id").toString().equals("0")) {
			_CtxItem = (HashMap<String, Object>)v.getTag();
	        menu.setHeaderTitle(getResources().getString(R.string.should_delete_header));
	        menu.add(0, 0, 0, getResources().getString(R.string.yes));
	        menu.add(0, 1, 1, getResources().getString(R.string.no));
        }
    }
}
