/*
 * Sets a view's background to the theme's selectable ripple background, using the borderless
 * variant on Lollipop and newer and the bounded one before that.
 */
package com.belmemex.mobile.util;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

public class RippleUtils {

    /**
     * 为View 设置android里自带的背景水波纹效果
     */
    public static void applyRippleBackground(View view) {
        if (view == null) {
            return;
        }
        Drawable drawable;

        TypedValue themeTypeValue = new TypedValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, themeTypeValue, true);

            int[] attr = { android.R.attr.selectableItemBackgroundBorderless };

            // The attribute resolved to a resource id is read back as a Drawable through a styled
            // TypedArray, which is recycled right after reading.
            TypedArray a = view.getContext().getTheme().obtainStyledAttributes(themeTypeValue.resourceId, attr);
            drawable = a.getDrawable(0);
            a.recycle();
        } else {
            view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, themeTypeValue, true);

            int[] attr = { android.R.attr.selectableItemBackground };

            TypedArray a = view.getContext().getTheme().obtainStyledAttributes(themeTypeValue.resourceId, attr);
            drawable = a.getDrawable(0);
            a.recycle();

        }

        // If the theme yields no drawable, the view keeps its existing background.
        if (drawable != null) {
            view.setBackground(drawable);
        }

    }
}
