/*
 * Reveals the input field that is hidden in CommonDialog's layout. It also replaces the base
 * button callback, so the listener gets the field's text as it stands when the button is pressed.
 */
package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.fenvebex.views.R;

/**
 * A CommonDialog with a text field. A button press hands the entered text to the listener.
 */
public class InputDialog extends CommonDialog
{
	public interface ButtonListener
	{
		void onClicked(Dialog d, CommonDialogButton b, String input);
	}

	/**
	 * This is kept apart from the base listener. The overridden onButtonClicked calls only this
	 * one, so a CommonDialog.ButtonListener set through the base setter is never called.
	 */
	private ButtonListener _InputListener = null;
	private EditText _Input;

	public InputDialog(Context ctx, String title, String message)
	{
		super(ctx, title, message);
		_Input = (EditText)findViewById(R.id.etx_commondialog_input);
		_Input.setVisibility(View.VISIBLE);
	}

	public void setOnButtonListener(ButtonListener listener)
	{
		_InputListener = listener;
	}

	@Override
	protected void onButtonClicked(CommonDialogButton b)
	{
		// The text is read before dismiss, while the field still holds what was typed.
		if (_InputListener != null) _InputListener.onClicked(this, b, _Input.getText().toString());
		dismiss();
	}
}
