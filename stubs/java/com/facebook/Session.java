/*
 * Stand-in for Session of the Facebook SDK (com.facebook), a sign-in service that is not rebuilt
 * here: no session ever opens. Opening one ends at once in CLOSED_LOGIN_FAILED, reported to its
 * callbacks, so Facebook sign-in ends in the app's own not-signed-in path.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		private StatusCallback _Callback;

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setPermissions(List<String> permissions)
		{
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			_Callback = callback;
			return this;
		}
	}

	private static final String STATE_KEY = "com.facebook.Session.state";
	private static Session _ActiveSession;
	private final List<StatusCallback> _Callbacks = new ArrayList<StatusCallback>();
	private SessionState _State = SessionState.CREATED;

	public Session(Context context)
	{
	}

	public static Session getActiveSession()
	{
		return _ActiveSession;
	}

	public static void setActiveSession(Session session)
	{
		_ActiveSession = session;
	}

	/** The session that saveSession put in the bundle, or null. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle)
	{
		if (bundle == null || bundle.getString(STATE_KEY) == null)
			return null;
		Session session = new Session(context);
		session._State = SessionState.valueOf(bundle.getString(STATE_KEY));
		if (callback != null)
			session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle)
	{
		if (session != null && bundle != null)
			bundle.putString(STATE_KEY, session._State.name());
	}

	/** Without the login screen there is no stored sign-in to open, so nothing happens. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		if (!allowLoginUI)
			return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request)
	{
		if (request != null && request._Callback != null)
			addCallback(request._Callback);
		_State = SessionState.CLOSED_LOGIN_FAILED;
		Exception reason = new UnsupportedOperationException("Facebook sign-in is a stand-in here: no session opens");
		for (StatusCallback callback : new ArrayList<StatusCallback>(_Callbacks))
			callback.call(this, _State, reason);
	}

	public SessionState getState()
	{
		return _State;
	}

	public boolean isOpened()
	{
		return _State.isOpened();
	}

	public boolean isClosed()
	{
		return _State.isClosed();
	}

	/** No session opens, so there is no token. */
	public String getAccessToken()
	{
		return null;
	}

	/** No login screen is ever started, so no result is the session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void addCallback(StatusCallback callback)
	{
		if (!_Callbacks.contains(callback))
			_Callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback)
	{
		_Callbacks.remove(callback);
	}
}
