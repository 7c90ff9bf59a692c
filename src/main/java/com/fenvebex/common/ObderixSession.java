package com.fenvebex.common;

/**
 * The session with the server. The token itself is kept by ObderixApi, which sends it with
 * every call.
 */
public class ObderixSession
{
    /**
     * Keeps the token ObderixApi already holds (set by the sign-up or log-on call before).
     */
    public void Initialise()
    {
    }

    /**
     * Hands a token from ObderixApi.SessionInit to ObderixApi.
     */
    public void Initialise(String session)
    {
        ObderixApi.SetSession(session);
    }
}
