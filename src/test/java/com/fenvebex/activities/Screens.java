package com.fenvebex.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenvebex.views.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Opens a screen with its extras and runs the main looper while its tasks talk to the server. */
final class Screens {

	static <T extends Activity> T Open(Class<T> c, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int i = 0; i + 1 < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** True once the condition holds (within ten seconds). */
	static boolean Until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** The message of the CommonDialog shown last, once one shows. */
	static String DialogMessage() throws Exception {
		Until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txv_commondialog_message) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		String message = ((TextView) d.findViewById(R.id.txv_commondialog_message)).getText().toString();
		d.dismiss();
		return message;
	}

	static String Text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
