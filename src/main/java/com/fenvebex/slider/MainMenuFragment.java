/*
 * Builds and drives the app's slide-out menu: a list of rows that, when tapped, hand a target name
 * and parsed key-value arguments to a registered ItemSelectListener. onActivityCreated fills
 * MainMenuAdapter with fixed rows and starts doTheAutoRefresh, a loop that runs about once per
 * second and copies counts, status and location from CommonBase into small bubble views. The
 * adapter and the loop are linked through view tags. getView moves tags such as "floMessages" and
 * "txvMessages" onto the bubble of the matching row, and the loop finds those views again with
 * findViewWithTag on the inflated root. The loop stops once the fragment has no activity.
 */
package com.fenvebex.slider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.Map;

public class MainMenuFragment extends ListFragment {
	//===========================================================
	private View 				_View;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that built it; each
	 * refresh tick is posted here with a one second delay.
	 */
	private final Handler 		handler 	= new Handler();
	/**
	 * Set in onActivityCreated and null before that, which the register-row removal checks for.
	 */
	public 	MainMenuAdapter 	_adapter 	= null;
	//===========================================================
	public boolean 				MenuVisible = false;
	/**
	 * Lets the first tick update the bubbles even while MenuVisible is false; that tick clears it.
	 */
	public boolean 				FirstLoad 	= true;
	//===========================================================
	public MainMenuItem 		_registerItem 	  = null; 
	//===========================================================
	private ItemSelectListener 	_ItemSelectListener = null;
	//===========================================================
	
	//===========================================================
	public interface ItemSelectListener {
		/**
		 * fragment is the tapped row's target name, for example "ChatOverview". arguments is never
		 * null, but it is empty when the row has no argument string.
		 */
		public abstract void onItemSelect(String fragment, HashMap<String, Object> arguments);
    }
	//===========================================================
	public void setOnItemSelected(ItemSelectListener listener) {
		_ItemSelectListener = listener;
	}
	//===========================================================
	
	
	public class MainMenuViewHolder extends View {
		/**
		 * Plain holder for the row's subviews, stored as the row view's tag. row_bubble and
		 * row_bubbletext are filled only for bubble rows and stay null otherwise.
		 */
		public LinearLayout 	row;
		public ImageView 		row_icon;
		public TextView 		row_title;
		public MainMenuItem 	item;
		public FrameLayout 		row_bubble;
		public TextView 		row_bubbletext;
		
		public MainMenuViewHolder(Context context) {
			super(context);
		}
	}
	
	/**
	 * type must be one of the MainMenuAdapter TYPE_ constants, because it is returned as the view
	 * type and the adapter declares four types. argument is a "key:value" string, several of them
	 * joined with ";", or null.
	 */
	private class MainMenuItem {
		public int 		type 		= 0;
		public String 	argument 	= null;
		public String 	fragment 	= "";
		public int 		iconRes;
		public String 	title 		= "";

		public MainMenuItem(int type, String title, int iconRes, String fragment, String argument) {
			this.type 		= type;
			this.title 		= title;
			this.iconRes 	= iconRes;
			this.fragment 	= fragment;
			this.argument	= argument;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent. The root is kept in _View because both getView and the
		// refresh loop search it for tagged bubble views.
		_View = inflater.inflate(R.layout.slidemenu_list, null);
        return _View;
    }
	
