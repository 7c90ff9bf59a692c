/*
 * Shows and edits the community search filter, a string-keyed map read from
 * CommonBase.CurrentSync.GetFilter() into the static _Filter and written back with UpdateFilter
 * after each change. loadCurrentFilter copies the map into the rows, and each row's click handler
 * edits one or two keys, updates its own label and saves the whole map. AsyncLoadStatuse sorts
 * CommonBase.Statuse into the single-choice dialog that the status row opens.
 * AsyncPrimeFilterLoader groups the search-enabled interests and rebuilds the advanced section,
 * with a "now online" toggle and one row per group; users without prime are sent to the Goodies
 * screen instead. A search, from the button or the keyboard's search action, stores "nick" and
 * sets ACTIVE_PROXIMITY_FILTER to "custom" in the app settings.
 */
package com.fenvebex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.CommonBase.AppEnvironment;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexInterest;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map.Entry;

public class CommunityFilter extends BaseFragment {
	/**
	 * Variablen
	 */
	private View _View;
	/**
	 * Static, so every instance shares one map and an instance keeps the last loaded filter when
	 * CurrentSync is null. It is replaced by GetFilter() in onCreateView, onShow and onFirstShow;
	 * every handler changes this map in place and then passes the whole map to UpdateFilter.
	 */
	private static HashMap<String, Object> _Filter = null;
	/**
	 * Maps a radio group name to the toggle buttons in that group. AsyncSetInterest.onPostExecute
	 * reads it to uncheck the other members when one is chosen.
	 */
	private HashMap<String, ArrayList> _ToggleButtonGroups = null; 
	/**
	 * Maps each interest group name to its search-enabled interests. It is replaced only when a
	 * loader run produced a non-null groups map, so a failed load keeps the rows of the previous
	 * run.
	 */
	private HashMap<String, ArrayList<FenvebexInterest>> _InterestGroups = null;
	/**
	 * Selected interest ids, split from the comma-separated "interests" entry of the stored
	 * filter. It is reset to null at the start of each rebuild of the advanced section.
	 */
	private String[] _SelectedInterests = null;
	/**
	 * Status picker built by AsyncLoadStatuse. While it is null, tapping the status row does
	 * nothing.
	 */
	private AlertDialog _StatusAlert = null;
	
	/**
	 * Events from the host are ignored by this screen.
	 */
	@Override
	public void NotifyMe(int EventId, Bundle e) {
		
	}
	
