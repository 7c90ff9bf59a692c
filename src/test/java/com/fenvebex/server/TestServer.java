package com.fenvebex.server;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixSession;

import java.util.concurrent.Callable;

/**
 * Runs the replacement server in-process for tests: Start() begins a fresh one on a free port and
 * points CommonBase.APIPREFIX at it (call CommonBase.Init first).
 */
public final class TestServer
{
    private static ObderixServer _Server = null;

    public static ObderixServer Start() throws Exception
    {
        if(_Server != null) _Server.Stop();
        _Server = new ObderixServer();
        CommonBase.APIPREFIX = _Server.Start(0);
        return _Server;
    }

    /**
     * Signs up a demo account of a new device (in Berlin) and logs it on: its session is the
     * current one and CommonBase.MyProfile is its profile. Answers its session token.
     */
    public static String SignUp(String nickname)
    {
        CommonBase.AppSettings.edit().remove("obderixGuid").commit();
        if(ObderixApi.PostNewDemoProfile(nickname, "Berlin", "DE", "52.52", "13.40", "f") != 201)
            throw new IllegalStateException("sign-up of " + nickname + " failed");
        String session = ObderixApi.SessionInit();
        LogOn(session);
        return session;
    }

    /** Makes the session current and loads its profile into CommonBase.MyProfile. */
    public static void LogOn(String session)
    {
        new ObderixSession().Initialise(session);
        CommonBase.MyProfile = ObderixApi.ExtendedProfile(null).get(0);
    }

    /** Waits up to ten seconds for work of other threads (AppService) to make the condition true. */
    public static boolean Await(Callable<Boolean> condition) throws Exception
    {
        for(int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        return condition.call();
    }
}
