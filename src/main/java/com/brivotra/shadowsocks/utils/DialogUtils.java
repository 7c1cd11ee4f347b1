/*
 * Shows and hides a simple loading dialog; show returns the dialog that dismiss later takes.
 */
package com.brivotra.shadowsocks.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog of the screens.
 */
public class DialogUtils {

    @SuppressWarnings("deprecation")
    public static Dialog show(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // Outside taps never close it, even when cancelable lets the back key do so.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void dismiss(Dialog dialog) {
        // A null or already hidden dialog is ignored, so dismiss can safely be called twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
