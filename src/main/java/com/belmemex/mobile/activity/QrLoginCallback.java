/*
 * Receives the server's reply about a scanned QR code and holds the activity and the scanned text
 * for the two dialog listeners it creates. An error toasts its message and closes the scanner. A
 * success asks the user to approve the login in a dialog that names the device from the reply.
 */
package com.belmemex.mobile.activity;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.RspInitQR;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;

class QrLoginCallback extends ApiCallbacks.ApiCallback<RspInitQR> {

    final QRScannerActivity activity;
    final String qrContent;

    QrLoginCallback(QRScannerActivity activity, String qrContent) {
        this.activity = activity;
        this.qrContent = qrContent;
    }

    @Override
    public void onError(ApiError error) {
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            ToastUtils.show(activity, error.getMessage(), Toast.LENGTH_SHORT);
        }
        activity.finish();
    }

    @Override
    public void onSuccess(RspInitQR rspInitQR) {
        // Any exception from building or showing the dialog is printed and swallowed, and the
        // activity stays open in that case.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.qr_login_title)
                    .setMessage(activity.getString(R.string.qr_login_message, rspInitQR.device))
                    .setOnCancelListener(new QrCancelListener(this))
                    .setPositiveButton(R.string.confirm, new QrConfirmListener(this))
                    .create()
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
