/*
 * Main screen variant. When a response carries the membership-expired code and the app is not in
 * offline mode, it shows a dialog that opens the member center instead of the error toast. It also
 * runs app initialization after the base setup, refreshes or refetches account info when the side
 * menu closes, and keeps the task alive on back.
 */
package com.belmemex.pro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belmemex.mobile.activity.BaseMainActivity;
import com.belmemex.pro.R;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.DialogUtils2;

public class ProMainActivity extends BaseMainActivity {
    @Override
    protected void handleConnectResult(ApiError error) {
    }

    @Override
    protected boolean shouldShowErrorToast(int rspCode) {
        // an expired membership offers the member center instead of the error toast
        if (rspCode == ApiRequests.membershipExpiredCode && !BaseApp.offlineMode) {
            showExpiredDialog();
            return false;
        }
        return true;
    }

    private void checkNetAfterConnected() {
    }

    private void showUpdateDialog(String error) {
    }

    /**
     * The dialog's single button opens MemberCenterActivity.
     */
    private void showExpiredDialog() {
        DialogUtils2.showSingleButtonDialog(ProMainActivity.this,
                getString(R.string.expired), getString(R.string.sure),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        MemberCenterActivity.start(ProMainActivity.this);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.belmemex.pro.util.AppInitializer.init(this);
    }

    /**
     * An account cache that is missing or has no nick triggers checkMisInfo; otherwise the header
     * is redrawn from the cache.
     */
    @Override
    protected void onMenuClosed() {
        RspMisInfo cache = RspBase.getCache(RspMisInfo.class);
        if (cache == null || TextUtils.isEmpty(cache.nick)) {
            checkMisInfo();
        } else {
            refreshUserInfo();
        }
    }

    /**
     * Back closes an open left drawer first; otherwise the task moves to the background instead of
     * this activity finishing.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            moveTaskToBack(true);
        }
    }
}
