package com.fenvebex.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app font. Like TTFEditText it loads OpenSans-Regular.ttf from the assets,
 * except in the layout editor.
 */
public class TTFTextView extends TextView
{
    public TTFTextView(Context context)
    {
        super(context);
        initComponents(context);
    }

    public TTFTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponents(context);
    }

    private void initComponents(Context context)
    {
        if (!isInEditMode())
        {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
            setTypeface(font);
        }
    }
}
