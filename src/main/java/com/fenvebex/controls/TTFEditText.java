/*
 * Wraps EditText to load a custom asset font, show a clear icon on the right while the field has
 * text, and draw a grey "count/max" counter near the top-right corner when a length limit is
 * known. The limit comes from the android:maxLength XML attribute or from setMaxTextSize, with
 * UNLIMITED as the marker for no limit. A TextWatcher added in initComponents keeps the icon and
 * the cached length current and forces a redraw. onDraw then reads that cached length together
 * with the limit to paint the counter.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.R;

public class TTFEditText extends EditText
{
    /**
     * Marker for no limit; onDraw and afterTextChanged both skip the counter work while
     * maximum_text_size equals it.
     */
    public static final int UNLIMITED = -100;
    private int maximum_text_size;
    /**
     * Cached text length read by onDraw; it is only refreshed while a limit is set.
     */
    private int current_text_size;
    private Paint limit_text_paint;
    String ttfName;
    String TAG = getClass().getName();
    private final int DEFAULT_X_MARGIN = 10;
    private final int DEFAULT_Y_MARGIN = 15;
    Context context;
    public TTFEditText(Context context)
    {
        super(context);
        this.context = context;
        initComponents(null);
    }

    public TTFEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initComponents(attrs);
    }
    
    private void initComponents(AttributeSet attrs)
    {
    	// Skipped in the layout editor, so there only the counter paint and the limit are set up.
    	if(!isInEditMode()){
        	Typeface font = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
            setTypeface(font);

            // Bounds must be set by hand because setCompoundDrawables draws with the drawable's
            // current bounds rather than its intrinsic size.
            deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(),
                    deleteIcon.getIntrinsicHeight());
            // The field starts without the icon; onTextChanged adds it once there is text.
            setCompoundDrawables(null, null, null, null);

            // Tapping the delete icon on the right clears the text
            setOnTouchListener(new OnTouchListener() {

            	public boolean onTouch(View v, MotionEvent event) {
            		if (((TTFEditText) v).getCompoundDrawables()[2] != null) 
            		{
            			if (event.getAction() == MotionEvent.ACTION_UP) {
            				// The tap counts only inside an icon-wide strip just left of the right
            				// padding; e.g. width 300, padding 10 and icon 24 means x above 266.
            				if (event.getX() > v.getWidth()
            						- ((TTFEditText) v).getPaddingRight()
            						- deleteIcon.getIntrinsicWidth()) {
            					
            					((TTFEditText) v).setText("");
            					((TTFEditText) v).setCompoundDrawables(null, null, null,
            							null);
            					
            				}
            			}
            		}
            		// Returning false leaves the event to EditText, so focus and cursor placement
            		// still happen after a clear.
            		return false;
            	}
            });
    	}
        
        limit_text_paint = new Paint();
        limit_text_paint.setColor(Color.GRAY);
        limit_text_paint
                        .setTextSize(CommonBase.DisplayPixel(10));

        maximum_text_size = UNLIMITED;

        current_text_size = 0;

        if (attrs != null)
        {
                // Reads the standard android:maxLength attribute; EditText applies its own length
                // filter from it, so only the number is kept here for the counter.
                maximum_text_size = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                                "maxLength", UNLIMITED);
        }

        super.addTextChangedListener(new TextWatcher()
        {

                public void afterTextChanged(Editable s)
                {
                        if (maximum_text_size != UNLIMITED)
                        {
                                current_text_size = getText().toString().length();
                        }
                        // Redraws after every edit so the counter follows the text.
                        invalidate();
                }

                public void beforeTextChanged(CharSequence s, int start,
                                int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start,
                                int before, int count)
                {
                	 // Shows the clear icon only when the text is non-empty.
                	 setCompoundDrawables(null, null,
                             getText().toString().equals("") ? null : deleteIcon, null);
                	
                }
        });
}

@Override
protected void onDraw(Canvas canvas)
{
        super.onDraw(canvas);
        if (maximum_text_size != UNLIMITED)
        {
                String text = String.valueOf(current_text_size) + "/"
                                + String.valueOf(maximum_text_size);

                // An empty field draws nothing, e.g. 0 characters with a limit of 140 shows no
                // "0/140".
                if (current_text_size > 0)
                {
                        canvas.drawText(text, getLimitIndicatorX(text),
                                        getLimitIndicatorY(text), limit_text_paint);
                }
        }
}

public void setMaxTextSize(int size)
{
        maximum_text_size = size;
        if (size == UNLIMITED)
        {
                // An empty filter array removes every input filter, not just a length filter.
                this.setFilters(new InputFilter[] {});
        }
        else
        {
                // Replaces any existing filters with a single length filter, then refreshes the
                // cached length because changing filters does not fire the TextWatcher.
                this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                                size) });
                current_text_size = getText().toString().length();
                invalidate();
        }
}

public void removeTextSizeLimit()
{
        setMaxTextSize(UNLIMITED);
}

protected float getLimitIndicatorX(String text)
{
        float[] widths = new float[text.length()];

        limit_text_paint.getTextWidths(text, widths);

        float text_width = 0;
        for (float w : widths)
                text_width += w;

        // Right-aligns the counter; adding scrollX keeps it at the visible right edge after
        // horizontal scrolling, e.g. width 300, scroll 0, text 30 wide and a 10 px margin gives x
        // 260.
        return this.getWidth() + getScrollX() - text_width
                        - CommonBase.DisplayPixel(DEFAULT_X_MARGIN);
}

protected float getLimitIndicatorY(String text)
{
        // This is the text baseline, so the margin is measured from the visible top to the bottom
        // of the digits.
        return CommonBase.DisplayPixel(DEFAULT_Y_MARGIN) + getScrollY();
}


@Override
public void setTypeface (Typeface tf) 
{
	super.setTypeface(tf);
}

/**
 * Java runs this initializer after the EditText constructor and before the rest of the TTFEditText
 * constructor body, so it is already set when initComponents uses it.
 */
final Drawable deleteIcon = this.getResources().getDrawable(
        R.drawable.delete_text_g);

}
