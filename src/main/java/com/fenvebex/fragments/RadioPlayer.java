package com.fenvebex.fragments;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * Plays a station (data: identifier, nickname, url of the stream) with a MediaPlayer. The player
 * outlives the screen, so FLIP goes back to the station list while it plays; SlidingWrapper creates
 * a new RadioPlayer each time, which keeps a stream of the same station running. Radio hears of
 * each change (Radio.PLAYING, STOPPED, FAILED).
 */
public class RadioPlayer extends BaseFragment
{
	private static MediaPlayer _Player = null;
	/** The station of _Player, null when nothing plays. */
	private static HashMap<String, Object> _Playing = null;
	private static boolean _Started = false;
	/** The player screen last shown; the stream's news updates it. */
	private static RadioPlayer _Shown = null;

	private View _View;
	private HashMap<String, Object> _Station = new HashMap<String, Object>();

	public RadioPlayer()
	{
	}

	public RadioPlayer(HashMap<String, Object> data)
	{
		if (data != null)
			_Station = data;
	}

	/** The station playing or connecting, as the arguments of its RadioPlayer; null when none. */
	public static HashMap<String, Object> GetPlaying()
	{
		return _Playing;
	}

	private String Get(String key)
	{
		return _Station.get(key) != null ? _Station.get(key).toString() : "";
	}

	private boolean IsThisStation()
	{
		return _Playing != null && Get("identifier").equals(_Playing.get("identifier"));
	}

	@Override
	public void onShow()
	{
		// on the first show onFirstShow has shown the state, or the failure to play, already
		if (_Shown == this)
			return;
		_Shown = this;
		ShowState();
	}

	@Override
	public void onHide()
	{
		_Shown = null;
	}

	@Override
	public void onFirstShow()
	{
		_Shown = this;
		if (IsThisStation())
			ShowState();
		else
			Play();
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.radio_list));
		abs.RightButtons.add(ActionBarSettings.ActionBarButton.FLIP);
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button)
			{
				if (button == ActionBarSettings.ActionBarButton.FLIP)
					((SlidingWrapper)getActivity()).LoadContent("Radio");
				else
					((SlidingWrapper)getActivity()).FinishControl();
			}
		});
		return abs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.radioplayer, container, false);
		((TextView)_View.findViewById(R.id.txv_station)).setText(Get("nickname"));
		_View.findViewById(R.id.imv_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (IsThisStation())
					Stop();
				else
					Play();
			}
		});
		ShowState();
		return _View;
	}

	private void ShowState()
	{
		if (_View == null)
			return;
		boolean mine = IsThisStation();
		((TextView)_View.findViewById(R.id.txv_state)).setText(!mine ? R.string.radio_stopped : _Started ? R.string.radio_playing : R.string.radio_connecting);
		((ImageView)_View.findViewById(R.id.imv_play)).setImageResource(mine ? R.drawable.pause : R.drawable.play);
	}

	private static void Tell(int what)
	{
		if (CommonBase.SlideWrapper != null)
			((SlidingWrapper)CommonBase.SlideWrapper).NotifyFragment("Radio", what);
	}

	private void Play()
	{
		Release();
		try
		{
			_Playing = _Station;
			_Player = new MediaPlayer();
			_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
					_Started = true;
					if (_Shown != null)
						_Shown.ShowState();
					Tell(Radio.PLAYING);
				}
			});
			_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					(_Shown != null ? _Shown : RadioPlayer.this).Stop();
				}
			});
			_Player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					(_Shown != null ? _Shown : RadioPlayer.this).Failed();
					return true;
				}
			});
			_Player.setDataSource(Get("url"));
			_Player.prepareAsync();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("RadioPlayer", ex);
			Failed();
			return;
		}
		ShowState();
	}

	private void Stop()
	{
		Release();
		ShowState();
		Tell(Radio.STOPPED);
	}

	private void Failed()
	{
		Release();
		ShowState();
		if (_View != null)
			((TextView)_View.findViewById(R.id.txv_state)).setText(R.string.radio_error);
		Tell(Radio.FAILED);
	}

	private static void Release()
	{
		if (_Player != null)
			_Player.release();
		_Player = null;
		_Playing = null;
		_Started = false;
	}
}
