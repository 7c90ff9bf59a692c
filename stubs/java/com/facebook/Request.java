/*
 * Stand-in for Request of the Facebook SDK (com.facebook), a sign-in service that is not rebuilt
 * here: no session is ever open, so a /me request fetches nothing and answers with no user and an
 * error Response.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request
{
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private final GraphUserCallback _Callback;

	private Request(GraphUserCallback callback)
	{
		_Callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback)
	{
		return new Request(callback);
	}

	public void executeAsync()
	{
		if (_Callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				_Callback.onCompleted(null, new Response("no open session"));
			}
		});
	}
}
