/*
 * Stand-in for EmojiconTextView of the emojicon library (com.rockerhieu.emojicon), served only as an
 * AAR with its own resources: a TextView that shows its text as it is.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView
{
	public EmojiconTextView(Context context)
	{
		super(context);
	}

	public EmojiconTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
