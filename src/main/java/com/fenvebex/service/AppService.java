package com.fenvebex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Background work of the app, on one worker thread: sends the outbox (messages rows with status
 * "enqueued") through ObderixApi.SendMessage, keeps private messages and their delivery state in
 * sync, posts RankMe scores and the position. Screens hand work in with NotifyService and hear back
 * through the broadcast "com.fenvebex.service.sender" (extras "what" and "arg"):
 * 13 new messages arrived, 14 the chat just opened was synced, 15 a message was sent, 16 a send failed,
 * 17 delivery states changed, 18 a failed message was retried or dropped, 20 the position was
 * sent, 9999 the app (re)started. The work runs even while the service itself is not running;
 * while it runs, it syncs every 30 seconds.
 */
public class AppService extends Service
{
    public static final String ACTION = "com.fenvebex.service.sender";
    private static final int MAX_RETRIES = 3;
    private static final ScheduledExecutorService _Worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable work)
        {
            Thread thread = new Thread(work, "AppService");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static AppService _Running = null;
    private ScheduledFuture<?> _Timer = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        _Running = this;
        _Timer = _Worker.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SendOutbox();
                    SyncMessages();
                }
                catch(Exception ex)
                {
                    CommonBase.DebugLog("AppService", ex);
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Each start (the launcher's, and again when the app comes back to the front) ends in 9999, a
     * little later so that the main screen listens by then.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        _Worker.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                Broadcast(9999, null);
            }
        }, 3, TimeUnit.SECONDS);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if(_Timer != null) _Timer.cancel(false);
        _Running = null;
        super.onDestroy();
    }

    public static void NotifyService(int what, String arg)
    {
        Notify(what, arg, null);
    }

    public static void NotifyService(int what, Bundle arg)
    {
        Notify(what, null, arg);
    }

    private static void Notify(final int what, final String text, final Bundle data)
    {
        try
        {
            _Worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Handle(what, text, data);
                    }
                    catch(Exception ex)
                    {
                        CommonBase.DebugLog("AppService", ex);
                    }
                }
            });
        }
        catch(Exception ex)
        {
            CommonBase.DebugLog("AppService", ex);
        }
    }

    private static void Handle(int what, String text, Bundle data) throws Exception
    {
        if(CommonBase.CurrentSync == null || CommonBase.MyProfile == null) return;
        switch(what)
        {
            case 8: case 21: case 23:
                if(!CommonBase.InStealthMode)
                {
                    HashMap<String, String> location = CommonBase.GetLocation(true);
                    if(location != null && ObderixApi.CurrentPosition(location.get("geo_lat"), location.get("geo_lng"), location.get("city"), location.get("street")))
                        Broadcast(20, null);
                }
                break;
            case 14:
                CommonBase.CurrentSync.ResyncMessage(text);
                Broadcast(14, null);
                break;
            case 15:
                Enqueue(data);
                SendOutbox();
                break;
            case 26:
                Database().execSQL("UPDATE messages SET status = 'enqueued', retrycount = 0 WHERE guid = ?;", new String[] { data.getString("guid") });
                SendOutbox();
                Broadcast(18, null);
                break;
            case 27:
                Database().execSQL("DELETE FROM messages WHERE guid = ? AND status IN ('failed', 'enqueued');", new String[] { data.getString("guid") });
                Broadcast(18, null);
                break;
            case 28:
                ObderixApi.PostRankMeScore(data.getString("profile"), "0", data.getString("score"));
                break;
        }
    }

    private static SQLiteDatabase Database()
    {
        return CommonBase.DatabaseHelper.getWritableDatabase();
    }

    /**
     * Puts a message, post or comment (the screens' Bundle: type, recipient, text, gps,
     * ispublic, photo_local, video_local, photo, audio, stamp, messageid) into the outbox. The
     * server knows a comment's original sender, so originalsenderid is not needed.
     */
    private static void Enqueue(Bundle data) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String recipient = data.getString("recipient");
        HashMap<String, Object> row = new HashMap<String, Object>();
        // Unique until the server's id comes back (Chat tells rows apart by it); negative, so never a server id.
        row.put("identifier", "-" + System.nanoTime());
        row.put("created_at", format.format(new Date()));
        row.put("sender_id", CommonBase.MyProfile.identifier);
        row.put("recipient_id", recipient == null ? "" : recipient);
        row.put("status", "enqueued");
        row.put("guid", UUID.randomUUID().toString());
        row.put("textPayload", data.getString("text", ""));
        row.put("message_type", recipient == null ? "userposting" : "message");
        row.put("is_public", String.valueOf(recipient == null));
        row.put("commentForMessage", data.getString("messageid", ""));
        row.put("woizz_type_id", "stamp".equals(data.getString("type")) ? "10" : "0");
        row.put("stampId", data.getString("stamp", ""));
        // a picture of its own, as Chat's next one overwrites photo_local; kept for "recent pictures"
        String photo = data.getString("photo_local", "");
        row.put("local_image", data.containsKey("photo") ? Save(data.getByteArray("photo"), ".jpg") : photo.equals("") ? "" : Save(CommonBase.ReadFile(new File(photo)), ".jpg"));
        row.put("local_video", data.getString("video_local", ""));
        row.put("local_audio", data.containsKey("audio") ? Save(data.getByteArray("audio"), ".3gp") : "");
        // a private picture ("delete me") expires a day after sending
        row.put("expiration_date", data.getBoolean("deleteMe", false) ? format.format(new Date(System.currentTimeMillis() + 86400000L)).replace(' ', 'T') + "Z" : "");
        if(data.getBoolean("gps", false))
        {
            HashMap<String, String> location = CommonBase.GetLocation(true);
            if(location != null)
            {
                row.put("geo_lat", location.get("geo_lat"));
                row.put("geo_lng", location.get("geo_lng"));
                row.put("city", location.get("city"));
                row.put("street", location.get("street"));
                row.put("location", location.get("street") != null ? location.get("street") : location.get("city"));
            }
        }
        CommonBase.CurrentSync.SaveMessage(row);
    }

    private static String Save(byte[] bytes, String extension) throws Exception
    {
        File file = File.createTempFile("outbox", extension);
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(bytes);
        }
        catch(Exception ex)
        {
            out.close();
            file.delete();
            throw ex;
        }
        out.close();
        return file.getAbsolutePath();
    }

    /**
     * Sends what the outbox holds. A sent row leaves the outbox, and the message comes back from
     * the server with its id through SyncMessages, so local ids never run ahead of messages not
     * yet fetched; that copy then gets the row's local picture. After MAX_RETRIES failures a
     * private message is marked failed (Chat offers retry and delete), a post or comment is dropped.
     */
    private static void SendOutbox()
    {
        ArrayList<ObderixMessage> outbox = CommonBase.CurrentSync.GetEnqueuedMessages();
        if(outbox == null || outbox.isEmpty()) return;
        ArrayList<ObderixMessage> sent = new ArrayList<ObderixMessage>();
        boolean failed = false;
        SQLiteDatabase db = Database();
        for(ObderixMessage m : outbox)
        {
            String[] guid = new String[] { m.Guid };
            if(ObderixApi.SendMessage(m) != null)
            {
                db.execSQL("DELETE FROM messages WHERE guid = ?;", guid);
                sent.add(m);
            }
            else if(m.RetryCount + 1 < MAX_RETRIES)
                db.execSQL("UPDATE messages SET retrycount = retrycount + 1 WHERE guid = ?;", guid);
            else
            {
                db.execSQL(m.RecipientId == null || m.RecipientId.equals("") ? "DELETE FROM messages WHERE guid = ?;"
                        : "UPDATE messages SET status = 'failed' WHERE guid = ?;", guid);
                failed = true;
            }
        }
        if(!sent.isEmpty())
        {
            SyncMessages();
            for(ObderixMessage m : sent)
                db.execSQL("UPDATE messages SET local_image = ? WHERE guid = ?;", new String[] { m.ImagePath, m.Guid });
            Broadcast(15, null);
        }
        if(failed) Broadcast(16, null);
    }

    /**
     * New messages (13) and changed delivery states (17); SyncMessages also recounts the unread
     * badge.
     */
    private static void SyncMessages()
    {
        if(CommonBase.CurrentSync == null || CommonBase.MyProfile == null) return;
        ArrayList received = CommonBase.CurrentSync.SyncMessages(false, false);
        int waiting = CountSent();
        CommonBase.CurrentSync.SyncSendMessageStatus();
        if(received != null && received.size() > 0)
        {
            // the conversation lists reload when a message came in after their last load
            CommonBase.LastReceivedMessageDate = new Date();
            Broadcast(13, null);
        }
        if(CountSent() != waiting) Broadcast(17, null);
    }

    private static int CountSent()
    {
        Cursor c = Database().rawQuery("SELECT COUNT(id) FROM messages WHERE status = 'send';", null);
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    private static void Broadcast(int what, Bundle arg)
    {
        Context context = _Running != null ? _Running : CommonBase.CurrentActivity;
        if(context == null) return;
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("what", what);
        if(arg != null) intent.putExtra("arg", arg);
        context.sendBroadcast(intent);
    }
}
