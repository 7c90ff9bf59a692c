package com.fenvebex.common;

import android.view.View;
import android.widget.ImageView;

import com.fenvebex.controls.SliderBannerClickListener;

/**
 * STAND-IN for the ad banner service. The app hands banner ImageViews to this manager per origin
 * and expects ads to be shown in them; no ad service exists here, so the manager shows nothing:
 * an attached banner view is hidden (GONE) and the click listener is only kept, never called.
 */
public class ObderixBannerManager
{
	/**
	 * The list or screen a banner view belongs to.
	 */
	public enum ProximityOrigin { USER, PUBLICWALL, LOCATION, EVENT }

	private SliderBannerClickListener _BannerClickListener = null;

	/**
	 * No ad is available, so the banner view is hidden.
	 */
	public void AttachBannerView(ImageView bannerView, ProximityOrigin origin)
	{
		if (bannerView != null) bannerView.setVisibility(View.GONE);
	}

	/**
	 * Nothing was placed into the view, so there is nothing to release.
	 */
	public void DetachBannerView(ImageView bannerView, ProximityOrigin origin)
	{
	}

	/**
	 * The visible screen installs its listener here and removes it with null when hidden.
	 */
	public void setOnBannerClickListener(SliderBannerClickListener listener)
	{
		_BannerClickListener = listener;
	}
}
