/*
 * Stand-in for UiLifecycleHelper of the Facebook SDK (com.facebook), a sign-in service that is not
 * rebuilt here: keeps an active (never opened) Session and the activity's callback on it while the
 * activity is resumed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
	private final Activity _Activity;
	private final Session.StatusCallback _Callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
		_Activity = activity;
		_Callback = callback;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if (Session.getActiveSession() == null)
		{
			Session session = Session.restoreSession(_Activity, null, _Callback, savedInstanceState);
			Session.setActiveSession(session != null ? session : new Session(_Activity));
		}
	}

	public void onResume()
	{
		Session session = Session.getActiveSession();
		if (session != null && _Callback != null)
			session.addCallback(_Callback);
	}

	public void onPause()
	{
		Session session = Session.getActiveSession();
		if (session != null && _Callback != null)
			session.removeCallback(_Callback);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(_Activity, requestCode, resultCode, data);
	}
}
