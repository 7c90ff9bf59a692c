package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.activities.App;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.Homebase;
import com.fenvebex.activities.ProfileGuestList;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.ProfileReport;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.fragments.Chat;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

/** D: community, profiles, ranking, visitors. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest extends RowJobs {

	private String Otto, Paula;

	/** Me, Otto (30) and Paula (45) in Berlin; then the app starts. */
	private void People() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		Otto = Other("Otto", () -> ObderixApi.PostCustomerProperty("age", "30"));
		Paula = Other("Paula", () -> ObderixApi.PostCustomerProperty("age", "45"));
		Sw = (SlidingWrapper) Host.Launch(App.class);
	}

	/** Opens the left menu and taps the row with this title, scrolled to. */
	private void MenuRow(int title) throws Exception {
		Sw.getSlidingMenu().showMenu();
		Host.Settle();
		Click(Clickable(Text(Row(List(Sw.findViewById(R.id.menu_frame)), Sw.getString(title)), Sw.getString(title))));
	}

	private ListView Grid() {
		return (ListView) Shown().getView().findViewById(R.id.profileslistview);
	}

	/** The tile (the clickable view around the name) showing this nick in the list. */
	private static View Tile(ListView list, String nick) {
		View row = Row(list, nick);
		return row == null ? null : Clickable(Text(row, nick));
	}

	private static View Clickable(View v) {
		while (v != null && !v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}

	/** The page of the profile that ProfileHost shows. */
	private static View Page() {
		ViewPager pager = (ViewPager) Host.Top().findViewById(R.id.viewpager);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static ArrayList<FenvebexCustomer> Profiles(String type) {
		return ObderixApi.ProximityProfiles(20, 0, type, null, null, false);
	}

	private static boolean Has(ArrayList<FenvebexCustomer> list, String id) {
		for (FenvebexCustomer c : list)
			if (c.identifier.equals(id))
				return true;
		return false;
	}

	/** Types into the range dialog the filter screens open and presses OK. */
	private static void Range(String from, String to) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etx_start)).setText(from);
		((EditText) d.findViewById(R.id.etx_end)).setText(to);
		Click(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** The grid shows the people around; a tile opens that profile in the community pager. */
	@Test
	public void browseTheCommunity() throws Exception {
		People();
		Menu(R.string.community_title);
		assertNotNull(Tile(Grid(), "Paula"));
		Click(Tile(Grid(), "Otto"));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals("community", Host.Top().getIntent().getStringExtra("source"));
		assertEquals(Otto, Host.Top().getIntent().getStringExtra("profileId"));
		assertNotNull(Text(Page(), "Otto"));
	}

	/** Rule: the profile highlights the interests we share and counts them, also when I have only one. */
	@Test
	public void sharedInterestsOfAProfile() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		ObderixApi.PostCustomerProperty("interests", "1");
		Other("Otto", () -> ObderixApi.PostCustomerProperty("interests", "1,3"));
		Sw = (SlidingWrapper) Host.Launch(App.class);
		Menu(R.string.community_title);
		Click(Tile(Grid(), "Otto"));
		assertNotNull(Text(Page(), "You and Otto share 1 interests"));
		Spanned football = (Spanned) Text(Page(), "Football").getText();
		assertEquals(1, football.getSpans(0, football.length(), ForegroundColorSpan.class).length);
		Spanned cinema = (Spanned) Text(Page(), "Cinema").getText();
		assertEquals(0, cinema.getSpans(0, cinema.length(), ForegroundColorSpan.class).length);
	}

	/** Rules: "I follow" lists only followed people; "Follow me" without prime shows the trial panel with my follower count. */
	@Test
	public void communityPopupAndLocationRules() throws Exception {
		People();
		ObderixApi.FlagProfile(Paula, "follow", null);
		Other("Otto", () -> ObderixApi.FlagProfile(MyId, "follow", null));
		Menu(R.string.community_title);
		Click(TitlePopup().findViewById(R.id.item_filter_follow));
		assertNotNull(Tile(Grid(), "Paula"));
		assertNull(Tile(Grid(), "Otto"));

		Click(TitlePopup().findViewById(R.id.item_filter_following));
		assertEquals(View.VISIBLE, Shown().getView().findViewById(R.id.flo_trial_followers).getVisibility());
		assertEquals("1", ((TextView) Shown().getView().findViewById(R.id.txv_count2_followers)).getText().toString());
	}

	/** An age range and search from the filter screen narrow the grid; the filter button clears it again. */
	@Test
	public void searchAndFilterProfiles() throws Exception {
		People();
		Menu(R.string.community_title);
		BarButton(1); // FILTER
		assertEquals("CommunityFilter", CommonBase.CurrentSlidingFragment);
		Click(Shown().getView().findViewById(R.id.flo_filter_age));
		Range("", "35");
		assertEquals("0-35", ((TextView) Shown().getView().findViewById(R.id.txv_filter_age)).getText().toString());
		Click(Shown().getView().findViewById(R.id.flo_search));
		assertEquals("CommunityUsers", CommonBase.CurrentSlidingFragment);
		assertEquals("custom", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", ""));
		assertNotNull(Tile(Grid(), "Otto"));
		assertNull(Tile(Grid(), "Paula"));

		BarButton(1); // FILTER, active: back to all
		assertEquals("all", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", ""));
		assertNotNull(Tile(Grid(), "Paula"));
	}

	/** Rules: "now online" needs prime (else the shop opens); back from the filter returns without a search. */
	@Test
	public void filterRules() throws Exception {
		People();
		Menu(R.string.community_title);
		BarButton(1);
		Type(Shown().getView().findViewById(R.id.etx_filter_search), "Pau");
		Bar(true, 0);
		assertEquals("CommunityUsers", CommonBase.CurrentSlidingFragment);
		assertFalse("custom".equals(CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", "")));
		assertNotNull(Tile(Grid(), "Otto"));

		BarButton(1);
		ToggleButton now = First(Shown().getView().findViewById(R.id.llo_filter_advance), ToggleButton.class);
		Click(now);
		assertFalse(now.isChecked());
		assertEquals("Goodies", CommonBase.CurrentSlidingFragment);
	}

	/** A tile of the new-users strip over the grid opens RankMe on that profile. */
	@Test
	public void newUsersStripOpensRankMe() throws Exception {
		People();
		Menu(R.string.community_title);
		ViewGroup strip = (ViewGroup) ((ViewGroup) Grid().findViewById(773399)).getChildAt(0);
		Click(strip.getChildAt(1));
		assertEquals("RankMe", CommonBase.CurrentSlidingFragment);
		assertTrue(((TextView) Shown().getView().findViewById(R.id.txv_info)).getText().toString().startsWith("Otto"));
	}

	/** From the wall's strip, a thumb scores the profile on the server and shows the next; close returns to the wall. */
	@Test
	public void rankProfiles() throws Exception {
		People();
		Click(List().getChildAt(0).findViewById(R.id.flo_action)); // the wall's new-users strip
		assertTrue(Info().startsWith("Paula"));
		Click(Shown().getView().findViewById(R.id.flo_thumb));
		assertTrue(Info().startsWith("Otto"));
		assertTrue(Host.Until(() -> !Has(ObderixApi.GetLatestProfiles("10", "0", -1, -1), Paula), 10000));

		Click(Shown().getView().findViewById(R.id.flo_profile));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals(Otto, Host.Top().getIntent().getStringExtra("profileId"));
		Host.Top().finish();
		Host.Settle();
		Bar(true, 0); // close
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
	}

	/** Rule: the age filter keeps ranking within the range (reversed bounds swapped); the filter button clears it. */
	@Test
	public void rankMeAgeFilter() throws Exception {
		People();
		Click(List().getChildAt(0).findViewById(R.id.flo_action)); // the wall's new-users strip
		BarButton(0); // FILTER
		Range("40", "20");
		assertEquals(20, CommonBase.AppSettings.getInt("RankMeFilterMinAge", -1));
		assertEquals(40, CommonBase.AppSettings.getInt("RankMeFilterMaxAge", -1));
		assertTrue(Info().startsWith("Otto"));
		Click(Shown().getView().findViewById(R.id.flo_skip)); // Paula (45) is not offered
		assertEquals(View.VISIBLE, Shown().getView().findViewById(R.id.flo_empty).getVisibility());

		BarButton(0);
		assertEquals(-1, CommonBase.AppSettings.getInt("RankMeFilterMinAge", 0));
		assertTrue(Info().startsWith("Paula"));
		BarButton(1); // HIGHLIGHTS
		assertEquals("CommunityHighlights", CommonBase.CurrentSlidingFragment);
	}

	/** Rule: a filter from an empty start (age 0) is active too; the filter button clears it. */
	@Test
	public void rankMeFilterFromZeroIsCleared() throws Exception {
		People();
		Click(List().getChildAt(0).findViewById(R.id.flo_action)); // the wall's new-users strip
		BarButton(0); // FILTER
		Range("", "40");
		assertTrue(Info().startsWith("Otto"));
		BarButton(0);
		assertEquals(-1, CommonBase.AppSettings.getInt("RankMeFilterMinAge", 0));
		assertTrue(Info().startsWith("Paula"));
	}

	private String Info() {
		return ((TextView) Shown().getView().findViewById(R.id.txv_info)).getText().toString();
	}

	/** Swiping on to the next profile posts a visit there after a second. */
	@Test
	public void swipeThroughProfilesPostsVisits() throws Exception {
		People();
		Menu(R.string.community_title);
		Click(Tile(Grid(), "Otto"));
		ViewPager pager = (ViewPager) Host.Top().findViewById(R.id.viewpager);
		assertTrue(Host.Until(() -> Has(Profiles("visits"), Otto), 5000));
		int next = CommonBase.ProximityData.Items.get(0).identifier.equals(Otto) ? 1 : 0;
		String other = CommonBase.ProximityData.Items.get(next).identifier;
		pager.setCurrentItem(next);
		Host.Settle();
		assertTrue(Host.Until(() -> Has(Profiles("visits"), other), 5000));
		assertNotNull(Text(Page(), CommonBase.ProximityData.Items.get(next).nickname));
	}

	/** Rules: no visit in stealth mode or with visitors switched off (the visitors screen then shows it is off). */
	@Test
	public void visitRules() throws Exception {
		People();
		Menu(R.string.community_title);
		CommonBase.InStealthMode = true;
		Click(Tile(Grid(), "Otto"));
		Thread.sleep(1200); // the visit would be posted after a second
		Host.Top().finish();
		Host.Settle();
		CommonBase.InStealthMode = false;
		CommonBase.Settings_2.put("settingShowVisitors", "false");
		Click(Tile(Grid(), "Paula"));
		Thread.sleep(1200); // the visit would be posted after a second
		assertTrue(Profiles("visits").isEmpty());
		Host.Top().finish();
		Host.Settle();

		Menu(R.string.springboard_visits_title);
		assertEquals(View.VISIBLE, Shown().getView().findViewById(R.id.flo_disabled).getVisibility());
	}

	/** Follow from the profile is stored; the chat button opens the chat with that person. */
	@Test
	public void followAndChatFromAProfile() throws Exception {
		People();
		Menu(R.string.community_title);
		Click(Tile(Grid(), "Otto"));
		Click(Page().findViewById(R.id.rlo_follow));
		assertTrue(ObderixApi.ExtendedProfile(Otto).get(0).flagstatus.contains("follow"));
		assertEquals(Sw.getString(R.string.profile_unfollow), ((TextView) Page().findViewById(R.id.txv_follow)).getText().toString());

		Click(Page().findViewById(R.id.rlo_chat));
		assertTrue(Host.Top() == Sw);
		assertEquals("Chat", CommonBase.CurrentSlidingFragment);
		assertEquals(Otto, ((Chat) Shown())._ProfileId);
	}

	/** A stamp chosen for a profile is sent to that person as a message. */
	@Test
	public void stampAProfile() throws Exception {
		People();
		Menu(R.string.community_title);
		Click(Tile(Grid(), "Otto"));
		Click(Page().findViewById(R.id.rlo_stamp));
		assertTrue(Host.Top() instanceof ChatAttachmentStamp);
		View stamp = ((GridView) Host.Top().findViewById(R.id.lst_stamps)).getChildAt(0);
		String id = stamp.findViewById(R.id.imv_stampimage).getTag().toString();
		Click(stamp.findViewById(R.id.llo));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertTrue(Host.Until(() -> {
			for (Object m : ObderixApi.MessagesFull(false, true, null, null))
				if (id.equals(((HashMap<?, ?>) m).get("stampId")) && Otto.equals(((HashMap<?, ?>) m).get("recipient_id")))
					return true;
			return false;
		}, 10000));
	}

	/** Rules: blocking asks first; report opens the report screen; my own profile is a preview without follow. */
	@Test
	public void profileMenuRules() throws Exception {
		People();
		Menu(R.string.community_title);
		Click(Tile(Grid(), "Otto"));
		Click(Page().findViewById(R.id.rlo_more));
		Click(PopupView().findViewById(R.id.rlo_block));
		assertFalse(ObderixApi.ExtendedProfile(Otto).get(0).flagstatus.contains("block"));
		Press(DialogButton.YES);
		assertTrue(ObderixApi.ExtendedProfile(Otto).get(0).flagstatus.contains("block"));

		Click(Page().findViewById(R.id.rlo_more));
		Click(PopupView().findViewById(R.id.rlo_report));
		assertTrue(Host.Top() instanceof ProfileReport);
		assertEquals(Otto, Host.Top().getIntent().getStringExtra("profileId"));
		Host.Top().finish();
		Host.Settle();
		Host.Top().finish();
		Host.Settle();

		Send(null, "Mona was here");
		Menu(R.string.activities_news);
		Bar(false, 0);
		Click(Row(List(), "Mona was here").findViewById(R.id.txv_headline));
		assertEquals(View.VISIBLE, Host.Top().findViewById(R.id.flo_preview).getVisibility());
		Click(Page().findViewById(R.id.rlo_follow));
		assertFalse(ObderixApi.ExtendedProfile(MyId).get(0).flagstatus.contains("follow"));
	}

	/** Verify from the profile's menu asks, then flags the profile as known; again removes it. */
	@Test
	public void verifyAProfile() throws Exception {
		People();
		Menu(R.string.community_title);
		Click(Tile(Grid(), "Otto"));
		Click(Page().findViewById(R.id.rlo_more));
		Click(PopupView().findViewById(R.id.rlo_verify));
		Press(DialogButton.YES);
		assertEquals("1", ObderixApi.GetProfileAuthenticityStatus(Otto).get("FirstLevel"));
		Click(Page().findViewById(R.id.rlo_more));
		Click(PopupView().findViewById(R.id.rlo_verify));
		assertEquals("0", ObderixApi.GetProfileAuthenticityStatus(Otto).get("FirstLevel"));
	}

	/** A place's guest list shows who checked in; a guest opens that profile. */
	@Test
	public void guestListOfAPlace() throws Exception {
		Start();
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "category_id", "1", "geo_lat", "52.52", "geo_lng", "13.40");
		Otto = Other("Otto", () -> ObderixApi.CheckLocation(cafe, "checkin", ""));
		Bar(false, 0);
		Click(Row(List(), "Cafe Blau").findViewById(R.id.rlo_profile01));
		Click(Clickable(Text(Page(), Sw.getString(R.string.guests_current))));
		assertTrue(Host.Top() instanceof ProfileGuestList);
		Click(((ListView) Host.Top().findViewById(R.id.profileslistview)).getChildAt(0).findViewById(R.id.profileimage01)); // the only guest
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals(Otto, Host.Top().getIntent().getStringExtra("profileId"));
	}

	/** Rule: checked in from the place's profile, a tap on the stars rates it; the new average does not replace my rating. */
	@Test
	public void rateAPlaceAfterCheckingIn() throws Exception {
		Start();
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "category_id", "1", "geo_lat", "52.52", "geo_lng", "13.40");
		Other("Otto", () -> ObderixApi.FlagProfile(cafe, "top", "1"));
		Bar(false, 0);
		Click(Row(List(), "Cafe Blau").findViewById(R.id.rlo_profile01));
		Click(Page().findViewById(R.id.rlo_poi_checkin));
		View stars = Page().findViewById(R.id.rab_poi_rate);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, stars.getWidth() - 1, stars.getHeight() / 2, 0));
		Host.Settle();
		assertTrue(ObderixApi.ExtendedProfile(cafe).get(0).flagstatus.contains("top:5.0"));
	}

	private ListView List() {
		return (ListView) Shown().getView().findViewById(R.id.lst_messages);
	}

	/** Visitors and my visits are listed; trash clears my visitors after YES; a row follows. */
	@Test
	public void visitorsAndVisits() throws Exception {
		People();
		Other("Otto", () -> ObderixApi.PostVisitors(MyId));
		ObderixApi.PostVisitors(Paula);
		Menu(R.string.springboard_visits_title);
		View otto = Row(Grid(), "Otto");
		assertNotNull(otto);
		Click(otto.findViewById(R.id.txv_follow));
		assertTrue(ObderixApi.ExtendedProfile(Otto).get(0).flagstatus.contains("follow"));

		Click(Shown().getView().findViewById(R.id.flo_visits));
		assertNotNull(Row(Grid(), "Paula"));
		assertNull(Row(Grid(), "Otto"));

		Click(Shown().getView().findViewById(R.id.flo_visitors));
		BarButton(0); // TRASH
		Press(DialogButton.YES);
		assertTrue(Profiles("visitors").isEmpty());
		assertNull(Row(Grid(), "Otto"));
	}

	/** Rule: without any location the visitors screen asks for a home base first. */
	@Test
	public void noLocationAsksForAHomeBase() throws Exception {
		People();
		CommonBase.AppSettings.edit().remove("obderixCityLat").remove("obderixCityLng").commit();
		Menu(R.string.springboard_visits_title);
		assertTrue(Host.Top() instanceof Homebase);
	}

	/** Rule: the community, loaded with a location that is then gone, asks for a home base on its next load. */
	@Test
	public void communityAsksForAHomeBaseWhenTheLocationIsGone() throws Exception {
		People();
		Menu(R.string.community_title);
		assertNotNull(Tile(Grid(), "Paula"));
		CommonBase.AppSettings.edit().remove("obderixCityLat").remove("obderixCityLng").commit();
		Bar(false, 0);
		assertTrue(Host.Top() instanceof Homebase);
	}

	/** Rule: back from the home base screen without a city, the visitors screen asks again when shown again. */
	@Test
	public void homeBaseIsAskedAgainAfterBack() throws Exception {
		People();
		CommonBase.AppSettings.edit().remove("obderixCityLat").remove("obderixCityLng").commit();
		Menu(R.string.springboard_visits_title);
		Click(Host.Top().findViewById(R.id.img_goback));
		Menu(R.string.springboard_visits_title);
		assertTrue(Host.Top() instanceof Homebase);
	}

	/** My profile's followers row lists who follows me; each tile opens that profile, filled. */
	@Test
	public void myFollowers() throws Exception {
		People();
		Other("Otto", () -> ObderixApi.FlagProfile(MyId, "follow", null));
		Other("Paula", () -> ObderixApi.FlagProfile(MyId, "follow", null));
		Other("Pia", null);
		MenuRow(R.string.spring_board_profile);
		Click(Shown().getView().findViewWithTag("ProfileFollowers"));
		assertEquals("ProfileFollowers", CommonBase.CurrentSlidingFragment);
		assertNull(Tile(Grid(), "Pia"));
		for (String nick : new String[] { "Otto", "Paula" }) {
			Click(Tile(Grid(), nick));
			assertNotNull(Text(Page(), nick));
			Host.Top().finish();
			Host.Settle();
		}
	}

	/** The like counter of a post lists who liked it. */
	@Test
	public void whoLikedAPost() throws Exception {
		People();
		String post = Post("Otto", "Sunday brunch, anyone?", null);
		As("Paula", () -> ObderixApi.FlagMessage(post, "top", null));
		Bar(false, 0); // REFRESH the wall
		Click(Row(List(), "Sunday brunch").findViewById(R.id.txv_likes));
		assertEquals("MessageLikes", CommonBase.CurrentSlidingFragment);
		assertNotNull(Tile(Grid(), "Paula"));
		assertNull(Tile(Grid(), "Otto"));

		// the screen turns: the system makes the list of likers anew
		assertTrue(Host.Recreate() instanceof SlidingWrapper);
	}

	/** Rule: a grid of six columns fills its fifth and sixth tiles as the others. */
	@Test
	public void sixColumnsFillEveryTile() throws Exception {
		People();
		String post = Post("Otto", "Sunday brunch, anyone?", null);
		String[] likers = { "Paula", "Pia", "Rita", "Sara", "Tina" };
		for (String nick : likers)
			As(nick, () -> ObderixApi.FlagMessage(post, "top", null));
		CommonBase.ProximityColumnCount = 6;
		Bar(false, 0);
		Click(Row(List(), "Sunday brunch").findViewById(R.id.txv_likes));
		for (String nick : likers)
			assertNotNull(Tile(Grid(), nick));
	}

	/** Rule: when the likers can't be loaded, the list's progress bar stops. */
	@Test
	public void whoLikedAPostWithoutTheServer() throws Exception {
		People();
		Post("Otto", "Sunday brunch, anyone?", null);
		Bar(false, 0);
		Server.Stop();
		Click(Row(List(), "Sunday brunch").findViewById(R.id.txv_likes));
		assertEquals("MessageLikes", CommonBase.CurrentSlidingFragment);
		assertEquals(View.INVISIBLE, Shown().getView().findViewById(R.id.rightProgressBar).getVisibility());
	}

	private static View PopupView() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static <T extends View> T First(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = First(((ViewGroup) root).getChildAt(i), type);
				if (v != null)
					return v;
			}
		return null;
	}
}
