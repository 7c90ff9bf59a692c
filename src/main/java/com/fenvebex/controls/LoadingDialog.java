package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal busy indicator: a dialog that shows only a spinning progress bar.
 */
public class LoadingDialog extends Dialog
{
	public LoadingDialog(Context ctx)
	{
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(ctx));
	}
}
