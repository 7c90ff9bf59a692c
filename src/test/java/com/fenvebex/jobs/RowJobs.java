package com.fenvebex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.views.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the wall and community job tests add to Jobs: list rows, popups, typing, posts of others. */
public abstract class RowJobs extends Jobs {

	/** The row of the list (scrolled to) that shows a text containing part; null if none does. */
	protected static View Row(AbsListView list, String part) {
		for (int first = 0; first < Math.max(1, list.getCount()); first++) {
			list.setSelection(first);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < list.getChildCount(); i++)
				if (Text(list.getChildAt(i), part) != null)
					return list.getChildAt(i);
		}
		return null;
	}

	/** The text view below root whose text contains part. */
	protected static TextView Text(View root, String part) {
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE && ((TextView) root).getText().toString().contains(part))
			return (TextView) root;
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView v = Text(((ViewGroup) root).getChildAt(i), part);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Taps the action bar title (the screens' filter popups open there). */
	protected View TitlePopup() throws Exception {
		Click(Sw.findViewById(R.id.txv_actionbartitle));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		return popup.getContentView();
	}

	protected static void Type(View field, String text) {
		((EditText) field).setText(text);
	}

	/** Taps the n-th button of the action bar's right side (separators left out). */
	protected void BarButton(int n) throws Exception {
		ViewGroup bar = (ViewGroup) Sw.findViewById(R.id.llo_right);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i).hasOnClickListeners() && n-- == 0) {
				Click(bar.getChildAt(i));
				return;
			}
		throw new AssertionError("no such button");
	}

	/** The action bar's title. */
	protected String Title() {
		return ((TextView) Sw.findViewById(R.id.txv_actionbartitle)).getText().toString();
	}

	/** The message of the dialog showing last; null when none shows. */
	protected static String DialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.txv_commondialog_message)).getText().toString();
	}

	/** Long-presses the list row showing part; whether the list took the press. */
	protected static boolean LongPress(AbsListView list, String part) throws Exception {
		View row = Row(list, part);
		assertNotNull(part, row);
		int position = list.getPositionForView(row);
		boolean taken = list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		Host.Settle();
		return taken;
	}

	protected static ObderixMessage Message(String text) {
		ObderixMessage m = new ObderixMessage();
		m.Text = text;
		return m;
	}

	protected static ObderixMessage Comment(String postId, String text) {
		ObderixMessage m = Message(text);
		m.CommentForMessage = postId;
		return m;
	}

	/** Another user's public post, with a picture if given; its id. */
	protected static String Post(String nick, String text, byte[] picture) throws Exception {
		return As(nick, () -> {
			ObderixMessage m = Message(text);
			m.Image = picture;
			return ObderixApi.SendMessage(m);
		});
	}
}
