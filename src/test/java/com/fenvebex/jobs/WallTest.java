package com.fenvebex.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvebex.activities.App;
import com.fenvebex.activities.ChatAttachmentImage;
import com.fenvebex.activities.ChatAttachmentVStream;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.ProfileReport;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/** C: the public wall. */
@RunWith(RobolectricTestRunner.class)
public class WallTest extends RowJobs {

	private ListView List() {
		return (ListView) Shown().getView().findViewById(R.id.lst_messages);
	}

	private View View(int id) {
		return Shown().getView().findViewById(id);
	}

	private static ArrayList<FenvebexMessage> Mine() {
		return ObderixApi.MyWallMessages(10, null, null);
	}

	/** Refresh brings others' posts; the title popup switches to highlights and to my posts. */
	@Test
	public void browseTheWallAndSwitchViews() throws Exception {
		Start();
		String otto = Post("Otto", "Coffee at the river this afternoon?", null);
		Post("Paul", "Paul's quiet post about bikes", null);
		ObderixApi.FlagMessage(otto, "top", null);
		Bar(false, 0); // REFRESH
		assertNotNull(Row(List(), "Coffee at the river"));
		assertNotNull(Row(List(), "quiet post about bikes"));

		Click(TitlePopup().findViewById(R.id.item_filter_highlights));
		assertEquals(Sw.getString(R.string.public_wall_highlights), Title());
		assertNotNull(Row(List(), "Coffee at the river"));
		assertNull(Row(List(), "quiet post about bikes"));

		Click(TitlePopup().findViewById(R.id.item_filter_myposts));
		assertEquals(Sw.getString(R.string.public_wall_my_posts), Title());
		assertNull(Row(List(), "Coffee at the river"));
		assertEquals(View.VISIBLE, View(R.id.flo_empty).getVisibility());
	}

	/** A typed post goes to the server through the service and shows on the wall. */
	@Test
	public void postToTheWall() throws Exception {
		Start();
		Type(View(R.id.etx_message), "Hello Berlin, who is out tonight?");
		Click(View(R.id.flo_send));
		assertTrue(Host.Until(() -> Row(List(), "who is out tonight") != null, 20000));
		assertEquals("Hello Berlin, who is out tonight?", Mine().get(0).textPayload);
	}

