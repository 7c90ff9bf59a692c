package com.fenvebex.controls;

import android.content.Context;
import android.widget.Button;

import com.fenvebex.views.R;

/**
 * A button of a CommonDialog. Its label follows its type, and its position orders it in the
 * dialog's button row (LEFT before CENTER before RIGHT).
 */
public class CommonDialogButton extends Button
{
	public enum DialogButton { YES, NO, OKAY, CANCEL, PRIME }

	public enum DialogButtonPosition { LEFT, CENTER, RIGHT }

	public DialogButton Type;
	DialogButtonPosition Position;

	public CommonDialogButton(Context ctx, DialogButton type, DialogButtonPosition pos)
	{
		super(ctx);
		Type = type;
		Position = pos;
		switch (type)
		{
			case YES: setText(R.string.yes); break;
			case NO: setText(R.string.no); break;
			case OKAY: setText(R.string.ok); break;
			case CANCEL: setText(R.string.cancel); break;
			case PRIME: setText(R.string.controls_button_prime); break;
		}
	}
}
