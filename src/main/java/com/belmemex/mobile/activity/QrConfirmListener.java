/*
 * Handles the login dialog's confirm button by passing the scanned text held in QrLoginCallback to
 * the activity's confirmLogin.
 */
package com.belmemex.mobile.activity;

import android.content.DialogInterface;

class QrConfirmListener implements DialogInterface.OnClickListener {

    final QrLoginCallback callback;

    QrConfirmListener(QrLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        callback.activity.confirmLogin(callback.qrContent);
    }
}
