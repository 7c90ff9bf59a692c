/*
 * onFirstShow loads page 0, and onScroll asks for the next page whenever the last row is in view.
 * LoadItems lets only one AsyncGalleryLoader run at a time and stops asking once a short page has
 * come back. The loader adds into _Items, which ListAdapter reads directly. A tap passes the
 * picture's full-size URL to SlidingWrapper.
 */
package com.fenvebex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pictures near me (ObderixSync.GetGalleries: maps with ICustomer, Position and Score), ten a
 * page. A picture opens full size in GalleryWebViewer.
 */
public class Galleries extends BaseFragment
{
	/**
	 * A page shorter than this marks the end: a page of 7 pictures sets _NoMore, and scrolling
	 * loads nothing more.
	 */
	private static final int PAGESIZE = 10;

	private View _View;
	private ListAdapter _Adapter;
	private ArrayList<HashMap<String, Object>> _Items = new ArrayList<HashMap<String, Object>>();
	private int _NextPage = 0;
	private boolean _Loading = false;
	private boolean _NoMore = false;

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
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.galleries_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.simplelist, container, false);
		((TextView)_View.findViewById(R.id.txv_empty)).setText(R.string.galleries_empty);
		_Adapter = new ListAdapter(_View.getContext());
		ListView list_main = (ListView)_View.findViewById(R.id.lst);
		list_main.setAdapter(_Adapter);
		list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("url", PictureUrl(_Items.get(position), "imagefull"));
				((SlidingWrapper)getActivity()).LoadContent("GalleryWebViewer", args);
			}
		});
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// With 10 rows, first visible 3 and 7 visible, 3 + 7 = 10 reaches the total, so a
				// load is asked for; an empty list is skipped, so it does not keep requesting.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					LoadItems(false);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});
		return _View;
	}

	private static String PictureUrl(HashMap<String, Object> picture, String type)
	{
		// "Position" must be integer text, or parseInt throws; in getView that exception is caught
		// and logged.
		return CommonBase.GetProfileImageUrl(picture.get("ICustomer").toString(), null, Integer.parseInt(picture.get("Position").toString()), type);
	}

	private void LoadItems(boolean reset)
	{
		// A reset ignores _NoMore so it can start over from page 0, but it still waits while
		// another load is running.
		if (_Loading || (!reset && _NoMore))
			return;
		_Loading = true;
		new AsyncGalleryLoader().execute(reset ? 0 : _NextPage);
	}

	public class AsyncGalleryLoader extends AsyncTask<Integer, Object, ArrayList>
	{
		private int _Page = 0;

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
		}

		@Override
		protected ArrayList doInBackground(Integer... params)
		{
			// The page is kept on the task so onPostExecute knows whether to clear the list and
			// which page comes next.
			_Page = params[0];
			return CommonBase.CurrentSync.GetGalleries(_Page);
		}

		@Override
		protected void onPostExecute(ArrayList pictures)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				// Page 0 replaces the list; later pages are appended.
				if (_Page == 0)
					_Items.clear();
				if (pictures != null)
					for (Object picture : pictures)
						_Items.add((HashMap<String, Object>)picture);
				// If page 2 brings 10 pictures, _NextPage becomes 3 and more may follow; a null
				// answer sets _NoMore, so scrolling stops until a reset load.
				_NextPage = _Page + 1;
				_NoMore = pictures == null || pictures.size() < PAGESIZE;
				_Adapter.notifyDataSetChanged();
				((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(_Items.size() == 0 ? View.VISIBLE : View.GONE);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Galleries", ex);
			}
			// Outside the try, so a failure while updating the views still frees LoadItems for the
			// next request.
			_Loading = false;
		}
	}

	public class ListAdapter extends BaseAdapter
	{
		private Context _Context;

		public ListAdapter(Context context)
		{
			_Context = context;
		}

		@Override
		public int getCount()
		{
			// Reads _Items directly; the list changes only in onPostExecute, on the main thread,
			// right before notifyDataSetChanged.
			return _Items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _Items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are reused, so the picture and the score are set anew for every position.
			if (convertView == null)
				convertView = LayoutInflater.from(_Context).inflate(R.layout.galleryrow, parent, false);
			try
			{
				HashMap<String, Object> picture = _Items.get(position);
				// If "Score" is missing, the exception is caught after the thumbnail has already
				// been requested, so the row shows the picture with the old score text.
				CommonBase.ImageLoader_2.displayImage(PictureUrl(picture, "imagethumb"), (ImageView)convertView.findViewById(R.id.imv_picture));
				((TextView)convertView.findViewById(R.id.txv_score)).setText(String.format(_Context.getResources().getString(R.string.galleries_score), picture.get("Score").toString()));
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Galleries", ex);
			}
			return convertView;
		}
	}
}
