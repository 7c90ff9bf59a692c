package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.fragments.Chat;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** B: conversations and chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest extends Jobs {

	private String Anna;

	/** Anna has written to me before the app starts. */
	private void StartWithMessage() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		Anna = Other("Anna", () -> Send(MyId, "Hi Mona"));
		Sw = (com.fenvebex.slider.SlidingWrapper) Host.Launch(com.fenvebex.activities.App.class);
	}

	private ListView Drawer() throws Exception {
		Sw.getSlidingMenu().showSecondaryMenu();
		Host.Settle();
		return List(Sw.findViewById(R.id.menu_rightframe));
	}

	/** Whether Anna reads a message with this text (and, given one, this payload) from the server. */
	private boolean Received(String text, String payload) throws Exception {
		for (Object m : As("Anna", () -> ObderixApi.MessagesFull(true, false, null, null))) {
			HashMap<?, ?> map = (HashMap<?, ?>) m;
			if (text.equals(map.get("textPayload")) && (payload == null || String.valueOf(map.get("payload")).contains(payload)))
				return true;
		}
		return false;
	}

	/** B1, B3: the drawer lists Anna's conversation; a tap opens the chat with her message. */
	@Test
	public void drawerOpensTheConversation() throws Exception {
		StartWithMessage();
		Item(Drawer(), "Anna", false);
		assertEquals("Chat", CommonBase.CurrentSlidingFragment);
		assertEquals(Anna, ((Chat) Shown())._ProfileId);
		assertNotNull(Find(Shown().getView(), "Hi Mona"));
	}

	/** B2: the messages screen of the menu lists the same conversation and opens it. */
	@Test
	public void overviewOpensTheConversation() throws Exception {
		StartWithMessage();
		Menu(R.string.messages);
		assertEquals("ChatOverview", CommonBase.CurrentSlidingFragment);
		Item(List(Shown().getView()), "Anna", false);
		assertEquals("Chat", CommonBase.CurrentSlidingFragment);
	}

	/** B4: a long press deletes the whole conversation after the question. */
	@Test
	public void longPressDeletesTheConversation() throws Exception {
		StartWithMessage();
		Item(Drawer(), "Anna", true);
		Press(DialogButton.YES);
		assertNull(Find(Drawer(), "Anna"));
		assertEquals(0, CommonBase.ConversationsList.ConversationCount.intValue());
	}

	/** B5: the avatar of a conversation opens Anna's profile. */
	@Test
	public void avatarOpensTheProfile() throws Exception {
		StartWithMessage();
		ListView drawer = Drawer();
		Click(Find(drawer, "Anna").getRootView().findViewWithTag(Anna));
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals("chatmenu", Host.Top().getIntent().getStringExtra("source"));
	}

	/** B6: typed text goes out through the service and reaches Anna. */
	@Test
	public void sendTextReachesThePartner() throws Exception {
		StartWithMessage();
		Item(Drawer(), "Anna", false);
		((EditText) Shown().getView().findViewById(R.id.etx_message)).setText("Hello Anna");
		Click(Shown().getView().findViewById(R.id.flo_send));
		assertTrue(Host.Until(() -> Received("Hello Anna", null), 20000));
	}
}
