/*
 * A FrameLayout subclass that adds no behaviour of its own; it only passes the three-argument
 * constructor through.
 */
package com.brivotra.shadowsocks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The base of the views that inflate their own content (a background and what lies on it) into
 * themselves; the children are stacked.
 */
public class FlexLayout extends FrameLayout {

    public FlexLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
