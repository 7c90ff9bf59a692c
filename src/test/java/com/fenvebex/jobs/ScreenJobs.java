package com.fenvebex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import org.robolectric.RuntimeEnvironment;

/** Taps on what a screen shows (a text, an action-bar icon) for the job tests. */
abstract class ScreenJobs extends Jobs {

	/** Taps the view that shows this text (its nearest clickable ancestor) below root. */
	protected static void Tap(View root, String text) throws Exception {
		View v = Find(root, text);
		assertNotNull("no view shows " + text, v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		Click(v);
	}

	/** Taps a text on the screen SlidingWrapper shows. */
	protected void Tap(int text) throws Exception {
		Tap(Shown().getView(), Sw.getString(text));
	}

	/** Taps a row of the main menu, scrolled to the end first (the rows below the first screen). */
	protected void LowerMenu(int title) throws Exception {
		Sw.getSlidingMenu().showMenu();
		Host.Settle();
		android.widget.ListView rows = List(Sw.findViewById(R.id.menu_frame));
		rows.setSelection(rows.getCount() - 1);
		Host.Settle();
		Menu(title);
	}

	/** Taps the row of this title in the MyProfile hub, opened from the main menu. */
	protected void MyProfileRow(int title) throws Exception {
		LowerMenu(R.string.spring_board_profile);
		Tap(title);
	}

	/** Taps the action-bar icon drawn from this drawable. */
	protected void BarIcon(int drawable) throws Exception {
		LinearLayout bar = (LinearLayout) Sw.findViewById(R.id.llo_right);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
					&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
				Click(v);
				return;
			}
		}
		throw new AssertionError("no action-bar icon " + drawable);
	}

	/** Taps the screen's title and then the item of the popup it opens. */
	protected void TitleMenu(int item) throws Exception {
		Click(Sw.findViewById(R.id.txv_actionbartitle));
		Click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
	}

	/** Runs the app until the condition holds (ten seconds at most); its result. */
	protected static boolean Until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		return Host.Until(condition, 10000);
	}

	/** The number of children below root that show this text. */
	protected static int Count(View root, String text) {
		if (root instanceof android.widget.TextView)
			return text.equals(((android.widget.TextView) root).getText().toString()) && root.isShown() ? 1 : 0;
		int n = 0;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				n += Count(((ViewGroup) root).getChildAt(i), text);
		return n;
	}

	protected static String Pref(String key) {
		return String.valueOf(CommonBase.AppSettings.getAll().get(key));
	}
}
