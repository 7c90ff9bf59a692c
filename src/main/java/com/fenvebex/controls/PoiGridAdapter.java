/*
 * Backs a grid-style list of location tiles, where each list row shows two or four tiles side by
 * side and a row whose entry is a String uses a separate banner layout. Row layout comes from
 * CommonBase.LocationData: each entry of Rows is an int array of indexes into Items, and a
 * negative index leaves that tile hidden. getView inflates or recycles a row, resets the recycled
 * holder's state, then binds each tile's image, texts and category and sets a click listener. A
 * tile click starts ProfileHost with the tapped profile's identifiers as Intent extras. The count,
 * view type and item lookups all switch on DataSource, and only the LOCATIONS case returns data.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.fenvebex.common.PoiGridViewHolder;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.views.R;

import java.util.HashMap;

public class PoiGridAdapter extends BaseAdapter {

	/**
	 * Supplies the LayoutInflater that getView uses for every row, while CONTEXT is only passed to
	 * new PoiGridViewHolder instances.
	 */
	private Activity ACTIVITY;
	private Context CONTEXT;

	public final int ACTIVITY_CREATE = 10;
	
	/**
	 * The two view types returned by getItemViewType. getViewTypeCount returns TYPE_MAX_COUNT, so
	 * the list only hands getView a recycled view of the same type as the row being drawn.
	 */
	private static final int TYPE_ROW = 0;
	private static final int TYPE_SEARCH = 1;
	private static final int TYPE_MAX_COUNT = 2;

	/**
	 * Passed as the last argument to CommonBase.GetProfileImageUrl for every tile image.
	 */
	private String _ImageType = "image";
	
	/**
	 * Pixel height applied to every tile image in getView; the constructor always replaces this
	 * default with its rowheight argument.
	 */
	private int ROWHEIGHT = CommonBase.DisplayPixel(160);
	/**
	 * Chooses the row layout in getView: 2 inflates poilistitem_2, 4 inflates poilistitem_4, and
	 * any other value falls back to poilistitem_2.
	 */
	private int COLUMNCOUNT = 2;

	private ProfileListObject SourceData = null;
	/**
	 * Selects where getCount, getItemViewType, GetSourceItem and GetSourceRow read from. For any
	 * value other than LOCATIONS, the count is 0, the type is TYPE_ROW and both lookups return
	 * null.
	 */
	private int DataSource = 0;
	public static final int LOCATIONS = 1;
	
	private ProfileListObject _LocalList = null;
	
	/**
	 * Stores the hosting activity and layout settings. If the stored "settingDoubleTiles"
	 * preference is true, the requested column count is overridden after it has been assigned.
	 */
	public PoiGridAdapter(Activity Activity_, Context context, int rowheight, int columncount, int ds) {

		super();

		ACTIVITY = Activity_;
		CONTEXT = context;
		COLUMNCOUNT = columncount;
		ROWHEIGHT = rowheight;
		DataSource = ds;
		// The contains check comes first, so a missing preference keeps the columncount argument.
		// When the preference is true, COLUMNCOUNT becomes 42, which matches neither case in
		// getView's switch and so inflates poilistitem_2.
		if (CommonBase.AppSettings.contains("settingDoubleTiles"))
			if(CommonBase.AppSettings.getBoolean("settingDoubleTiles", false)==true)
				COLUMNCOUNT = 42;
	}

	/**
	 * Keeps the given list and switches DataSource to LOCATIONS, so the list methods begin
	 * returning rows from CommonBase.LocationData.
	 */
	public void SetLocalList(ProfileListObject list) {

		_LocalList = list;
		DataSource = LOCATIONS;
	}

	@Override
	public int getCount() {

		// Stays 0 when LocationData or its Rows list is null, so an unloaded source shows an empty
		// list instead of throwing.
		int cnt = 0;
		switch (DataSource) {
		case LOCATIONS:
			if (CommonBase.LocationData != null)
				if (CommonBase.LocationData.Rows != null)
					cnt = CommonBase.LocationData.Rows.size();
			break;
		}

		return cnt;
	}
	
	@Override
	public int getItemViewType(int position) {

		// A row whose Rows entry is a String counts as a search row, and any other entry counts as
		// a tile row. Unlike getCount, this reads LocationData.Rows without a null check, so it
		// relies on the list calling it only for positions below getCount.
		int type = TYPE_ROW;
		switch (DataSource) {
		case LOCATIONS:
			if (CommonBase.LocationData.Rows.get(position) instanceof String)
				type = TYPE_SEARCH;
			break;
		}
		
		return type;
	}

	@Override
	public int getViewTypeCount() {

		return TYPE_MAX_COUNT;
	}

	/**
	 * Looks up a profile by its index into LocationData.Items, as taken from a row's int array.
	 * Any exception, such as an index out of range or a null list, is logged and yields null,
	 * which getView treats as a signal to stop binding the row.
	 */
	private FenvebexCustomer GetSourceItem(int pos) {

		FenvebexCustomer item = null;

		try {

			switch (DataSource) {
			case LOCATIONS:
				item = CommonBase.LocationData.Items.get(pos);
				break;
			}
		} catch (Exception e) {

			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem(" + String.valueOf(pos) + ")", e);
		}

		return item;
	}
	
	/**
	 * Returns the Rows entry at a list position, cast to int[]. It is called only for TYPE_ROW
	 * positions, whose entries are not Strings; a failed cast or lookup is logged and yields null.
	 */
	private int[] GetSourceRow(int pos) {

		int[] item = null;

		try {

			switch (DataSource) {
			case LOCATIONS:
				item = (int[])CommonBase.LocationData.Rows.get(pos);
				break;
			}
		} catch (Exception e) {

			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem(" + String.valueOf(pos) + ")", e);
		}

		return item;
	}

	/**
	 * Returns the position itself rather than a data object, so callers that need the profile must
	 * go through the row's index array.
	 */
	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Builds or recycles one list row. A new row gets a holder filled from the layout's view ids.
	 * A recycled row has its holder reset first, so no tile keeps a flag, tag, hidden frame or
	 * progress bar from the row it showed before. Each tile slot is then bound from the row's
	 * index array. Any exception is logged, and whatever convertView holds at that point is
	 * returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = ACTIVITY.getLayoutInflater();
		PoiGridViewHolder view = null;

		// Computed before the try block, so a failing Rows lookup here is not caught by getView's
		// own handler.
		int type = getItemViewType(position);
		try {

			if (convertView == null) {
				// create a new one
				view = new PoiGridViewHolder(CONTEXT);

				if (type == TYPE_ROW) {
					
					// The 2-column layout inflated here may lack the third and fourth tile views.
					// Those holder fields then stay null, which is why every later access to slots
					// 03 and 04 is guarded by a null check.
					switch(COLUMNCOUNT) {
					case 2:
						convertView = inflator.inflate(R.layout.poilistitem_2, null);
						break;
					case 4:
						convertView = inflator.inflate(R.layout.poilistitem_4, null);
						break;
					default:
						convertView = inflator.inflate(R.layout.poilistitem_2, null);
						break;
					}
	
					// The ids for all four slots are looked up whatever the layout, since
					// findViewById simply returns null for an id the inflated layout does not
					// contain.
					view.flo_profile01 = (FrameLayout) convertView.findViewById(R.id.flo_profile01);
					view.profileimage01 = (ImageView) convertView.findViewById(R.id.profileimage01);
					view.profileflag01 = (FrameLayout) convertView.findViewById(R.id.profileflag01);
					view.profilename01 = (TextView) convertView.findViewById(R.id.profilename01);
					view.profile01info1 = (TextView) convertView.findViewById(R.id.profile01info1);
					view.profile01info2 = (TextView) convertView.findViewById(R.id.profile01info2);
					view.profileProgressBar01 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar01);
					view.profile01categoryname = (TextView) convertView.findViewById(R.id.profile01categoryname);
	
					view.flo_profile02 = (FrameLayout) convertView.findViewById(R.id.flo_profile02);
					view.profileimage02 = (ImageView) convertView.findViewById(R.id.profileimage02);
					view.profileflag02 = (FrameLayout) convertView.findViewById(R.id.profileflag02);
					view.profilename02 = (TextView) convertView.findViewById(R.id.profilename02);
					view.profile02info1 = (TextView) convertView.findViewById(R.id.profile02info1);
					view.profile02info2 = (TextView) convertView.findViewById(R.id.profile02info2);
					view.profileProgressBar02 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar02);
					view.profile02categoryname = (TextView) convertView.findViewById(R.id.profile02categoryname);
	
					view.flo_profile03 = (FrameLayout) convertView.findViewById(R.id.flo_profile03);
					view.profileimage03 = (ImageView) convertView.findViewById(R.id.profileimage03);
					view.profileflag03 = (FrameLayout) convertView.findViewById(R.id.profileflag03);
					view.profilename03 = (TextView) convertView.findViewById(R.id.profilename03);
					view.profile03info1 = (TextView) convertView.findViewById(R.id.profile03info1);
					view.profile03info2 = (TextView) convertView.findViewById(R.id.profile03info2);
					view.profileProgressBar03 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar03);
					view.profile03categoryname = (TextView) convertView.findViewById(R.id.profile03categoryname);
	
					view.flo_profile04 = (FrameLayout) convertView.findViewById(R.id.flo_profile04);
					view.profileimage04 = (ImageView) convertView.findViewById(R.id.profileimage04);
					view.profileflag04 = (FrameLayout) convertView.findViewById(R.id.profileflag04);
					view.profilename04 = (TextView) convertView.findViewById(R.id.profilename04);
					view.profile04info1 = (TextView) convertView.findViewById(R.id.profile04info1);
					view.profile04info2 = (TextView) convertView.findViewById(R.id.profile04info2);
					view.profileProgressBar04 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar04);
					view.profile04categoryname = (TextView) convertView.findViewById(R.id.profile04categoryname);
					
					// The holder is stored as the row's tag, and that is how the recycle branch
					// below gets it back.
					view.lastPosition = position;
					convertView.setTag(view);
				} else {
					// A search row has no tiles; it gets the banner row's layout, as in
					// ProximityGridAdapter.
					convertView = inflator.inflate(R.layout.bannerrow, null);
				}
			} else {
				// reuse an old one
				view = (PoiGridViewHolder) convertView.getTag();

				// The image tags are cleared before rebinding; a tile with a profile sets its
				// image tag to that profile's identifier again further down.
				view.profileimage01.setTag(null);
				view.profileimage02.setTag(null);
				if (view.profileimage03 != null)
					view.profileimage03.setTag(null);
				if (view.profileimage04 != null)
					view.profileimage04.setTag(null);
				
				// A frame hidden for an empty cell in an earlier row must be shown again here,
				// because the binding below only ever hides frames.
				view.flo_profile01.setVisibility(View.VISIBLE);
				view.flo_profile02.setVisibility(View.VISIBLE);
				if (view.flo_profile03 != null)
					view.flo_profile03.setVisibility(View.VISIBLE);
				if (view.flo_profile04 != null)
					view.flo_profile04.setVisibility(View.VISIBLE);

				// Clears the profile held by each frame, so a tile left unbound carries no earlier
				// profile in its tag.
				view.flo_profile01.setTag(null);
				view.flo_profile02.setTag(null);
				if (view.flo_profile03 != null)
					view.flo_profile03.setTag(null);
				if (view.flo_profile04 != null)
					view.flo_profile04.setTag(null);

				// Flags start hidden and are only shown again for profiles whose flagstatus
				// contains "follow".
				view.profileflag01.setVisibility(View.GONE);
				view.profileflag02.setVisibility(View.GONE);
				if (view.profileflag03 != null)
					view.profileflag03.setVisibility(View.GONE);
				if (view.profileflag04 != null)
					view.profileflag04.setVisibility(View.GONE);
				
				// Progress bars start invisible on a reused row; nothing later in getView shows
				// them.
				view.profileProgressBar01.setVisibility(View.INVISIBLE);
				view.profileProgressBar02.setVisibility(View.INVISIBLE);
				if (view.profileProgressBar03 != null)
					view.profileProgressBar03.setVisibility(View.INVISIBLE);
				if (view.profileProgressBar04 != null)
					view.profileProgressBar04.setVisibility(View.INVISIBLE);
			}
			
			if (type == TYPE_ROW) {

				// A single LayoutParams instance is shared by all the images in the row: width
				// fills the parent, and height is ROWHEIGHT in pixels.
				FrameLayout.LayoutParams llo_img = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				llo_img.height = ROWHEIGHT;
				view.profileimage01.setLayoutParams(llo_img);
				view.profileimage02.setLayoutParams(llo_img);
				if (view.profileimage03 != null)
					view.profileimage03.setLayoutParams(llo_img);
				if (view.profileimage04 != null)
					view.profileimage04.setLayoutParams(llo_img);

				// Each element is an index into LocationData.Items, and a negative value marks an
				// empty cell. For example, {5, 6, -1, -1} shows items 5 and 6 and hides tiles
				// three and four.
				int[] row = GetSourceRow(position);
				
				// The first two indexes are read without a length check, so every tile row's array
				// has at least two elements.
				if (row[0] >= 0) {

					final FenvebexCustomer profile01 = GetSourceItem(row[0]);
					// If the item lookup failed, the row is returned as it stands and the
					// remaining tiles are not bound.
					if (profile01 == null)
						return convertView;
	
					// The profile goes into the frame's tag so the click listener can read it back
					// at click time.
					view.flo_profile01.setTag(profile01);
					view.flo_profile01.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
	
							try {
	
								FrameLayout frame = (FrameLayout) v;
	
								// The profile is taken from the frame tag rather than the captured
								// variable, so a recycled frame opens the profile that was bound
								// to it most recently.
								FenvebexCustomer profile = (FenvebexCustomer) frame.getTag();
	
								Intent intent = new Intent(v.getContext(), ProfileHost.class);
								intent.putExtra("REFERENCE", "PublicWall");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", profile.payload);
								intent.putExtra("position", profile.profileIndex);
								
								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 0 - ID: " + profile.identifier + " - INDEX: " + String.valueOf(profile.profileIndex) + " - DATASOURCE: " + String.valueOf(DataSource));
								
								// Only the LOCATIONS source adds a "source" extra; any other
								// source starts ProfileHost without one.
								switch (DataSource) {
								case LOCATIONS:
									intent.putExtra("source", "locations");
									break;
								}
	
								v.getContext().startActivity(intent);
							} catch (Exception e) {
	
								CommonBase.DebugLog(null, e);
							}
						}
					});
	
					// infoline1 joins the city and the street with ", ", skipping empty parts. For
					// example, city "Oslo" and street "Main St" give "Oslo, Main St", while an
					// empty city and street "Main St" give "Main St".
					String infoline1 = "";
					String infoline2 = "";
					HashMap<String, Object> cat_profile01 = null;
	
					if (profile01.flagstatus.contains("follow"))
						view.profileflag01.setVisibility(View.VISIBLE);
	
					view.profileimage01.setTag(profile01.identifier);
					// The image load is skipped when the holder last showed this same identifier.
					// The reset path leaves profileIdNN untouched, so a row recycled for the same
					// profile keeps its image without fetching it again.
					if (!profile01.identifier.equals(view.profileId01)) {
						CommonBase.ImageLoader_2.displayImage(
								CommonBase.GetProfileImageUrl(profile01.identifier, profile01.payload, 0, _ImageType),
								view.profileimage01);
					}

					if (profile01.city != null) {
						if (!profile01.city.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile01.city;
					}
					if (profile01.street != null) {
						if (!profile01.street.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile01.street;
					}
					
					// infoline2 shows distance_text when it is non-empty, falls back to the city,
					// and otherwise stays "". For example, an empty distance and city "Oslo" give
					// "Oslo".
					if ((profile01.distance_text != null && !profile01.distance_text.equals(""))
							|| (profile01.city != null && !profile01.city.equals(""))) {
						if (profile01.distance_text != null && !profile01.distance_text.equals(""))
							infoline2 = profile01.distance_text;
						else if (profile01.city != null && !profile01.city.equals(""))
							infoline2 = profile01.city;
					}
					// A null or "0" category_id clears the label. Otherwise the category is looked
					// up, and the label shows its "name" entry, or "" when the lookup returns
					// null.
					if (profile01.category_id != null && !profile01.category_id.equals("0")) {
						cat_profile01 = CommonBase.CurrentSync.GetCategory(profile01.category_id);
						view.profile01categoryname.setText((cat_profile01 != null) ? cat_profile01.get("name").toString() : "");
					} else view.profile01categoryname.setText("");
	
					view.profilename01.setText(profile01.nickname);
					view.profile01info1.setText(infoline1);
					view.profile01info2.setText(infoline2);
	
					// Recorded after binding so that the next bind of this holder can compare
					// against it and skip reloading the image.
					view.profileId01 = profile01.identifier;
				} else view.flo_profile01.setVisibility(View.INVISIBLE);
	
				// The second tile follows the same steps as the first, reading row[1], the 02
				// holder fields and the profileId02 cache.
				if (row[1] >= 0) {

					final FenvebexCustomer profile02 = GetSourceItem(row[1]);
					if (profile02 == null)
						return convertView;
	
					view.flo_profile02.setTag(profile02);
					view.flo_profile02.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
	
							try {
	
								FrameLayout frame = (FrameLayout) v;
	
								FenvebexCustomer profile = (FenvebexCustomer) frame.getTag();
	
								Intent intent = new Intent(v.getContext(), ProfileHost.class);
								intent.putExtra("REFERENCE", "PublicWall");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", profile.payload);
								intent.putExtra("position", profile.profileIndex);
								
								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 0 - ID: " + profile.identifier + " - INDEX: " + String.valueOf(profile.profileIndex) + " - DATASOURCE: " + String.valueOf(DataSource));
								
								switch (DataSource) {
								case LOCATIONS:
									intent.putExtra("source", "locations");
									break;
								}
	
								v.getContext().startActivity(intent);
							} catch (Exception e) {
	
								CommonBase.DebugLog(null, e);
							}
						}
					});
	
					String infoline1 = "";
					String infoline2 = "";
					HashMap<String, Object> cat_profile02 = null;
	
					if (profile02.flagstatus.contains("follow"))
						view.profileflag02.setVisibility(View.VISIBLE);
	
					view.profileimage02.setTag(profile02.identifier);
					if (!profile02.identifier.equals(view.profileId02))
						CommonBase.ImageLoader_2.displayImage(
								CommonBase.GetProfileImageUrl(profile02.identifier, profile02.payload, 0, _ImageType),
								view.profileimage02);
	
					if (profile02.city != null) {
						if (!profile02.city.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile02.city;
					}
					if (profile02.street != null) {
						if (!profile02.street.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile02.street;
					}
	
					if ((profile02.distance_text != null && !profile02.distance_text.equals("")) || (profile02.city != null && !profile02.city.equals(""))) {
						if (profile02.distance_text != null && !profile02.distance_text.equals(""))
							infoline2 = profile02.distance_text;
						else if (profile02.city != null && !profile02.city.equals(""))
							infoline2 = profile02.city;
					}
					if (profile02.category_id != null && !profile02.category_id.equals("0")) {
						cat_profile02 = CommonBase.CurrentSync.GetCategory(profile02.category_id);
						view.profile02categoryname.setText((cat_profile02 != null) ? cat_profile02.get("name").toString() : "");
					} else view.profile02categoryname.setText("");
	
					view.profilename02.setText(profile02.nickname);
					view.profile02info1.setText(infoline1);
					view.profile02info2.setText(infoline2);
	
					view.profileId02 = profile02.identifier;
				} else view.flo_profile02.setVisibility(View.INVISIBLE);
	
				// The third and fourth indexes are only read when the array is long enough, so a
				// two-element row leaves these slots as they were after the reset.
				if (row.length > 2 && row[2] >= 0) {

					final FenvebexCustomer profile03 = GetSourceItem(row[2]);
					if (profile03 == null)
						return convertView;
	
					view.flo_profile03.setTag(profile03);
					view.flo_profile03.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
	
							try {
	
								FrameLayout frame = (FrameLayout) v;
	
								FenvebexCustomer profile = (FenvebexCustomer) frame.getTag();
	
								Intent intent = new Intent(v.getContext(), ProfileHost.class);
								intent.putExtra("REFERENCE", "PublicWall");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", profile.payload);
								intent.putExtra("position", profile.profileIndex);
								
								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 0 - ID: " + profile.identifier + " - INDEX: " + String.valueOf(profile.profileIndex) + " - DATASOURCE: " + String.valueOf(DataSource));
								
								switch (DataSource) {
								case LOCATIONS:
									intent.putExtra("source", "locations");
									break;
								}
	
								v.getContext().startActivity(intent);
							} catch (Exception e) {
	
								CommonBase.DebugLog(null, e);
							}
						}
					});
	
					String infoline1 = "";
					String infoline2 = "";
					HashMap<String, Object> cat_profile03 = null;
	
					if (profile03.flagstatus.contains("follow"))
						view.profileflag03.setVisibility(View.VISIBLE);
	
					view.profileimage03.setTag(profile03.identifier);
					// As with the first two tiles, the image loads only when this slot last showed
					// a different identifier.
					if (!profile03.identifier.equals(view.profileId03))
						CommonBase.ImageLoader_2.displayImage(
								CommonBase.GetProfileImageUrl(profile03.identifier, profile03.payload, 0, _ImageType),
								view.profileimage03);
	
					if (profile03.city != null) {
						if (!profile03.city.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile03.city;
					}
					if (profile03.street != null) {
						if (!profile03.street.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile03.street;
					}
					if ((profile03.distance_text != null && !profile03.distance_text.equals("")) || (profile03.city != null && !profile03.city.equals(""))) {
						if (profile03.distance_text != null && !profile03.distance_text.equals(""))
							infoline2 = profile03.distance_text;
						else if (profile03.city != null && !profile03.city.equals(""))
							infoline2 = profile03.city;
					}
					if (profile03.category_id != null && !profile03.category_id.equals("0")) {
						cat_profile03 = CommonBase.CurrentSync.GetCategory(profile03.category_id);
						view.profile03categoryname.setText((cat_profile03 != null) ? cat_profile03.get("name").toString() : "");
					} else view.profile03categoryname.setText("");
	
					view.profilename03.setText(profile03.nickname);
					view.profile03info1.setText(infoline1);
					view.profile03info2.setText(infoline2);
	
					view.profileId03 = profile03.identifier;
				} else if (view.flo_profile03 != null)
					view.flo_profile03.setVisibility(View.INVISIBLE);
	
				// The fourth tile repeats the same binding with row[3] and the 04 fields, and is
				// read only when the array has four or more elements.
				if (row.length > 3 && row[3] >= 0) {

					final FenvebexCustomer profile04 = GetSourceItem(row[3]);
					if (profile04 == null)
						return convertView;
	
					view.flo_profile04.setTag(profile04);
					view.flo_profile04.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
	
							try {
	
								FrameLayout frame = (FrameLayout) v;
	
								FenvebexCustomer profile = (FenvebexCustomer) frame.getTag();
	
								Intent intent = new Intent(v.getContext(), ProfileHost.class);
								intent.putExtra("REFERENCE", "PublicWall");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", profile.payload);
								intent.putExtra("position", profile.profileIndex);
								
								CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 0 - ID: " + profile.identifier + " - INDEX: " + String.valueOf(profile.profileIndex) + " - DATASOURCE: " + String.valueOf(DataSource));
								
								switch (DataSource) {
								case LOCATIONS:
									intent.putExtra("source", "locations");
									break;
								}
								
								v.getContext().startActivity(intent);
							} catch (Exception e) {
	
								CommonBase.DebugLog(null, e);
							}
						}
					});
	
					String infoline1 = "";
					String infoline2 = "";
					HashMap<String, Object> cat_profile04 = null;
	
					if (profile04.flagstatus.contains("follow"))
						view.profileflag04.setVisibility(View.VISIBLE);
	
					view.profileimage04.setTag(profile04.identifier);
					if (!profile04.identifier.equals(view.profileId04))
						CommonBase.ImageLoader_2.displayImage(
								CommonBase.GetProfileImageUrl(profile04.identifier, profile04.payload, 0, _ImageType),
								view.profileimage04);
	
					if (profile04.city != null) {
						if (!profile04.city.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile04.city;
					}
					if (profile04.street != null) {
						if (!profile04.street.equals(""))
							infoline1 += ((infoline1.length() > 0) ? ", " : "") + profile04.street;
					}
	
					if ((profile04.distance_text != null && !profile04.distance_text.equals("")) || (profile04.city != null && !profile04.city.equals(""))) {
						if (profile04.distance_text != null && !profile04.distance_text.equals(""))
							infoline2 = profile04.distance_text;
						else if (profile04.city != null && !profile04.city.equals(""))
							infoline2 = profile04.city;
					}
					if (profile04.category_id != null && !profile04.category_id.equals("0")) {
						cat_profile04 = CommonBase.CurrentSync.GetCategory(profile04.category_id);
						view.profile04categoryname.setText((cat_profile04 != null) ? cat_profile04.get("name").toString() : "");
					} else view.profile04categoryname.setText("");
	
					view.profilename04.setText(profile04.nickname);
					view.profile04info1.setText(infoline1);
					view.profile04info2.setText(infoline2);
	
					view.profileId04 = profile04.identifier;
				} else if (view.flo_profile04 != null)
					view.flo_profile04.setVisibility(View.INVISIBLE);

				// The holder is stored on the row again after binding, which keeps it attached to
				// the row for the next recycle.
				convertView.setTag(view);
			} // if TYPE_ROW
		} catch (Exception e) {

			// Failures anywhere in inflating or binding are logged here instead of being thrown to
			// the list, so a partly bound row, or null if inflation never happened, is still
			// returned.
			CommonBase.DebugLog(null, e);
		}

		return convertView;
	}

}
