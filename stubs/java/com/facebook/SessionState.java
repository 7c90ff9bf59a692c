/*
 * Stand-in for SessionState of the Facebook SDK (com.facebook), a sign-in service that is not rebuilt
 * here: the states a session of the stand-in can be in. None of them is open.
 */
package com.facebook;

public enum SessionState
{
	CREATED,
	CREATED_TOKEN_LOADED,
	CLOSED_LOGIN_FAILED;

	/** No session of this stand-in ever opens. */
	public boolean isOpened()
	{
		return false;
	}

	public boolean isClosed()
	{
		return this == CLOSED_LOGIN_FAILED;
	}
}
