/*
 * Holds one message's delivery state: an id, three received markers as text, and a numeric status.
 */
package com.fenvebex.common;

import java.io.Serializable;

public class FenvebexMessageStatus implements Serializable
{
    public Integer Message_id;
    public String ReceivedByClient;
    public String ReceivedByServer;
    public String ReceivedByUser;
    public Integer Status;
}
