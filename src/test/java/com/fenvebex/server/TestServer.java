package com.fenvebex.server;

import com.fenvebex.common.CommonBase;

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

    /** Waits up to ten seconds for work of other threads (AppService) to make the condition true. */
    public static boolean Await(Callable<Boolean> condition) throws Exception
    {
        for(int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        return condition.call();
    }
}
