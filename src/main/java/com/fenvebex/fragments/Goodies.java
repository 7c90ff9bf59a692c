/*
 * Shows the shop page for one mode and whether its item is owned. The mode and channel come from
 * the constructor or from NotifyMe through Take, and the tabs switch between PRIME and STAMPS.
 * Each Refresh redraws the texts, disables buying, fills the stamp row from CommonBase.Stamps and
 * starts AsyncStateLoader, which syncs settings and asks about ownership; only an answer for the
 * mode still shown changes the state text or the button. Buy starts a purchase of Product() and
 * refreshes after a success.
 */
package com.fenvebex.fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * The shop: prime (MODE PRIME, also the default), stamps (STAMPS) or a premium channel (CHANNELS with
 * CHANNEL, its id). What is owned is what the server reports (ObderixSync.SyncSettings, then
 * CommonBase.HasPrime or ObderixSync.IsSubscriptedTo); buying goes through CommonBase.IABHelper.
 */
public class Goodies extends BaseFragment
{
	private View _View;
	/**
	 * One of "PRIME", "STAMPS" or "CHANNELS"; the tabs set only the first two.
	 */
	private String _Mode = "PRIME";
	private String _Channel = null;
	private String _ChannelName = null;
	/** Opened for one item (a MODE was given): back instead of the menu button. */
	private boolean _BackMode = false;

	public Goodies()
	{
	}

	public Goodies(HashMap<String, Object> data)
	{
		// MODE is read here too: with REFERENCE in the arguments NotifyMe only hears REFERENCE.
		if (data != null)
			Take(data.get("MODE"), data.get("CHANNEL"));
	}

	private void Take(Object mode, Object channel)
	{
		// The channel is kept even when no MODE comes with it, so a later CHANNELS mode finds its
		// id.
		if (channel != null)
			_Channel = channel.toString();
		// Any MODE given, PRIME included, switches to back mode, and nothing here turns it off
		// again.
		if (mode != null)
		{
			_Mode = mode.toString();
			_BackMode = true;
		}
		// CHANNELS without an id falls back to PRIME; since _Channel is never reset to null,
		// Product never returns null.
		if (_Mode.equals("CHANNELS") && _Channel == null)
			_Mode = "PRIME";
	}

	@Override
	public void NotifyMe(int what, Bundle data)
	{
		// 8: a shown Goodies gets a new MODE from SlidingWrapper.
		if (data != null && (what == 8 || what == CommonBase.ACTION_HANDLE_PARAMS))
		{
			// getString gives null for a missing key, so Take leaves that field as it was.
			Take(data.getString("MODE"), data.getString("CHANNEL"));
			if (_View != null)
				Refresh();
		}
	}

	@Override
	public void onShow()
	{
		Refresh();
	}

	@Override
	public void onHide() { }

