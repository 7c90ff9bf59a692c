package com.fenvebex.common;

/**
 * HTTP status and body of a download.
 */
public class DownloadResult
{
    public int ResponseCode =0;
    public byte[] Data      =null;
}
