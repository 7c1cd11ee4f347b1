/*
 * Scans a QR code with the camera and uses it to approve a login. onCreate asks for the camera
 * permission on Android 6.0 and later. onResume starts the camera only when the permission is
 * held, and onRequestPermissionsResult starts it after a grant or closes the screen after a
 * refusal. A non-empty decoded text goes to fetchQrInfo, whose QrLoginCallback shows a
 * confirmation dialog; confirming calls confirmLogin, and each of its replies closes the activity.
 */
package com.belmemex.mobile.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.google.zxing.Result;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRScannerActivity extends BaseForNormalActivity implements ZXingScannerView.ResultHandler {

    /**
     * Request code matched in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 11;
    private ZXingScannerView scannerView;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkCameraPermission() {
        // When the permission is missing this starts the system prompt and returns false; the
        // answer arrives later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //no Permission.
            //request permission.
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * Below Android 6.0 the permission is granted at install time, so only newer versions query
     * it.
     */
    private boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prompt is raised before the layout is set. The scanner view is still found below, so
        // onResume can use it whether or not the answer has come.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkCameraPermission();
        }
        setContentView(R.layout.activity_scan);
        scannerView = findViewById(R.id.zxing);
    }


    public static void start(Context context) {
        if (context == null) return;
        context.startActivity(new Intent(context, QRScannerActivity.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume opens it again.
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                // An empty result means the request was cancelled.
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // onResume left the camera off while the permission was missing.
                    if (resumed) {
                        scannerView.startCamera();
                    }
                } else {
                    // A refusal leaves nothing to scan with, so the screen closes.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set on every resume, before startCamera, so decoded results reach
        // handleResult.
        scannerView.setResultHandler(this);
        // Without the permission the camera can't open; it starts once the user grants it.
        if (hasCameraPermission()) {
            scannerView.startCamera();
        }
    }


    /**
     * Where a scan arrives: ZXingScannerView decodes the camera's preview frames and hands the
     * result to this handler on the main thread.
     */
    @Override
    public void handleResult(Result result) {
        LogUtils.i(result.getText());
        LogUtils.d(String.valueOf(result.getBarcodeFormat()));
        String qrContent = result.getText();
        if (TextUtils.isEmpty(qrContent)) {
            // Nothing readable: keep scanning.
            scannerView.resumeCameraPreview(this);
            return;
        }
        // Unlike the empty case above, resumeCameraPreview is not called on this path; the reply
        // either shows the confirm dialog or closes the activity.
        ApiRequests.fetchQrInfo(qrContent, new QrLoginCallback(this, qrContent));
    }

    /**
     * Called from the dialog's confirm button. It sends the same QR text back and closes the
     * screen on either reply, toasting the error message when there is one.
     */
    final void confirmLogin(final String qrContent) {
        ApiRequests.confirmQrLogin(qrContent, new ApiCallbacks.ApiCallback<RspBase>() {
            @Override
            public void onError(ApiError error) {
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(QRScannerActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                }
                finish();
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                finish();
            }
        });
    }
}
