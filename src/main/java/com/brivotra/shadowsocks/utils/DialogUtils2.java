/*
 * Builds material-dialogs dialogs through one private builder that sets the content, the cancel
 * rules and an optional title. The public methods add buttons and callbacks, show the dialog at
 * once, and return it so the caller can dismiss it. The shorter showDialog and
 * showSingleButtonDialog are presets of the seven-argument showDialog: the first is a confirm
 * dialog that can be freely dismissed, the second closes only through its button.
 */
package com.brivotra.shadowsocks.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivotra.shadowsocks.R;

/**
 * The question and notice dialogs of the screens (material-dialogs).
 */
public class DialogUtils2 {

    /**
     * Two buttons, each with its own optional callback.
     */
    public static MaterialDialog showTipsDialog(Context context, String title, String content, boolean cancelable,
                                                boolean canceledOnTouchOutside, String positive, String negative,
                                                MaterialDialog.SingleButtonCallback onPositive,
                                                MaterialDialog.SingleButtonCallback onNegative) {
        MaterialDialog.Builder builder = builder(context, title, content, cancelable, canceledOnTouchOutside)
                .positiveText(positive)
                .negativeText(negative);
        // With a null callback the button still shows, but no callback of this code runs on it.
        if (onPositive != null) {
            builder.onPositive(onPositive);
        }
        if (onNegative != null) {
            builder.onNegative(onNegative);
        }
        return builder.show();
    }

    public static MaterialDialog showDialog(Activity activity, String title, String content, boolean cancelable,
                                            boolean canceledOnTouchOutside, String positive,
                                            MaterialDialog.SingleButtonCallback onPositive) {
        MaterialDialog.Builder builder = builder(activity, title, content, cancelable, canceledOnTouchOutside)
                .positiveText(positive);
        if (onPositive != null) {
            builder.onPositive(onPositive);
        }
        return builder.show();
    }

    public static MaterialDialog showDialog(Activity activity, String content, MaterialDialog.SingleButtonCallback onPositive) {
        // The empty title means no title; the button text comes from the sure string resource.
        return showDialog(activity, "", content, true, true, activity.getString(R.string.sure), onPositive);
    }

    /**
     * One button and no way around it: back and outside taps don't close it.
     */
    public static MaterialDialog showSingleButtonDialog(Activity activity, String content, String button,
                                                        MaterialDialog.SingleButtonCallback onPositive) {
        return showDialog(activity, "", content, false, false, button, onPositive);
    }

    private static MaterialDialog.Builder builder(Context context, String title, String content, boolean cancelable,
                                                  boolean canceledOnTouchOutside) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(content)
                .cancelable(cancelable)
                .canceledOnTouchOutside(canceledOnTouchOutside);
        // A null or empty title skips the title, which is why the presets pass an empty string to
        // leave it out.
        if (!TextUtils.isEmpty(title)) {
            builder.title(title);
        }
        return builder;
    }
}
