/*
 * Shows the channels page by page in a list, filtered by an optional category. _Items is one list
 * that the adapter reads directly. Loads go through LoadItems, which allows only one
 * AsyncChannelsLoader at a time by using _Loading. The loader records the category when it starts.
 * onPostExecute compares that category with the current one: if they differ it drops the result
 * and starts a reset load, otherwise it replaces or extends _Items and updates _NoMore.
 */
package com.fenvebex.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.common.PublicWallTypes;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The channels (ObderixSync.GetPublicWallChannels) as channel rows (wall type 17) of
 * PublicWallListAdapter, which open the channel's profile. A strip of CommonBase.ChannelCategories
 * above the list narrows it to one category. Also known as PublicWallChannels.
 */
public class Channels extends BaseFragment
{
	/**
	 * A page shorter than this marks the end of the list.
	 */
	private static final int PAGESIZE = 20;

	private View _View;
	private PublicWallListAdapter _Adapter;
	private ArrayList<FenvebexMessage> _Items = new ArrayList<FenvebexMessage>();
	/** The category shown; null for all channels. */
	private String _Category = null;
	/**
	 * This is set before the task starts and cleared only in onPostExecute. While it is set, every
	 * further load request, reset ones included, is ignored.
	 */
	private boolean _Loading = false;
	private boolean _NoMore = false;

	@Override
	public void onShow()
	{
		// Each show starts again from offset 0 and drops any pages loaded earlier.
		LoadItems(true);
	}

	@Override
	public void onHide() { }

	@Override
	public void onFirstShow()
	{
		LoadItems(true);
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.public_wall_channels_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.channels, container, false);
		_Adapter = new PublicWallListAdapter(getActivity(), _View.getContext());
		// The adapter shares this list object, so rows added to _Items show up once
		// notifyDataSetChanged is called.
		_Adapter.setList(_Items);
		ListView list_main = (ListView)_View.findViewById(R.id.lst);
		list_main.setAdapter(_Adapter);
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// onScroll fires often while the end of the list is visible. _Loading and _NoMore
				// make sure this asks for at most one page at a time. An empty list never triggers
				// paging from here.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					LoadItems(false);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});
		return _View;
	}

	private void LoadItems(boolean reset)
	{
		// A reset is allowed after the end was reached, because a new category or a new show
		// starts paging again.
		if (_Loading || (!reset && _NoMore))
			return;
		_Loading = true;
		new AsyncChannelsLoader().execute(reset);
	}

	/** A channel profile as a channel row of the wall adapter. */
	private static FenvebexMessage ChannelRow(FenvebexCustomer channel)
	{
		FenvebexMessage row = new FenvebexMessage(PublicWallTypes.TYPE_CHANNEL);
		row.identifier = channel.identifier;
		row.sender_id = channel.identifier;
		row.publicUser = channel.identifier;
		row.sender_name = channel.nickname;
		row.sender_payload = channel.payload;
		row.distance = channel.distance_text != null ? channel.distance_text : "";
		// This stores the text "true" or "false". A null flagstatus gives "false".
		row.ifollow = String.valueOf(channel.flagstatus != null && channel.flagstatus.contains("follow"));
		row.Profile = channel;
		return row;
	}

	/** "All" and one entry for each channel category; the chosen one is highlighted. */
	private void FillCategories()
	{
		LinearLayout llo_categories = (LinearLayout)_View.findViewById(R.id.llo_categories);
		llo_categories.removeAllViews();
		ArrayList<String[]> entries = new ArrayList<String[]>();
		// A null identifier stands for "All" and matches _Category being null.
		entries.add(new String[] { null, getResources().getString(R.string.channels_all) });
		if (CommonBase.ChannelCategories != null)
			for (Object o : CommonBase.ChannelCategories)
			{
				HashMap<String, Object> category = (HashMap<String, Object>)o;
				// Each category map must have both identifier and name, or toString throws.
				entries.add(new String[] { category.get("identifier").toString(), category.get("name").toString() });
			}
		for (final String[] entry : entries)
		{
			TextView txv = new TextView(getActivity());
			txv.setText(entry[1]);
			txv.setTextSize(16);
			txv.setPadding(CommonBase.DisplayPixel(12), CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(12), CommonBase.DisplayPixel(10));
			// For example, with _Category "5" only the entry whose identifier is "5" is
			// highlighted, and "All" is not.
			boolean chosen = entry[0] == null ? _Category == null : entry[0].equals(_Category);
			txv.setTextColor(chosen ? getResources().getColor(R.color.activeText) : Color.BLACK);
			txv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// A load still running for the previous choice reloads when it ends.
					_Category = entry[0];
					FillCategories();
					LoadItems(true);
				}
			});
			llo_categories.addView(txv);
		}
	}

	public class AsyncChannelsLoader extends AsyncTask<Boolean, Object, ArrayList<FenvebexMessage>>
	{
		private boolean _Reset = false;
		private String _LoadedCategory = null;

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
		}

		@Override
		protected ArrayList<FenvebexMessage> doInBackground(Boolean... params)
		{
			try
			{
				_Reset = params[0];
				// The category is fixed here, so onPostExecute can tell whether the user picked
				// another one while this page was loading.
				_LoadedCategory = _Category;
				// Categories are fetched once, before the first page, so FillCategories has data
				// when the first result arrives.
				if (CommonBase.ChannelCategories == null)
					CommonBase.CurrentSync.GetChannelCategories();
				// A reset starts at 0. Otherwise the offset is the number of rows already held,
				// for example 40 rows give offset 40.
				int offset = _Reset ? 0 : _Items.size();
				ArrayList channels = _LoadedCategory == null ? CommonBase.CurrentSync.GetPublicWallChannels(offset, PAGESIZE)
						: CommonBase.CurrentSync.GetPublicWallChannels(_LoadedCategory, offset, PAGESIZE);
				// A null result counts as a failure, and onPostExecute then stops further paging.
				if (channels == null)
					return null;
				ArrayList<FenvebexMessage> rows = new ArrayList<FenvebexMessage>();
				for (Object channel : channels)
					rows.add(ChannelRow((FenvebexCustomer)channel));
				return rows;
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Channels", ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<FenvebexMessage> rows)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				// The category strip is built once, after the first load. After that, clicks on
				// the strip rebuild it.
				if (((LinearLayout)_View.findViewById(R.id.llo_categories)).getChildCount() == 0)
					FillCategories();
				boolean current = _LoadedCategory == null ? _Category == null : _LoadedCategory.equals(_Category);
				if (!current)
				{
					// The category changed while loading: this page is dropped and the new one loads.
					_Loading = false;
					LoadItems(true);
					return;
				}
				if (rows != null)
				{
					if (_Reset)
						_Items.clear();
					_Items.addAll(rows);
					// For example, 20 rows may mean more pages follow, while 7 rows mark the last
					// page.
					_NoMore = rows.size() < PAGESIZE;
					_Adapter.notifyDataSetChanged();
				}
				else
					_NoMore = true;
				((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(_Items.size() == 0 ? View.VISIBLE : View.GONE);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Channels", ex);
			}
			// This runs on every path except the early return, which clears the flag itself before
			// reloading.
			_Loading = false;
		}
	}
}
