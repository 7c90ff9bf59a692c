/*
 * Turns list data into grid rows of profile cells, with banner entries mixed in. Each list
 * position holds one entry in the current source's Rows list: an int[] gives one item index per
 * column, with a negative index for an empty cell, while Integer and String entries become banner
 * positions. getCount and getItemViewType read Rows, getView reads the index array through
 * GetSourceRow and resolves each index against the source's Items list through GetSourceItem
 * before filling the cell. DataSource picks the source: four are static data on CommonBase, the
 * guest list reads SourceData and the local list reads _LocalList. Tapping a filled cell starts
 * ProfileHost with that profile's fields.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.ProximityViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * getItem and getItemId both hand back the position, so callers identify entries by position
 * alone. Profile data reaches click handlers through view tags instead.
 */
public class ProximityGridAdapter extends BaseAdapter {
	public final int ACTIVITY_CREATE = 10;
	
	/**
	 * Values for DataSource. Each switch in this class has one case per constant, and getCount
	 * returns 0 for any other value.
	 */
	public static final int PROXIMITY 	= 1;
	public static final int VISITORS 	= 2;
	public static final int HIGHLIGHTS 	= 3;
	public static final int RANKME 		= 4;
	public static final int GUESTLIST	= 5;
    public static final int LOCALLIST	= 6;
	
	/**
	 * ACTIVITY supplies the layout inflater and the package name for drawable lookups. CONTEXT
	 * builds view holders and resolves drawable names to resource ids.
	 */
	private Activity ACTIVITY;
	private Context CONTEXT;
	private String dummy = "";
	/**
	 * Passed as the last argument of GetProfileImageUrl for every cell image this adapter loads.
	 */
	private String _ImageType = "image";
	
	/**
	 * Pixel height for each profile image, set from the constructor's rowheight and applied on every
	 * bind in getView.
	 */
	private int ROWHEIGHT = CommonBase.DisplayPixel(160);
	/**
	 * Selects the row layout in getView: 2 to 8 pick the matching proximityrow layout, 42 picks
	 * proximityrow_4_new, and any other value falls back to the three-column layout. It does not
	 * decide how many cells are filled; the row array length and the cells the layout defines do
	 * that.
	 */
	private int COLUMNCOUNT = 2;
	/**
	 * Read only by the GUESTLIST cases.
	 */
	private ProfileListObject SourceData = null;
	/**
	 * Chosen source for every read in this class, from getCount through the click handlers, which
	 * read it when tapped rather than when bound. It is set by the constructor and by
	 * SetLocalList.
	 */
	private int DataSource = 0;
	
	/**
	 * These match what getItemViewType returns: 0 for an index-array entry, 1 for an Integer
	 * entry, 2 for a String entry. TYPE_MAX_COUNT is 2 + 1 = 3, and getViewTypeCount reports it so
	 * the list keeps a recycle pool per type. getView treats both 1 and 2 as banners.
	 */
	private static final int TYPE_ROW		= 0;
	private static final int TYPE_BANNER	= 1;
	private static final int TYPE_SEARCH	= 2;
	private static final int TYPE_MAX_COUNT = TYPE_SEARCH + 1;
	/**
	 * Source for LOCALLIST, installed by SetLocalList.
	 */
	private ProfileListObject _LocalList = null;	
	
	/////////////////////////////////////////////////////////////////
	// PROXIMITY ADAPTER CONSTRUCTOR 
	/////////////////////////////////////////////////////////////////		
	
	public ProximityGridAdapter (Activity activity, Context c, int rowheight, int columncount, int datasource) {
		ACTIVITY = activity;
		CONTEXT = c;				
		
		// rowheight is in pixels and replaces the default of DisplayPixel(160).
		ROWHEIGHT = rowheight;
		COLUMNCOUNT = columncount;
		
		DataSource = datasource;
		
		// When the stored settingDoubleTiles preference is true, the columncount passed in is
		// replaced by 42, which getView maps to proximityrow_4_new. Without the preference, or
		// with it false, the constructor's value stands.
		if (CommonBase.AppSettings.contains("settingDoubleTiles") && CommonBase.AppSettings.getBoolean("settingDoubleTiles", false)) COLUMNCOUNT=42;
	}
	
	/**
	 * Installs a caller-owned list and switches DataSource to LOCALLIST in one step. Taps then
	 * send position "0" and source "none". With a null dataobj getCount reports 0 entries. The
	 * list view is not notified, so the caller triggers its own refresh.
	 */
	public void SetLocalList(ProfileListObject dataobj) {
		this._LocalList = dataobj;
		this.DataSource = LOCALLIST;
	}

	/**
	 * Counts Rows entries (grid rows plus banner entries), not profiles. A missing Rows list
	 * counts as 0 entries, and so does a missing data object for proximity, visitors and guest
	 * list. An unknown DataSource also gives 0.
	 */
	public int getCount() {
		int t = 0;
		
		switch (DataSource) {
		case ProximityGridAdapter.HIGHLIGHTS:
			if (CommonBase.HighlightData.Rows != null) t = CommonBase.HighlightData.Rows.size();			
			break;
		case ProximityGridAdapter.PROXIMITY:
			if (CommonBase.ProximityData != null) {			
				if (CommonBase.ProximityData.Rows != null) t = CommonBase.ProximityData.Rows.size();
			}
			break;
		case ProximityGridAdapter.VISITORS:
			if (CommonBase.VisitorData != null) {
				if (CommonBase.VisitorData.Rows != null) t = CommonBase.VisitorData.Rows.size();
			}
			break;
		case ProximityGridAdapter.RANKME:
			if (CommonBase.RankMeRankingData.Rows != null) t = CommonBase.RankMeRankingData.Rows.size();
			break;
		case ProximityGridAdapter.GUESTLIST:
			if (SourceData != null) {
				if (SourceData.Rows != null) t = SourceData.Rows.size();	
			}
			break;
        case ProximityGridAdapter.LOCALLIST:
			if (_LocalList != null) t = _LocalList.Rows.size();
			break;
		}		
		return t;
	}
	
	/**
	 * Classifies an entry by its runtime class: Integer gives 1, String gives 2, and anything
	 * else, including int[] row arrays, gives 0. Nothing is null-checked here, so it relies on the
	 * list calling it only for positions below getCount.
	 */
	public int getItemViewType(int position) {
		int j = 0;
		
		switch (DataSource) {
		case ProximityGridAdapter.HIGHLIGHTS:
			j = CommonBase.HighlightData.Rows.get(position) instanceof Integer ? 1 : CommonBase.HighlightData.Rows.get(position) instanceof String ? 2 : 0;			
			break;
		case ProximityGridAdapter.PROXIMITY:
			j = CommonBase.ProximityData.Rows.get(position) instanceof Integer ? 1 : CommonBase.ProximityData.Rows.get(position) instanceof String ? 2 : 0;
			break;
		case ProximityGridAdapter.VISITORS:
			j = CommonBase.VisitorData.Rows.get(position) instanceof Integer ? 1 : CommonBase.VisitorData.Rows.get(position) instanceof String ? 2 : 0;			
			break;
		case ProximityGridAdapter.RANKME:
			j = CommonBase.RankMeRankingData.Rows.get(position) instanceof Integer ? 1 : CommonBase.RankMeRankingData.Rows.get(position) instanceof String ? 2 :  0;
			break;
		case ProximityGridAdapter.GUESTLIST:
			j = SourceData.Rows.get(position) instanceof Integer ? 1 : SourceData.Rows.get(position) instanceof String ? 2 :  0;
			break;
        case ProximityGridAdapter.LOCALLIST:
			j = _LocalList.Rows.get(position) instanceof Integer ? 1 : _LocalList.Rows.get(position) instanceof String ? 2 :  0;
			break;		
		}		

		return j;
	}
	
	/**
	 * Must stay at least one above the largest value getItemViewType can return, as the list
	 * indexes its recycle pools by view type.
	 */
	public int getViewTypeCount() {       
		return TYPE_MAX_COUNT;
	}
	
	/**
	 * Takes an item index from a row array, not a list position, and looks it up in the current
	 * source's Items list. Any exception, such as an index past the end or a missing list, is
	 * logged and yields null. getView treats null as the signal to stop binding the row.
	 */
	private FenvebexCustomer GetSourceItem(int position) {
		FenvebexCustomer item = null;
		try {
			switch (DataSource) {
			case ProximityGridAdapter.HIGHLIGHTS:
				item = CommonBase.HighlightData.Items.get(position);			
				break;
			case ProximityGridAdapter.PROXIMITY:
				item = CommonBase.ProximityData.Items.get(position);
				break;
			case ProximityGridAdapter.VISITORS:
				item = CommonBase.VisitorData.Items.get(position);
				break;
			case ProximityGridAdapter.RANKME:
				item = CommonBase.RankMeRankingData.Items.get(position);
				break;
			case ProximityGridAdapter.GUESTLIST:
				item = SourceData.Items.get(position);
				break;
            case ProximityGridAdapter.LOCALLIST:
				item = _LocalList.Items.get(position);
				break;
			}
		}  catch (Exception e) {
			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem("+String.valueOf(position)+")", e);
		}

		return item;
	}
	
