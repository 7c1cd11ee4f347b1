/*
 * Shows a full-screen splash, then starts ProMainActivity and finishes; the start is skipped if
 * the launching intent sets needStartMain to false. The jump waits for privacy agreement, asked in
 * a dialog until it is stored, then for the permission check, then for 2000 ms. On the first
 * launch it also reads the Play install referrer and stores an ad id taken from it. Back and home
 * presses are swallowed while it shows.
 */
package com.belmemex.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.activity.BaseForNormalActivity;
import com.belmemex.mobile.service.ServiceManager;
import com.belmemex.mobile.widget.PrivacyDialog;
import com.belmemex.pro.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belmemex.mobile.helper.PermissionHelper;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public class SplashActivity extends BaseForNormalActivity implements PrivacyDialog.AgreeListener {

    /**
     * Intent extra that defaults to true; false makes the splash finish without starting the main
     * screen.
     */
    private static final String EXTRA_NEED_START_MAIN = "needStartMain";
    private PrivacyDialog privacyDialog;
    InstallReferrerClient referrerClient;
    private boolean startMainOnJump = true;
    boolean firstOpen = false;

    /**
     * Finishes the splash in either case; ProMainActivity starts only when startMainOnJump is set.
     */
    private void jumpToMain() {
        LogUtils.i("jump!!!");

        if (startMainOnJump) {
            startActivity(new Intent(this, ProMainActivity.class));
        }

        finish();
    }

    /**
     * Every path to the main screen goes through this 2000 ms delay on mainHandler.
     */
    private void delayJump() {
        LogUtils.i("delayJump!!!!");
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                jumpToMain();
            }
        }, 2000);
    }

    /**
     * When checkPermissions returns false, the jump comes only from onRequestPermissionsResult
     * with REQUEST_CODE_PERMISSION.
     */
    private void checkPermissionsAndJump() {
        if (PermissionHelper.checkPermissions(SplashActivity.this)) {
            delayJump();
        }
    }

    /**
     * Runs only on the first launch. A stored id requires the OK response and a referrer that
     * starts with "AdInstallReferrer".
     */
    private void startReferrerCheck() {
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int code) {
                switch (code) {

                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        LogUtils.i(SplashActivity.this, "InstallReferrerResponse.OK");
                        // Connection established.
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (response != null) {
                            String referrer = response.getInstallReferrer();
                            // Expects the form "AdInstallReferrer=<id>". The id is the text after
                            // the first '=' and before any next '='; with none, nothing is kept.
                            if (!TextUtils.isEmpty(referrer) && referrer.startsWith("AdInstallReferrer")) {
                                String[] parts = referrer.split("=");
                                String id = parts.length > 1 ? parts[1] : "";
                                if (!TextUtils.isEmpty(id)) {
                                    PrefsUtil.putValue(SplashActivity.this, "AdInstallReferrer", id);
                                    LogUtils.i("AdInstallReferrer : " + id);
                                }
                            }
                        }
                        if (referrerClient != null) {
                            referrerClient.endConnection();
                        }
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        LogUtils.i(SplashActivity.this, "InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        LogUtils.i(SplashActivity.this, "InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        break;

                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                LogUtils.i(SplashActivity.this, "onInstallReferrerServiceDisconnected");
            }
        });
    }

    @Override
    public void onAgree() {
        LogUtils.i("agree");
        // Storing the agreement means later launches skip the dialog and go straight to the
        // permission check.
        PrefsUtil.putValue(this, "isAgreePrivacy", true);
        checkPermissionsAndJump();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat and later the navigation bar is made translucent before the layout is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_splash);
        setFullscreenUi(this);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        LogUtils.e("alex start ....................");
        // Read before any jump is scheduled, because jumpToMain decides from it.
        startMainOnJump = getIntent().getBooleanExtra(EXTRA_NEED_START_MAIN, true);

        ServiceManager.getInstance().init();

        // check firstOpen
        firstOpen = (boolean) PrefsUtil.getValue(this, "isFirstOpen", true);
        // The flag is cleared before the referrer check starts, so the referrer is queried on the
        // first launch only, even if that query fails.
        if (firstOpen) {
            PrefsUtil.putValue(this, "isFirstOpen", false);
            startReferrerCheck();
        }

        boolean isAgreePrivacy = (boolean) PrefsUtil.getValue(this, "isAgreePrivacy", false);

        if (!isAgreePrivacy) {
            privacyDialog = new PrivacyDialog(this);
            privacyDialog.setAgreeListener(this);
            privacyDialog.show();
        } else {
            checkPermissionsAndJump();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed and its listener detached, so a late agreement can't
        // act on a destroyed activity.
        if (privacyDialog != null) {
            if (privacyDialog.isShowing()) {
                privacyDialog.dismiss();
                privacyDialog.setAgreeListener(null);

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back and home, so the splash can't be left that way.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any result for this request code schedules the jump, whatever the grant results are.
        if (requestCode == PermissionHelper.REQUEST_CODE_PERMISSION) {
            LogUtils.i("onRequestPermissionsResult");
            delayJump();
        }
    }

    /**
     * On KitKat and later, hides the navigation bar in sticky immersive mode. Between Honeycomb
     * (exclusive) and KitKat it passes View.GONE as the visibility flags, and on older versions it
     * does nothing.
     */
    public static void setFullscreenUi(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = ((Activity) context).getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = ((Activity) context).getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
