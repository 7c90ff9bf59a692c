package com.fenvebex.common;

import java.io.Serializable;

/**
 * Current counters of a wall post, as PublicWallMessagesRefresh answers them.
 */
public class FenvebexRefreshMessage implements Serializable
{
    public String identifier        =null;
    public String comment_count     =null;
    public String reported          =null;
    public String reportType        =null;
    public String deleted           =null;
    public String ifollow           =null;
    public String ilike             =null;
    public String topcount          =null;
}
