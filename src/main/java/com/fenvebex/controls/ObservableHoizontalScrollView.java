/*
 * Extends HorizontalScrollView and passes each scroll offset change on to one optional listener,
 * together with the view itself so a listener can tell several views apart.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports every scroll change to its ScrollViewListener.
 */
public class ObservableHoizontalScrollView extends HorizontalScrollView
{
    public interface ScrollViewListener
    {
        void onScrollChanged(ObservableHoizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener _ScrollViewListener = null;

    /**
     * This is the only constructor, and it takes an AttributeSet, so creating the view in code
     * needs an attrs argument.
     */
    public ObservableHoizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener)
    {
        _ScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        // The base class handles the change first, so the listener sees a scroll view whose state
        // is already updated.
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, scrolling works as in a plain HorizontalScrollView.
        if (_ScrollViewListener != null)
        {
            _ScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
