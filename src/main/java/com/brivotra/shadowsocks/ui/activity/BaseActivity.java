/*
 * Base activity that keeps at most one progress dialog and reports analytics sessions around pause
 * and resume. On every resume it retries claiming a pending purchase with the server and clears
 * that purchase once the server reports it paid.
 */
package com.brivotra.shadowsocks.ui.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.brivotra.shadowsocks.api.ApiCallback;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.billing.Purchase;
import com.brivotra.shadowsocks.entity.ReqClaimCharge;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspClaimCharge;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.utils.DialogUtils;

public class BaseActivity extends AppCompatActivity {
    private Dialog progressDialog;
    private boolean destroyedFlag = false;

    /**
     * The annotation limits this to Jelly Bean MR1 and later, where Activity.isDestroyed exists.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isDestroyedCompat() {
        return super.isDestroyed();
    }

    /**
     * The previous dialog is dismissed first, so progressDialog only ever refers to one dialog.
     */
    protected void showLoading(int resId, boolean cancelable) {
        DialogUtils.dismiss(progressDialog);
        progressDialog = DialogUtils.show(this, getString(resId), cancelable);
    }

    /**
     * Older versions lack the platform method, so destroyedFlag (set in onDestroy) or a finishing
     * state stands in.
     */
    @Override
    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyedCompat();
        } else {
            return destroyedFlag || super.isFinishing();
        }
    }


    @Override
    protected void onDestroy() {
        // The flag is set and the dialog dismissed before super, so later showLoading(String)
        // calls are refused and no dialog outlives the window.
        destroyedFlag = true;
        dismissLoading();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.getInstance().endSession(this);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().startSession(this);
        // This runs on every resume while a purchase is pending, so a claim that failed or was cut
        // off is tried again. A failure is ignored and waits for the next resume. Only a response
        // whose charge is paid clears the pending purchase and its cache.
        if (Purchase.purchasePanding != null) {
            ApiManager
                    .getInstance()
                    .getRxService()
                    .claimCharge(Purchase.purchasePanding.chargeId,
                            new ReqClaimCharge(Purchase.purchasePanding.getOriginalJson(), Purchase.purchasePanding.getSignature()))
                    .enqueue(new ApiCallback<RspClaimCharge>() {
                        @Override
                        public void onFailure(String errorMessage) {

                        }

                        @Override
                        public void onSuccess(RspClaimCharge response) {
                            if (response.charge.paid) {
                                Purchase.purchasePanding = null;
                                RspBase.clear(Purchase.class);
                            }
                        }
                    });
        }
    }

    protected void dismissLoading() {
        DialogUtils.dismiss(progressDialog);
    }

    protected void showLoading(String message, boolean cancelable) {
        if (isDestroyed()) {
            return;
        }
        DialogUtils.dismiss(progressDialog);
        progressDialog = DialogUtils.show(this, message, cancelable);
    }
}
