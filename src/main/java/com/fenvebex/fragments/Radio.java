/*
 * Loads up to fifty radio channels once, on the first show, into a list that the row adapter and
 * the click handler read directly. Tapping a row hands the station's identifier, nickname and
 * stream address to RadioPlayer through SlidingWrapper.LoadContent. Both the playing marker and
 * the FLIP button are derived from RadioPlayer.GetPlaying each time they are drawn. Because of
 * that, ShowPlaying only redraws the rows and replaces the action bar settings, which it does on
 * every show and on each player notification.
 */
package com.fenvebex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The radio stations: channel profiles of type "radio" (the typed ObderixSync.GetPublicWallChannels),
 * whose info_url is the stream. A station opens in RadioPlayer; the station playing is marked, and
 * FLIP returns to its player. Player news arrives as 6 (playing), 7 (stopped) and 12 (failed).
 */
public class Radio extends BaseFragment
{
	/**
	 * These values must equal what RadioPlayer passes to SlidingWrapper.NotifyFragment for
	 * "Radio". Any other code reaching NotifyMe is ignored.
	 */
	public static final int PLAYING = 6;
	public static final int STOPPED = 7;
	public static final int FAILED = 12;

	private View _View;
	private ListAdapter _Adapter;
	/**
	 * Filled in place and never replaced, so the adapter and the click handler always index the
	 * same current list.
	 */
	private ArrayList<FenvebexCustomer> _Stations = new ArrayList<FenvebexCustomer>();
	private boolean _Loading = false;

	@Override
	public void NotifyMe(int what, Bundle data)
	{
		if (what != PLAYING && what != STOPPED && what != FAILED)
			return;
		// Only a failure shows a toast, and only while attached to an activity. All three codes
		// then refresh the marker and the buttons.
		if (what == FAILED && getActivity() != null)
			Toast.makeText(getActivity(), R.string.radio_error, Toast.LENGTH_LONG).show();
		ShowPlaying();
	}

	@Override
	public void onShow()
	{
		ShowPlaying();
	}

	@Override
	public void onHide() { }

	@Override
	public void onFirstShow()
	{
		// Stations load only on the first show. onShow just refreshes the playing state. The flag
		// blocks a second request while one is still running.
		if (!_Loading)
		{
			_Loading = true;
			new AsyncStationsLoader().execute();
		}
	}

	/** The mark in the list and the FLIP button follow the station playing. */
	private void ShowPlaying()
	{
		if (_Adapter != null)
			_Adapter.notifyDataSetChanged();
		// The bar is rebuilt rather than edited, because GetActionBarSettings decides from the
		// current playback whether FLIP appears. Playing adds it; stopping or failing removes it.
		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			((SlidingWrapper)getActivity()).SetActionBarSettings("Radio", GetActionBarSettings());
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.radio_list));
		if (RadioPlayer.GetPlaying() != null)
			abs.RightButtons.add(ActionBarSettings.ActionBarButton.FLIP);
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button)
			{
				// Playback is checked again when the button is pressed, since the stream may have
				// ended after the bar was built. The stored station map opens a player for the
				// same station, whose first show then displays its state instead of restarting the
				// stream.
				if (button == ActionBarSettings.ActionBarButton.FLIP && RadioPlayer.GetPlaying() != null)
					((SlidingWrapper)getActivity()).LoadContent("RadioPlayer", RadioPlayer.GetPlaying());
			}
		});
		return abs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.simplelist, container, false);
		((TextView)_View.findViewById(R.id.txv_empty)).setText(R.string.radio_empty);
		_Adapter = new ListAdapter(_View.getContext());
		ListView list_main = (ListView)_View.findViewById(R.id.lst);
		list_main.setAdapter(_Adapter);
		list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list position indexes _Stations directly, because the adapter's rows map one
				// to one onto that list.
				FenvebexCustomer station = _Stations.get(position);
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("identifier", station.identifier);
				args.put("nickname", station.nickname);
				args.put("url", station.info_url != null ? station.info_url : "");
				((SlidingWrapper)getActivity()).LoadContent("RadioPlayer", args);
			}
		});
		return _View;
	}

	public class AsyncStationsLoader extends AsyncTask<Object, Object, ArrayList>
	{
		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
		}

		@Override
		protected ArrayList doInBackground(Object... params)
		{
			return CommonBase.CurrentSync.GetPublicWallChannels("radio", 0, 50);
		}

		@Override
		protected void onPostExecute(ArrayList stations)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				// Cleared even when the load returned null, so a failed load leaves an empty list
				// and shows the empty text.
				_Stations.clear();
				if (stations != null)
					for (Object station : stations)
						_Stations.add((FenvebexCustomer)station);
				_Adapter.notifyDataSetChanged();
				((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(_Stations.size() == 0 ? View.VISIBLE : View.GONE);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Radio", ex);
			}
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
			return _Stations.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _Stations.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = LayoutInflater.from(_Context).inflate(R.layout.radiorow, parent, false);
			FenvebexCustomer station = _Stations.get(position);
			((TextView)convertView.findViewById(R.id.txv_name)).setText(station.nickname);
			HashMap<String, Object> playing = RadioPlayer.GetPlaying();
			// A row is marked when its identifier equals the identifier entry of the playing
			// station's argument map. That map is the same one this list built when the station
			// was tapped.
			boolean isPlaying = playing != null && station.identifier.equals(playing.get("identifier"));
			// Set on every call because convertView rows are reused. INVISIBLE rather than GONE
			// keeps the row layout from shifting when playback changes.
			convertView.findViewById(R.id.imv_playing).setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
