/*
 * Shows one picture URL in a WebView and offers to save it. The URL comes from the constructor's
 * data or later from NotifyMe; it is loaded in onCreateView, or at once if the view already
 * exists. SAVE hands the current URL to AsyncSaveImage in the background.
 */
package com.fenvebex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * A gallery picture (data key "url") in a web view, with the WebViewer's zoom settings; SAVE copies
 * it into the device's pictures (ObderixSync.SaveGalleryImage).
 */
public class GalleryWebViewer extends BaseFragment
{
	private View _View;
	private String _Url = null;

	/**
	 * Leaves _Url null, so the web view stays blank until NotifyMe brings a "url".
	 */
	public GalleryWebViewer()
	{
	}

	public GalleryWebViewer(HashMap<String, Object> data)
	{
		if (data != null && data.get("url") != null)
			_Url = data.get("url").toString();
	}

	@Override
	public void NotifyMe(int what, Bundle data)
	{
		// A reused viewer gets the new picture here.
		if (what == CommonBase.ACTION_HANDLE_PARAMS && data != null && data.containsKey("url"))
		{
			_Url = data.getString("url");
			// Before onCreateView only _Url is set; onCreateView then loads it.
			if (_View != null)
				((WebView)_View.findViewById(R.id.web)).loadUrl(_Url);
		}
	}

	@Override
	public void onShow() { }

	@Override
	public void onHide() { }

	@Override
	public void onFirstShow() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.gallerywebviewer, container, false);
		WebView webView = (WebView)_View.findViewById(R.id.web);
		// Overview mode with a wide viewport fits a large picture to the screen width, and
		// built-in zoom lets the user enlarge it.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		if (_Url != null)
			webView.loadUrl(_Url);
		return _View;
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.galleries_title));
		abs.RightButtons.add(ActionBarSettings.ActionBarButton.SAVE);
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button)
			{
				// Any other action-bar button, including back, closes the viewer.
				if (button == ActionBarSettings.ActionBarButton.SAVE)
					new AsyncSaveImage().execute(_Url);
				else
					((SlidingWrapper)getActivity()).FinishControl();
			}
		});
		return abs;
	}

	public class AsyncSaveImage extends AsyncTask<String, Object, Object>
	{
		@Override
		protected Object doInBackground(String... params)
		{
			// Saves whichever URL was current when SAVE was pressed; nothing is reported back to
			// the screen.
			CommonBase.CurrentSync.SaveGalleryImage(params[0]);
			return null;
		}
	}
}
