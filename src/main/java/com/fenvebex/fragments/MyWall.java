package com.fenvebex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;

/**
 * My postings as a wall (PublicWallListAdapter), loaded nine at a time with ObderixSync.GetMyWall
 * into CommonBase.MyWallMessages, as PublicWall does in its "my posts" mode. ProfilePostings shows
 * another profile's postings the same way.
 */
public class MyWall extends BaseFragment
{
	protected View _View;
	protected PublicWallListAdapter _Adapter;
	private ListView list_main;
	private boolean _Loading = false;
	private boolean _NoMore = false;

	/** The wall loaded so far. */
	protected ArrayList<FenvebexMessage> GetItems()
	{
		return CommonBase.MyWallMessages;
	}

	protected void SetItems(ArrayList<FenvebexMessage> items)
	{
		CommonBase.MyWallMessages = items;
	}

	/**
	 * The newest page when offsetId is null; otherwise the wall so far followed by the postings
	 * older than offsetId. Null when loading failed.
	 */
	protected ArrayList<FenvebexMessage> LoadPage(String offsetId)
	{
		return CommonBase.CurrentSync.GetMyWall(offsetId, null);
	}

	protected String GetTitle()
	{
		return getResources().getString(R.string.public_wall_my_posts);
	}

	protected String GetEmptyText()
	{
		return getResources().getString(R.string.public_wall_myposts_empty);
	}

	@Override
	public void onShow()
	{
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
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, GetTitle());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.simplelist, container, false);
		((TextView)_View.findViewById(R.id.txv_empty)).setText(GetEmptyText());
		_Adapter = new PublicWallListAdapter(getActivity(), _View.getContext());
		_Adapter.setOnNeedRefreshListener(new PublicWallListAdapter.NeedRefreshListener() {
			public void onNeedRefresh()
			{
				LoadItems(true);
			}
		});
		list_main = (ListView)_View.findViewById(R.id.lst);
		list_main.setAdapter(_Adapter);
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					LoadItems(false);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});
		return _View;
	}

	/** A reset loads the newest page; otherwise the next older page is appended. */
	protected void LoadItems(boolean reset)
	{
		if (_Loading || (!reset && _NoMore))
			return;
		String offsetId = null;
		if (!reset && GetItems() != null)
		{
			// Banner rows (type 7) have no identifier.
			for (FenvebexMessage m : GetItems())
				if (m.identifier != null)
					offsetId = m.identifier;
			if (offsetId == null)
				return;
		}
		_Loading = true;
		new AsyncWallLoader().execute(offsetId);
	}

	public class AsyncWallLoader extends AsyncTask<String, Object, ArrayList<FenvebexMessage>>
	{
		private int _Before = 0;

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
		}

		@Override
		protected ArrayList<FenvebexMessage> doInBackground(String... params)
		{
			try
			{
				_Before = params[0] == null || GetItems() == null ? 0 : GetItems().size();
				return LoadPage(params[0]);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("MyWall", ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<FenvebexMessage> items)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				// A page has nine postings; fewer (or a failure) ends the paging.
				_NoMore = items == null || items.size() - _Before < 9;
				if (items != null)
				{
					SetItems(items);
					_Adapter.setList(items);
				}
				((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(GetItems() == null || GetItems().size() == 0 ? View.VISIBLE : View.GONE);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("MyWall", ex);
			}
			_Loading = false;
		}
	}
}
