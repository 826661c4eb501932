/*
 * Keeps a TextView in its focused state by reporting focus at all times and ignoring focus-loss
 * events; the constructors only pass through to TextView.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused so that its marquee keeps scrolling.
 */

public class ScrollingTextView extends TextView {
    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Only a gain of focus reaches TextView; a loss is dropped so its marquee state is never
        // reset.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        // Losing window focus is ignored as well, so switching windows does not stop the
        // scrolling.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