	/**
	 * Laedt den aktuellen Filter
	 */
	private void loadCurrentFilter() {
		// Range rows are shown as "from-to" whenever the "_from" key exists: age_from 18 and
		// age_to 30 give "18-30". The "_to" value is read without a null check, so it must be
		// present too. Any exception stops the remaining rows from being filled and is only
		// logged. If _Filter itself is null, the first get throws and no row changes.
		try {
			if(_Filter.get("age_from") != null) {
				TTFTextView txv_filter_age = ((TTFTextView)_View.findViewById(R.id.txv_filter_age));
				txv_filter_age.setText(_Filter.get("age_from").toString() + "-" + _Filter.get("age_to").toString());
			} else {
				((TTFTextView)_View.findViewById(R.id.txv_filter_age)).setText("");
			}
			if(_Filter.get("weight_from") != null) {
				TTFTextView txv_filter_weight = ((TTFTextView)_View.findViewById(R.id.txv_filter_weight));
				txv_filter_weight.setText(_Filter.get("weight_from").toString() + "-" + _Filter.get("weight_to").toString());
			} else {
				((TTFTextView)_View.findViewById(R.id.txv_filter_weight)).setText("");
			}
			if(_Filter.get("height_from") != null) {
				TTFTextView txv_filter_height = ((TTFTextView)_View.findViewById(R.id.txv_filter_height));
				txv_filter_height.setText(_Filter.get("height_from").toString() + "-" + _Filter.get("height_to").toString());
			} else {
				((TTFTextView)_View.findViewById(R.id.txv_filter_height)).setText("");
			}
			if(_Filter.get("gender") != null) {
				TTFTextView txv_filter_gender = ((TTFTextView)_View.findViewById(R.id.txv_filter_gender));
				if(txv_filter_gender != null) {
					// A stored "m" shows R.string.m. Any other value shows R.string.f.
					txv_filter_gender.setText((_Filter.get("gender").toString().equals("m")) ? getResources().getString((R.string.m)) : getResources().getString(R.string.f));
				}
			} else {
				((TTFTextView)_View.findViewById(R.id.txv_filter_gender)).setText("");
			}
			if(_Filter.get("nick") != null) {
				TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
				etx_filter_search.setText(_Filter.get("nick").toString());
			} else {
				((TTFEditText)_View.findViewById(R.id.etx_filter_search)).setText("");
			}
			if(_Filter.get("status") != null) {
				TTFTextView txv_filter_status = ((TTFTextView)_View.findViewById(R.id.txv_filter_status));
				// Finds the stored status code among the keys of CommonBase.Statuse and shows its
				// label. A code with no match leaves the previous text in place.
				for(Entry<String, String> entry : CommonBase.Statuse.entrySet()) {
					if(entry.getKey().equals(_Filter.get("status").toString())) {
						txv_filter_status.setText(entry.getValue());
						break;
					}
				}
			} else {
				((TTFTextView)_View.findViewById(R.id.txv_filter_status)).setText("");
			}
			if(_Filter.get("onlywithpic") != null) {
				ToggleButton tgl_filter_with_picture = (ToggleButton)_View.findViewById(R.id.tgl_filter_with_picture);
				// Only "Y" checks the toggle. "N", any other value or a missing key leaves it
				// unchecked.
				tgl_filter_with_picture.setChecked(_Filter.get("onlywithpic").toString().equals("Y"));
			} else {
				ToggleButton tgl_filter_with_picture = (ToggleButton)_View.findViewById(R.id.tgl_filter_with_picture);
				tgl_filter_with_picture.setChecked(false);
			}
			if(_Filter.get("onlyonline") != null) {
				ToggleButton tgl_filter_recently_online = (ToggleButton)_View.findViewById(R.id.tgl_filter_recently_online);
				tgl_filter_recently_online.setChecked(_Filter.get("onlyonline").toString().equals("Y"));
			} else {
				ToggleButton tgl_filter_recently_online = (ToggleButton)_View.findViewById(R.id.tgl_filter_recently_online);
				tgl_filter_recently_online.setChecked(false);
			}
			// The interest rows show which interests are selected, so they are rebuilt each time
			// the filter is reloaded.
			AsyncPrimeFilterLoader filterLoader = new AsyncPrimeFilterLoader();
			filterLoader.execute();
		} catch(Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		CommonBase.DebugLog("CommunityFilter", "ONSTART");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CommonBase.DebugLog("CommunityFilter", "ONCREATEVIEW");
		// Inflated without attaching to the container; the framework adds the returned view.
		_View = inflater.inflate(R.layout.communityfilter, container, false);
		
		// Without a CurrentSync the static _Filter keeps whatever an earlier load left in it,
		// which may still be null.
		if(CommonBase.CurrentSync != null) {
			_Filter = CommonBase.CurrentSync.GetFilter();
		}
		// Runs before the listeners are attached. The setChecked calls on the toggles therefore
		// fire no click handler and cause no UpdateFilter.
		loadCurrentFilter();
		
		try {
			// The gender row and its separator are made visible only in the MyEnergy environment;
			// otherwise they keep the visibility set in the layout.
			if(CommonBase.ENVIRONMENT == AppEnvironment.MyEnergy) {
				((ImageView)_View.findViewById(R.id.imv_sep_gender)).setVisibility(View.VISIBLE);
				((FrameLayout)_View.findViewById(R.id.flo_filter_gender)).setVisibility(View.VISIBLE);
			}
			ToggleButton tgl_filter_with_picture = (ToggleButton)_View.findViewById(R.id.tgl_filter_with_picture);
			tgl_filter_with_picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A checked toggle stores "Y" and an unchecked one "N"; the filter is saved on
					// every tap.
					_Filter.put("onlywithpic", ((ToggleButton)v).isChecked() ? "Y" : "N");
					CommonBase.CurrentSync.UpdateFilter(_Filter);
				}
			});
			ToggleButton tgl_filter_recently_online = (ToggleButton)_View.findViewById(R.id.tgl_filter_recently_online);
			tgl_filter_recently_online.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_Filter.put("onlyonline", ((ToggleButton)v).isChecked() ? "Y" : "N");
					CommonBase.CurrentSync.UpdateFilter(_Filter);
				}
			});
			TTFTextView txv_filter_recently_online = (TTFTextView)_View.findViewById(R.id.txv_filter_recently_online);
			// Fills 24 into the format placeholder of the filter_recently_online string.
			txv_filter_recently_online.setText(String.format(getResources().getString(R.string.filter_recently_online), 24));
			// Each CollapsableBox pairs a header FrameLayout with the LinearLayout of its content.
			// Three sections are set up: search, privacy and advanced.
			new CollapsableBox(
					getActivity(), 
					(FrameLayout)_View.findViewById(R.id.flo_filter_search), 
					(LinearLayout)_View.findViewById(R.id.llo_filter_search),
					true);
			new CollapsableBox(
					getActivity(), 
					(FrameLayout)_View.findViewById(R.id.flo_setting_system_privacy), 
					(LinearLayout)_View.findViewById(R.id.llo_setting_system_privacy),
					true);
			new CollapsableBox(
					getActivity(), 
					(FrameLayout)_View.findViewById(R.id.flo_filter_advance), 
					(LinearLayout)_View.findViewById(R.id.llo_filter_advance),
					true);
			
			// Search button: stores the typed nick, saves the filter, hides the keyboard, marks
			// the custom filter as active and opens CommunityUsers with filter "custom" and
			// UPDATED "Y".
			FrameLayout flo_search = (FrameLayout)_View.findViewById(R.id.flo_search);
			flo_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
					_Filter.put("nick", etx_filter_search.getText().toString());
					CommonBase.CurrentSync.UpdateFilter(_Filter);
					// Replaces the cached proximity results with a new ProfileListObject before
					// CommunityUsers is loaded.
					CommonBase.ProximityData = new ProfileListObject();
					InputMethodManager imm = (InputMethodManager)etx_filter_search.getContext().getSystemService(
							  Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etx_filter_search.getWindowToken(), 0);
					Editor editor = CommonBase.AppSettings.edit();
					editor.putString("ACTIVE_PROXIMITY_FILTER", "custom");
					// commit writes the preference synchronously, so it is stored before the next
					// screen loads.
					editor.commit();
					HashMap<String, Object> arguments = new HashMap<String, Object>();
					arguments.put("filter", "custom");
					arguments.put("UPDATED", "Y");
					((SlidingWrapper)getActivity()).LoadContent("CommunityUsers", arguments);
				}
			});
			// A single-line field with the search IME action lets the keyboard's search key reach
			// SearchOnEditorActionListener instead of adding a new line.
			TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
			etx_filter_search.setSingleLine(true);
			etx_filter_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			etx_filter_search.setOnEditorActionListener(new SearchOnEditorActionListener());
			
			
			// Age dialog, prefilled with the current bounds. On OK an empty start becomes "0" and
			// an empty end becomes "99": a blank start with end "40" stores and shows "0-40". The
			// text is stored as entered, without numeric checks, and Cancel leaves _Filter
			// unchanged.
			FrameLayout flo_filter_age = (FrameLayout)_View.findViewById(R.id.flo_filter_age);
			flo_filter_age.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater factory = LayoutInflater.from(_View.getContext());
				    final View textEntryView = factory.inflate(R.layout.dialog_filter, null);
				    final TTFEditText filter_start = (TTFEditText)textEntryView.findViewById(R.id.etx_start);
				    final TTFEditText filter_end = (TTFEditText)textEntryView.findViewById(R.id.etx_end);
				    filter_start.setText(_Filter.get("age_from") != null ? _Filter.get("age_from").toString() : "");
				    filter_end.setText(_Filter.get("age_to") != null ? _Filter.get("age_to").toString() : "");
				    new AlertDialog.Builder(_View.getContext())
				    .setTitle(getResources().getString(R.string.filter_age))
				    .setView(textEntryView)
				    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		String start = "";
				    		String end = "";
				    		if(filter_start.getText().toString().equals("")) {
				    			start = "0";
				    		} else {
				    			start = filter_start.getText().toString();
				    		}
				    		if(filter_end.getText().toString().equals("")) {
				    			end = "99";
				    		} else {
				    			end = filter_end.getText().toString();
				    		}
				    		_Filter.put("age_from", start);
				    		_Filter.put("age_to", end);
				    		((TTFTextView)_View.findViewById(R.id.txv_filter_age)).setText(start + "-" + end);
				    		CommonBase.CurrentSync.UpdateFilter(_Filter);
				    	}
				    }).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		
				    	}
				    }).show();
				}
			});
			
			// Weight dialog, which works like the age dialog but uses "200" as the default upper
			// bound.
			FrameLayout flo_filter_weight = (FrameLayout)_View.findViewById(R.id.flo_filter_weight);
			flo_filter_weight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater factory = LayoutInflater.from(_View.getContext());
				    final View textEntryView = factory.inflate(R.layout.dialog_filter, null);
				    final TTFEditText filter_start = (TTFEditText)textEntryView.findViewById(R.id.etx_start);
				    final TTFEditText filter_end = (TTFEditText)textEntryView.findViewById(R.id.etx_end);
				    filter_start.setText(_Filter.get("weight_from") != null ? _Filter.get("weight_from").toString() : "");
				    filter_end.setText(_Filter.get("weight_to") != null ? _Filter.get("weight_to").toString() : "");
				    new AlertDialog.Builder(_View.getContext())
				    .setTitle(getResources().getString(R.string.setting_profile_general_weight))
				    .setView(textEntryView)
				    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		String start = "";
				    		String end = "";
				    		if(filter_start.getText().toString().equals("")) {
				    			start = "0";
				    		} else {
				    			start = filter_start.getText().toString();
				    		}
				    		if(filter_end.getText().toString().equals("")) {
				    			end = "200";
				    		} else {
				    			end = filter_end.getText().toString();
				    		}
				    		_Filter.put("weight_from", start);
				    		_Filter.put("weight_to", end);
				    		((TTFTextView)_View.findViewById(R.id.txv_filter_weight)).setText(start + "-" + end);
				    		CommonBase.CurrentSync.UpdateFilter(_Filter);
				    	}
				    }).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		
				    	}
				    }).show();
				}
			});
			
			// The gender row may be missing from the layout, hence the null check.
			FrameLayout flo_filter_gender = (FrameLayout)_View.findViewById(R.id.flo_filter_gender);
			if(flo_filter_gender != null) {
				flo_filter_gender.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ArrayList<CharSequence> genderItems = new ArrayList<CharSequence>();
		                genderItems.add(getResources().getString(R.string.m));
		                genderItems.add(getResources().getString(R.string.f));

						AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
			            builder.setTitle(getResources().getString(R.string.settings_status));  
			            // -1 preselects no entry. Index 0 stores "m" and index 1 stores "f",
			            // matching the order in which the labels were added; the dialog closes
			            // right after the choice.
			            builder.setSingleChoiceItems(genderItems.toArray(new CharSequence[genderItems.size()]), -1, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
			                    _Filter.put("gender", item == 0 ? "m" : "f");
			                    ((TTFTextView)_View.findViewById(R.id.txv_filter_gender)).setText((item == 0) ? getResources().getString(R.string.m) : getResources().getString(R.string.f)); 
			                    CommonBase.CurrentSync.UpdateFilter(_Filter);
			                    dialog.cancel();
			                }
			            });
			            AlertDialog alert = builder.create();
			            alert.show(); 
					}
				});
			}
			
			// Height dialog, which works like the age dialog but uses "300" as the default upper
			// bound.
			FrameLayout flo_filter_height = (FrameLayout)_View.findViewById(R.id.flo_filter_height);
			flo_filter_height.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater factory = LayoutInflater.from(_View.getContext());
				    final View textEntryView = factory.inflate(R.layout.dialog_filter, null);
				    final TTFEditText filter_start = (TTFEditText)textEntryView.findViewById(R.id.etx_start);
				    final TTFEditText filter_end = (TTFEditText)textEntryView.findViewById(R.id.etx_end);
				    filter_start.setText(_Filter.get("height_from") != null ? _Filter.get("height_from").toString() : "");
				    filter_end.setText(_Filter.get("height_to") != null ? _Filter.get("height_to").toString() : "");
				    new AlertDialog.Builder(_View.getContext())
				    .setTitle(getResources().getString(R.string.setting_profile_general_height))
				    .setView(textEntryView)
				    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		String start = "";
				    		String end = "";
				    		if(filter_start.getText().toString().equals("")) {
				    			start = "0";
				    		} else {
				    			start = filter_start.getText().toString();
				    		}
				    		if(filter_end.getText().toString().equals("")) {
				    			end = "300";
				    		} else {
				    			end = filter_end.getText().toString();
				    		}
				    		_Filter.put("height_from", start);
				    		_Filter.put("height_to", end);
				    		((TTFTextView)_View.findViewById(R.id.txv_filter_height)).setText(start + "-" + end);
				    		CommonBase.CurrentSync.UpdateFilter(_Filter);
				    	}
				    }).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		
				    	}
				    }).show();
				}
			});
			
			// Builds the status picker in the background. The status row stays inactive until this
			// finishes.
			AsyncLoadStatuse statusLoader = new AsyncLoadStatuse();
			statusLoader.execute();
			
			// loadCurrentFilter has already started one interest loader. Each run's onPostExecute
			// clears the advanced section first, so two runs do not produce duplicate rows.
			AsyncPrimeFilterLoader filterLoader = new AsyncPrimeFilterLoader();
			filterLoader.execute();
			
			FrameLayout flo_filter_status = (FrameLayout)_View.findViewById(R.id.flo_filter_status);
			flo_filter_status.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(_StatusAlert != null) {
						_StatusAlert.show();
					}
				}
			});
			
			TTFTextView txvAge = ((TTFTextView)_View.findViewById(R.id.txv_filter_age));
			TTFTextView txvWeight = ((TTFTextView)_View.findViewById(R.id.txv_filter_weight));
			TTFTextView txvHeight = ((TTFTextView)_View.findViewById(R.id.txv_filter_height));
			TTFTextView txvStatus = ((TTFTextView)_View.findViewById(R.id.txv_filter_status));
			TTFTextView txvGender = ((TTFTextView)_View.findViewById(R.id.txv_filter_gender));
		}
		catch(Exception e) {
			CommonBase.DebugLog("CommunityFilter", e);
		}
		return _View;
	}

	/**
	 * Reloads the stored filter and refreshes every row each time the fragment is shown, so
	 * changes saved elsewhere appear here.
	 */
	@Override
	public void onShow() {
		try {
			_Filter = CommonBase.CurrentSync.GetFilter();
			loadCurrentFilter();
		} catch (Exception e) {
			CommonBase.DebugLog("CommunityFilter", e);
		}
	}

	@Override
	public void onHide() {

	}

	/**
	 * Same reload as onShow, used when the fragment is shown for the first time.
	 */
	@Override
	public void onFirstShow() {
		try {
			_Filter = CommonBase.CurrentSync.GetFilter();
			loadCurrentFilter();
		} catch (Exception e) {
			CommonBase.DebugLog("CommunityFilter", e);
		}
	}

	/**
	 * Turns CommonBase.Statuse into [key, label] pairs and sorts them by key, then builds
	 * _StatusAlert on the UI thread. The progress bar is shown for the duration of the task.
	 */
	public class AsyncLoadStatuse extends AsyncTask {		
		ArrayList<String[]> statusList = null;
		@Override
		protected Object doInBackground(Object... params) {
			try {
				statusList = new ArrayList<String[]>();
				for(Entry<String, String> entry : CommonBase.Statuse.entrySet()) {
					statusList.add(new String[]{ entry.getKey(), entry.getValue() });
				}
				Collections.sort(statusList, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						String[] e1 = (String[])o1;
						String[] e2 = (String[])o2;
						// Keys are compared as integers, so "2" comes before "10", which plain
						// string order would reverse. A non-numeric key throws; the exception is
						// logged, null is returned and no dialog is built.
						Integer first = Integer.parseInt(e1[0]);
						Integer second = Integer.parseInt(e2[0]);
			            return first.compareTo(second);
			        }
			    });
				return statusList;
			} catch(Exception e) {
				CommonBase.DebugLog("CommunityUsers", e);
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		@Override
		protected void onPostExecute(Object result) {
			try {
				((SlidingWrapper)getActivity()).HideProgressBar();
				// With no result the previous _StatusAlert, if any, stays in use.
				if(result == null) {
					return;
				}
				final ArrayList<CharSequence> displayItems = new ArrayList<CharSequence>();
				for(String[] ss : statusList) {
					displayItems.add(ss[1]);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
	            builder.setTitle(getResources().getString(R.string.settings_status));  
	            // The list index selects the same entry in the sorted statusList, so the stored
	            // key and the shown label come from one pair. -1 preselects no entry.
	            builder.setSingleChoiceItems(displayItems.toArray(new CharSequence[displayItems.size()]), -1, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
	                	String[] entry = statusList.get(item);
	                    _Filter.put("status", entry[0]);
	                    ((TTFTextView)_View.findViewById(R.id.txv_filter_status)).setText(entry[1]); 
	                    CommonBase.CurrentSync.UpdateFilter(_Filter);
	                    _StatusAlert.cancel();
	                }
	            });
	            // The dialog is replaced on every load. The status row only shows
	            // whatever dialog was built last.
	            _StatusAlert = builder.create();
			} catch(Exception e) {
				CommonBase.DebugLog("CommunityUsers", e);
			}
		}
	}
	
	/**
	 * Loads all interests through CurrentSync in the background and groups those with
	 * SearchEnabled by their Group name. The UI thread then rebuilds the advanced section: the
	 * "now online" row, then one row per group showing the selected interest names.
	 */
	public class AsyncPrimeFilterLoader extends AsyncTask {
		ArrayList<FenvebexInterest> interests = null;
		HashMap<String, ArrayList<FenvebexInterest>> groups = null;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				interests = CommonBase.CurrentSync.GetInterests(null, false);
				groups = new HashMap<String, ArrayList<FenvebexInterest>>();
				for(FenvebexInterest i : interests) {
					if(i.SearchEnabled) {
						// A group's list is created the first time one of its interests is seen,
						// and later interests of that group are appended to it.
						if(groups.containsKey(i.Group)) {
							ArrayList<FenvebexInterest> groupInterests = groups.get(i.Group);
							groupInterests.add(i);
							groups.put(i.Group, groupInterests);
						} else {
							ArrayList<FenvebexInterest> groupInterests = new ArrayList<FenvebexInterest>();
							groupInterests.add(i);
							groups.put(i.Group, groupInterests);	
						}
					}
				}
			} catch (Exception e) {
				CommonBase.DebugLog("CommunityFilter", e);
			}
			// onPostExecute works from the groups field and does not use this return value.
			return interests;
		}
		@Override
		protected void onPreExecute() {
			
		}
		/**
		 * Builds the "now online" row. The weight sum is 1.25, with 1.0 for the label and 0.25 for
		 * the toggle, so the label gets 80% of the width and the toggle 20%.
		 */
		private FrameLayout getNowFilter() {
			LinearLayout.LayoutParams llp_floBox = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llp_floBox.leftMargin = CommonBase.DisplayPixel(5);
			llp_floBox.rightMargin = CommonBase.DisplayPixel(5);
			FrameLayout floBox = new FrameLayout(getActivity());
			floBox.setLayoutParams(llp_floBox);
			floBox.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
			floBox.setBackgroundResource(R.drawable.box_single_gray);
			
			FrameLayout.LayoutParams llp_lloInner = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llp_lloInner.gravity = Gravity.CENTER;
			LinearLayout lloInner = new LinearLayout(getActivity());
			lloInner.setLayoutParams(llp_lloInner);
			lloInner.setPadding(CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(5), 0);
			lloInner.setOrientation(LinearLayout.HORIZONTAL);
			lloInner.setWeightSum(1.25f);
			
			LinearLayout.LayoutParams llp_txvName = new LinearLayout.LayoutParams(
					0, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llp_txvName.weight = 1.0f;
			llp_txvName.gravity = Gravity.CENTER_VERTICAL;
			TTFTextView txvName = new TTFTextView(getActivity());
			txvName.setLayoutParams(llp_txvName);
			txvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			txvName.setTextColor(Color.BLACK);
			txvName.setText(_View.getResources().getString(R.string.filter_now_online));
			
			LinearLayout.LayoutParams llp_tgl_filternow = new LinearLayout.LayoutParams(
					0,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llp_tgl_filternow.rightMargin = CommonBase.DisplayPixel(10);
			llp_tgl_filternow.gravity = Gravity.CENTER_VERTICAL;
			llp_tgl_filternow.weight = 0.25f;
			ToggleButton tgl_filter_nowonline = new ToggleButton(getActivity());
			tgl_filter_nowonline.setLayoutParams(llp_tgl_filternow);
			// Only "Y" checks the toggle; a missing key leaves the default unchecked state.
			if(_Filter.get("nowonline") != null) {
				tgl_filter_nowonline.setChecked(_Filter.get("nowonline").toString().equals("Y"));
			}
			tgl_filter_nowonline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only prime users may change this setting. For others the toggle is reset and
					// the Goodies screen opens in PRIME mode.
					if(CommonBase.HasPrime()) {
						_Filter.put("nowonline", ((ToggleButton)v).isChecked() ? "Y" : "N");
						CommonBase.CurrentSync.UpdateFilter(_Filter);
					} else {
						((ToggleButton)v).setChecked(false);
						HashMap<String, Object> arguments = new HashMap<String, Object>();
						arguments.put("MODE", "PRIME");
						((SlidingWrapper)getActivity()).LoadContent("Goodies", true, arguments);
					}
				}
			});
			
			lloInner.addView(txvName);
			lloInner.addView(tgl_filter_nowonline);
			
			floBox.addView(lloInner);
			return floBox;
		}
		/**
		 * Builds a separator with 5dp side margins and 20dp side padding, drawn centred on a white
		 * background.
		 */
		private ImageView getSeperator() {
			ImageView imvSeperator = new ImageView(getActivity());
			
			LinearLayout.LayoutParams llp_imvSeperator = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llp_imvSeperator.leftMargin = CommonBase.DisplayPixel(5);
			llp_imvSeperator.rightMargin = CommonBase.DisplayPixel(5);
			imvSeperator.setBackgroundColor(Color.WHITE);
			imvSeperator.setPadding(CommonBase.DisplayPixel(20), 0, CommonBase.DisplayPixel(20), 0);
			imvSeperator.setImageResource(R.drawable.box_seperater_gray);
			imvSeperator.setScaleType(ScaleType.CENTER_INSIDE);
			imvSeperator.setLayoutParams(llp_imvSeperator);
			
			return imvSeperator;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			try {
				if(groups != null) {
					_InterestGroups = groups;
				}
				LinearLayout llo_filter_advance = (LinearLayout)_View.findViewById(R.id.llo_filter_advance);
				// Clears the section so each run replaces the rows of the previous run rather than
				// adding to them.
				llo_filter_advance.removeAllViews();
				llo_filter_advance.addView(getNowFilter());
				llo_filter_advance.addView(getSeperator());
				_SelectedInterests = null;
				// The selected ids come from the stored filter, read again through GetFilter, and
				// not from _Filter. For example, "3,7" becomes ["3","7"].
				HashMap<String, Object> dbFilter = CommonBase.CurrentSync.GetFilter();
				if(dbFilter.get("interests") != null) {
					_SelectedInterests = dbFilter.get("interests").toString().split(",");
				}
				ImageView lastSeperator = null;
				// HashMap key order is not defined, so the order of the group rows is not fixed
				// between runs.
				for(String groupName : _InterestGroups.keySet()) {
					String selectedNames = "";
					// Joins the names of the selected interests in this group in list order:
					// selected ids 3 and 7, named "Yoga" and "Chess", give "Yoga, Chess". A group
					// with no selected interests shows an empty text.
					if(_SelectedInterests != null && _SelectedInterests.length > 0 && _InterestGroups.get(groupName) != null) {
						for(FenvebexInterest i : _InterestGroups.get(groupName)) {
							for(String selected : _SelectedInterests) {
								if(i.InterestId.toString().equals(selected)) {
									selectedNames += (selectedNames.length() > 0 ? ", " : "") + i.Name;
								}
							}
						}
					}
					
					LinearLayout.LayoutParams llp_floBox = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					llp_floBox.leftMargin = CommonBase.DisplayPixel(5);
					llp_floBox.rightMargin = CommonBase.DisplayPixel(5);
					FrameLayout floBox = new FrameLayout(getActivity());
					floBox.setLayoutParams(llp_floBox);
					floBox.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
					floBox.setBackgroundResource(R.drawable.box_single_gray);
					
					FrameLayout.LayoutParams llp_lloInner = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					llp_lloInner.gravity = Gravity.CENTER;
					LinearLayout lloInner = new LinearLayout(getActivity());
					lloInner.setLayoutParams(llp_lloInner);
					lloInner.setPadding(CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(5), 0);
					lloInner.setOrientation(LinearLayout.HORIZONTAL);
					// The name and the selection text each take weight 0.5. The arrow has a fixed
					// 30dp size and sits at the right.
					lloInner.setWeightSum(1.0f);
					
					LinearLayout.LayoutParams llp_txvName = new LinearLayout.LayoutParams(
							0, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
					llp_txvName.weight = 0.5f;
					llp_txvName.gravity = Gravity.CENTER_VERTICAL;
					TTFTextView txvName = new TTFTextView(getActivity());
					txvName.setLayoutParams(llp_txvName);
					txvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
					txvName.setTextColor(Color.BLACK);
					txvName.setText(groupName);
					
					LinearLayout.LayoutParams llp_txvSelected = new LinearLayout.LayoutParams(
							0, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
					llp_txvSelected.weight = 0.5f;
					llp_txvSelected.gravity = Gravity.CENTER_VERTICAL;
					TTFTextView txvSelected = new TTFTextView(getActivity());
					txvSelected.setLayoutParams(llp_txvSelected);
					txvSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
					txvSelected.setTextColor(getActivity().getResources().getColor(R.color.defaultText));
					txvSelected.setText(selectedNames);
					
					LinearLayout.LayoutParams llp_imvArrow = new LinearLayout.LayoutParams(
							CommonBase.DisplayPixel(30),
							CommonBase.DisplayPixel(30));
					llp_imvArrow.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					llp_imvArrow.weight = 0.5f;
					ImageView imvArrow = new ImageView(getActivity());
					imvArrow.setLayoutParams(llp_imvArrow);
					imvArrow.setScaleType(ScaleType.FIT_END);
					imvArrow.setImageResource(R.drawable.main_ico_arrow);
					
					lloInner.addView(txvName);
					lloInner.addView(txvSelected);
					lloInner.addView(imvArrow);
					
					floBox.addView(lloInner);
					
					llo_filter_advance.addView(floBox);
					// Every row is followed by a separator; the last one is hidden after the loop.
					lastSeperator = getSeperator();
					llo_filter_advance.addView(lastSeperator);
					// The tag holds the group name; the click handler uses it to look up the
					// group's interests.
					floBox.setTag(groupName);
					floBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View anchor) {
							try {
								// Prime users get a popup menu of the group's interests, with each
								// interest id used as the menu item id so the chosen item maps
								// back to an interest. Others are sent to Goodies in PRIME mode.
								if(CommonBase.HasPrime()) {
									PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
									for(FenvebexInterest i : _InterestGroups.get(anchor.getTag().toString())) {
										popupMenu.getMenu().add(0, i.InterestId, 0, i.Name);
									}
									popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
										public boolean onMenuItemClick(MenuItem item) {
											// An id that is already selected is passed with false
											// for both flags and an unselected one with true. With
											// no current selection both flags are true.
											if(_SelectedInterests != null && _SelectedInterests.length > 0) {
												boolean selected = false;
												for(String i : _SelectedInterests) {
													if(i.equals(String.valueOf(item.getItemId()))) {
														selected = true;
														break;
													}
												}
												CommonBase.CurrentSync.UpdateFilterInterests(String.valueOf(item.getItemId()), !selected, !selected);
											} else {
												CommonBase.CurrentSync.UpdateFilterInterests(String.valueOf(item.getItemId()), true, true);
											}
											// Reruns the loader so that the selection text of each
											// row reflects the change.
											AsyncPrimeFilterLoader filterLoader = new AsyncPrimeFilterLoader();
											filterLoader.execute();
											return true;
										}
									});
									popupMenu.show();
								} else {
									HashMap<String, Object> arguments = new HashMap<String, Object>();
									arguments.put("MODE", "PRIME");
									((SlidingWrapper)getActivity()).LoadContent("Goodies", true, arguments);
								}
							} catch(Exception e) {
								CommonBase.DebugLog("CommunityUsers", e);
							}
						}
					});
				}
				// Hides the separator after the last group row, so nothing is drawn below the
				// final row.
				lastSeperator.setVisibility(View.GONE);
			} catch(Exception e) {
				CommonBase.DebugLog("CommunityUsers", e);
			}
		}
		
	}
	
	/**
	 * Starts an AsyncSetInterest for the toggle button that was clicked.
	 */
	private View.OnClickListener toggleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AsyncSetInterest task = new AsyncSetInterest();
			task.execute(v);
		}
	};
	
	/**
	 * The toggle's tag must be a HashMap with "interestid" and, optionally, "radiogroup". If the
	 * toggle is checked, "interests" is set to that single id and any earlier list is replaced; if
	 * it is unchecked, the key is removed. The filter is then saved, and the result passed on is
	 * [interest map, checked].
	 */
	public class AsyncSetInterest extends AsyncTask {		
		ToggleButton _Tgl = null;
		@Override
		protected Object doInBackground(Object... params) {
			try {
				_Tgl = ((ToggleButton)params[0]);
				HashMap<String, Object> interest = (HashMap<String, Object>)_Tgl.getTag();
				boolean checked = _Tgl.isChecked();
				if(interest.get("radiogroup") != null && !interest.get("radiogroup").toString().equals("")) {
				}
				if(checked) {
					_Filter.put("interests", interest.get("interestid").toString());
				} else {
					_Filter.remove("interests");
				}
				CommonBase.CurrentSync.UpdateFilter(_Filter);
				return new Object[]{ interest, checked };
			} catch(Exception e) {
				CommonBase.DebugLog("CommunityFilter", e);
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		@Override
		protected void onPostExecute(Object result) {
			try {
				// A null result makes this cast throw; the exception is logged and the progress
				// bar is still hidden below.
				HashMap<String, Object> interest = (HashMap<String, Object>)((Object[])result)[0];
				boolean checked = (Boolean)((Object[])result)[1];
				
				if(interest.get("radiogroup") != null && !interest.get("radiogroup").toString().equals("")) {
					ArrayList<ToggleButton> toggles = _ToggleButtonGroups.get(interest.get("radiogroup").toString());
					for(ToggleButton tgl : toggles) {
						// The clicked button, held in _Tgl, keeps its state; every other toggle in
						// the same radio group is unchecked.
						if(!tgl.equals(_Tgl)) {
							tgl.setChecked(false);
						}
					}
				}
			} catch(Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			((SlidingWrapper)getActivity()).HideProgressBar();
	    }
	 }
	
	/**
	 * Builds a back-style action bar titled with R.string.search. The button hides the keyboard
	 * and returns to CommunityUsers with REFERENCE "CommunityUsers" and CancelSearch "Y".
	 */
	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings abs = new ActionBarSettings(
				ActionBarSetting.BACK,
				getResources().getString(R.string.search));
		abs.setActionBarButtonPressListener(new ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarButton b) {
				TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
				InputMethodManager imm = (InputMethodManager)etx_filter_search.getContext().getSystemService(
						  Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etx_filter_search.getWindowToken(), 0);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("REFERENCE", "CommunityUsers");
				params.put("CancelSearch", "Y");
				// getClass() == matches only SlidingWrapper itself, not a subclass, so under any
				// other activity the press only hides the keyboard.
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper)getActivity()).LoadContent("CommunityUsers", params);
				}
			}
		});
		return abs;
	}
	/**
	 * Handles the keyboard's search action: marks the custom filter as active, stores and saves
	 * "nick", hides the keyboard and calls FinishControl. Unlike the search button, it does not
	 * reset ProximityData or load CommunityUsers.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean done = false;
		    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        //Perform your search
		    	Editor editor = CommonBase.AppSettings.edit();
				editor.putString("ACTIVE_PROXIMITY_FILTER", "custom");
				editor.commit();
		    	
		    	TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
		    	_Filter.put("nick", etx_filter_search.getText().toString());
				CommonBase.CurrentSync.UpdateFilter(_Filter);
		    	
		    	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
						  Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				done = true;
				((SlidingWrapper)getActivity()).FinishControl();
		    }
		    // Returning true consumes the search action. Other actions return false and get their
		    // default handling.
		    return done;
		}
	}

}
