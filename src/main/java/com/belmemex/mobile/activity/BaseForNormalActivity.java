/*
 * Every screen here extends this base activity. It sets a translucent light status bar, applies
 * the saved app language on Android 8 and later, and keeps the activity registered with the
 * default EventBus from onCreate to onDestroy. Every posted event reaches onMessageEvent, which
 * passes it to the overridable handleEvent and then turns StringValue and TokenHolder events into
 * a single update dialog. Each resume starts an analytics session and retries claiming a pending
 * purchase, and the loading helpers keep one loading dialog at a time.
 */
package com.belmemex.mobile.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsflyer.AppsFlyerLib;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.manager.ActivityStackManager;
import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.api.ApiCallback;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.billing.Purchase;
import com.brivotra.shadowsocks.entity.ReqClaimCharge;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspClaimCharge;
import com.brivotra.shadowsocks.model.StringValue;
import com.brivotra.shadowsocks.model.TokenHolder;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.ConnectManager;
import com.brivotra.shadowsocks.utils.SpUtils;
import com.brivotra.shadowsocks.utils.DialogUtils;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseForNormalActivity extends FragmentActivity {
    private MaterialDialog updateDialog;
    private Dialog loadingDialog;

    /**
     * Set in onDestroy; isDestroyed reads it only below API 17.
     */
    private boolean destroyed = false;
    /**
     * Set before the update dialog is built and cleared when it is confirmed or dismissed, so
     * repeated events do not stack dialogs.
     */
    private boolean updateDialogShowing = false;
    /**
     * True between onResume and onPause, for subclasses to check whether the screen is in front.
     */
    protected boolean resumed = false;

    /**
     * Callbacks posted here are removed in onDestroy, so none run after the activity is gone.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());


    private void showUpdateDialog(String message) {

        // Only the activity on top of the stack shows the dialog, so one event does not open a
        // copy in every activity beneath it.
        if (!ActivityStackManager.getInstance().isTopActivity(this.getClass())){
            return;
        }
        if (updateDialogShowing) {
            return;
        }

        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        updateDialogShowing = true;
        try {
            updateDialog = new MaterialDialog.Builder(this).content(message)
                    .positiveText(getString(R.string.update_confirm)).positiveColor(getResources().getColor(R.color.colorPrimary))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            updateDialogShowing = false;
                        }
                    }).build();
            // The dialog is shown only while the activity is not finishing.
            if (!isFinishing() && updateDialog != null && !updateDialog.isShowing()) {
                updateDialog.show();
            }
            if (updateDialog != null)
                updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateDialogShowing = false;
                    }
                });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isDestroyedCompat() {
        return super.isDestroyed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Below API 26 the base context is used as is. From API 26 it is wrapped with the language
        // stored under app_language, which defaults to zh when none is saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.attachBaseContext(newBase);
        } else {
            String language = (String) PrefsUtil.getValue(newBase, "app_language", "zh");
            super.attachBaseContext(SpUtils.setLocale(newBase, language));
        }
    }

    @Override
    public boolean isDestroyed() {
        // The platform isDestroyed exists from API 17; older versions fall back to the onDestroy
        // flag or isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyedCompat();
        } else {
            return destroyed || super.isFinishing();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        // Registering here covers every subclass, so their @Subscribe methods receive events
        // without registering themselves. onMessageEvent guarantees each subclass has at least one
        // subscriber method.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        dismissLoading();
        // Unregisters before super, so no event is delivered to a destroyed activity.
        EventBus.getDefault().unregister(this);
        mainHandler.removeCallbacksAndMessages(null);

        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Object event) {
        handleEvent(event);

        if (event instanceof StringValue) {
            showUpdateDialog(((StringValue) event).text);
            // A StringValue event also asks ConnectManager to refresh.
            ConnectManager.getInstance().refresh();
        }
        if (event instanceof TokenHolder) {
            showUpdateDialog(((TokenHolder) event).name);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        AnalyticsManager.getInstance().endSession(this);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AnalyticsManager.getInstance().startSession(this);

        // A pending purchase is claimed again on every resume. It is cleared only when the server
        // reports the charge paid, so a failure or an unpaid reply leaves it for the next resume.
        if (Purchase.purchasePanding != null) {
            ApiManager.getInstance().getRxService().claimCharge(Purchase.purchasePanding.chargeId, new
                    ReqClaimCharge
                            (Purchase.purchasePanding.getOriginalJson(),
                                    Purchase.purchasePanding.getSignature())).enqueue(new ApiCallback<RspClaimCharge>() {
                @Override
                public void onSuccess(RspClaimCharge rspClaimCharge) {
                    if (rspClaimCharge != null && rspClaimCharge.charge != null && rspClaimCharge.charge.paid) {
                        Purchase.purchasePanding = null;
                        RspBase.clear(Purchase.class);
                    }
                }

                @Override
                public void onFailure(String errorMsg) {

                }
            });
        }
    }

    public void showLoading() {
        // Dismisses any earlier loading dialog first, so only one is referenced and later
        // dismissed.
        DialogUtils.dismiss(loadingDialog);
        loadingDialog = DialogUtils.show(this, getString(R.string.loading),
                true);
    }

    public void dismissLoading() {
        DialogUtils.dismiss(loadingDialog);
    }

    public void showLoadingMessage(int resourceId, boolean cancelable) {
        DialogUtils.dismiss(loadingDialog);
        loadingDialog = DialogUtils.show(this, getString(resourceId), cancelable);
    }

    public void showLoadingText(String text, boolean cancelable) {
        // Returns without showing when the activity is destroyed.
        if (isDestroyed()) {
            return;
        }
        DialogUtils.dismiss(loadingDialog);
        loadingDialog = DialogUtils.show(this, text, cancelable);
    }

    /**
     * Hook for subclasses, called for every event before the built-in handling; by default it only
     * logs the event's class name.
     */
    protected void handleEvent(Object object) {
        LogUtils.i("onEventBus " + object.getClass().getSimpleName());
    }
}