	/** Rules: the first focus explains once; a short text needs a picture; stealth blocks posting. */
	@Test
	public void postingRules() throws Exception {
		Start();
		View(R.id.etx_message).requestFocus();
		Host.Settle();
		assertEquals(Sw.getString(R.string.public_wall_text_info), DialogText());
		Press(DialogButton.OKAY);
		assertFalse(CommonBase.AppSettings.getBoolean("obderixFirstWallPost", true));

		Type(View(R.id.etx_message), "Sunset!");
		Click(View(R.id.imv_attachment));
		Choose(0); // take a picture
		Host.Answer(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		Click(View(R.id.flo_send));
		assertTrue(Host.Until(() -> Mine().size() == 1, 20000));
		assertTrue(Mine().get(0).payload.contains("image"));

		Type(View(R.id.etx_message), "0123456789");
		Click(View(R.id.flo_send));
		assertEquals(Sw.getString(R.string.public_wall_text_too_less), DialogText());
		assertEquals(1, Mine().size());

		CommonBase.InStealthMode = true;
		Menu(R.string.community_title);
		Menu(R.string.activities_news);
		assertFalse(View(R.id.etx_message).isEnabled());
		assertEquals(View.VISIBLE, View(R.id.flo_stealth).getVisibility());
	}

	/** A long press on my own post deletes it after YES; others' posts offer nothing. */
	@Test
	public void deleteMyOwnPost() throws Exception {
		Start();
		Post("Otto", "Otto's post stays where it is", null);
		Send(null, "My post that I regret");
		Bar(false, 0);
		assertFalse(LongPress(List(), "Otto's post stays"));
		assertTrue(LongPress(List(), "My post that I regret"));
		Press(DialogButton.YES);
		assertNull(Row(List(), "My post that I regret"));
		assertTrue(Mine().isEmpty());
	}

	/** The like button likes a post and a second tap takes the like back. */
	@Test
	public void likeAndUnlikeAPost() throws Exception {
		Start();
		String otto = Post("Otto", "Like me if you can", null);
		Bar(false, 0);
		Click(Row(List(), "Like me if you can").findViewById(R.id.imv_like));
		assertEquals(1, ObderixApi.GetMessageFlagProfiles("top", otto).size());
		assertEquals(Sw.getString(R.string.public_wall_like_text), DialogText());
		assertNotNull(Text(Row(List(), "Like me if you can"), String.format(Sw.getString(R.string.public_wall_liked), "1")));
		Click(Row(List(), "Like me if you can").findViewById(R.id.imv_like));
		assertEquals(0, ObderixApi.GetMessageFlagProfiles("top", otto).size());
	}

	/** Rule: a like the server does not take is neither counted nor confirmed. */
	@Test
	public void likeWithoutTheServer() throws Exception {
		Start();
		Post("Otto", "Like me if you can", null);
		Bar(false, 0);
		Server.Stop();
		Click(Row(List(), "Like me if you can").findViewById(R.id.imv_like));
		assertNull(DialogText());
		assertNotNull(Text(Row(List(), "Like me if you can"), String.format(Sw.getString(R.string.public_wall_liked), "0")));
	}

	/** The comment counter opens the comments; a comment is sent and counted back on the wall. */
	@Test
	public void commentOnAPost() throws Exception {
		Start();
		String otto = Post("Otto", "Which cafe is the best?", null);
		Bar(false, 0);
		Click(Row(List(), "Which cafe is the best?").findViewById(R.id.txv_comments));
		assertEquals("PublicWallComments", CommonBase.CurrentSlidingFragment);
		assertNotNull(Row(List(), "Which cafe is the best?"));

		Type(View(R.id.etx_message), "Cafe Blau, of course");
		Click(View(R.id.flo_send));
		assertTrue(Host.Until(() -> Row(List(), "Cafe Blau, of course") != null, 20000));
		assertEquals("Cafe Blau, of course", ObderixApi.PublicWallComments(10, otto, null).get(0).textPayload);

		Bar(true, 0);
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		assertNotNull(Text(Row(List(), "Which cafe is the best?"), String.format(Sw.getString(R.string.public_wall_commented), "1")));
	}

	/** Rules: an empty send sends nothing; only my comment can be deleted; the bar likes and reports the post. */
	@Test
	public void commentRules() throws Exception {
		Start();
		String otto = Post("Otto", "Tell me your favourite park", null);
		Other("Otto", () -> ObderixApi.SendMessage(Comment(otto, "Otto says Tiergarten")));
		ObderixApi.SendMessage(Comment(otto, "Mona says Mauerpark"));
		Bar(false, 0);
		Click(Row(List(), "favourite park").findViewById(R.id.txv_comments));

		Click(View(R.id.flo_send));
		Host.Settle();
		assertEquals(2, ObderixApi.PublicWallComments(10, otto, null).size());
		assertFalse(LongPress(List(), "Otto says Tiergarten"));
		assertTrue(LongPress(List(), "Mona says Mauerpark"));
		Press(DialogButton.YES);
		assertEquals(1, ObderixApi.PublicWallComments(10, otto, null).size());
		assertNull(Row(List(), "Mona says Mauerpark"));

		BarButton(0); // LIKE
		assertEquals(1, ObderixApi.GetMessageFlagProfiles("top", otto).size());
		BarButton(1); // REPORT
		assertTrue(Host.Top() instanceof ProfileReport);
		assertEquals(otto, Host.Top().getIntent().getStringExtra("messageId"));
	}

	/** A post's picture opens the picture, its link the web viewer, its headline the sender's profile. */
	@Test
	public void openWhatAPostShows() throws Exception {
		Start();
		String picture = Post("Otto", "Sunset at the lake", new byte[] { 1, 2, 3 });
		String otto = Other("Otto", null);
		Post("Paul", "Read http://localhost:8765/tos first", null);
		Bar(false, 0);
		Click(Row(List(), "Sunset at the lake").findViewById(R.id.imv_attachment));
		assertTrue(Host.Top() instanceof ChatAttachmentImage);
		assertEquals(picture, Host.Top().getIntent().getStringExtra("message_id"));
		Back();

		Click(Text(Row(List(), "Read http"), "Read http"));
		assertTrue(Host.Top() instanceof WebViewer);
		assertEquals("http://localhost:8765/tos", Host.Top().getIntent().getStringExtra("url"));
		Back();

		Click(Row(List(), "Sunset at the lake").findViewById(R.id.txv_headline));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals(otto, Host.Top().getIntent().getStringExtra("profileId"));
	}

	/** Shop: opened again from another premium channel's post, it offers that channel, not the first one. */
	@Test
	public void shopOffersTheChannelOfThePost() throws Exception {
		Start();
		Channel("Jazz", "Jazz tonight", null);
		Channel("Opera", "Opera tonight", null);
		Bar(false, 0);
		for (String channel : new String[] { "Jazz", "Opera" }) {
			Click(Text(Row(List(), channel + " tonight"), channel + " tonight"));
			Press(DialogButton.OKAY);
			assertEquals(channel, ((TextView) View(R.id.txv_title)).getText().toString());
			Menu(R.string.activities_news); // the shop stays behind
		}
	}

	/** Premium: a channel's video asks for a subscription and the shop buys nothing; subscribed, its picture opens and the video streams. */
	@Test
	public void premiumChannelVideo() throws Exception {
		Start();
		String news = Channel("News", "Concert at nine", new byte[] { 1, 2, 3 });
		Bar(false, 0);
		Click(Row(List(), "Concert at nine").findViewById(R.id.imv_attachment));
		Press(DialogButton.OKAY);
		assertEquals("News", ((TextView) View(R.id.txv_title)).getText().toString());
		Click(View(R.id.btn_buy));
		assertEquals(Sw.getString(R.string.goodies_not_purchased), ((TextView) View(R.id.txv_state)).getText().toString());
		assertFalse(CommonBase.CurrentSync.IsSubscriptedTo(null, news, null));

		Server.AddSubscription(MyId, news, "channel", "2099-01-01T00:00:00Z");
		As("News", () -> { ObderixMessage m = Message("Backstage"); m.Image = new byte[] { 4 }; return ObderixApi.SendMessage(m); });
		Click(View(R.id.txv_tab_prime)); // the shop asks the server again
		Bar(true, 0);
		Bar(false, 0);
		Click(Row(List(), "Backstage").findViewById(R.id.imv_attachment));
		assertTrue(Host.Top() instanceof ChatAttachmentImage);
		Host.Top().finish();
		Host.Settle();
		Click(Row(List(), "Concert at nine").findViewById(R.id.imv_attachment));
		assertTrue(Host.Top() instanceof ChatAttachmentVStream);
		String stream = shadowOf((VideoView) Host.Top().findViewById(R.id.videoview)).getVideoURIString();
		assertArrayEquals(new byte[] { 1, 2, 3 }, new URL(stream).openStream().readAllBytes());
	}

	/** A post of a premium channel (a video, if given), sent from the channel's device; the channel's id. */
	private String Channel(String nick, String text, byte[] video) throws Exception {
		String channel = Server.AddProfile("channel", "nickname", nick, "premiumLevel", "2", "_guid", "guid-" + nick);
		As(nick, () -> {
			ObderixMessage m = Message(text);
			m.Video = video;
			return ObderixApi.SendMessage(m);
		});
		return channel;
	}

	/** A tile of the new-users strip opens RankMe on that profile; a recommended place opens its profile. */
	@Test
	public void recommendationRows() throws Exception {
		Start();
		Other("Otto", null);
		Other("Paul", null);
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "category_id", "1", "geo_lat", "52.52", "geo_lng", "13.40");
		Bar(false, 0);
		View strip = List().getChildAt(0);
		Click(strip.findViewById(R.id.imv_profileimage2)); // the second newest
		assertEquals("RankMe", CommonBase.CurrentSlidingFragment);
		assertTrue(((TextView) View(R.id.txv_info)).getText().toString().startsWith("Otto"));
		Bar(true, 0);

		Bar(false, 0);
		Click(Row(List(), "Cafe Blau").findViewById(R.id.rlo_profile01));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals(cafe, Host.Top().getIntent().getStringExtra("profileId"));
	}

