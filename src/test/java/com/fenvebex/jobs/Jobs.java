package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.activities.App;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.common.ObderixSession;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.server.ObderixServer;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * What the job tests share: a fresh server, my demo account, the app started through App, other
 * users acting through the API, and the clicks a user makes in the shell.
 */
public abstract class Jobs {

	protected ObderixServer Server;
	protected SlidingWrapper Sw;
	protected String MyId;

	/** A fresh server, my demo account "Mona" in Berlin and App launched to the start screen. */
	protected SlidingWrapper Start() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		Sw = (SlidingWrapper) Host.Launch(App.class);
		return Sw;
	}

	/** A demo account of this device, stored as RegisterDemo stores it; its id. */
	protected static String SignUp(String nick) throws Exception {
		ObderixApi.SessionInit();
		assertEquals(201, ObderixApi.PostNewDemoProfile(nick, "Berlin", "DE", "52.52", "13.40", "1"));
		CommonBase.AppSettings.edit().putBoolean("obderixDemoMode", true).putString("obderixNickname", nick)
			.putString("obderixCity", "Berlin").putString("obderixCityLat", "52.52").putString("obderixCityLng", "13.40").commit();
		return ObderixApi.ExtendedProfile(null).get(0).identifier;
	}

	/** Another user (signed up on first use) doing the actions through the API; its id. */
	protected static String Other(String nick, Callable<?> actions) throws Exception {
		return As(nick, () -> {
			if (actions != null)
				actions.call();
			return ObderixApi.ExtendedProfile(null).get(0).identifier;
		});
	}

	/** What another user (signed up on first use) gets through the API. */
	protected static <T> T As(String nick, Callable<T> call) throws Exception {
		String mine = CommonBase.AppSettings.getString("obderixGuid", "");
		CommonBase.AppSettings.edit().putString("obderixGuid", "guid-" + nick).commit();
		try {
			String session = ObderixApi.SessionInit();
			if (session.length() <= 3)
				assertEquals(201, ObderixApi.PostNewDemoProfile(nick, "Berlin", "DE", "52.53", "13.41", "2"));
			return call.call();
		} finally {
			CommonBase.AppSettings.edit().putString("obderixGuid", mine).commit();
			new ObderixSession().Initialise(ObderixApi.SessionInit());
		}
	}

	/** A chat message (recipient given) or a wall post (recipient null) of the current user. */
	protected static String Send(String recipient, String text) {
		ObderixMessage m = new ObderixMessage();
		m.RecipientId = recipient;
		m.Text = text;
		return ObderixApi.SendMessage(m);
	}

	/** A device location fix. */
	protected static Location Device(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		return l;
	}

	/** The fragment SlidingWrapper shows. */
	protected Fragment Shown() {
		return Sw.getSupportFragmentManager().findFragmentByTag(CommonBase.CurrentSlidingFragment);
	}

	/** Opens the left menu and taps the row with this title. */
	protected void Menu(int title) throws Exception {
		Sw.getSlidingMenu().showMenu();
		Host.Settle();
		View row = Find(Sw.findViewById(R.id.menu_frame), Sw.getString(title));
		assertNotNull("menu row " + Sw.getString(title), row);
		((View) row.getParent()).performClick();
		Host.Settle();
	}

	/** The view showing this text (or a text whose first line it is), below root. */
	protected static View Find(View root, String text) {
		String shown = root instanceof TextView ? ((TextView) root).getText().toString() : null;
		if (shown != null && (text.equals(shown.trim()) || shown.startsWith(text + "\n")))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = Find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Taps the action bar's left button (menu or back) or its right button at this index. */
	protected void Bar(boolean left, int index) throws Exception {
		LinearLayout bar = (LinearLayout) Sw.findViewById(left ? R.id.llo_left : R.id.llo_right);
		bar.getChildAt(index).performClick();
		Host.Settle();
	}

	/** Taps a button of the CommonDialog shown last. */
	protected static void Press(DialogButton type) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		LinearLayout buttons = (LinearLayout) d.findViewById(R.id.llo_commondialog_buttons);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((CommonDialogButton) buttons.getChildAt(i)).Type == type)
				buttons.getChildAt(i).performClick();
		Host.Settle();
	}

	protected static void Click(View v) throws Exception {
		assertNotNull(v);
		v.performClick();
		Host.Settle();
	}

	/** Taps the action bar button showing this drawable or text. */
	protected void Bar(int res) throws Exception {
		boolean drawable = Sw.getResources().getResourceTypeName(res).equals("drawable");
		for (int side : new int[] { R.id.llo_right, R.id.llo_left }) {
			ViewGroup bar = (ViewGroup) Sw.findViewById(side);
			for (int i = 0; i < bar.getChildCount(); i++) {
				View b = bar.getChildAt(i);
				if (b instanceof ViewGroup && ((ViewGroup) b).getChildCount() > 0)
					b = ((ViewGroup) b).getChildAt(0); // the chat button holds its icon
				boolean match = drawable ? b instanceof ImageView && ((ImageView) b).getDrawable() != null
						&& shadowOf(((ImageView) b).getDrawable()).getCreatedFromResId() == res
						: b instanceof TextView && Sw.getString(res).equals(((TextView) b).getText().toString());
				if (match) {
					Click(bar.getChildAt(i).hasOnClickListeners() ? bar.getChildAt(i) : b);
					return;
				}
			}
		}
		throw new AssertionError("no action bar button " + Sw.getResources().getResourceEntryName(res));
	}

	/** Taps an item of the platform list dialog shown last (attachment menus, context menus). */
	protected static void Choose(int item) throws Exception {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.Settle();
	}

	/** Taps (or long-presses) the list row showing this text. */
	protected static void Item(ListView list, String text, boolean longPress) throws Exception {
		View row = null;
		for (int i = 0; i < list.getChildCount() && row == null; i++)
			if (Find(list.getChildAt(i), text) != null)
				row = list.getChildAt(i);
		assertNotNull("row " + text, row);
		int position = list.getPositionForView(row);
		if (longPress)
			list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		else
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Host.Settle();
	}

	protected static ListView List(View root) {
		if (root instanceof ListView)
			return (ListView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView l = List(((ViewGroup) root).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}
}