	/**
	 * Casts the Rows entry at this list position to the int[] of item indexes, one per column,
	 * negative for an empty cell. A banner entry fails the cast, which is logged and yields null.
	 * getView reads row[0] right away, so a null here ends binding through getView's outer catch.
	 */
	private int[] GetSourceRow(int position) {
		int[] item = null;
		try {
			switch (DataSource) {
			case ProximityGridAdapter.HIGHLIGHTS:
				item = (int[]) CommonBase.HighlightData.Rows.get(position);				
				break;
			case ProximityGridAdapter.PROXIMITY:
				item = (int[]) CommonBase.ProximityData.Rows.get(position);
				break;
			case ProximityGridAdapter.VISITORS:
				item = (int[]) CommonBase.VisitorData.Rows.get(position);
				break;
			case ProximityGridAdapter.RANKME:
				item = (int[]) CommonBase.RankMeRankingData.Rows.get(position);
				break;
			case ProximityGridAdapter.GUESTLIST:
				item = (int[]) SourceData.Rows.get(position);
				break;
            case ProximityGridAdapter.LOCALLIST:
				item = (int[]) _LocalList.Rows.get(position);
				break;
			}
		}  catch (Exception e) {
			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem("+String.valueOf(position)+")", e);
		}

		return item;
	}

