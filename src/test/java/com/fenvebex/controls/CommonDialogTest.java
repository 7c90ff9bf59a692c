/*
 * Checks how CommonDialog and its InputDialog and PremiumChannelDialog variants place their
 * buttons and report clicks. Each test shows a dialog and finds the buttons as children of
 * llo_commondialog_buttons, ordered by position. It clicks one child and expects the listener to
 * get that button's data and the dialog to close.
 */
package com.fenvebex.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own fully set-up activity
     * as the dialogs' owner.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The flag/delete questions: (NO@LEFT, YES@RIGHT, null), listener branches on b.Type. */
    @Test
    public void eachButtonReachesTheListenerWithItsTypeAndClosesTheDialog() {
        final List<DialogButton> pressed = new ArrayList<>();
        // Two rounds: i is the child clicked, 0 for NO on the left and 1 for YES on the right, so
        // the listener records NO then YES.
        for (int i = 0; i < 2; i++) {
            CommonDialog dialog = new CommonDialog(activity, "Block", "Block this profile?");
            // Slot order differs from position order: RIGHT given first must still sit right.
            dialog.SetButtons(new CommonDialogButton(activity, DialogButton.YES, DialogButtonPosition.RIGHT),
                    new CommonDialogButton(activity, DialogButton.NO, DialogButtonPosition.LEFT), null);
            dialog.setOnButtonListener((d, b) -> pressed.add(b.Type));
            dialog.Show();
            LinearLayout row = dialog.findViewById(R.id.llo_commondialog_buttons);
            // NO was passed second yet is the first child, so the row follows
            // DialogButtonPosition, not argument order; its label is "No".
            assertEquals(DialogButton.NO, ((CommonDialogButton) row.getChildAt(0)).Type);
            assertEquals("No", ((CommonDialogButton) row.getChildAt(0)).getText().toString());
            row.getChildAt(i).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of(DialogButton.NO, DialogButton.YES), pressed);
    }

    /** The error notices register no listener: OK alone must close them. */
    @Test
    public void okayWithoutListenerCloses() {
        CommonDialog dialog = new CommonDialog(activity, "Error", "No results");
        // Only the third argument is set, so the row holds a single child, the centered OKAY.
        dialog.SetButtons(null, null, new CommonDialogButton(activity, DialogButton.OKAY, DialogButtonPosition.CENTER));
        dialog.Show();
        ((LinearLayout) dialog.findViewById(R.id.llo_commondialog_buttons)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Debug's prime PIN prompt compares the typed text given with OKAY. */
    @Test
    public void inputDialogHandsTheTypedTextWithTheButton() {
        final Object[] got = new Object[2];
        InputDialog dialog = new InputDialog(activity, "Please enter the pin", "Pin code");
        // CANCEL on the left and OKAY on the right make OKAY child 1, which the test clicks after
        // typing.
        dialog.SetButtons(new CommonDialogButton(activity, DialogButton.CANCEL, DialogButtonPosition.LEFT),
                new CommonDialogButton(activity, DialogButton.OKAY, DialogButtonPosition.RIGHT), null);
        dialog.setOnButtonListener(new InputDialog.ButtonListener() {
            @Override
            public void onClicked(Dialog d, CommonDialogButton b, String input) {
                got[0] = b.Type;
                got[1] = input;
            }
        });
        dialog.Show();
        ((EditText) dialog.findViewById(R.id.etx_commondialog_input)).setText("2123");
        ((LinearLayout) dialog.findViewById(R.id.llo_commondialog_buttons)).getChildAt(1).performClick();
        // The listener gets OKAY together with the EditText's text exactly as typed.
        assertEquals(DialogButton.OKAY, got[0]);
        assertEquals("2123", got[1]);
        assertFalse(dialog.isShowing());
    }

    /** A locked premium channel: OK asks for the offers of that channel, Cancel does not. */
    @Test
    public void premiumChannelOkCarriesTheChannelId() {
        final List<Object> got = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            PremiumChannelDialog dialog = new PremiumChannelDialog(activity, "c42", "News", "");
            // This dialog supplies its own buttons. Clicking child 0 reports false and child 1
            // reports true, each with the channel id "c42" as payload.
            dialog.setOnButtonListener((d, ok, payload) -> { got.add(ok); got.add(payload); });
            dialog.Show();
            ((LinearLayout) dialog.findViewById(R.id.llo_commondialog_buttons)).getChildAt(i).performClick();
        }
        assertEquals(List.of(false, "c42", true, "c42"), got);
    }
}
