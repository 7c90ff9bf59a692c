/*
 * Drives AppService end to end against the in-process test server, checking both the local
 * messages table and what the server holds. Each test signs up accounts, queues outgoing messages
 * through AppService.NotifyService with bundles from Message, and waits with TestServer.Await,
 * because the service sends on its own thread. Switching profiles with LogOn or Device stands in
 * for several phones sharing one process. SignUp leaves the last signed-up profile current, so the
 * sender is signed up last or logged on again.
 */
package com.fenvebex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.common.FenvebexRefreshMessage;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.server.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest
{
    /**
     * Created fresh before each test and destroyed after it, so no test inherits a running
     * service.
     */
    private ServiceController<AppService> _Service;

    @Before
    public void SetUp() throws Exception
    {
        // Init must run before TestServer.Start, which points CommonBase.APIPREFIX at a new
        // server; a new server per test means no accounts carry over.
        CommonBase.Init(RuntimeEnvironment.getApplication());
        CommonBase.CurrentLocation = new Location("test");
        TestServer.Start();
        _Service = Robolectric.buildService(AppService.class).create();
    }

    @After
    public void TearDown()
    {
        _Service.destroy();
    }

    /**
     * Bundle for an outgoing message as NotifyService takes it; wall posts and comments pass a
     * null recipient.
     */
    private static Bundle Message(String type, String recipient, String text)
    {
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("recipient", recipient);
        b.putString("text", text);
        b.putBoolean("gps", false);
        return b;
    }

    /** Column values of the local messages rows, oldest first. */
    private static ArrayList<String> Rows(String column, String where)
    {
        ArrayList<String> values = new ArrayList<String>();
        // The where text is pasted into the SQL as is, so callers quote string values themselves,
        // and "1" selects every row.
        Cursor c = CommonBase.DatabaseHelper.getWritableDatabase().rawQuery("SELECT " + column + " FROM messages WHERE " + where + " ORDER BY id;", null);
        while(c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    /** Another device: an empty local store and that profile logged on. */
    private static void Device(String session)
    {
        // Emptying the table first means any rows a later sync shows came from the server, not
        // from the previous profile.
        CommonBase.DatabaseHelper.getWritableDatabase().execSQL("DELETE FROM messages;");
        TestServer.LogOn(session);
    }

    @Test
    public void TextAndPictureReachTheOtherProfileWithTheirStatus() throws Exception
    {
        String bob = TestServer.SignUp("bob");
        String bobId = CommonBase.MyProfile.identifier;
        // Alice signs up last, so she is the current profile and the sender of both messages.
        String alice = TestServer.SignUp("alice");
        byte[] picture = new byte[] { 1, 2, 3, 4 };
        AppService.NotifyService(15, Message("default", bobId, "Hi Bob"));
        Bundle photo = Message("photo", bobId, "");
        photo.putByteArray("photo", picture);
        AppService.NotifyService(15, photo);
        // Both rows at 'send' with none left 'enqueued' shows the outbox has drained.
        assertTrue(TestServer.Await(() -> Rows("status", "status = 'send'").size() == 2 && Rows("id", "status = 'enqueued'").isEmpty()));
        // The service thread may still be broadcasting: look at a copy of the list, until it tells.
        assertTrue(TestServer.Await(() -> new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
            .anyMatch(i -> i != null && AppService.ACTION.equals(i.getAction()) && i.getIntExtra("what", 0) == 15)));

        Device(bob);
        CommonBase.CurrentSync.SyncMessages(false, false);
        assertEquals(2, CommonBase.NewMessageCount);
        // Ordered by id, the text comes first and the picture second, as they were sent.
        ArrayList<String> ids = Rows("identifier", "status = 'new'");
        assertEquals("Hi Bob", Rows("textPayload", "identifier = " + ids.get(0)).get(0));
        assertTrue(Rows("payload", "identifier = " + ids.get(1)).get(0).contains("image"));
        assertArrayEquals(picture, ObderixApi.DownloadWebData(CommonBase.GetMessagePayloadUrl(ids.get(1), null, "image")).Data);
        // Only the text is marked read, so the two messages can end with different statuses.
        CommonBase.CurrentSync.SetMessageRead(ids.get(0));

        Device(alice);
        // The sync brings alice's sent rows back with their server status: the read text is
        // delivered, the unread picture still only sent.
        CommonBase.CurrentSync.SyncMessages(false, false);
        assertEquals("delivered", Rows("status", "identifier = " + ids.get(0)).get(0));
        assertEquals("send", Rows("status", "identifier = " + ids.get(1)).get(0));
        TestServer.LogOn(bob);
        // Bob confirms receipt of the picture; alice sees it only after her own status sync.
        ObderixApi.PostMessageReceived(ids.get(1));
        TestServer.LogOn(alice);
        CommonBase.CurrentSync.SyncSendMessageStatus();
        assertEquals("delivered", Rows("status", "identifier = " + ids.get(1)).get(0));
    }

    @Test
    public void AMessageTheServerRefusesFailsAndIsDroppedOrRetried() throws Exception
    {
        String bob = TestServer.SignUp("bob");
        String bobId = CommonBase.MyProfile.identifier;
        String alice = TestServer.SignUp("alice");
        String aliceId = CommonBase.MyProfile.identifier;
        TestServer.LogOn(bob);
        // With bob blocking alice, the server refuses every message she sends him.
        ObderixApi.FlagProfile(aliceId, "block", null);
        TestServer.LogOn(alice);
        for(String text : new String[] { "one", "two", "three" })
            AppService.NotifyService(15, Message("default", bobId, text));
        // Each send runs the whole outbox: "one" has had three tries, "three" one.
        assertTrue(TestServer.Await(() -> Rows("status", "textPayload = 'one'").contains("failed")
                && Rows("retrycount", "textPayload = 'three'").contains("1")));
        // Two refused tries leave 'two' enqueued, while three turned 'one' to failed.
        assertEquals("enqueued", Rows("status", "textPayload = 'two'").get(0));

        Bundle drop = new Bundle();
        drop.putString("guid", Rows("guid", "textPayload = 'one'").get(0));
        AppService.NotifyService(27, drop);
        // Asserted effect: after this notice the row of 'one' is gone from the table.
        assertTrue(TestServer.Await(() -> Rows("id", "textPayload = 'one'").isEmpty()));

        TestServer.LogOn(bob);
        // The block is lifted before the retry, so the resent 'two' can be accepted.
        ObderixApi.DeleteFlagProfile(aliceId, "block");
        TestServer.LogOn(alice);
        Bundle retry = new Bundle();
        retry.putString("guid", Rows("guid", "textPayload = 'two'").get(0));
        AppService.NotifyService(26, retry);
        assertTrue(TestServer.Await(() -> Rows("status", "textPayload = 'two'").contains("send")));
    }

    @Test
    public void AWallPostIsLikedAndCommented() throws Exception
    {
        String alice = TestServer.SignUp("alice");
        Bundle post = Message("default", null, "Hello wall");
        // ispublic with no recipient makes this a wall post rather than a direct message.
        post.putBoolean("ispublic", true);
        AppService.NotifyService(15, post);
        assertTrue(TestServer.Await(() -> ObderixApi.PublicWallMessages(9, null, null, null, false, false, false, false).size() == 1));
        FenvebexMessage shown = ObderixApi.PublicWallMessages(9, null, null, null, false, false, false, false).get(0);
        assertEquals("Hello wall", shown.textPayload);
        assertEquals(1, shown.WallType);

        // Bob is now the current profile, so the like and the comment below are his.
        TestServer.SignUp("bob");
        ObderixApi.FlagMessage(shown.identifier, "top", null);
        Bundle comment = Message("comment", null, "Nice");
        comment.putBoolean("ispublic", true);
        // A comment names both the post and its sender.
        comment.putString("messageid", shown.identifier);
        comment.putString("originalsenderid", shown.sender_id);
        AppService.NotifyService(15, comment);
        assertTrue(TestServer.Await(() -> CommonBase.CurrentSync.GetPublicWallComments(shown.identifier, 10, null).size() == 1));
        FenvebexMessage reply = CommonBase.CurrentSync.GetPublicWallComments(shown.identifier, 10, null).get(0);
        assertEquals("Nice", reply.textPayload);
        assertEquals("bob", reply.Profile.nickname);
        FenvebexRefreshMessage counters = ObderixApi.PublicWallMessagesRefresh(shown.identifier).get(0);
        assertEquals("1", counters.topcount);
        // ilike is answered for the current session, here bob, who liked the post.
        assertEquals("true", counters.ilike);
        assertEquals("1", counters.comment_count);
        // With "1" as the filter this checks the whole table: neither the post nor the comment was
        // kept in the local messages table.
        assertTrue(Rows("id", "1").isEmpty());

        TestServer.LogOn(alice);
        // The same post read in alice's session reports no like of hers.
        assertEquals("false", ObderixApi.PublicWallMessagesRefresh(shown.identifier).get(0).ilike);
    }
}