	//===========================================================
	//= doTheAutoRefresh
	//===========================================================
	private void doTheAutoRefresh() {
			// Each run schedules the next one at its end, which gives a tick about every 1000 ms.
			handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
				try {
					// Returning here skips the repost at the end of run, so the loop ends for good
					// once the fragment is detached; a later onActivityCreated starts a new one.
					if (getActivity() == null) {
						return;
					}
					
			    	getActivity().runOnUiThread(new Runnable(){
			    		public void run(){
			    			try {
								// The first tick runs whenever the app is in front; later ticks
								// also need MenuVisible.
								if((MenuVisible || FirstLoad) && CommonBase.IsAppRunningAndInFront(getActivity())) {
									FirstLoad = false;
									
									TextView 		txvMessages = (TextView) 	 _View.findViewWithTag("txvMessages");
									FrameLayout 	floMessages = (FrameLayout)  _View.findViewWithTag("floMessages");
									// The tagged views exist only after getView has moved the tags
									// onto a bubble row. Until then the lookups return null and
									// the section is skipped.
									if(floMessages != null && txvMessages != null) {
										// A count of 3 shows the bubble with "3"; a count of 0 or
										// less hides it and clears the text.
										if(CommonBase.NewMessageCount > 0){
											floMessages.setVisibility(View.VISIBLE);
											txvMessages.setText(String.valueOf(CommonBase.NewMessageCount));
										}
										else {
											floMessages.setVisibility(View.GONE);
											txvMessages.setText("");
										}
									}
									
									TextView 		txvVouchers = (TextView) 	 _View.findViewWithTag("txvVouchers");
									FrameLayout 	floVouchers = (FrameLayout)  _View.findViewWithTag("floVouchers");
									if(txvVouchers != null && floVouchers != null) {
										if(CommonBase.ValidVoucherCount > 0){
											txvVouchers.setText(String.valueOf(CommonBase.ValidVoucherCount));
											floVouchers.setVisibility(View.VISIBLE);
										}
										else {
											// Unlike the message bubble, the old text is left in
											// place when this bubble is hidden.
											floVouchers.setVisibility(View.GONE);
										}
									}
									
									TextView 		txvStatus 	= (TextView) 	 _View.findViewWithTag("txvStatus");
									FrameLayout 	floStatus 	= (FrameLayout)  _View.findViewWithTag("floStatus");
									if(txvStatus != null && floStatus != null) {
										// Looks up the label for the profile's status id in
										// CommonBase.Statuse; the bubble is shown even if the
										// lookup gives null.
										String status = CommonBase.Statuse.get(CommonBase.MyProfile.status_id);
										floStatus.setVisibility(View.VISIBLE);
										txvStatus.setText(CommonBase.Statuse.get(CommonBase.MyProfile.status_id));
									}
									
									
									TextView 		txvPositions = (TextView)  _View.findViewWithTag("txvPositions");
									FrameLayout 	floPositions = (FrameLayout)  _View.findViewWithTag("floPositions");
									if(floPositions != null) {
										floPositions.setVisibility(View.VISIBLE);
									}
									// GetLocation(false) is called in both branches, but only this
									// branch ignores its result; the other branch picks the label
									// from its "provider" entry.
									if(CommonBase.CurrentSelectedPosition == null) {
										CommonBase.GetLocation(false);
										if(txvPositions != null){ txvPositions.setText(getResources().getString(R.string.nearby_current_position)); }
									}
									else {
										Map location = CommonBase.GetLocation(false);
										// "hardware" and "homebase" get fixed resource strings;
										// any other provider shows the selected position's own
										// "name".
										if(location.get("provider").toString().equals("hardware")) {
											if(txvPositions != null){ txvPositions.setText(getResources().getString(R.string.nearby_current_position)); }
										}
										else if(location.get("provider").toString().equals("homebase")) {
											if(txvPositions  != null){ txvPositions.setText(getResources().getString(R.string.home_city)); }
										}
										else{
											String locationname = CommonBase.CurrentSelectedPosition.get("name").toString();
											if(txvPositions != null){ 
												// Names over 20 characters are cut to 20. For
												// example, a 25-character name keeps its first 17
												// characters plus "...".
												if(locationname.length() > 20) {
													locationname = locationname.substring(0, 17) + "...";
												}
												txvPositions.setText(locationname); 
											}
										}
									}
									
									try {
										// Once the account is confirmed, the register row is
										// removed. _registerItem is then cleared, so this remove
										// runs only once.
										if(CommonBase.AppSettings.getBoolean("obderixAccountConfirmed", false) == true) {
											if(_adapter != null) {
												if(_registerItem != null) {
													_adapter.remove(_registerItem);
													_registerItem = null;
												}
											}
										}
									}
									catch(Exception e) {
										CommonBase.DebugLog("MainMenuFragment", e);
									}
								}
			    			}
							catch(Exception e) {
								CommonBase.DebugLog("MainMenuFragment", e);
							}
			    		}
					});
				}
				catch (Exception e) {
					CommonBase.DebugLog("MainMenuFragment", e);
				}
				
		        doTheAutoRefresh();
		    }
		}, 1000); 
	}
	//===========================================================

	public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {
		/**
		 * These values double as view type indices, so they must stay in 0..3 to match
		 * getViewTypeCount.
		 */
		public static final int TYPE_DEFAULT 	= 0;
		public static final int TYPE_BUBBLE 	= 1;
		public static final int TYPE_GROUPHEADER= 2;
		public static final int TYPE_SHOP 		= 3;
		
		public MainMenuAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
	    public int getViewTypeCount() {
			return 4;
		}
		
		@Override
	    public int getItemViewType(int position) {
			// Falls back to TYPE_DEFAULT if the item lookup throws, for example for an
			// out-of-range position.
			int itemtype = 0;
			try {
				MainMenuItem item = getItem(position);
				itemtype = item.type;
			}
			catch (Exception e) {
				CommonBase.DebugLog("MainMenuFragment", e);
			}
			return itemtype;
		}
		
		@SuppressLint("ViewHolder") @Override
		public View getView(int position, View v, ViewGroup parent) {
			LayoutInflater inflator    	= LayoutInflater.from(getContext());
			int 		   type     	= getItemViewType(position);
						   
			try {
				MainMenuViewHolder holder;
				
				// A new row picks its layout by type. Default and shop rows share one layout,
				// bubble rows get their own layout with the bubble views, and every other type
				// uses the group header layout.
				if (v == null) {
					holder = new MainMenuViewHolder(getContext());
					
					if 		(type == TYPE_DEFAULT  || type == TYPE_SHOP)  { v = inflator.inflate(R.layout.slidemenu_row_default,     null); }
					else if (type == TYPE_BUBBLE)	 					  {
						v = inflator.inflate(R.layout.slidemenu_row_bubble, 	   null);
						holder.row_bubble 		= (FrameLayout) v.findViewById(R.id.row_bubble);
						holder.row_bubbletext 	= (TextView)    v.findViewById(R.id.row_bubbletext);
					}
					else 	 											  { v = inflator.inflate(R.layout.slidemenu_row_groupheader, null); }
					
					holder.row 			= (LinearLayout) v.findViewById(R.id.row);
					holder.row_icon  	= (ImageView)    v.findViewById(R.id.row_icon);
					holder.row_title	= (TextView)     v.findViewById(R.id.row_title);
					v.setTag(holder);
				}
				else{
					holder = (MainMenuViewHolder) v.getTag();
					// A recycled bubble row starts hidden and empty, so a stale count does not
					// show until the next tick fills it.
					if(holder.row_bubble != null) { holder.row_bubble.setVisibility(View.GONE); holder.row_bubbletext.setText(""); }
				}

				if 		(type == TYPE_DEFAULT || type == TYPE_SHOP) {
					MainMenuItem item 	= getItem(position);
					holder.item 		= item;
					holder.row_icon.setImageResource(item.iconRes);
					holder.row_title.setText(item.title);
					
					if(type == TYPE_SHOP){
						// Shop rows differ from default rows only in this background colour.
						holder.row.setBackgroundColor(getResources().getColor(R.color.environment_color1));
					}
					
					holder.row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(_ItemSelectListener != null) {
								MainMenuViewHolder l = (MainMenuViewHolder) v.getTag();
								HashMap<String, Object> arguments = new HashMap<String, Object> ();
								
								// "REFERENCE:SlideMenu" becomes {REFERENCE=SlideMenu}, and
								// "a:1;b:2" gives two entries. Parts without ":" are skipped, and
								// for "a:1:2" only "1" is kept as the value.
								if(l.item.argument != null) {
									if(l.item.argument.contains(";")) {
										for (String arg : l.item.argument.split(";")) {
											if(arg == null) { continue; }
											if(arg.contains(":") == false) { continue; }
											String att[] = arg.split(":");
											arguments.put(att[0], att[1]);
										}
									}
									else if(l.item.argument != null ) {
										if(l.item.argument.contains(":") == true) {
											String arg[] = l.item.argument.split(":");
											arguments.put(arg[0], arg[1]);
										}
									}
								}
								
								// Handlers receive strings as values, even though the map type
								// allows any Object.
								_ItemSelectListener.onItemSelect(l.item.fragment, arguments);
							}
				        }
					});
					
					v.setTag(holder);
				}
				else if (type == TYPE_BUBBLE) {
					MainMenuItem item 	= getItem(position);
					holder.item 		= item;
					holder.row_icon.setImageResource(item.iconRes);
					holder.row_title.setText(item.title);
					
					// Each of these blocks moves a pair of tags onto this row. It hides the views
					// that held the tags and clears the tags there, so findViewWithTag finds only
					// the new row, then tags this row's bubble. The other bubble groups are hidden
					// too, and the next refresh tick sets their visibility again.
					if(item.fragment.equals("MyProfilePositions")){
						if(_View.findViewWithTag("floPositions") != null) { _View.findViewWithTag("floPositions").setVisibility(View.GONE); _View.findViewWithTag("floPositions").setTag(null); }
						if(_View.findViewWithTag("txvPositions") != null) { _View.findViewWithTag("txvPositions").setVisibility(View.GONE); _View.findViewWithTag("txvPositions").setTag(null); }
						if(_View.findViewWithTag("floMessages") != null){ 	_View.findViewWithTag("floMessages").setVisibility(View.GONE); }
						if(_View.findViewWithTag("floStatus")   != null){	_View.findViewWithTag("floStatus").setVisibility(View.GONE); 	}
						if(_View.findViewWithTag("floVouchers") != null){	_View.findViewWithTag("floVouchers").setVisibility(View.GONE); 	}
						holder.row_bubble.setTag("floPositions");
						holder.row_bubbletext.setTag("txvPositions");
					}
					// Either fragment name claims the message tags, so whichever of these rows was
					// bound last receives the count.
					if(item.fragment.equals("Conversations") || item.fragment.equals("ChatOverview")){
						if(_View.findViewWithTag("floMessages") != null){ _View.findViewWithTag("floMessages").setVisibility(View.GONE); _View.findViewWithTag("floMessages").setTag(null); }
						if(_View.findViewWithTag("txvMessages") != null){ _View.findViewWithTag("txvMessages").setVisibility(View.GONE); _View.findViewWithTag("txvMessages").setTag(null); }
						if(_View.findViewWithTag("floStatus")   != null){ _View.findViewWithTag("floStatus").setVisibility(View.GONE); 	 }
						if(_View.findViewWithTag("floPositions")!= null){ _View.findViewWithTag("floPositions").setVisibility(View.GONE);}
						if(_View.findViewWithTag("floVouchers")  != null){ _View.findViewWithTag("floVouchers").setVisibility(View.GONE);}
						
						holder.row_bubble.setTag("floMessages");
						holder.row_bubbletext.setTag("txvMessages");
					}
					if(item.fragment.equals("MyStatus")){
						if(_View.findViewWithTag("floStatus") != null) { _View.findViewWithTag("floStatus").setVisibility(View.GONE); _View.findViewWithTag("floStatus").setTag(null); }
						if(_View.findViewWithTag("txvStatus") != null) { _View.findViewWithTag("txvStatus").setVisibility(View.GONE); _View.findViewWithTag("txvStatus").setTag(null); }
						if(_View.findViewWithTag("floPositions") != null){ _View.findViewWithTag("floPositions").setVisibility(View.GONE); 	 }
						if(_View.findViewWithTag("floMessages")  != null){ _View.findViewWithTag("floMessages").setVisibility(View.GONE);}
						if(_View.findViewWithTag("floVouchers")  != null){ _View.findViewWithTag("floVouchers").setVisibility(View.GONE);}
						holder.row_bubble.setTag("floStatus");
						holder.row_bubbletext.setTag("txvStatus");
					}
					if(item.fragment.equals("Vouchers")){
						if(_View.findViewWithTag("floVouchers") != null) { _View.findViewWithTag("floVouchers").setVisibility(View.GONE); _View.findViewWithTag("floVouchers").setTag(null); }
						if(_View.findViewWithTag("txvVouchers") != null) { _View.findViewWithTag("txvVouchers").setVisibility(View.GONE); _View.findViewWithTag("txvVouchers").setTag(null); }
						if(_View.findViewWithTag("floStatus")   != null){  _View.findViewWithTag("floStatus").setVisibility(View.GONE); 	   }
						if(_View.findViewWithTag("floPositions")!= null){  _View.findViewWithTag("floPositions").setVisibility(View.GONE);}
						if(_View.findViewWithTag("floMessages")  != null){ _View.findViewWithTag("floMessages").setVisibility(View.GONE);}
						holder.row_bubble.setTag("floVouchers");
						holder.row_bubbletext.setTag("txvVouchers");
					}
					
					holder.row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(_ItemSelectListener != null) {
								MainMenuViewHolder l = (MainMenuViewHolder) v.getTag();
								HashMap<String, Object> arguments = new HashMap<String, Object> ();
								
								if(l.item.argument != null) {
									if(l.item.argument.contains(";")) {
										for (String arg : l.item.argument.split(";")) {
											if(arg == null) { continue; }
											if(arg.contains(":") == false) { continue; }
											String att[] = arg.split(":");
											arguments.put(att[0], att[1]);
										}
									}
									else if(l.item.argument != null ) {
										if(l.item.argument.contains(":") == true) {
											String arg[] = l.item.argument.split(":");
											arguments.put(arg[0], arg[1]);
										}
									}
								}
								
								_ItemSelectListener.onItemSelect(l.item.fragment, arguments);
							}
				        }
					});
					
					v.setTag(holder);
				}
				else {
					MainMenuItem item 	= getItem(position);
					holder.item = item;
					holder.row_title.setText(item.title);
					// Group header rows only set their title; they get no click listener.
					v.setTag(holder);
				}
			}
			catch(Exception e){
				CommonBase.DebugLog("MainMenuFragment", e);
			}
			
			return v;
		}
	}
	
	//==========================================================
	//= onActivityCreated
	//==========================================================
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // The adapter is built here, once the activity exists, because the rows read resources and
	    // the adapter needs a Context.
	    _adapter = new MainMenuAdapter(getActivity());

	    setListAdapter(_adapter);
	    
	    // Missing settings are only logged, and the register row is then left out.
	    if(CommonBase.AppSettings == null) { CommonBase.DebugLog("MainMenuFragment", "Catched"); }
	    
	    if(CommonBase.AppSettings != null) {
	    	if(CommonBase.AppSettings.getBoolean("obderixAccountConfirmed", false) == false) {
	    		// Type 0 with no argument: a default row that opens "Register".
	    		_registerItem = new MainMenuItem(0, getResources().getString(R.string.springboard_profile_email),R.drawable.slidemenu_icon_emailverify, "Register" , null);
	    		_adapter.add(_registerItem);
	    	}
	    }
	    
	    // Rows appear in the order of these add calls. This is the only bubble row, so it takes
	    // the message tags.
	    _adapter.add(new MainMenuItem(1, getResources().getString(R.string.messages),								R.drawable.slidemenu_icon_chats,  		  "ChatOverview" , null));
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.springboard_visits_title),				R.drawable.slidemenu_icon_visitor, 	      "Visitors" , null));
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.activities_news),						R.drawable.slidemenu_icon_news,  		  "PublicWall" , null));
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.community_title),						R.drawable.slidemenu_icon_all,        "CommunityUsers", "REFERENCE:SlideMenu"));
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.highlights_title),						R.drawable.slidemenu_icon_topuser,     "CommunityHighlights", "REFERENCE:SlideMenu"));
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.public_wall_channels_title),				R.drawable.slidemenu_icon_channels,    "Channels", "REFERENCE:SlideMenu"));
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.nearby_events),							R.drawable.slidemenu_icon_events,  		  "Events", "REFERENCE:SlideMenu"));	    
	    // The locations row is left out for the AppEnvironment value compared here.
	    if(CommonBase.ENVIRONMENT != CommonBase.AppEnvironment.MyEnergy) {
		    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.nearby_locations),							R.drawable.slidemenu_icon_locations,   	  "Locations", "REFERENCE:SlideMenu"));	    
	    }
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.radio_list),								R.drawable.slidemenu_icon_radio,   	  "Radio", null));   
	    _adapter.add(new MainMenuItem(0, getResources().getString(R.string.spring_board_profile),					R.drawable.slidemenu_icon_profilesettings,"MyProfile", null));  
	    
	    // Added last, so the shop row sits at the bottom of the list.
	    _adapter.add(new MainMenuItem(MainMenuAdapter.TYPE_SHOP, getResources().getString(R.string.goodies_header), R.drawable.slidemenu_icon_goodies, "Goodies", null));
	    
	    _adapter.notifyDataSetChanged();
	    
	    // Starts the refresh loop, whose first tick runs about one second from now.
	    doTheAutoRefresh();
	}

}
