package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A box whose header shows and hides its body on a tap. A view tagged "arrow" in the header
 * points down while the body is open and to the right while it is closed.
 */
public class CollapsableBox {
	private final FrameLayout _Header;
	private final LinearLayout _Body;

	public CollapsableBox(Context ctx, FrameLayout header, LinearLayout body, boolean open) {
		_Header = header;
		_Body = body;
		SetCollapsed(!open);
		_Header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCollapsed(_Body.getVisibility() == View.VISIBLE);
			}
		});
	}

	private void SetCollapsed(boolean collapsed) {
		_Body.setVisibility(collapsed ? View.GONE : View.VISIBLE);
		View arrow = _Header.findViewWithTag("arrow");
		if (arrow != null)
			arrow.setRotation(collapsed ? -90 : 0);
	}
}
