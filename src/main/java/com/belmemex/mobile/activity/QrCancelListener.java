/*
 * Closes the scanner activity when the login dialog is cancelled, reaching the activity through
 * the QrLoginCallback that built the dialog.
 */
package com.belmemex.mobile.activity;

import android.content.DialogInterface;

class QrCancelListener implements DialogInterface.OnCancelListener {

    final QrLoginCallback callback;

    QrCancelListener(QrLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        callback.activity.finish();
    }
}
