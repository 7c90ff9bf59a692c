/*
 * Drives CommonDialogFragment and TimePickerDialogFragment under Robolectric and checks what each
 * button, timer or system restore does to the dialog. Most tests show a dialog on one
 * FragmentActivity through show, which commits at once and returns the button row, and then press
 * buttons by child position. Listener calls are gathered in local lists or arrays and compared
 * after the presses. The timed and picker tests advance the main looper so that posted work and
 * delayed closing run inside the test.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.views.R;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogFragmentTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private LinearLayout show(CommonDialogFragment f) {
        f.show(activity.getSupportFragmentManager(), "fragment_common");
        // show only queues the transaction, and flushing it here creates the dialog, so getDialog
        // below does not return null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (LinearLayout) f.getDialog().findViewById(R.id.llo_commondialog_buttons);
    }

    /** Delete/block questions: Yes and No reach their own listener with the fragment and its TagObject. */
    @Test
    public void yesAndNoReachTheirListenersAndClose() {
        final List<String> got = new ArrayList<>();
        // Each pass presses one child of the button row: pass 0 presses child 0 and pass 1 presses
        // child 1. The expected list at the end shows that the row holds No first and Yes second.
        for (int i = 0; i < 2; i++) {
            // Each pass shows a new fragment, because the one from the previous pass has been
            // dismissed.
            CommonDialogFragment f = new CommonDialogFragment("Delete", 0, "Delete all messages?");
            f.TagObject = "msg7";
            // The listener is given the dialog fragment itself, so the cast back reads the
            // TagObject that was set above.
            f.setOnButtonYesListener(d -> got.add("yes:" + ((CommonDialogFragment) d).TagObject));
            f.setOnButtonNoListener(d -> got.add("no:" + ((CommonDialogFragment) d).TagObject));
            LinearLayout row = show(f);
            CommonDialogButton b = (CommonDialogButton) row.getChildAt(i);
            b.performClick();
            // Dismissal is a fragment transaction, so it is flushed before isAdded is checked.
            activity.getSupportFragmentManager().executePendingTransactions();
            // ProfileNew's block listener never dismisses; the press must close the dialog anyway.
            assertFalse(f.isAdded());
        }
        // Trace: pass 0 adds "no:msg7", then pass 1 adds "yes:msg7", and each listener fires
        // exactly once.
        assertEquals(List.of("no:msg7", "yes:msg7"), got);
    }

    /** A question open while the screen turns: the system makes it anew without its listeners, and it closes. */
    @Test
    public void questionMadeAnewByTheSystemCloses() {
        // The test keeps its own controller because only an ActivityController can recreate the
        // activity.
        ActivityController<FragmentActivity> turning = Robolectric.buildActivity(FragmentActivity.class).setup();
        CommonDialogFragment f = new CommonDialogFragment("Delete", 0, "Delete all messages?");
        f.show(turning.get().getSupportFragmentManager(), "fragment_common");
        turning.get().getSupportFragmentManager().executePendingTransactions();
        // recreate destroys the activity and rebuilds it, and the fragment manager restores the
        // shown dialog without the listeners set on it in code.
        turning.recreate();
        // Runs the work that the restored fragment posts. Removal by the fragment itself is only
        // visible after this.
        ShadowLooper.idleMainLooper();
        // A null lookup by the same tag means the restored question has removed itself.
        assertNull(turning.get().getSupportFragmentManager().findFragmentByTag("fragment_common"));
    }

    /** The single OK of the first wall post notice, and its listener. */
    @Test
    public void okButtonOnlyWhenAskedFor() {
        final List<DialogFragment> got = new ArrayList<>();
        // The six-argument form is expected to yield exactly one OKAY button and nothing else.
        CommonDialogFragment f = new CommonDialogFragment("News", 0, "Write something", false, true, 0);
        f.setOnButtonOkListener(got::add);
        LinearLayout row = show(f);
        assertEquals(1, row.getChildCount());
        assertEquals(CommonDialogButton.DialogButton.OKAY, ((CommonDialogButton) row.getChildAt(0)).Type);
        row.getChildAt(0).performClick();
        // Checks that the listener ran once and received this same fragment instance.
        assertEquals(List.of(f), got);
    }

    /** Follow/like notices have no buttons and close themselves after their time. */
    @Test
    public void noticeClosesItselfAfterItsTime() {
        // No buttons are asked for, and 3000 is the time the notice stays open.
        CommonDialogFragment f = new CommonDialogFragment("", 0, "You follow this profile", false, 3000);
        LinearLayout row = show(f);
        assertEquals(0, row.getChildCount());
        // At 2900 ms the notice must still be shown. After another 200 ms, 3100 in total, it must
        // be gone, so it closes somewhere in (2900, 3100] ms.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(f.isAdded());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(f.isAdded());
    }

    /** Blackout's start/stop time: the picked time reaches the result listener. */
    @Test
    public void timePickerHandsThePickedTime() {
        // The dialog is built with a parent fragment, so a bare fragment is attached and flushed
        // first.
        Fragment parent = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // -1 marks "never called", because no hour or minute can be negative.
        final int[] got = new int[] { -1, -1 };
        TimePickerDialogFragment dlg = new TimePickerDialogFragment(parent);
        dlg.setDialogResultListener((hour, minute) -> { got[0] = hour; got[1] = minute; });
        dlg.show(activity.getSupportFragmentManager(), "timePicker");
        activity.getSupportFragmentManager().executePendingTransactions();
        TimePickerDialog dialog = (TimePickerDialog) dlg.getDialog();
        // The picker is set to 22:15, and the positive button should then report exactly these
        // values.
        dialog.updateTime(22, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any callback that the click posts, so the result listener has run before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(22, got[0]);
        assertEquals(15, got[1]);
    }
}
