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
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;

/**
 * A grid of profiles (ProximityGridAdapter) filled page by page with ObderixSync.FillProfilesList.
 * CommunityHighlights, RankMeRanking and MatchMeResults differ only in the list they fill, the
 * request type and the adapter source. Tiles open ProfileHost through the adapter.
 */
abstract class ProfileGridFragment extends BaseFragment
{
	protected View _View;
	protected ProximityGridAdapter _Adapter;
	private ListView list_main;
	private boolean _Loading = false;
	private boolean _NoMore = false;
	/** Where the screen was opened from; null or "SlideMenu" means the main menu. */
	private String _ActivityReference = null;

	/** The ProximityGridAdapter source (HIGHLIGHTS, RANKME, LOCALLIST). */
	protected abstract int GetDataSource();
	/** The reqType of FillProfilesList. */
	protected abstract String GetRequestType();
	protected abstract String GetTitle();
	protected abstract String GetEmptyText();
	protected abstract ProfileListObject GetData();
	protected abstract void SetData(ProfileListObject data);

	/** The local flag of FillProfilesList (ProximityProfiles); only matching asks for false. */
	protected boolean IsLocal()
	{
		return true;
	}

	private int PageSize()
	{
		return Math.round(8 * CommonBase.ProximityColumnCount);
	}

	@Override
	public void NotifyMe(int what, Bundle data)
	{
		if (what == CommonBase.ACTION_REFERENCE_UPDATE && data != null && data.containsKey("REFERENCE"))
			_ActivityReference = data.getString("REFERENCE");
	}

	@Override
	public void onShow() { }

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
		// From the main menu the slide menu button, from another screen (RankMe) back to it.
		if (_ActivityReference == null || _ActivityReference.equals("SlideMenu"))
			return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, GetTitle());
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, GetTitle());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.simplelist, container, false);
		((TextView)_View.findViewById(R.id.txv_empty)).setText(GetEmptyText());
		_Adapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, GetDataSource());
		// The adapter reads the list and (for LOCALLIST) its rows without a null check.
		if (GetData() == null)
		{
			ProfileListObject empty = new ProfileListObject();
			empty.Items = new ArrayList<FenvebexCustomer>();
			empty.Rows = new ArrayList();
			SetData(empty);
		}
		list_main = (ListView)_View.findViewById(R.id.lst);
		list_main.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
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

	/** A reset loads the first page again; otherwise the next page is appended. */
	protected void LoadItems(boolean reset)
	{
		if (_Loading || (!reset && _NoMore))
			return;
		_Loading = true;
		new AsyncGridItemLoader().execute(reset);
	}

	public class AsyncGridItemLoader extends AsyncTask<Boolean, Object, ProfileListObject>
	{
		private int _Before = 0;

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
		}

		@Override
		protected ProfileListObject doInBackground(Boolean... params)
		{
			try
			{
				ProfileListObject data = params[0] ? null : GetData();
				_Before = data == null ? 0 : data.ProfileCount;
				return CommonBase.CurrentSync.FillProfilesList(data == null, PageSize(), GetRequestType(), null, null, IsLocal(), false, false, false, data, CommonBase.ProximityColumnCount);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("ProfileGridFragment", ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ProfileListObject data)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				// A failed load (null) stops the paging; the list keeps what it had.
				_NoMore = data == null || data.ProfileCount - _Before < PageSize();
				if (data != null)
					SetData(data);
				_Adapter.notifyDataSetChanged();
				((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(GetData().ProfileCount == 0 ? View.VISIBLE : View.GONE);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("ProfileGridFragment", ex);
			}
			_Loading = false;
		}
	}
}
