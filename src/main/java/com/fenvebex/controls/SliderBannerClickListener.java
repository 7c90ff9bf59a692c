package com.fenvebex.controls;

import android.app.Activity;

/**
 * The banner click listener that the screens of the sliding window install on the banner
 * manager while they are visible. The banner manager is a stand-in without an ad service (see
 * ObderixBannerManager), so no banner is ever shown and no click reaches this listener.
 */
public class SliderBannerClickListener
{
	private Activity _Activity;

	public SliderBannerClickListener(Activity activity)
	{
		_Activity = activity;
	}
}