	/** With a chosen position the wall offers the current one; YES selects it. */
	@Test
	public void switchToMyCurrentPosition() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		SelectPosition("Hamburg", "53.55", "9.99");
		Sw = (SlidingWrapper) Host.Launch(App.class);
		assertTrue(Host.Until(() -> DialogText() != null, 10000));
		assertEquals(Sw.getString(R.string.position_switch_nearby_message), DialogText());
		Press(DialogButton.YES);
		assertNull(CommonBase.CurrentSelectedPosition);
		assertEquals(-1, CommonBase.AppSettings.getLong("obderixLastBeamRequest", 0));
		assertEquals(Sw.getString(R.string.home_city), Text(Sw.findViewById(R.id.txv_actionbarsubtitle), "").getText().toString());
	}

	/** Rule: within twelve hours of the last question the wall does not ask again. */
	@Test
	public void positionQuestionAtMostEveryTwelveHours() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		SelectPosition("Hamburg", "53.55", "9.99");
		CommonBase.AppSettings.edit().putLong("obderixLastBeamRequest", System.currentTimeMillis() - 11 * 3600000L).commit();
		Sw = (SlidingWrapper) Host.Launch(App.class);
		Host.Until(() -> DialogText() != null, 4000);
		assertNull(DialogText());
		assertNotNull(CommonBase.CurrentSelectedPosition);
	}

	/** The popup opens my status and my positions; back from the positions returns to the wall. */
	@Test
	public void popupOpensStatusAndPositions() throws Exception {
		Start();
		Click(TitlePopup().findViewById(R.id.item_status));
		assertEquals("MyStatus", CommonBase.CurrentSlidingFragment);
		Menu(R.string.activities_news);
		Click(TitlePopup().findViewById(R.id.item_change_position));
		assertEquals("MyProfilePositions", CommonBase.CurrentSlidingFragment);
		Bar(true, 0);
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
	}

	private static void SelectPosition(String city, String lat, String lng) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("name", city);
		p.put("city", city);
		p.put("street", "");
		p.put("geo_lat", lat);
		p.put("geo_lng", lng);
		p.put("Id", CommonBase.CurrentSync.AddPosition(p));
		CommonBase.CurrentSync.SelectPosition(p);
	}

	private void Back() throws Exception {
		Host.Top().finish();
		Host.Settle();
	}
}
