/*
 * Provides the same loading-dialog, analytics and pending-purchase handling as BaseActivity, built
 * on FragmentActivity. It also adds an EventBus registration that lasts from onCreate to
 * onDestroy.
 */
package com.brivotra.shadowsocks.ui.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.brivotra.shadowsocks.api.ApiCallback;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.billing.Purchase;
import com.brivotra.shadowsocks.entity.ReqClaimCharge;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspClaimCharge;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.utils.DialogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseForFusionActivity extends FragmentActivity {
    private Dialog progressDialog;
    private boolean destroyedFlag = false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isDestroyedCompat() {
        return super.isDestroyed();
    }

    /**
     * Any dialog already shown is dismissed first, so progressDialog refers to only one.
     */
    public void showLoading(int resId, boolean cancelable) {
        DialogUtils.dismiss(progressDialog);
        progressDialog = DialogUtils.show(this, getString(resId), cancelable);
    }


    /**
     * Below Jelly Bean MR1, the flag set in onDestroy, or a finishing state, answers in place of
     * the platform method.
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
        // The flag and dialog are handled before super. Unregistering matches the register in
        // onCreate, so the bus keeps no reference to a destroyed activity.
        destroyedFlag = true;
        dismissLoading();
        EventBus.getDefault().unregister(this);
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
        // Retried on each resume until the server reports the charge paid. Failures are dropped,
        // and the next resume tries again.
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


    public void dismissLoading() {
        DialogUtils.dismiss(progressDialog);
    }

    /**
     * After destruction a new dialog would have no window to attach to, so the call is ignored.
     */
    public void showLoading(String message, boolean cancelable) {
        if (isDestroyed()) {
            return;
        }
        DialogUtils.dismiss(progressDialog);
        progressDialog = DialogUtils.show(this, message, cancelable);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy ties the subscription to the activity's
        // lifetime.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object event) {

    }
}