	/**
	 * Builds or recycles one list entry. Row entries fill up to eight profile cells and every other
	 * view type gets the banner layout. A recycled view is reset first, so nothing from its
	 * previous profile stays visible. Any exception is only logged and the view is returned as far
	 * as it got. If the failure comes before inflation, that view can be null.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// Filled either from a new ProximityViewHolder or from the tag of a recycled view. The
		// rest of getView works only through this holder.
		ProximityViewHolder holder = null;
		LayoutInflater inflator = ACTIVITY.getLayoutInflater();
		// Computed outside the try, so an exception from getItemViewType reaches the caller
		// instead of the log.
		int type = getItemViewType(position);				
		
		try {
			// The list has no view to recycle: build a holder and inflate a layout for this
			// entry's type.
			if (convertView == null) {			
				// ALWAYS CREATE A VIEW HOLDER
				holder = new ProximityViewHolder(CONTEXT);
				
				// Row entries get a layout picked by COLUMNCOUNT. Every other type, banners
				// included, gets bannerrow below.
				if (type == TYPE_ROW) {
					// ROW VIEW
					switch(COLUMNCOUNT) {
					// Row layouts differ in cell count. findViewById returns null for any id the
					// inflated layout lacks, which is why the reset and the cell 5 to 8 loop
					// null-check cells 3 to 8. Cells 1 and 2 are used unchecked, so every row
					// layout has to define them.
					case 2: convertView = inflator.inflate(R.layout.proximityrow_2, null); break;
					case 3: convertView = inflator.inflate(R.layout.proximityrow_3, null); break;
					case 4: convertView = inflator.inflate(R.layout.proximityrow_4, null); break;
					case 5: convertView = inflator.inflate(R.layout.proximityrow_5, null); break;					
					case 6: convertView = inflator.inflate(R.layout.proximityrow_6, null); break;
					case 7: convertView = inflator.inflate(R.layout.proximityrow_7, null); break;
					case 8: convertView = inflator.inflate(R.layout.proximityrow_8, null); break;
					// 42 is the value the constructor forces when the settingDoubleTiles
					// preference is on.
					case 42: convertView = inflator.inflate(R.layout.proximityrow_4_new, null); break;					
					// Any other column count shares the three-column layout.
					default: convertView = inflator.inflate(R.layout.proximityrow_3, null); break;
					}
					
					// LINK IMAGES
					holder.floProfile01 = (FrameLayout)convertView.findViewById(R.id.flo_profile01);
					holder.imvBirthday01 = (ImageView)convertView.findViewById(R.id.imv_birthday01);
					holder.profileflag01 = (FrameLayout)convertView.findViewById(R.id.profileflag01);					
					holder.profileverified01 = (FrameLayout)convertView.findViewById(R.id.profileverified01);
					holder.profilestamp01 = (FrameLayout)convertView.findViewById(R.id.profilestamp01);
					holder.imgViewProfile01 = (ImageView)convertView.findViewById(R.id.profileimage01);
					holder.imgViewState01 = (ImageView)convertView.findViewById(R.id.onlinestateimage01);
					holder.txtViewName01 = (TTFTextView)convertView.findViewById(R.id.profilename01);
					holder.pgrProfile01 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar01);
					holder.profilestatus01 = (TTFTextView)convertView.findViewById(R.id.profilestatus01);
					holder.profileBubble01 = (FrameLayout)convertView.findViewById(R.id.profileBubble01);
					holder.profileBubbleTxt01 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt01);
					// Only cell 1 is linked to a stealth view. Its id carries no cell number.
					holder.profileStealth01 = (FrameLayout)convertView.findViewById(R.id.flo_stealth);
					holder.profile01info1 = (TTFTextView)convertView.findViewById(R.id.profile01info1);
					holder.profile01info2 = (TTFTextView)convertView.findViewById(R.id.profile01info2);
					
					holder.floProfile02 = (FrameLayout)convertView.findViewById(R.id.flo_profile02);
					holder.imvBirthday02 = (ImageView)convertView.findViewById(R.id.imv_birthday02);
					holder.profileflag02 = (FrameLayout)convertView.findViewById(R.id.profileflag02);
					holder.profileverified02 = (FrameLayout)convertView.findViewById(R.id.profileverified02);
					holder.profilestamp02 = (FrameLayout)convertView.findViewById(R.id.profilestamp02);
					holder.imgViewProfile02 = (ImageView)convertView.findViewById(R.id.profileimage02);
					holder.imgViewState02 = (ImageView)convertView.findViewById(R.id.onlinestateimage02);
					holder.txtViewName02 = (TTFTextView)convertView.findViewById(R.id.profilename02);
					holder.pgrProfile02 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar02);
					holder.profilestatus02 = (TTFTextView)convertView.findViewById(R.id.profilestatus02);
					holder.profileBubble02 = (FrameLayout)convertView.findViewById(R.id.profileBubble02);
					holder.profileBubbleTxt02 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt02);
					holder.profile02info1 = (TTFTextView)convertView.findViewById(R.id.profile02info1);
					holder.profile02info2 = (TTFTextView)convertView.findViewById(R.id.profile02info2);
					
					holder.floProfile03 = (FrameLayout)convertView.findViewById(R.id.flo_profile03);
					holder.imvBirthday03 = (ImageView)convertView.findViewById(R.id.imv_birthday03);
					holder.profileflag03 = (FrameLayout)convertView.findViewById(R.id.profileflag03);
					holder.profileverified03 = (FrameLayout)convertView.findViewById(R.id.profileverified03);
					holder.profilestamp03 = (FrameLayout)convertView.findViewById(R.id.profilestamp03);
					holder.imgViewProfile03 = (ImageView)convertView.findViewById(R.id.profileimage03);
					holder.imgViewState03 = (ImageView)convertView.findViewById(R.id.onlinestateimage03);
					holder.txtViewName03 = (TTFTextView)convertView.findViewById(R.id.profilename03);
					holder.pgrProfile03 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar03);
					holder.profilestatus03 = (TTFTextView)convertView.findViewById(R.id.profilestatus03);
					holder.profileBubble03 = (FrameLayout)convertView.findViewById(R.id.profileBubble03);
					holder.profileBubbleTxt03 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt03);
					holder.profile03info1 = (TTFTextView)convertView.findViewById(R.id.profile03info1);
					holder.profile03info2 = (TTFTextView)convertView.findViewById(R.id.profile03info2);
					
					holder.floProfile04 = (FrameLayout)convertView.findViewById(R.id.flo_profile04);
					holder.imvBirthday04 = (ImageView)convertView.findViewById(R.id.imv_birthday04);
					holder.profileflag04 = (FrameLayout)convertView.findViewById(R.id.profileflag04);
					holder.profileverified04 = (FrameLayout)convertView.findViewById(R.id.profileverified04);
					holder.profilestamp04 = (FrameLayout)convertView.findViewById(R.id.profilestamp04);
					holder.imgViewProfile04 = (ImageView)convertView.findViewById(R.id.profileimage04);
					holder.imgViewState04 = (ImageView)convertView.findViewById(R.id.onlinestateimage04);
					holder.txtViewName04 = (TTFTextView)convertView.findViewById(R.id.profilename04);
					holder.pgrProfile04 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar04);
					holder.profilestatus04 = (TTFTextView)convertView.findViewById(R.id.profilestatus04);
					holder.profileBubble04 = (FrameLayout)convertView.findViewById(R.id.profileBubble04);
					holder.profileBubbleTxt04 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt04);
					holder.profile04info1 = (TTFTextView)convertView.findViewById(R.id.profile04info1);
					holder.profile04info2 = (TTFTextView)convertView.findViewById(R.id.profile04info2);
					
					// ADDITIONAL ITEMS
					holder.floProfile05 = (FrameLayout)convertView.findViewById(R.id.flo_profile05);
					holder.imvBirthday05 = (ImageView)convertView.findViewById(R.id.imv_birthday05);
					holder.profileflag05 = (FrameLayout)convertView.findViewById(R.id.profileflag05);
					holder.profileverified05 = (FrameLayout)convertView.findViewById(R.id.profileverified05);
					holder.profilestamp05 = (FrameLayout)convertView.findViewById(R.id.profilestamp05);
					holder.imgViewProfile05 = (ImageView)convertView.findViewById(R.id.profileimage05);
					holder.imgViewState05 = (ImageView)convertView.findViewById(R.id.onlinestateimage05);
					holder.txtViewName05 = (TTFTextView)convertView.findViewById(R.id.profilename05);
					holder.pgrProfile05 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar05);
					holder.profilestatus05 = (TTFTextView)convertView.findViewById(R.id.profilestatus05);
					holder.profileBubble05 = (FrameLayout)convertView.findViewById(R.id.profileBubble05);
					holder.profileBubbleTxt05 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt05);

					holder.floProfile06 = (FrameLayout)convertView.findViewById(R.id.flo_profile06);
					holder.imvBirthday06 = (ImageView)convertView.findViewById(R.id.imv_birthday06);
					holder.profileflag06 = (FrameLayout)convertView.findViewById(R.id.profileflag06);						
					holder.profileverified06 = (FrameLayout)convertView.findViewById(R.id.profileverified06);
					holder.profilestamp06 = (FrameLayout)convertView.findViewById(R.id.profilestamp06);
					holder.imgViewProfile06 = (ImageView)convertView.findViewById(R.id.profileimage06);
					holder.imgViewState06 = (ImageView)convertView.findViewById(R.id.onlinestateimage06);
					holder.txtViewName06 = (TTFTextView)convertView.findViewById(R.id.profilename06);
					holder.pgrProfile06 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar06);
					holder.profilestatus06 = (TTFTextView)convertView.findViewById(R.id.profilestatus06);
					holder.profileBubble06 = (FrameLayout)convertView.findViewById(R.id.profileBubble06);
					holder.profileBubbleTxt06 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt06);

					holder.floProfile07 = (FrameLayout)convertView.findViewById(R.id.flo_profile07);
					holder.imvBirthday07 = (ImageView)convertView.findViewById(R.id.imv_birthday07);
					holder.profileflag07 = (FrameLayout)convertView.findViewById(R.id.profileflag07);
					holder.profileverified07 = (FrameLayout)convertView.findViewById(R.id.profileverified07);
					holder.profilestamp07 = (FrameLayout)convertView.findViewById(R.id.profilestamp07);
					holder.imgViewProfile07 = (ImageView)convertView.findViewById(R.id.profileimage07);
					holder.imgViewState07 = (ImageView)convertView.findViewById(R.id.onlinestateimage07);
					holder.txtViewName07 = (TTFTextView)convertView.findViewById(R.id.profilename07);
					holder.pgrProfile07 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar07);
					holder.profilestatus07 = (TTFTextView)convertView.findViewById(R.id.profilestatus07);
					holder.profileBubble07 = (FrameLayout)convertView.findViewById(R.id.profileBubble07);
					holder.profileBubbleTxt07 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt07);

					holder.floProfile08 = (FrameLayout)convertView.findViewById(R.id.flo_profile08);
					holder.imvBirthday08 = (ImageView)convertView.findViewById(R.id.imv_birthday08);
					holder.profileflag08 = (FrameLayout)convertView.findViewById(R.id.profileflag08);
					holder.profileverified08 = (FrameLayout)convertView.findViewById(R.id.profileverified08);
					holder.profilestamp08 = (FrameLayout)convertView.findViewById(R.id.profilestamp08);
					holder.imgViewProfile08 = (ImageView)convertView.findViewById(R.id.profileimage08);
					holder.imgViewState08 = (ImageView)convertView.findViewById(R.id.onlinestateimage08);
					holder.txtViewName08 = (TTFTextView)convertView.findViewById(R.id.profilename08);
					holder.pgrProfile08 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar08);
					holder.profilestatus08 = (TTFTextView)convertView.findViewById(R.id.profilestatus08);
					holder.profileBubble08 = (FrameLayout)convertView.findViewById(R.id.profileBubble08);
					holder.profileBubbleTxt08 = (TTFTextView)convertView.findViewById(R.id.profileBubbleTxt08);						
				
					holder.lastPosition = position;				
					// The holder travels with the view, so when the list recycles it, getTag hands
					// back these references without repeating the lookups.
					convertView.setTag(holder);
					
				} else {
					// BANNER VIEW
					convertView = inflator.inflate(R.layout.bannerrow, null);
					
					// LINK IMAGES        
					holder.imgBannerImage = (ImageView)convertView.findViewById(R.id.bannerimage);
					// Banner holders link only the banner image. Every profile field stays null.
					holder.lastPosition = position;
					convertView.setTag(holder);
				}			
			} else { // IF CONVERTVIEW NOT NULL    	   		
				
				// Recycled row: take the holder stored at creation and clear the previous
				// profile's state. The bind code further down only ever switches the follow flag,
				// verified badge and rank bubble on, so these resets are what hide them for a
				// profile that lacks them.
				if (type == TYPE_ROW) {
					// ROW VIEW
					holder = (ProximityViewHolder)convertView.getTag();					
					
					// PRECHECK STEALTH FOR HIDDING
					if (holder.profileStealth01 != null) holder.profileStealth01.setVisibility(View.GONE);
					
					// RESET IMAGE TAGS
					holder.imgViewProfile01.setTag(null);
					// The reset null-checks cells 3 to 8 but not 1 and 2, which matches the rule
					// that every row layout defines the first two cells.
					holder.imgViewProfile02.setTag(null);
					if (holder.imgViewProfile03 != null) holder.imgViewProfile03.setTag(null);
					if (holder.imgViewProfile04 != null) holder.imgViewProfile04.setTag(null);
					if (holder.imgViewProfile05 != null) holder.imgViewProfile05.setTag(null);
					if (holder.imgViewProfile06 != null) holder.imgViewProfile06.setTag(null);
					if (holder.imgViewProfile07 != null) holder.imgViewProfile07.setTag(null);
					if (holder.imgViewProfile08 != null) holder.imgViewProfile08.setTag(null);
					
					// Cells hidden as empty in an earlier bind become visible again. The bind
					// below hides them once more when this row's index is negative.
					holder.floProfile01.setVisibility(View.VISIBLE);
					holder.floProfile02.setVisibility(View.VISIBLE);
					if (holder.floProfile03 != null) holder.floProfile03.setVisibility(View.VISIBLE);
					if (holder.floProfile04 != null) holder.floProfile04.setVisibility(View.VISIBLE);
					if (holder.floProfile05 != null) holder.floProfile05.setVisibility(View.VISIBLE);
					if (holder.floProfile06 != null) holder.floProfile06.setVisibility(View.VISIBLE);
					if (holder.floProfile07 != null) holder.floProfile07.setVisibility(View.VISIBLE);
					if (holder.floProfile08 != null) holder.floProfile08.setVisibility(View.VISIBLE);
					
					// RESET CLICK ITEMS
					holder.floProfile01.setTag(null);
					// Click handlers read their profile from these tags. Every cell that gets
					// filled below receives a fresh tag.
					holder.floProfile02.setTag(null);
					if (holder.floProfile03 != null) holder.floProfile03.setTag(null);
					if (holder.floProfile04 != null) holder.floProfile04.setTag(null);
					if (holder.floProfile05 != null) holder.floProfile05.setTag(null);
					if (holder.floProfile06 != null) holder.floProfile06.setTag(null);
					if (holder.floProfile07 != null) holder.floProfile07.setTag(null);
					if (holder.floProfile08 != null) holder.floProfile08.setTag(null);
					
					// MARK AS HIDDEN FOR REUSAGE
					holder.profileflag01.setVisibility(View.GONE);
					holder.profileflag02.setVisibility(View.GONE);
					if (holder.profileflag03 != null) holder.profileflag03.setVisibility(View.GONE);
					if (holder.profileflag04 != null) holder.profileflag04.setVisibility(View.GONE);
					if (holder.profileflag05 != null) holder.profileflag05.setVisibility(View.GONE);
					if (holder.profileflag06 != null) holder.profileflag06.setVisibility(View.GONE);
					if (holder.profileflag07 != null) holder.profileflag07.setVisibility(View.GONE);
					if (holder.profileflag08 != null) holder.profileflag08.setVisibility(View.GONE);
					
					holder.profileverified01.setVisibility(View.GONE);
					holder.profileverified02.setVisibility(View.GONE);
					if (holder.profileverified03 != null) holder.profileverified03.setVisibility(View.GONE);
					if (holder.profileverified04 != null) holder.profileverified04.setVisibility(View.GONE);
					if (holder.profileverified05 != null) holder.profileverified05.setVisibility(View.GONE);
					if (holder.profileverified06 != null) holder.profileverified06.setVisibility(View.GONE);
					if (holder.profileverified07 != null) holder.profileverified07.setVisibility(View.GONE);
					if (holder.profileverified08 != null) holder.profileverified08.setVisibility(View.GONE);
					
					holder.profilestamp01.setVisibility(View.GONE);
					holder.profilestamp02.setVisibility(View.GONE);
					if (holder.profilestamp03 != null) holder.profilestamp03.setVisibility(View.GONE);
					if (holder.profilestamp04 != null) holder.profilestamp04.setVisibility(View.GONE);
					if (holder.profilestamp05 != null) holder.profilestamp05.setVisibility(View.GONE);
					if (holder.profilestamp06 != null) holder.profilestamp06.setVisibility(View.GONE);
					if (holder.profilestamp07 != null) holder.profilestamp07.setVisibility(View.GONE);
					if (holder.profilestamp08 != null) holder.profilestamp08.setVisibility(View.GONE);
					
					holder.pgrProfile01.setVisibility(View.INVISIBLE);
					holder.pgrProfile02.setVisibility(View.INVISIBLE);
					if (holder.pgrProfile03 != null) holder.pgrProfile03.setVisibility(View.INVISIBLE);
					if (holder.pgrProfile04 != null) holder.pgrProfile04.setVisibility(View.INVISIBLE);
					if (holder.pgrProfile05 != null) holder.pgrProfile05.setVisibility(View.INVISIBLE);
					if (holder.pgrProfile06 != null) holder.pgrProfile06.setVisibility(View.INVISIBLE);
					if (holder.pgrProfile07 != null) holder.pgrProfile07.setVisibility(View.INVISIBLE);
					if (holder.pgrProfile08 != null) holder.pgrProfile08.setVisibility(View.INVISIBLE);
					
					holder.profileBubble01.setVisibility(View.GONE);
					holder.profileBubble02.setVisibility(View.GONE);
					if (holder.profileBubble03 != null) holder.profileBubble03.setVisibility(View.GONE);
					if (holder.profileBubble04 != null) holder.profileBubble04.setVisibility(View.GONE);
					if (holder.profileBubble05 != null) holder.profileBubble05.setVisibility(View.GONE);
					if (holder.profileBubble06 != null) holder.profileBubble06.setVisibility(View.GONE);
					if (holder.profileBubble07 != null) holder.profileBubble07.setVisibility(View.GONE);
					if (holder.profileBubble08 != null) holder.profileBubble08.setVisibility(View.GONE);	

					// Bubble text is cleared along with hiding the bubble. Only highlights and
					// rankme rows set a rank into it.
					holder.profileBubbleTxt01.setText("0");
					holder.profileBubbleTxt02.setText("0");
					if (holder.profileBubbleTxt03 != null) holder.profileBubbleTxt03.setText("0");
					if (holder.profileBubbleTxt04 != null) holder.profileBubbleTxt04.setText("0");
					if (holder.profileBubbleTxt05 != null) holder.profileBubbleTxt05.setText("0");
					if (holder.profileBubbleTxt06 != null) holder.profileBubbleTxt06.setText("0");
					if (holder.profileBubbleTxt07 != null) holder.profileBubbleTxt07.setText("0");
					if (holder.profileBubbleTxt08 != null) holder.profileBubbleTxt08.setText("0");					
				
				} else {
					// BANNER VIEW
					if (convertView.getClass().equals(ImageView.class)) {	
						holder = new ProximityViewHolder(CONTEXT);
						holder.imgBannerImage = (ImageView)convertView;
						// The banner is detached before the tag and cache are cleared, and it is
						// attached again at the end of getView. The view does not stay linked to
						// its old banner slot while it is rebound.
						CommonBase.BannerManager.DetachBannerView(holder.imgBannerImage, ObderixBannerManager.ProximityOrigin.USER);
						
						holder.imgBannerImage.destroyDrawingCache();
						holder.imgBannerImage.setTag(null);
					} else {
						holder = (ProximityViewHolder)convertView.getTag();
						CommonBase.BannerManager.DetachBannerView(holder.imgBannerImage, ObderixBannerManager.ProximityOrigin.USER);
						
						holder.imgBannerImage.destroyDrawingCache();
						holder.imgBannerImage.setTag(null);
					}
				}		
			}
			
			// Bind phase, shared by new and recycled views. For rows, each cell is filled from the
			// item index in the matching slot of the row array.
			if (type == TYPE_ROW) {
				FrameLayout.LayoutParams llo_img; // LAYOUT PARAMS FOR PROFILE IMAGES
				// A single LayoutParams instance is shared by all profile images: full width and
				// ROWHEIGHT pixels high, the constructor's rowheight.
				llo_img = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, ROWHEIGHT);
				// Every image in the row gets the same fixed pixel height, so cells stay aligned
				// whatever the size of the loaded pictures.
				holder.imgViewProfile01.setLayoutParams(llo_img);
				holder.imgViewProfile02.setLayoutParams(llo_img);
				if (holder.imgViewProfile03 != null) holder.imgViewProfile03.setLayoutParams(llo_img);
				if (holder.imgViewProfile04 != null) holder.imgViewProfile04.setLayoutParams(llo_img);
				if (holder.imgViewProfile05 != null) holder.imgViewProfile05.setLayoutParams(llo_img);
				if (holder.imgViewProfile06 != null) holder.imgViewProfile06.setLayoutParams(llo_img);
				if (holder.imgViewProfile07 != null) holder.imgViewProfile07.setLayoutParams(llo_img);
				if (holder.imgViewProfile08 != null) holder.imgViewProfile08.setLayoutParams(llo_img);

				// Example: a two-column row {4, -1} fills cell 1 from Items[4] and hides cell 2.
				// The cell 3 and cell 4 checks fail on row.length alone.
				int[] row = GetSourceRow(position);

				// A negative index marks an empty cell. The else branch sets it INVISIBLE rather
				// than GONE, so it keeps its space and the filled cells keep their widths on a
				// short last row.
				if (row[0] >= 0) {
					FenvebexCustomer profile01 = GetSourceItem(row[0]);
					// A missing profile ends binding for the whole row, not only this cell. Later
					// cells are left as the recycle reset left them.
					if (profile01 == null) return convertView;

					// The stealth marker shows only on the user's own profile, and only while the
					// settingStealth preference is true. The recycle reset hides it otherwise.
					if (profile01.identifier.equals(CommonBase.MyProfile.identifier)) {
						if (CommonBase.AppSettings.getBoolean("settingStealth", false)) holder.profileStealth01.setVisibility(View.VISIBLE);
					}

					// The listener reads the profile back from the tag when tapped, not from a
					// captured variable. A new listener object is attached on every bind.
					holder.floProfile01.setTag(profile01);       	     
					holder.floProfile01.setOnClickListener(new FrameLayout.OnClickListener() {
						public void onClick(View v) {
							try {
								// getTag returns whatever the last bind stored on this cell, so
								// the profile opened is the one currently shown.
								FenvebexCustomer dr = (FenvebexCustomer)((FrameLayout)v).getTag();

								Intent intentProfileHost = new Intent(v.getContext(), ProfileHost.class);
								intentProfileHost.putExtra("REFERENCE", "PublicWall");	    
								intentProfileHost.putExtra("profileId", dr.identifier);
								intentProfileHost.putExtra("profileNick", dr.nickname);	    
								intentProfileHost.putExtra("profilePayloads", dr.payload);
								// position carries profileIndex as a string, for example "12". The
								// switch below overwrites it with "0" for local and guest lists.
								intentProfileHost.putExtra("position", dr.profileIndex);

								if (dr.profileIndex.equals("0")) dummy = "0";

								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 0 - ID: " + dr.identifier  + " - INDEX: " + dr.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

								// The "source" extra tells ProfileHost which list the profile came
								// from. LOCALLIST and GUESTLIST both pass "none" and page 0: their
								// ProfileHost holds this one profile only. A DataSource
								// with no case here adds no "source" extra at all.
								switch(DataSource) {
								case ProximityGridAdapter.PROXIMITY:
									// NEARBY USERS
									intentProfileHost.putExtra("source", "community"); break;
								case ProximityGridAdapter.VISITORS:
									// VISITORS
									intentProfileHost.putExtra("source", "visitors"); break;
								case ProximityGridAdapter.HIGHLIGHTS:
									// HIGHLIGHTS
									intentProfileHost.putExtra("source", "highlights"); break;
								case ProximityGridAdapter.RANKME:
									// RANKME RANKING
									intentProfileHost.putExtra("source", "rankmeranking"); break;
                                case ProximityGridAdapter.LOCALLIST:
									// putExtra with an existing key replaces the value, so this
									// "0" supersedes the profileIndex set above.
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								case ProximityGridAdapter.GUESTLIST:
									// USERS FROM GUEST LIST OVERVIEW
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								}

								// Starting the activity can throw. The catch below only logs, so a
								// failed tap shows nothing to the user.
								v.getContext().startActivity(intentProfileHost);	        		        				        	
							}
							catch (final Exception e) {
								CommonBase.DebugLog(null, e);
							}
						}
					});
					
					// FLAG STATUS
					if (profile01.flagstatus.contains("follow")) holder.profileflag01.setVisibility(View.VISIBLE);	          				    	        			

					// AUTHENTICITY STATUS
					if (profile01.profileauthenticitylevel != null) {
						// The level is a numeric string, for example "12" shows the badge and "9"
						// does not. A non-numeric value throws NumberFormatException, which the
						// outer catch logs, and the rest of the row is left unbound.
						if (Integer.parseInt(profile01.profileauthenticitylevel) >= 10) holder.profileverified01.setVisibility(View.VISIBLE);
					}

					// LAST STAMP SEND
					String u01_lasstampid = CommonBase.CurrentSync.GetLastSendStamp(profile01.identifier);	        	        	
					// A null id or "-1" means no stamp was sent, and the contact check below
					// decides instead. Any other id is looked up in CommonBase.Stamps.
					if (u01_lasstampid != null && !u01_lasstampid.equals("-1")) {
						boolean add = false;
						for (Object s : CommonBase.Stamps) {
							HashMap<String, Object> item = (HashMap<String, Object>)s;
							// Linear search comparing each map's StampId, as a string, with the
							// sent id. Each map must hold both StampId and localuri, since both
							// are dereferenced without checks. The first match supplies the
							// background from the image file at localuri.
							if (item.get("StampId").toString().equals(u01_lasstampid)) {
								holder.profilestamp01.setBackgroundDrawable(Drawable.createFromPath(item.get("localuri").toString()));
								add = true;
								break;
							}
						}
						// A sent stamp that is not in the Stamps list hides the marker instead of
						// showing a stale image.
						holder.profilestamp01.setVisibility(add ? View.VISIBLE : View.GONE);
					} else {
						// CHECK PENDING CHAT HISTORY										
						if (CommonBase.CurrentSync.IsContact(profile01.identifier)) {
							// The same stamp view doubles as a chat marker for contacts, but only
							// when no stamp id was found.
							holder.profilestamp01.setBackgroundResource(R.drawable.mini_chat);
							holder.profilestamp01.setVisibility(View.VISIBLE);		        			        	        			
						} else {
							holder.profilestamp01.setVisibility(View.GONE);
						}
					}
					
					// BUBBLE
					if (DataSource == ProximityGridAdapter.HIGHLIGHTS || DataSource == ProximityGridAdapter.RANKME) {
						// The bubble shows a one-based rank from the zero-based profileIndex: "0"
						// shows "1" and "4" shows "5". A non-numeric index throws and ends the row
						// through the outer catch.
						holder.profileBubble01.setVisibility(View.VISIBLE);
						holder.profileBubbleTxt01.setText(String.valueOf(Integer.parseInt(profile01.profileIndex)+1));
					}
					
					// PROFILE IMAGE			 
					holder.imgViewProfile01.setTag(profile01.identifier);
					
					// profileId01 survives recycling, so when the same profile lands in the same
					// holder again, both the image load and the birthday badge update are skipped.
					// The identifier is recorded at the end of this cell's bind.
					if (!profile01.identifier.equals(holder.profileId01)) {
						if (profile01.HasBirthday()) holder.imvBirthday01.setVisibility(View.VISIBLE);
						else holder.imvBirthday01.setVisibility(View.GONE);
						// The image loader puts the picture into the cell itself. The URL is built
						// from the identifier, the payload, 0 and _ImageType.
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile01.identifier, profile01.payload, 0, _ImageType), holder.imgViewProfile01);
					}

					// ONLINE STATE IMAGE
					if (!profile01.lastactivity_image.equals("-1")) {
						// lastactivity_image names a drawable in the app package, resolved by name
						// at bind time. The value "-1" hides the state icon.
						holder.imgViewState01.setImageResource(CONTEXT.getResources().getIdentifier(profile01.lastactivity_image, "drawable", ACTIVITY.getPackageName()));	
						holder.imgViewState01.setVisibility(View.VISIBLE);	
					} else {
						holder.imgViewState01.setVisibility(View.INVISIBLE);
					}

					// Joins the non-empty parts with ", ", skipping any that are null or "0".
					// Example: age "30", height "0", weight "75" gives "30J, " followed by
					// GetCountryWeight("75").
					String infoline1 = "";
					if ((profile01.age != null) && (!profile01.age.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile01.age != null ? profile01.age + "J" : "");	    	
					if ((profile01.height != null ) && (!profile01.height.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile01.height != null ? CommonBase.GetCountryHeight(profile01.height) : "");	  
					if ((profile01.weight != null) && (!profile01.weight.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile01.weight != null ? CommonBase.GetCountryWeight(profile01.weight) : "");	    	    	

					// Distance text takes precedence over the city, and only one of the two is
					// used. A status name is then appended when status_id is set and not "0".
					// Example: empty distance, city "Lyon", status_id "2" gives "Lyon, " followed
					// by status_name.
					String infoline2 = "";    	    	
					if ((profile01.distance_text != null && !profile01.distance_text.equals("")) || (profile01.city != null && !profile01.city.equals(""))) {	    		
						if (profile01.distance_text != null && !profile01.distance_text.equals("")) infoline2 = profile01.distance_text;
						else if (profile01.city != null && !profile01.city.equals("")) infoline2 = profile01.city;	       	       	    	    	   	    	        	
					}
					if ((profile01.status_id != null) && (!profile01.status_id.equals("0"))) 
						infoline2 = infoline2 + (infoline2.length() > 0 ? ", " : "") + profile01.status_name;	    	    	

					// LINK TEXT VIEWS AND FILL TEXT VIEWS				    	
					holder.txtViewName01.setText(profile01.nickname);
					holder.profile01info1.setText(infoline1);
					holder.profile01info2.setText(infoline2);
					
					// Recorded last, so an exception earlier in this cell leaves the previous
					// identifier in place and the next bind loads the image again.
					holder.profileId01 = profile01.identifier;
				} else {// IF ROW[0] >= 0
					// HIDE COLUMN DIV FOR TRUE TWO OR THREE COLUMNS
					holder.floProfile01.setVisibility(View.INVISIBLE);
				}
				
				// Same steps as cell 1, except that cell 2 has no stealth marker and its image
				// view gets no identifier tag.
				if (row[1] >= 0) {
					FenvebexCustomer profile02 = GetSourceItem(row[1]);
					if (profile02 == null) return convertView;
					
					holder.floProfile02.setTag(profile02);       	     
					holder.floProfile02.setOnClickListener(new FrameLayout.OnClickListener() {
						public void onClick(View v) {
							try {
								FenvebexCustomer dr = (FenvebexCustomer)((FrameLayout)v).getTag();

								Intent intentProfileHost = new Intent(v.getContext(), ProfileHost.class);
								intentProfileHost.putExtra("REFERENCE", "PublicWall");	    
								intentProfileHost.putExtra("profileId", dr.identifier);
								intentProfileHost.putExtra("profileNick", dr.nickname);	    
								intentProfileHost.putExtra("profilePayloads", dr.payload);
								intentProfileHost.putExtra("position", dr.profileIndex);

								// dr.profileIndex is read here before the switch, so a profile
								// with a null profileIndex ends the tap in the catch below.
								if (dr.profileIndex.equals("0")) dummy = "1";

								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 1 - ID: " + dr.identifier  + " - INDEX: " + dr.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

								switch(DataSource) {
								case ProximityGridAdapter.PROXIMITY:
									// NEARBY USERS
									intentProfileHost.putExtra("source", "community"); break;
								case ProximityGridAdapter.VISITORS:
									// VISITORS
									intentProfileHost.putExtra("source", "visitors"); break;
								case ProximityGridAdapter.HIGHLIGHTS:
									// HIGHLIGHTS
									intentProfileHost.putExtra("source", "highlights"); break;
								case ProximityGridAdapter.RANKME:
									// RANKME RANKING
									intentProfileHost.putExtra("source", "rankmeranking"); break;
                                case ProximityGridAdapter.LOCALLIST:
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								case ProximityGridAdapter.GUESTLIST:
									// USERS FROM GUEST LIST OVERVIEW				    		        				        	
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								}

								v.getContext().startActivity(intentProfileHost);	        		        				        	
							}
							catch (final Exception e) {
								CommonBase.DebugLog(null, e);
							}
						}
					});
					
					// FLAG STATUS
					if (profile02.flagstatus.contains("follow")) holder.profileflag02.setVisibility(View.VISIBLE);	          				    	        			

					// AUTHENTICITY STATUS
					if (profile02.profileauthenticitylevel != null) {
						// Same numeric rule as cell 1: 10 or more shows the badge.
						if (Integer.parseInt(profile02.profileauthenticitylevel) >= 10) holder.profileverified02.setVisibility(View.VISIBLE);
					}

					// LAST STAMP SEND
					String u02_lasstampid = CommonBase.CurrentSync.GetLastSendStamp(profile02.identifier);	        	        	
					if (u02_lasstampid != null && !u02_lasstampid.equals("-1")) {
						boolean add = false;
						for (Object s : CommonBase.Stamps) {
							HashMap<String, Object> item = (HashMap<String, Object>)s;
							if (item.get("StampId").toString().equals(u02_lasstampid)) {
								holder.profilestamp02.setBackgroundDrawable(Drawable.createFromPath(item.get("localuri").toString()));
								add = true;
								break;
							}
						}
						holder.profilestamp02.setVisibility(add ? View.VISIBLE : View.GONE);
					} else {
						// CHECK PENDING CHAT HISTORY										
						if (CommonBase.CurrentSync.IsContact(profile02.identifier)) {
							holder.profilestamp02.setBackgroundResource(R.drawable.mini_chat);
							holder.profilestamp02.setVisibility(View.VISIBLE);		        			        	        			
						} else {
							holder.profilestamp02.setVisibility(View.GONE);
						}
					}

					// BUBBLE
					if (DataSource == ProximityGridAdapter.HIGHLIGHTS || DataSource == ProximityGridAdapter.RANKME) {
						holder.profileBubble02.setVisibility(View.VISIBLE);
						// Same one-based rank as cell 1: profileIndex "0" shows "1".
						holder.profileBubbleTxt02.setText(String.valueOf(Integer.parseInt(profile02.profileIndex)+1));
					}

					// PROFILE IMAGE								    		    
					if (!profile02.identifier.equals(holder.profileId02)) {
						if (profile02.HasBirthday()) holder.imvBirthday02.setVisibility(View.VISIBLE);				
						else holder.imvBirthday02.setVisibility(View.GONE);
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile02.identifier, profile02.payload, 0, _ImageType), holder.imgViewProfile02);
					}

					// ONLINE STATE IMAGE
					if (!profile02.lastactivity_image.equals("-1")) {
						holder.imgViewState02.setImageResource(CONTEXT.getResources().getIdentifier(profile02.lastactivity_image, "drawable", ACTIVITY.getPackageName()));	
						holder.imgViewState02.setVisibility(View.VISIBLE);	
					} else {
						holder.imgViewState02.setVisibility(View.INVISIBLE);
					}

					String infoline1 = "";
					if ((profile02.age != null) && (!profile02.age.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile02.age != null ? profile02.age + "J" : "");	    	
					if ((profile02.height != null ) && (!profile02.height.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile02.height != null ? CommonBase.GetCountryHeight(profile02.height) : "");	  
					if ((profile02.weight != null) && (!profile02.weight.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile02.weight != null ? CommonBase.GetCountryWeight(profile02.weight) : "");	    	    	

					String infoline2 = "";    	    	
					if ((profile02.distance_text != null && !profile02.distance_text.equals("")) || (profile02.city != null && !profile02.city.equals(""))) {	    		
						if (profile02.distance_text != null && !profile02.distance_text.equals("")) infoline2 = profile02.distance_text;
						else if (profile02.city != null && !profile02.city.equals("")) infoline2 = profile02.city;	       	       	    	    	   	    	        	
					}
					if ((profile02.status_id != null) && (!profile02.status_id.equals("0"))) 
						infoline2 = infoline2 + (infoline2.length() > 0 ? ", " : "") + profile02.status_name;	    	    	

					// LINK TEXT VIEWS AND FILL TEXT VIEWS				    	
					holder.txtViewName02.setText(profile02.nickname);
					holder.profile02info1.setText(infoline1);
					holder.profile02info2.setText(infoline2);
					
					// Remembered for the image-reload check in the next bind of this holder.
					holder.profileId02 = profile02.identifier;
				} else { // IF ROW[1] >= 0
					// HIDE COLUMN DIV FOR TRUE TWO OR THREE COLUMNS
					holder.floProfile02.setVisibility(View.INVISIBLE);
				}
				
				// Row arrays for two-column data have length 2, so this check fails before row[2]
				// is read. Cells 3 and 4 are bound without null checks, so a row array must not be
				// longer than the number of cells its layout defines.
				if (row.length > 2 && row[2] >= 0) { // 3RD COLUMN AVAILABLE?
					FenvebexCustomer profile03 = GetSourceItem(row[2]);
					// As in the first two cells, an unresolved index ends binding for the
					// remaining cells.
					if (profile03 == null) return convertView;
					
					holder.floProfile03.setTag(profile03);       	     
					holder.floProfile03.setOnClickListener(new FrameLayout.OnClickListener() {
						public void onClick(View v) {
							try {
								FenvebexCustomer dr = (FenvebexCustomer)((FrameLayout)v).getTag();

								Intent intentProfileHost = new Intent(v.getContext(), ProfileHost.class);
								intentProfileHost.putExtra("REFERENCE", "PublicWall");	    
								intentProfileHost.putExtra("profileId", dr.identifier);
								intentProfileHost.putExtra("profileNick", dr.nickname);	    
								intentProfileHost.putExtra("profilePayloads", dr.payload);
								intentProfileHost.putExtra("position", dr.profileIndex);

								if (dr.profileIndex.equals("0")) dummy = "1";

								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 1 - ID: " + dr.identifier  + " - INDEX: " + dr.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

								switch(DataSource) {
								case ProximityGridAdapter.PROXIMITY:
									// NEARBY USERS
									intentProfileHost.putExtra("source", "community"); break;
								case ProximityGridAdapter.VISITORS:
									// VISITORS
									intentProfileHost.putExtra("source", "visitors"); break;
								case ProximityGridAdapter.HIGHLIGHTS:
									// HIGHLIGHTS
									intentProfileHost.putExtra("source", "highlights"); break;
								case ProximityGridAdapter.RANKME:
									// RANKME RANKING
									intentProfileHost.putExtra("source", "rankmeranking"); break;
                                case ProximityGridAdapter.LOCALLIST:
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								case ProximityGridAdapter.GUESTLIST:
									// USERS FROM GUEST LIST OVERVIEW				    		        				        	
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								}

								v.getContext().startActivity(intentProfileHost);	        		        				        	
							}
							catch (final Exception e) {
								CommonBase.DebugLog(null, e);
							}
						}
					});

					// FLAG STATUS
					if (profile03.flagstatus.contains("follow")) holder.profileflag03.setVisibility(View.VISIBLE);	          				    	        			

					// AUTHENTICITY STATUS
					if (profile03.profileauthenticitylevel != null) {
						// Same numeric rule as cells 1 and 2: 10 or more shows the badge.
						if (Integer.parseInt(profile03.profileauthenticitylevel) >= 10) holder.profileverified03.setVisibility(View.VISIBLE);
					}

					// LAST STAMP SEND
					String u03_lasstampid = CommonBase.CurrentSync.GetLastSendStamp(profile03.identifier);	        	        	
					if (u03_lasstampid != null && !u03_lasstampid.equals("-1")) {
						boolean add = false;
						for (Object s : CommonBase.Stamps) {
							HashMap<String, Object> item = (HashMap<String, Object>)s;
							if (item.get("StampId").toString().equals(u03_lasstampid)) {
								holder.profilestamp03.setBackgroundDrawable(Drawable.createFromPath(item.get("localuri").toString()));
								add = true;
								break;
							}
						}
						holder.profilestamp03.setVisibility(add ? View.VISIBLE : View.GONE);
					} else {
						// CHECK PENDING CHAT HISTORY										
						if (CommonBase.CurrentSync.IsContact(profile03.identifier)) {
							holder.profilestamp03.setBackgroundResource(R.drawable.mini_chat);
							holder.profilestamp03.setVisibility(View.VISIBLE);		        			        	        			
						} else {
							holder.profilestamp03.setVisibility(View.GONE);
						}
					}

					// BUBBLE
					if (DataSource == ProximityGridAdapter.HIGHLIGHTS || DataSource == ProximityGridAdapter.RANKME) {
						holder.profileBubble03.setVisibility(View.VISIBLE);
						holder.profileBubbleTxt03.setText(String.valueOf(Integer.parseInt(profile03.profileIndex)+1));
					}

					// PROFILE IMAGE								    		    
					if (!profile03.identifier.equals(holder.profileId03)) {
						if (profile03.HasBirthday()) holder.imvBirthday03.setVisibility(View.VISIBLE);				
						else holder.imvBirthday03.setVisibility(View.GONE);							
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile03.identifier, profile03.payload, 0, _ImageType), holder.imgViewProfile03);
					}

					// ONLINE STATE IMAGE
					if (!profile03.lastactivity_image.equals("-1")) {
						holder.imgViewState03.setImageResource(CONTEXT.getResources().getIdentifier(profile03.lastactivity_image, "drawable", ACTIVITY.getPackageName()));	
						holder.imgViewState03.setVisibility(View.VISIBLE);	
					} else {
						holder.imgViewState03.setVisibility(View.INVISIBLE);
					}

					String infoline1 = "";
					if ((profile03.age != null) && (!profile03.age.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile03.age != null ? profile03.age + "J" : "");	    	
					if ((profile03.height != null ) && (!profile03.height.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile03.height != null ? CommonBase.GetCountryHeight(profile03.height) : "");	  
					if ((profile03.weight != null) && (!profile03.weight.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile03.weight != null ? CommonBase.GetCountryWeight(profile03.weight) : "");	    	    	

					String infoline2 = "";    	    	
					if ((profile03.distance_text != null && !profile03.distance_text.equals("")) || (profile03.city != null && !profile03.city.equals(""))) {	    		
						if (profile03.distance_text != null && !profile03.distance_text.equals("")) infoline2 = profile03.distance_text;
						else if (profile03.city != null && !profile03.city.equals("")) infoline2 = profile03.city;	       	       	    	    	   	    	        	
					}
					if ((profile03.status_id != null) && (!profile03.status_id.equals("0"))) 
						infoline2 = infoline2 + (infoline2.length() > 0 ? ", " : "") + profile03.status_name;	    	    	

					// LINK TEXT VIEWS AND FILL TEXT VIEWS				    	
					holder.txtViewName03.setText(profile03.nickname);
					holder.profile03info1.setText(infoline1);
					holder.profile03info2.setText(infoline2);
					
					// Remembered for the image-reload check in the next bind of this holder.
					holder.profileId03 = profile03.identifier;
				} else { // NO 3RD COLUMN OR ROW[2] < 0
					// HIDE COLUMN DIV FOR TRUE TWO OR THREE COLUMNS
					if (holder.floProfile03 != null) holder.floProfile03.setVisibility(View.INVISIBLE);
				}
				
				// Same layout rule as cell 3: reaching here with row.length above 3 needs a layout
				// with a fourth cell.
				if (row.length > 3 && row[3] >= 0) { // 4TH COLUMN AVAILABLE?
					FenvebexCustomer profile04 = GetSourceItem(row[3]);
					if (profile04 == null) return convertView;
					
					holder.floProfile04.setTag(profile04);       	     
					holder.floProfile04.setOnClickListener(new FrameLayout.OnClickListener() {
						public void onClick(View v) {
							try {
								FenvebexCustomer dr = (FenvebexCustomer)((FrameLayout)v).getTag();

								Intent intentProfileHost = new Intent(v.getContext(), ProfileHost.class);
								intentProfileHost.putExtra("REFERENCE", "PublicWall");	    
								intentProfileHost.putExtra("profileId", dr.identifier);
								intentProfileHost.putExtra("profileNick", dr.nickname);	    
								intentProfileHost.putExtra("profilePayloads", dr.payload);
								intentProfileHost.putExtra("position", dr.profileIndex);

								if (dr.profileIndex.equals("0")) dummy = "1";

								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 1 - ID: " + dr.identifier  + " - INDEX: " + dr.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

								switch(DataSource) {
								case ProximityGridAdapter.PROXIMITY:
									// NEARBY USERS
									intentProfileHost.putExtra("source", "community"); break;
								case ProximityGridAdapter.VISITORS:
									// VISITORS
									intentProfileHost.putExtra("source", "visitors"); break;
								case ProximityGridAdapter.HIGHLIGHTS:
									// HIGHLIGHTS
									intentProfileHost.putExtra("source", "highlights"); break;
								case ProximityGridAdapter.RANKME:
									// RANKME RANKING
									intentProfileHost.putExtra("source", "rankmeranking"); break;
                                case ProximityGridAdapter.LOCALLIST:
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								case ProximityGridAdapter.GUESTLIST:
									// USERS FROM GUEST LIST OVERVIEW				    		        				        	
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								}

								v.getContext().startActivity(intentProfileHost);	        		        				        	
							}
							catch (final Exception e) {
								CommonBase.DebugLog(null, e);
							}
						}
					});

					// FLAG STATUS
					if (profile04.flagstatus.contains("follow")) holder.profileflag04.setVisibility(View.VISIBLE);	          				    	        			

					// AUTHENTICITY STATUS
					if (profile04.profileauthenticitylevel != null) {
						// Same numeric rule: 10 or more shows the badge.
						if (Integer.parseInt(profile04.profileauthenticitylevel) >= 10) holder.profileverified04.setVisibility(View.VISIBLE);
					}

					// LAST STAMP SEND
					String u04_lasstampid = CommonBase.CurrentSync.GetLastSendStamp(profile04.identifier);	        	        	
					if (u04_lasstampid != null && !u04_lasstampid.equals("-1")) {
						boolean add = false;
						for (Object s : CommonBase.Stamps) {
							HashMap<String, Object> item = (HashMap<String, Object>)s;
							if (item.get("StampId").toString().equals(u04_lasstampid)) {
								holder.profilestamp04.setBackgroundDrawable(Drawable.createFromPath(item.get("localuri").toString()));
								add = true;
								break;
							}
						}
						holder.profilestamp04.setVisibility(add ? View.VISIBLE : View.GONE);
					} else {
						// CHECK PENDING CHAT HISTORY										
						if (CommonBase.CurrentSync.IsContact(profile04.identifier)) {
							holder.profilestamp04.setBackgroundResource(R.drawable.mini_chat);
							holder.profilestamp04.setVisibility(View.VISIBLE);		        			        	        			
						} else {
							holder.profilestamp04.setVisibility(View.GONE);
						}
					}

					// BUBBLE
					if (DataSource == ProximityGridAdapter.HIGHLIGHTS || DataSource == ProximityGridAdapter.RANKME) {
						holder.profileBubble04.setVisibility(View.VISIBLE);
						holder.profileBubbleTxt04.setText(String.valueOf(Integer.parseInt(profile04.profileIndex)+1));
					}

					// PROFILE IMAGE								    		    
					if (!profile04.identifier.equals(holder.profileId04)) {
						if (profile04.HasBirthday()) holder.imvBirthday04.setVisibility(View.VISIBLE);				
						else holder.imvBirthday04.setVisibility(View.GONE);							
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile04.identifier, profile04.payload, 0, _ImageType), holder.imgViewProfile04);
					}

					// ONLINE STATE IMAGE
					if (!profile04.lastactivity_image.equals("-1")) {
						holder.imgViewState04.setImageResource(CONTEXT.getResources().getIdentifier(profile04.lastactivity_image, "drawable", ACTIVITY.getPackageName()));	
						holder.imgViewState04.setVisibility(View.VISIBLE);	
					} else {
						holder.imgViewState04.setVisibility(View.INVISIBLE);
					}

					String infoline1 = "";
					if ((profile04.age != null) && (!profile04.age.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile04.age != null ? profile04.age + "J" : "");	    	
					if ((profile04.height != null ) && (!profile04.height.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile04.height != null ? CommonBase.GetCountryHeight(profile04.height) : "");	  
					if ((profile04.weight != null) && (!profile04.weight.equals("0"))) 
						infoline1 = infoline1 + (infoline1.length() > 0 ? ", " : "") + (profile04.weight != null ? CommonBase.GetCountryWeight(profile04.weight) : "");	    	    	

					String infoline2 = "";    	    	
					if ((profile04.distance_text != null && !profile04.distance_text.equals("")) || (profile04.city != null && !profile04.city.equals(""))) {	    		
						if (profile04.distance_text != null && !profile04.distance_text.equals("")) infoline2 = profile04.distance_text;
						else if (profile04.city != null && !profile04.city.equals("")) infoline2 = profile04.city;	       	       	    	    	   	    	        	
					}
					if ((profile04.status_id != null) && (!profile04.status_id.equals("0"))) 
						infoline2 = infoline2 + (infoline2.length() > 0 ? ", " : "") + profile04.status_name;	    	    	

					// LINK TEXT VIEWS AND FILL TEXT VIEWS				    	
					holder.txtViewName04.setText(profile04.nickname);
					holder.profile04info1.setText(infoline1);
					holder.profile04info2.setText(infoline2);
					
					// Remembered for the image-reload check in the next bind of this holder.
					holder.profileId04 = profile04.identifier;
				} else { // NO 4TH COLUMN OR ROW[3] < 0
					// HIDE COLUMN DIV FOR TRUE TWO OR THREE COLUMNS
					if (holder.floProfile04 != null) holder.floProfile04.setVisibility(View.INVISIBLE);
				}

				// COLUMNS 5 TO 8, where the layout has them: filled as the first four, except for the
				// info lines, which their cells lack.
				FrameLayout[] floMore = { holder.floProfile05, holder.floProfile06, holder.floProfile07, holder.floProfile08 };
				// Parallel arrays indexed the same way as floMore, so slot m always refers to cell
				// m + 5.
				FrameLayout[] flagMore = { holder.profileflag05, holder.profileflag06, holder.profileflag07, holder.profileflag08 };
				FrameLayout[] verifiedMore = { holder.profileverified05, holder.profileverified06, holder.profileverified07, holder.profileverified08 };
				FrameLayout[] stampMore = { holder.profilestamp05, holder.profilestamp06, holder.profilestamp07, holder.profilestamp08 };
				FrameLayout[] bubbleMore = { holder.profileBubble05, holder.profileBubble06, holder.profileBubble07, holder.profileBubble08 };
				TextView[] bubbleTxtMore = { holder.profileBubbleTxt05, holder.profileBubbleTxt06, holder.profileBubbleTxt07, holder.profileBubbleTxt08 };
				ImageView[] birthdayMore = { holder.imvBirthday05, holder.imvBirthday06, holder.imvBirthday07, holder.imvBirthday08 };
				ImageView[] imageMore = { holder.imgViewProfile05, holder.imgViewProfile06, holder.imgViewProfile07, holder.imgViewProfile08 };
				ImageView[] stateMore = { holder.imgViewState05, holder.imgViewState06, holder.imgViewState07, holder.imgViewState08 };
				TextView[] nameMore = { holder.txtViewName05, holder.txtViewName06, holder.txtViewName07, holder.txtViewName08 };
				// Stops at the first cell the layout does not define. Example: a six-column layout
				// processes cells 5 and 6 and stops at 7, while a two-column layout never enters
				// the loop. c follows row positions 4 to 7 and m the array slots 0 to 3.
				for (int c = 4; c < 8 && floMore[c - 4] != null; c++) {
					int m = c - 4;
					// A row array shorter than this column, or a negative index, leaves the cell
					// INVISIBLE. It keeps its space the same way the first four cells do.
					if (row.length <= c || row[c] < 0) {
						floMore[m].setVisibility(View.INVISIBLE);
						continue;
					}
					FenvebexCustomer profile = GetSourceItem(row[c]);
					// Consistent with the first four cells: a missing profile ends binding for the
					// rest of the row.
					if (profile == null) return convertView;

					floMore[m].setTag(profile);
					floMore[m].setOnClickListener(new FrameLayout.OnClickListener() {
						public void onClick(View v) {
							try {
								FenvebexCustomer dr = (FenvebexCustomer)((FrameLayout)v).getTag();

								Intent intentProfileHost = new Intent(v.getContext(), ProfileHost.class);
								intentProfileHost.putExtra("REFERENCE", "PublicWall");
								intentProfileHost.putExtra("profileId", dr.identifier);
								intentProfileHost.putExtra("profileNick", dr.nickname);
								intentProfileHost.putExtra("profilePayloads", dr.payload);
								intentProfileHost.putExtra("position", dr.profileIndex);

								// LOCALLIST falls through to GUESTLIST, so both set position "0"
								// and source "none". Any other DataSource adds no source extra.
								switch(DataSource) {
								case ProximityGridAdapter.PROXIMITY: intentProfileHost.putExtra("source", "community"); break;
								case ProximityGridAdapter.VISITORS: intentProfileHost.putExtra("source", "visitors"); break;
								case ProximityGridAdapter.HIGHLIGHTS: intentProfileHost.putExtra("source", "highlights"); break;
								case ProximityGridAdapter.RANKME: intentProfileHost.putExtra("source", "rankmeranking"); break;
								case ProximityGridAdapter.LOCALLIST:
								case ProximityGridAdapter.GUESTLIST:
									intentProfileHost.putExtra("position", "0");
									intentProfileHost.putExtra("source", "none"); break;
								}

								v.getContext().startActivity(intentProfileHost);
							}
							catch (final Exception e) {
								CommonBase.DebugLog(null, e);
							}
						}
					});

					// A substring test, so any flagstatus containing "follow", such as "follower",
					// shows the flag.
					if (profile.flagstatus.contains("follow")) flagMore[m].setVisibility(View.VISIBLE);
					// The && evaluates the null check first, so parseInt never sees a null. A
					// non-numeric level still throws and ends the row through the outer catch.
					if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10) verifiedMore[m].setVisibility(View.VISIBLE);

					// Same stamp rules as the first four cells: null or "-1" falls back to the
					// contact check, and an id missing from Stamps hides the marker.
					String lastStampId = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
					if (lastStampId != null && !lastStampId.equals("-1")) {
						boolean add = false;
						for (Object s : CommonBase.Stamps) {
							HashMap<String, Object> item = (HashMap<String, Object>)s;
							if (item.get("StampId").toString().equals(lastStampId)) {
								stampMore[m].setBackgroundDrawable(Drawable.createFromPath(item.get("localuri").toString()));
								add = true;
								break;
							}
						}
						stampMore[m].setVisibility(add ? View.VISIBLE : View.GONE);
					} else if (CommonBase.CurrentSync.IsContact(profile.identifier)) {
						stampMore[m].setBackgroundResource(R.drawable.mini_chat);
						stampMore[m].setVisibility(View.VISIBLE);
					} else {
						stampMore[m].setVisibility(View.GONE);
					}

					if (DataSource == ProximityGridAdapter.HIGHLIGHTS || DataSource == ProximityGridAdapter.RANKME) {
						bubbleMore[m].setVisibility(View.VISIBLE);
						// Same one-based rank as the first four cells.
						bubbleTxtMore[m].setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
					}

					// These cells keep no per-cell identifier, so each bind sets the birthday
					// badge and requests the image again, unlike cells 1 to 4.
					birthdayMore[m].setVisibility(profile.HasBirthday() ? View.VISIBLE : View.GONE);
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), imageMore[m]);

					if (!profile.lastactivity_image.equals("-1")) {
						stateMore[m].setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
						stateMore[m].setVisibility(View.VISIBLE);
					} else {
						stateMore[m].setVisibility(View.INVISIBLE);
					}

					// Only the nickname is set. These cells have no info lines to fill.
					nameMore[m].setText(profile.nickname);
				}

				// Stores the holder on the view again, for the next time the list recycles it.
				convertView.setTag(holder);
				
			} else {
				// Lets the banner manager fill the image view that was detached during the recycle
				// reset. New banner views come straight here without a detach.
				CommonBase.BannerManager.AttachBannerView(holder.imgBannerImage, ObderixBannerManager.ProximityOrigin.USER);				
				convertView.setTag(holder);
			}	
			
		}catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}	
		
		return convertView;	
	}
	/**
	 * Returns the position itself, boxed as an Integer, not the profile or row data. Code calling
	 * getItem gets nothing beyond the index it passed.
	 */
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Ids equal positions, so they change whenever rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}
}
