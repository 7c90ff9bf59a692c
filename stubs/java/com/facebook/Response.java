/*
 * Stand-in for Response of the Facebook SDK (com.facebook), a sign-in service that is not rebuilt
 * here: the answer to a Request, which in this stand-in is always an error.
 */
package com.facebook;

public class Response
{
	private final String _Error;

	Response(String error)
	{
		_Error = error;
	}

	@Override
	public String toString()
	{
		return "Response{error=" + _Error + "}";
	}
}
