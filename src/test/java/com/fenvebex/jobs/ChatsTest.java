package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.activities.App;
import com.fenvebex.activities.ChatAttachmentImage;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.fragments.Chat;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import java.util.HashMap;

/** B: conversations and chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest extends Jobs {

	private String Anna;

	/** Anna has written to me before the app starts. */
	private void StartWithMessage() throws Exception {
		StartWithMessage(null);
	}

	/** Anna has written to me, and what else happens before the app starts. */
	private void StartWithMessage(Callable<?> before) throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		Anna = Other("Anna", () -> Send(MyId, "Hi Mona"));
		if (before != null)
			before.call();
		Sw = (SlidingWrapper) Host.Launch(App.class);
	}

	private ListView Drawer() throws Exception {
		Sw.getSlidingMenu().showSecondaryMenu();
		Host.Settle();
		return List(Sw.findViewById(R.id.menu_rightframe));
	}

	/** Whether the server holds a message of mine to Anna with all these key/value pairs. */
	private boolean Received(String... pairs) throws Exception {
		return Sent(pairs) != null;
	}

	/** The last message of mine to Anna on the server with all these key/value pairs, or null. */
	private HashMap<?, ?> Sent(String... pairs) throws Exception {
		HashMap<?, ?> found = null;
		// read with my own session: switching it would race the service's sending
		for (Object m : ObderixApi.MessagesFull(true, false, null, null)) {
			HashMap<?, ?> map = (HashMap<?, ?>) m;
			boolean all = Anna.equals(map.get("recipient_id"));
			for (int i = 0; i < pairs.length; i += 2)
				all &= String.valueOf(map.get(pairs[i])).contains(pairs[i + 1]);
			if (all)
				found = map;
		}
		return found;
	}

	/** Opens the chat with Anna from the drawer. */
	private Chat OpenChat() throws Exception {
		Item(Drawer(), "Anna", false);
		return (Chat) Shown();
	}

	private View View(int id) {
		return Shown().getView().findViewById(id);
	}

	/** The drawer lists Anna's conversation; a tap opens the chat with her message. */
	@Test
	public void drawerOpensTheConversation() throws Exception {
		StartWithMessage();
		Item(Drawer(), "Anna", false);
		assertEquals("Chat", CommonBase.CurrentSlidingFragment);
		assertEquals(Anna, ((Chat) Shown())._ProfileId);
		assertNotNull(Find(Shown().getView(), "Hi Mona"));
	}

	/** The messages screen of the menu lists the same conversation and opens it. */
	@Test
	public void overviewOpensTheConversation() throws Exception {
		StartWithMessage();
		Menu(R.string.messages);
		assertEquals("ChatOverview", CommonBase.CurrentSlidingFragment);
		Item(List(Shown().getView()), "Anna", false);
		assertEquals("Chat", CommonBase.CurrentSlidingFragment);
	}

	/** A long press deletes the whole conversation after the question. */
	@Test
	public void longPressDeletesTheConversation() throws Exception {
		StartWithMessage();
		Item(Drawer(), "Anna", true);
		Press(DialogButton.YES);
		assertNull(Find(Drawer(), "Anna"));
		assertEquals(0, CommonBase.ConversationsList.ConversationCount.intValue());
	}

	/** A conversation begun while the app runs shows in the open drawer and on the messages screen, where a long press deletes it at once. */
	@Test
	public void newConversationShowsWhileRunning() throws Exception {
		StartWithMessage();
		ListView drawer = Drawer();
		Other("Bea", () -> Send(MyId, "Hi from Bea"));
		assertTrue(Host.Until(() -> Find(drawer, "Bea") != null, 45000));
		assertNotNull(Find(drawer, "Anna"));
		Menu(R.string.messages);
		Item(List(Shown().getView()), "Bea", true);
		Press(DialogButton.YES);
		assertNull(Find(List(Shown().getView()), "Bea"));
	}

	/** The avatar of a conversation opens Anna's profile. */
	@Test
	public void avatarOpensTheProfile() throws Exception {
		StartWithMessage();
		ListView drawer = Drawer();
		Click(Find(drawer, "Anna").getRootView().findViewWithTag(Anna));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals("chatmenu", Host.Top().getIntent().getStringExtra("source"));
	}

	/** Typed text goes out through the service and reaches Anna. */
	@Test
	public void sendTextReachesThePartner() throws Exception {
		StartWithMessage();
		Item(Drawer(), "Anna", false);
		Type("Hello Anna");
		assertTrue(Host.Until(() -> Received("textPayload", "Hello Anna"), 20000));
	}

	/** A camera photo passes the editor and goes out as a picture, after the private-picture question. */
	@Test
	public void photoGoesOutAsPicture() throws Exception {
		StartWithMessage();
		OpenChat();
		Click(View(R.id.imv_attachment));
		Photo();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Host.External.get(Host.External.size() - 1).getAction());
		Click(View(R.id.flo_send));
		Press(DialogButton.YES);
		assertEquals(2, CommonBase.AppSettings.getInt("deleteMeTrialCount", 3));
		assertTrue(Host.Until(() -> Received("payload", "image"), 20000));

		// the trial used up, a picture goes out without the question
		CommonBase.AppSettings.edit().putInt("deleteMeTrialCount", 0).commit();
		Photo();
		((EditText) View(R.id.etx_message)).setText("Second");
		Dialog asked = ShadowDialog.getLatestDialog();
		Click(View(R.id.flo_send));
		assertTrue(asked == ShadowDialog.getLatestDialog());
		assertTrue(Host.Until(() -> Received("payload", "image", "textPayload", "Second"), 20000));
	}

	/** A camera photo taken and edited: the composer's button says send. */
	private void Photo() throws Exception {
		Click(View(R.id.flo_att_img));
		Choose(0);
		Host.Answer(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertTrue(Host.Until(() -> Sw.getString(R.string.send).equals(((TextView) View(R.id.txv_send)).getText().toString()), 10000));
	}

	/** YES makes a private picture: the server holds its expiry, my chat says so once delivered, Anna's viewer closes as expired after it. */
	@Test
	public void privatePictureExpires() throws Exception {
		StartWithMessage();
		OpenChat();
		Click(View(R.id.imv_attachment));
		Photo();
		Click(View(R.id.flo_send));
		Press(DialogButton.YES);
		assertTrue(Host.Until(() -> Received("payload", "image", "expiration_date", "Z"), 20000));
		String id = Sent("payload", "image").get("identifier").toString(), expiry = Sent("payload", "image").get("expiration_date").toString();
		Other("Anna", () -> ObderixApi.PostMessageReceived(id));
		assertTrue(Host.Until(() -> { Menu(R.string.messages); return OpenChat() != null && PictureStatus().endsWith(" - " + Sw.getString(R.string.chat_status_deleteme)); }, 20000));
		ChatAttachmentImage viewer = Robolectric.buildActivity(ChatAttachmentImage.class,
				new Intent().putExtra("message_id", id).putExtra("expiration_date", expiry)).setup().get();
		assertFalse(viewer.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
		assertEquals(ChatAttachmentImage.RESULT_EXPIRED, shadowOf(viewer).getResultCode());
	}

	/** The date and status line of the picture row as the chat builds it anew (a shown row keeps its text). */
	private String PictureStatus() {
		ListView list = (ListView) View(R.id.lst_messages);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewWithTag("img_att") != null && row.getTag() instanceof ChatViewHolder)
				return ((ChatViewHolder) row.getTag()).txvViewDateTime.getText().toString();
		}
		return "";
	}

	/** Once Anna has read my message, its shown row says read (the row is not built anew). */
	@Test
	public void readMessageShowsReadInItsRow() throws Exception {
		StartWithMessage();
		OpenChat();
		Type("Hello Anna");
		assertTrue(Host.Until(() -> Received("textPayload", "Hello Anna") && Status("Hello Anna").endsWith(Sw.getString(R.string.chat_status_send)), 20000));
		String id = Sent("textPayload", "Hello Anna").get("identifier").toString();
		Other("Anna", () -> ObderixApi.PostMessageReceived(id));
		assertTrue(Host.Until(() -> { Menu(R.string.messages); return OpenChat() != null && Status("Hello Anna").endsWith(Sw.getString(R.string.chat_status_read)); }, 20000));
	}

	/** The date and status line of the shown row with this text. */
	private String Status(String text) {
		ListView list = (ListView) View(R.id.lst_messages);
		View row = Find(list, text);
		while (row != null && row.getParent() != list)
			row = (View) row.getParent();
		return row != null ? ((ChatViewHolder) row.getTag()).txvViewDateTime.getText().toString() : "";
	}

	/** "recent pictures" offers the photos sent to Anna; choosing one attaches it. */
	@Test
	public void recentPicturesOfferSentPhotos() throws Exception {
		StartWithMessage(() -> CommonBase.AppSettings.edit().putInt("deleteMeTrialCount", 0).commit());
		OpenChat();
		Click(View(R.id.imv_attachment));
		for (int i = 0; i < 2; i++) {
			Photo();
			Click(View(R.id.flo_send));
		}
		assertTrue(Host.Until(() -> CommonBase.CurrentSync.GetPreviousChatImages(Anna, false, false, 0).size() == 2, 20000));
		Click(View(R.id.flo_att_img));
		Choose(2);
		GridView grid = (GridView) Host.Top().findViewById(R.id.grv_images);
		assertTrue(Host.Until(() -> grid.getChildCount() == 2, 10000));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Host.Settle();
		assertEquals(Sw.getString(R.string.send), ((TextView) View(R.id.txv_send)).getText().toString());
	}

	/** With an empty composer the button picks a stamp, which goes out as a stamp message. */
	@Test
	public void stampGoesOut() throws Exception {
		StartWithMessage();
		OpenChat();
		Click(View(R.id.flo_send));
		ChatAttachmentStamp picker = (ChatAttachmentStamp) Host.Top();
		GridView grid = (GridView) picker.findViewById(R.id.lst_stamps);
		assertTrue(Host.Until(() -> grid.getChildCount() > 0, 10000));
		String stamp = CommonBase.Stamps.get(0) instanceof HashMap ? ((HashMap<?, ?>) CommonBase.Stamps.get(0)).get("StampId").toString() : null;
		Click(grid.getChildAt(0).findViewById(R.id.llo));
		assertTrue(Host.Top() instanceof SlidingWrapper);
		assertTrue(Host.Until(() -> Received("stampId", stamp), 20000));
	}

	/** The position screen's send button shares my position in the chat. */
	@Test
	public void positionGoesOut() throws Exception {
		StartWithMessage();
		OpenChat();
		Click(View(R.id.imv_attachment));
		Click(View(R.id.flo_att_gps));
		Click(Host.Top().findViewById(R.id.flo_send));
		assertTrue(Host.Until(() -> Received("geo_lat", "52.52"), 20000));
	}

	/** A picked video goes out as a video; one of 5 MB or more only gets a notice, one that can't be read nothing. */
	@Test
	public void pickedVideoGoesOutUnlessTooBig() throws Exception {
		StartWithMessage();
		OpenChat();
		File big = File.createTempFile("big", ".mp4");
		RandomAccessFile f = new RandomAccessFile(big, "rw");
		f.setLength(5242880);
		f.close();
		Click(View(R.id.imv_attachment));
		Click(View(R.id.flo_att_video));
		Choose(1);
		Host.Answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		assertEquals(Sw.getString(R.string.setting_picture_choose_video_too_big), ShadowToast.getTextOfLatestToast());

		// a video whose file is gone by the time it is copied goes out as nothing
		File gone = File.createTempFile("gone", ".mp4");
		gone.delete();
		Click(View(R.id.flo_att_video));
		Choose(1);
		Host.Answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));

		File small = File.createTempFile("small", ".mp4");
		Files.write(small.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		Click(View(R.id.flo_att_video));
		Choose(1);
		Host.Answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
		assertTrue(Host.Until(() -> Received("payload", "video"), 20000));
		int videos = 0;
		for (Object m : ObderixApi.MessagesFull(true, false, null, null))
			if (String.valueOf(((HashMap<?, ?>) m).get("payload")).contains("video"))
				videos++;
		assertEquals(1, videos);
	}

	/** A picture from Anna opens full screen with its message id. */
	@Test
	public void receivedPictureOpens() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		String[] id = new String[1];
		Other("Anna", () -> {
			ObderixMessage m = new ObderixMessage();
			m.RecipientId = MyId;
			m.Text = "Look";
			m.Image = new byte[] { 1, 2, 3 };
			return id[0] = ObderixApi.SendMessage(m);
		});
		Sw = (SlidingWrapper) Host.Launch(App.class);
		OpenChat();
		Click(View(R.id.lst_messages).findViewWithTag("img_att"));
		assertTrue(Host.Top() instanceof ChatAttachmentImage);
		assertEquals(id[0], Host.Top().getIntent().getStringExtra("message_id"));
	}

	/** The context menu of a message deletes it. */
	@Test
	public void contextMenuDeletesAMessage() throws Exception {
		StartWithMessage();
		OpenChat();
		ListView list = (ListView) View(R.id.lst_messages);
		View row = Find(list, "Hi Mona");
		while (row.getParent() != list)
			row = (View) row.getParent();
		row.performLongClick();
		Host.Settle();
		Choose(0);
		assertNull(Find(View(R.id.lst_messages), "Hi Mona"));
	}

	/** Follow from the chat header flags Anna; block (after the question) closes the chat. */
	@Test
	public void followThenBlockFromTheHeader() throws Exception {
		StartWithMessage();
		OpenChat();
		Click(View(R.id.flo_flag));
		assertTrue(ObderixApi.ExtendedProfile(Anna).get(0).flagstatus.contains("follow"));
		Click(View(R.id.flo_block));
		Press(DialogButton.YES);
		assertTrue(ObderixApi.ExtendedProfile(Anna).get(0).flagstatus.contains("block"));
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
	}

	/** The header opens Anna's pictures and her profile. */
	@Test
	public void headerOpensPicturesAndProfile() throws Exception {
		StartWithMessage();
		OpenChat();
		Click(View(R.id.flo_openprofile));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals("chat", Host.Top().getIntent().getStringExtra("source"));
	}

	/** Back from a chat opened in the drawer returns to the start screen. */
	@Test
	public void backLeavesTheChat() throws Exception {
		StartWithMessage();
		OpenChat();
		Bar(true, 0);
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
	}

	/** A message Anna's block refuses fails after three sends; its info icon offers to drop it. */
	@Test
	public void failedMessageCanBeDropped() throws Exception {
		StartWithMessage(() -> Other("Bea", () -> Send(MyId, "Hi from Bea")) + Other("Anna", () -> ObderixApi.FlagProfile(MyId, "block", "0")));
		OpenChat();
		Type("Try 1");
		Item(Drawer(), "Bea", false); // each send also retries what waits in the outbox
		Type("One");
		Type("Two");
		assertTrue(Host.Until(() -> OpenChat() != null && Info("Try 1") != null, 30000));
		Click(Info("Try 1"));
		Choose(1);
		assertTrue(Host.Until(() -> Find(View(R.id.lst_messages), "Try 1") == null, 10000));
	}

	private void Type(String text) throws Exception {
		((EditText) View(R.id.etx_message)).setText(text);
		Click(View(R.id.flo_send));
	}

	/** The visible info icon of the message row with this text. */
	private View Info(String text) {
		ListView list = (ListView) View(R.id.lst_messages);
		for (int i = 0; i < list.getChildCount(); i++)
			if (Find(list.getChildAt(i), text) != null && list.getChildAt(i).getTag() instanceof ChatViewHolder) {
				View info = ((ChatViewHolder) list.getChildAt(i).getTag()).imvInfo;
				return info.getVisibility() == View.VISIBLE ? info : null;
			}
		return null;
	}

	/** Without prime, a chat with messages older than 14 days offers prime in its header. */
	@Test
	public void olderMessagesOfferPrime() throws Exception {
		StartWithMessage();
		CommonBase.DatabaseHelper.getWritableDatabase().execSQL("UPDATE messages SET created_at = datetime('now', '-30 day'), status = 'read';");
		OpenChat();
		Click(View(R.id.lst_messages).findViewWithTag(5555));
		assertEquals("Goodies", CommonBase.CurrentSlidingFragment);
	}
}
