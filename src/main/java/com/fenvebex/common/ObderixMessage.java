/*
 * Holds one outbox entry as plain public fields with no behaviour of its own. Every String and
 * byte[] field starts null and RetryCount starts at 0, so a reader must check each field for null
 * before using it, because nothing here fills or checks them.
 */
package com.fenvebex.common;

/**
 * An outgoing message, post or comment of the outbox (messages rows with status "enqueued"),
 * as ObderixSync.GetEnqueuedMessages reads it and ObderixApi.SendMessage sends it.
 */
public class ObderixMessage
{
    public String City              =null;
    public String CreatedAt         =null;
    public String Duration          =null;
    public String Expiration        =null;
    public String GeoLat            =null;
    public String GeoLng            =null;
    public String Street            =null;
    public String Guid              =null;
    public String Location          =null;
    public String MessageType       =null;
    public String RecipientId       =null;
    public String SenderId          =null;
    public String StampId           =null;
    public String Text              =null;
    public String WoizzTypeId       =null;
    public String CommentForMessage =null;
    public String AdditionalInfo    =null;
    /**
     * The path fields and the byte[] fields are independent: nothing here keeps AudioPath and
     * Audio, or ImagePath and Image, in step, so whoever fills one decides whether the other is
     * set.
     */
    public String AudioPath         =null;
    public String AudioAmrPath      =null;
    public String VideoPath         =null;
    public String ImagePath         =null;
    public int RetryCount           =0;
    public byte[] Audio             =null;
    public byte[] Image             =null;
    public byte[] Video             =null;
}
