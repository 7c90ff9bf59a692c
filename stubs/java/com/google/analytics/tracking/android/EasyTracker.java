/*
 * Stand-in for EasyTracker of Google Analytics v3 (com.google.analytics.tracking.android), an
 * analytics service that is not rebuilt here: it only logs what the app reports.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker
{
	private static final String TAG = "EasyTracker";
	private static EasyTracker _Instance;

	private EasyTracker()
	{
	}

	public static synchronized EasyTracker getInstance(Context context)
	{
		if (_Instance == null)
			_Instance = new EasyTracker();
		return _Instance;
	}

	public void send(Map<String, String> params)
	{
		Log.i(TAG, "send " + params);
	}

	public void activityStop(Activity activity)
	{
		Log.i(TAG, "activityStop " + activity.getLocalClassName());
	}
}
