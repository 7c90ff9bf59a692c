/*
 * Every call reads the shared CommonBase.VisitData or VisitorData afresh, with no copy kept, so
 * the owner can replace those lists and call notifyDataSetChanged. getView binds three row kinds
 * with their own reuse pools. Banner rows are attached to the shared banner manager again on each
 * bind. Profile rows load their picture through ImageLoader_2 and set new click handlers each
 * time, so a reused row always reports the profile it shows now.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.views.R;

/**
 * One profile per row, for the visitors and visits lists. Rows holds int[1] entries (indexes into
 * Items), Integer banner entries and a Boolean entry that marks the prime hint at the end of the
 * list. Each profile row has a chat button (layoutClicked 1) and a follow button
 * (layoutClicked 2) that go to the LayoutButtonListener; the rest of the row opens the profile.
 */
public class ProximityListAdapter extends BaseAdapter {

	/**
	 * Data source ids, as passed by Visitors.
	 */
	public static final int VISITORS	= 2;
	/**
	 * GetSource checks only for VISITS: any other value, VISITORS included, reads VisitorData.
	 */
	public static final int VISITS		= 6;

	private static final int TYPE_ROW		= 0;
	private static final int TYPE_BANNER	= 1;
	private static final int TYPE_PRIME		= 2;

	public interface LayoutButtonListener {
		void onPress(int layoutClicked, FenvebexCustomer profile, View rowView);
	}

	private Activity ACTIVITY;
	private Context CONTEXT;
	/**
	 * Used as both width and height, so the profile picture is always square.
	 */
	private int ROWHEIGHT;
	private int DataSource;
	private LayoutButtonListener _LayoutButtonListener = null;

	/**
	 * Rows are always one profile wide, so the column count is not used.
	 */
	public ProximityListAdapter(Activity activity, Context c, int rowheight, int columncount, int datasource) {
		ACTIVITY = activity;
		CONTEXT = c;
		ROWHEIGHT = rowheight;
		DataSource = datasource;
	}

	public void setLayoutButtonListener(LayoutButtonListener listener) {
		_LayoutButtonListener = listener;
	}

	private ProfileListObject GetSource() {
		return DataSource == VISITS ? CommonBase.VisitData : CommonBase.VisitorData;
	}

	public int getCount() {
		ProfileListObject data = GetSource();
		// A missing source or missing Rows gives an empty list instead of an exception.
		return data == null || data.Rows == null ? 0 : data.Rows.size();
	}

	public Object getItem(int position) {
		return GetSource().Rows.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		Object row = getItem(position);
		// Any entry that is neither an Integer nor a Boolean counts as a profile row. getView
		// casts it to int[], so an entry of another type throws inside getView's try.
		return row instanceof Integer ? TYPE_BANNER : row instanceof Boolean ? TYPE_PRIME : TYPE_ROW;
	}

	public int getViewTypeCount() {
		// View type ids must run from 0 to this count minus one, so a new type needs a higher
		// constant here.
		return TYPE_PRIME + 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflator = ACTIVITY.getLayoutInflater();
		int type = getItemViewType(position);
		try {
			if (type == TYPE_PRIME) {
				// The prime hint binds no data, so a reused view is returned unchanged.
				if (convertView == null) convertView = inflator.inflate(R.layout.proximitylistrow_prime, null);
				return convertView;
			}
			if (type == TYPE_BANNER) {
				ImageView banner;
				if (convertView == null) {
					convertView = inflator.inflate(R.layout.bannerrow, null);
					banner = (ImageView)convertView.findViewById(R.id.bannerimage);
				} else {
					// Detaching releases the banner from its previous position before reuse.
					banner = (ImageView)convertView.findViewById(R.id.bannerimage);
					CommonBase.BannerManager.DetachBannerView(banner, ObderixBannerManager.ProximityOrigin.USER);
				}
				// This runs on every bind, both for new and for reused views, so each shown banner
				// row is handed to the manager again.
				CommonBase.BannerManager.AttachBannerView(banner, ObderixBannerManager.ProximityOrigin.USER);
				return convertView;
			}

			if (convertView == null) convertView = inflator.inflate(R.layout.proximitylistrow, null);
			final View rowView = convertView;
			// The int[] entry points into Items. For example, an entry {3} shows Items.get(3).
			final FenvebexCustomer profile = GetSource().Items.get(((int[])getItem(position))[0]);

			ImageView image = (ImageView)convertView.findViewById(R.id.profileimage01);
			// The size is set again on each bind, so a reused row keeps the square size even if
			// the layout was changed.
			image.setLayoutParams(new FrameLayout.LayoutParams(ROWHEIGHT, ROWHEIGHT));
			CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, "image"), image);

			ImageView state = (ImageView)convertView.findViewById(R.id.onlinestateimage01);
			// lastactivity_image names a drawable; "-1" means no state icon.
			if (profile.lastactivity_image != null && !profile.lastactivity_image.equals("-1")) {
				state.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
				state.setVisibility(View.VISIBLE);
			} else {
				state.setVisibility(View.INVISIBLE);
			}

			((TextView)convertView.findViewById(R.id.profilename01)).setText(profile.nickname);
			String info = "";
			// A non-empty distance wins over the city. When both are missing the text stays "", so
			// a reused row drops the previous profile's text.
			if (profile.distance_text != null && !profile.distance_text.equals("")) info = profile.distance_text;
			else if (profile.city != null) info = profile.city;
			((TextView)convertView.findViewById(R.id.profile01info1)).setText(info);

			TextView follow = (TextView)convertView.findViewById(R.id.txv_follow);
			// This expects flagstatus to be non-null. Any value that contains "follow" gets the
			// unfollow label.
			follow.setText(profile.flagstatus.contains("follow") ? R.string.profile_unfollow : R.string.profile_follow);

			((LinearLayout)convertView.findViewById(R.id.llo_profile01)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intentProfileHost = new Intent();
						intentProfileHost.setClassName(v.getContext(), CommonBase.ACTIVITIESNAMESPACE + ".ProfileHost");
						intentProfileHost.putExtra("profileId", profile.identifier);
						intentProfileHost.putExtra("profileNick", profile.nickname);
						intentProfileHost.putExtra("profilePayloads", profile.payload);
						// Visitors pass the list position so ProfileHost can step through the
						// visitor list. Any other source passes the whole profile object.
						if (DataSource == VISITORS) {
							intentProfileHost.putExtra("position", profile.profileIndex);
							intentProfileHost.putExtra("source", "visitors");
						} else {
							// ProfileHost has no list of visits; it shows the profile passed in.
							intentProfileHost.putExtra("source", "none");
							intentProfileHost.putExtra("FenvebexCustomer", profile);
						}
						v.getContext().startActivity(intentProfileHost);
					} catch (Exception e) {
						CommonBase.DebugLog(null, e);
					}
				}
			});
			convertView.findViewById(R.id.txv_chat).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The row view goes to the listener so it can update this row, for example the
					// follow label, without rebinding the list.
					if (_LayoutButtonListener != null) _LayoutButtonListener.onPress(1, profile, rowView);
				}
			});
			follow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (_LayoutButtonListener != null) _LayoutButtonListener.onPress(2, profile, rowView);
				}
			});
		} catch (Exception e) {
			CommonBase.DebugLog("ProximityListAdapter", e);
		}
		return convertView;
	}
}
