/*
 * Makes ViewPager pages move vertically by cancelling the sideways slide with an opposite X shift
 * and shifting Y by position times height, the latest value getOffset returns.
 */
package com.tordevio.core.view.viewpager.autoscroll.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalPageTransformer implements ViewPager.PageTransformer {

    private float offset;

    @Override
    public void transformPage(View view, float position) {
        view.setTranslationX(view.getWidth() * -position);
        offset = position * view.getHeight();
        view.setTranslationY(offset);
    }

    public float getOffset() {
        return offset;
    }
}
