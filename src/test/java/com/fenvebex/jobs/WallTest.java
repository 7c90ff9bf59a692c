package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.activities.App;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.ProfileReport;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;

/** C: the public wall, its posts, likes and comments. */
@RunWith(RobolectricTestRunner.class)
public class WallTest extends Jobs {

	private String Anna, Post;

	/** Anna has posted on the wall (and I too, if mine is given) before the app starts. */
	private void StartWithPost(String mine) throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		if (mine != null)
			Send(null, mine);
		String[] post = new String[1];
		Anna = Other("Anna", () -> post[0] = Send(null, "Hello wall, a post of Anna"));
		Post = post[0];
		Sw = (SlidingWrapper) Host.Launch(App.class);
	}

	private View View(int id) {
		return Shown().getView().findViewById(id);
	}

	/** The wall row showing this text. */
	private View Row(String text) {
		ListView list = (ListView) View(R.id.lst_messages);
		View v = Find(list, text);
		while (v != null && v.getParent() != list)
			v = (View) v.getParent();
		return v;
	}

	private static String DialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(R.id.txv_commondialog_message)).getText().toString();
	}

	private static ArrayList<FenvebexMessage> MyPosts() {
		return ObderixApi.MyWallMessages(20, null, null);
	}

	/** The popup under the title (wall views, status, position). */
	private void Popup(int item) throws Exception {
		Click(Sw.findViewById(R.id.txv_actionbartitle));
		Click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
	}

	/** C1: the wall shows Anna's post; the follow view hides it until "all" is chosen again. */
	@Test
	public void wallViewsSwitch() throws Exception {
		StartWithPost(null);
		assertNotNull(Row("Hello wall, a post of Anna"));
		Popup(R.id.item_filter_follow);
		assertNull(Row("Hello wall, a post of Anna"));
		Popup(R.id.item_filter_all);
		assertNotNull(Row("Hello wall, a post of Anna"));
	}

	/** C2: the first focus explains posting; ten characters are too few; a longer text is posted. */
	@Test
	public void postNeedsMoreThanTenCharacters() throws Exception {
		StartWithPost(null);
		EditText composer = (EditText) View(R.id.etx_message);
		composer.requestFocus();
		Host.Settle();
		assertEquals(Sw.getString(R.string.public_wall_text_info), DialogText());
		Press(DialogButton.OKAY);
		composer.setText("1234567890");
		Click(View(R.id.flo_send));
		assertEquals(Sw.getString(R.string.public_wall_text_too_less), DialogText());
		assertTrue(MyPosts().isEmpty());
		composer.setText("My first wall post");
		Click(View(R.id.flo_send));
		assertTrue(Host.Until(() -> !MyPosts().isEmpty() && "My first wall post".equals(MyPosts().get(0).textPayload), 20000));
	}

	/** C3: a long press on my own post deletes it after the question; others' posts offer nothing. */
	@Test
	public void longPressDeletesMyPost() throws Exception {
		StartWithPost("A post of mine to delete");
		ListView list = (ListView) View(R.id.lst_messages);
		View anna = Row("Hello wall, a post of Anna");
		assertEquals(false, list.getOnItemLongClickListener().onItemLongClick(list, anna, list.getPositionForView(anna), 0));
		Item(list, "A post of mine to delete", true);
		Press(DialogButton.YES);
		assertTrue(MyPosts().isEmpty());
	}

	/** C4: the like button likes Anna's post on the server; again it takes the like back. */
	@Test
	public void likeAndUnlike() throws Exception {
		StartWithPost(null);
		Click(Row("Hello wall, a post of Anna").findViewById(R.id.imv_like));
		assertTrue(Host.Until(() -> Likers().contains(MyId), 10000));
		Click(Row("Hello wall, a post of Anna").findViewById(R.id.imv_like));
		assertTrue(Host.Until(() -> !Likers().contains(MyId), 10000));
	}

	private ArrayList<String> Likers() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Object p : ObderixApi.GetMessageFlagProfiles("top", Post))
			ids.add(String.valueOf(((HashMap<?, ?>) p).get("profile_id")));
		return ids;
	}

	/** C5, C6: the comment counter opens the comments; a comment reaches the server; report opens the report screen. */
	@Test
	public void commentOnAPost() throws Exception {
		StartWithPost(null);
		Click(Row("Hello wall, a post of Anna").findViewById(R.id.txv_comments));
		assertEquals("PublicWallComments", CommonBase.CurrentSlidingFragment);
		((EditText) View(R.id.etx_message)).setText("Nice one");
		Click(View(R.id.flo_send));
		assertTrue(Host.Until(() -> {
			for (FenvebexMessage m : ObderixApi.PublicWallComments(20, Post, null))
				if ("Nice one".equals(m.textPayload))
					return true;
			return false;
		}, 20000));
		Bar(R.string.action_menu_report);
		assertTrue(Host.Top() instanceof ProfileReport);
		assertEquals(Post, Host.Top().getIntent().getStringExtra("messageId"));
	}

	/** C7: the sender of a post opens her profile. */
	@Test
	public void senderOpensTheProfile() throws Exception {
		StartWithPost(null);
		Click(Row("Hello wall, a post of Anna").findViewById(R.id.txv_headline));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals(Anna, Host.Top().getIntent().getStringExtra("profileId"));
	}

	/** C10: the title popup leads to my status and my positions. */
	@Test
	public void popupLeadsToStatusAndPositions() throws Exception {
		StartWithPost(null);
		Popup(R.id.item_status);
		assertEquals("MyStatus", CommonBase.CurrentSlidingFragment);
		Menu(R.string.activities_news);
		Popup(R.id.item_change_position);
		assertEquals("MyProfilePositions", CommonBase.CurrentSlidingFragment);
	}
}