	@Override
	public void onFirstShow()
	{
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(_BackMode ? ActionBarSettings.ActionBarSetting.BACK : ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.goodies_header));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.goodies, container, false);
		_View.findViewById(R.id.txv_tab_prime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_Mode = "PRIME";
				Refresh();
			}
		});
		_View.findViewById(R.id.txv_tab_stamps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_Mode = "STAMPS";
				Refresh();
			}
		});
		_View.findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Buy();
			}
		});
		return _View;
	}

	/** The product to buy: prime, stamps or the channel's id. */
	private String Product()
	{
		// PRIME gives "prime", STAMPS gives "stamps", and CHANNELS gives the channel id itself.
		return _Mode.equals("CHANNELS") ? _Channel : _Mode.toLowerCase();
	}

	/** Shows the page of the mode and asks the server what is owned. */
	private void Refresh()
	{
		if (_View == null)
			return;
		boolean channel = _Mode.equals("CHANNELS");
		((TextView)_View.findViewById(R.id.txv_title)).setText(_Mode.equals("STAMPS") ? R.string.goodies_stamps_title : channel ? R.string.goodies_channel_title : R.string.goodies_prime_title);
		((TextView)_View.findViewById(R.id.txv_text)).setText(_Mode.equals("STAMPS") ? R.string.goodies_stamps_text : channel ? R.string.goodies_channel_text : R.string.goodies_prime_text);
		((TextView)_View.findViewById(R.id.txv_state)).setText("");
		// Stays disabled until the loader reports the item as not owned, so no purchase starts
		// while ownership is unknown.
		_View.findViewById(R.id.btn_buy).setEnabled(false);
		LinearLayout llo_stamps = (LinearLayout)_View.findViewById(R.id.llo_stamps);
		// Emptied first, so leaving the stamps tab removes them and a repeated refresh does not
		// add them twice.
		llo_stamps.removeAllViews();
		if (_Mode.equals("STAMPS") && CommonBase.Stamps != null)
		{
			for (Object o : CommonBase.Stamps)
			{
				Object uri = ((HashMap<String, Object>)o).get("localuri");
				Drawable picture = uri != null ? Drawable.createFromPath(uri.toString()) : null;
				// Entries without "localuri", or whose file cannot be decoded, are skipped.
				if (picture == null)
					continue;
				ImageView imv = new ImageView(getActivity());
				imv.setImageDrawable(picture);
				imv.setLayoutParams(new LinearLayout.LayoutParams(CommonBase.DisplayPixel(48), CommonBase.DisplayPixel(48)));
				llo_stamps.addView(imv);
			}
		}
		// The mode is passed by value, so the answer can later be matched against the current
		// _Mode.
		new AsyncStateLoader().execute(_Mode);
	}

	private void Buy()
	{
		// Created on first use and kept in CommonBase for later purchases.
		if (CommonBase.IABHelper == null)
			CommonBase.IABHelper = new IabHelper();
		CommonBase.IABHelper.Purchase(getActivity(), Product(), new IabHelper.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String product, boolean purchased)
			{
				// After a purchase the owned state is asked of the server again rather than taken
				// from this callback.
				if (purchased)
					Refresh();
				else if (_View != null)
					((TextView)_View.findViewById(R.id.txv_state)).setText(R.string.goodies_not_purchased);
			}
		});
	}

	/** params[0]: the mode asked about; answers whether the server reports it as owned. */
	public class AsyncStateLoader extends AsyncTask<String, Object, Boolean>
	{
		private String _AskedMode = null;

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				_AskedMode = params[0];
				// Synced first so that HasPrime and IsSubscriptedTo read the server's current
				// state.
				CommonBase.CurrentSync.SyncSettings();
				if (_AskedMode.equals("PRIME"))
					return CommonBase.HasPrime();
				if (_AskedMode.equals("STAMPS"))
					return CommonBase.CurrentSync.IsSubscriptedTo("stamps", null, null);
				// Reached for any mode other than PRIME or STAMPS; the channel's nickname is
				// fetched to replace the title.
				FenvebexCustomer channel = CommonBase.CurrentSync.GetProfile(_Channel);
				if (channel != null)
					_ChannelName = channel.nickname;
				return CommonBase.CurrentSync.IsSubscriptedTo(null, _Channel, null);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Goodies", ex);
				// null means unknown: onPostExecute then leaves the state text empty and the buy
				// button disabled.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean owned)
		{
			try
			{
				// A tab switch during the load makes this answer stale; it is dropped, and the
				// loader started by the newer Refresh fills the page in.
				if (_View == null || !_AskedMode.equals(_Mode))
					return;
				if (_Mode.equals("CHANNELS") && _ChannelName != null)
					((TextView)_View.findViewById(R.id.txv_title)).setText(_ChannelName);
				if (owned == null)
					return;
				((TextView)_View.findViewById(R.id.txv_state)).setText(owned ? R.string.goodies_active : R.string.goodies_inactive);
				// Owned disables buying; not owned enables it.
				_View.findViewById(R.id.btn_buy).setEnabled(!owned);
				// Each ownership answer also lets SlidingWrapper update its prime-dependent views.
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).UpdateForPrime();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Goodies", ex);
			}
		}
	}
}
