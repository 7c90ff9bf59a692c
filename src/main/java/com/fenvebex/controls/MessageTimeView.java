package com.fenvebex.controls;

import android.content.Context;
import android.view.View;

/**
 * Declared as a field by the video attachment screens, which never create or use it.
 */
public class MessageTimeView extends View
{
    public MessageTimeView(Context context)
    {
        super(context);
    }
}
