package com.belmemex.mobile.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.r;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.BaseForNormalActivity;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.GoodsInfo;
import com.brivotra.shadowsocks.entity.ReqPlay;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspPlay;
import com.brivotra.shadowsocks.entity.purchase.PurchaseCache;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.model.NetworkState;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.AnalyticsUtils;
import com.brivotra.shadowsocks.utils.DialogUtils2;
import com.brivotra.shadowsocks.utils.PrefsUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Starts purchases and restores through the billing helper and confirms each one with the server
 * through ApiRequests.play. Every server callback checks the activity for null before it touches
 * the UI.
 */
public class GooglePurchaseHelper implements ActivityHelper {

    private BaseForNormalActivity activity;
    private GoodsInfo goodsInfo;
    private PlayResultListener listener;
    private String orderNo;
    private String payToken;
    /**
     * Counts server confirmation attempts. onCheckFailed retries while it is 3 or less, so one
     * onEvent makes at most four requests. It is only incremented in this class, so the count
     * carries over between onEvent calls.
     */
    private int checkCount = 0;
    private GoogleBillingUtil billingUtil;

    public GooglePurchaseHelper(BaseForNormalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        billingUtil.onActivityCreated(activity);
    }

    @Override
    public void onDestroy() {
        billingUtil = GoogleBillingUtil.getInstance().build(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        billingUtil.onAttach(activity);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onEvent(String orderNo, String payToken) {
        // The pair is stored before checkOrder runs because checkOrder and its retries read these
        // fields, not arguments.
        this.orderNo = orderNo;
        this.payToken = payToken;
        checkOrder();
    }

    /**
     * Confirms one purchase with the server as a restore. When silent is true it shows no loading
     * text and no toasts. On success it hands a new NetworkState to the default EventBus.
     */
    private void restoreOrder(String orderNo, String payToken, final boolean silent) {
        if (activity != null && !silent) {
            activity.showLoadingText(activity.getString(R.string.check_result), false);
        }
        // A stored install referrer is sent along with the order. An empty value selects the
        // two-argument request.
        String installMedia = (String) PrefsUtil.getValue(activity, "AdInstallReferrer", "");
        ReqPlay req;
        if (TextUtils.isEmpty(installMedia)) {
            req = new ReqPlay(orderNo, payToken);
        } else {
            req = new ReqPlay(orderNo, payToken, installMedia);
        }
        ApiRequests.play(req, new ApiCallbacks.ApiCallback<RspPlay>() {
            @Override
            public void onError(ApiError error) {
                if (null == activity) return;
                activity.dismissLoading();

                if (!silent && error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(activity, error.getMessage());
                }
            }

            @Override
            public void onSuccess(RspPlay response) {
                if (null == activity) return;
                activity.dismissLoading();
                if (!silent) {
                    ToastUtils.show(activity, activity.getString(R.string.restore_success));
                }
                EventBus.getDefault().post(new NetworkState());
            }
        });
    }

    /**
     * Restore entry point. Cached purchases are replayed first, then billing results whose e()
     * equals the current account id. Each replay is its own asynchronous request, so several
     * loading and dismiss calls may interleave.
     */
    @Override
    public void onToggle(boolean silent) {
        LogUtils.i("restore");
        boolean hasOrder = false;
        final List<PurchaseCache> purchaseCaches = (List<PurchaseCache>) PrefsUtil.getObject(activity, "PurchaseCache");
        if (!CollectionUtils.isEmpty(purchaseCaches)) {
            for (PurchaseCache cache : purchaseCaches) {
                restoreOrderSilently(cache.getOriginalJson(), cache.getSignature(), silent);
            }
            // A non-empty cache counts as found even if every replay later fails on the server.
            hasOrder = true;
        }
        List<r> subResult = billingUtil.querySubsPurchases(activity);
        String currentUid = AppUtils.getAccountId();
        if (!CollectionUtils.isEmpty(subResult)) {
            for (r purchase : subResult) {
                // Purchases whose e() differs from the current account id are skipped, so another
                // account's purchases on the same device are not restored.
                if (purchase.e().equals(currentUid)) {
                    restoreOrder(purchase.d(), purchase.k(), silent);
                    hasOrder = true;
                }
            }
        }
        List<r> inAppResult = billingUtil.queryInAppPurchases(activity);
        if (!CollectionUtils.isEmpty(inAppResult)) {
            for (r purchase : inAppResult) {
                if (purchase.e().equals(currentUid)) {
                    restoreOrder(purchase.d(), purchase.k(), silent);
                    hasOrder = true;
                }
            }
        }
        // The "nothing to restore" toast only appears when the call is not silent and no cache
        // entry and no matching purchase was found.
        if (!silent && !hasOrder) {
            ToastUtils.show(activity, activity.getString(R.string.no_restore_order));
        }
    }

    @Override
    public void onPlayResultListener(PlayResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPermissionsResult(@Nullable String[] permissions, @Nullable String[] grantResults) {
        // Both arrays are SKU lists, not permission data. They go unchanged to
        // GoogleBillingUtil.setSkus.
        LogUtils.i("inAppSKUS " + permissions.length + " | setSkus = " + grantResults.length);
        GoogleBillingUtil.setSkus(permissions, grantResults);
    }

    @Override
    public void onRequestCode(int requestCode) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Without a cached RspMisInfo, status stays 0 and userId stays "", so a subscription goes
     * straight to purchase.
     */
    @Override
    public void onGoodsSelected(final GoodsInfo googleInfo) {
        this.goodsInfo = googleInfo;
        int status = 0;
        String userId = "";
        RspMisInfo rspMisInfo = (RspMisInfo) RspBase.getCache(RspMisInfo.class);
        if (rspMisInfo != null) {
            status = rspMisInfo.getGoogle_subscription_status();
            userId = String.valueOf(rspMisInfo.user_id);
        }

        // Any type other than "subscription" is bought as an in-app product.
        if (!googleInfo.getType().equals("subscription")) {
            if (activity != null)
                billingUtil.purchaseInApp(activity, googleInfo.google_product_id, userId);
        } else {
            List<r> subResult = billingUtil.querySubsPurchases(activity);
            if (CollectionUtils.isEmpty(subResult)) {//判断本地是否是有订阅Google返回订单
                // The server reports a subscription that this device's billing query does not
                // show. Instead of buying again, the user gets a dialog that syncs orders.
                if (status > 0) {
                    if (null == activity) return;
                    DialogUtils2.showDialog(activity, activity.getString(R.string.subscription_txt1), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            ApiRequests.syncOrder(null);//同步一下订单
                        }
                    });
                } else {
                    if (activity != null)
                        billingUtil.purchaseSubs(activity, googleInfo.getGoogle_product_id(), userId, "", "");
                }
            } else {//有申请订阅或者恢复 订阅的历史订阅项
                if (activity == null)
                    return;
                // If several subscriptions match the account, the last one wins. Its f().get(0)
                // and i() go to purchaseSubs. With no match, empty strings are passed instead.
                r orderBackUp = null;
                for (r sub : subResult) {
                    if (sub.e().equals(AppUtils.getAccountId())) {
                        orderBackUp = sub;
                    }
                }
                if (orderBackUp == null) {
                    billingUtil.purchaseSubs(activity, googleInfo.getGoogle_product_id(), userId, "", "");
                } else {
                    billingUtil.purchaseSubs(activity, googleInfo.getGoogle_product_id(), userId, orderBackUp.f().get(0), orderBackUp.i());
                }
            }

        }
    }

    /**
     * Each call counts one attempt. On failure with a non-empty message, onCheckFailed decides
     * whether to retry. A failure without a message ends the attempts and does not notify the
     * listener.
     */
    private void checkOrder() {
        checkCount++;
        if (activity != null)
            activity.showLoadingText(activity.getString(R.string.check_result), false);
        String installMedia = (String) PrefsUtil.getValue(activity, "AdInstallReferrer", "");
        ReqPlay req;
        if (TextUtils.isEmpty(installMedia)) {
            req = new ReqPlay(orderNo, payToken);
        } else {
            req = new ReqPlay(orderNo, payToken, installMedia);
        }
        ApiRequests.play(req, new ApiCallbacks.ApiCallback<RspPlay>() {
            @Override
            public void onError(ApiError error) {
                if (null != activity)
                    activity.dismissLoading();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    onCheckFailed(error.getMessage());
                }
            }

            @Override
            public void onSuccess(RspPlay response) {
                if (null == activity) return;
                activity.dismissLoading();
                reportPaySuccess(response);
                if (listener != null) {
                    listener.onPlayResult(1, response);
                }
                // Cached purchases whose original JSON contains the returned channel transaction
                // id are dropped so they are not replayed by a restore.
                List<PurchaseCache> purchaseCaches = (List<PurchaseCache>) PrefsUtil.getObject(activity, "PurchaseCache");
                if (!CollectionUtils.isEmpty(purchaseCaches)) {
                    Iterator<PurchaseCache> iterator = purchaseCaches.iterator();
                    while (iterator.hasNext()) {
                        PurchaseCache cache = iterator.next();
                        // An empty id would match every entry through contains, so it removes
                        // nothing instead.
                        if (TextUtils.isEmpty(response.getChannel_transaction_id())) continue;
                        if (cache.getOriginalJson().contains(response.getChannel_transaction_id())) {
                            iterator.remove();
                        }
                    }
                    PrefsUtil.putObject(activity, "PurchaseCache", purchaseCaches);
                }

            }
        });

    }

    /**
     * Same request as restoreOrder, but for a cached purchase, passing its original JSON and
     * signature. On success it also syncs orders and prunes the cache.
     */
    private void restoreOrderSilently(String order, String order2, final boolean silent) {
        if (activity != null && !silent) {
            activity.showLoadingText(activity.getString(R.string.check_result), false);
        }
        String installMedia = (String) PrefsUtil.getValue(activity, "AdInstallReferrer", "");
        ReqPlay req;
        if (TextUtils.isEmpty(installMedia)) {
            req = new ReqPlay(order, order2);
        } else {
            req = new ReqPlay(order, order2, installMedia);
        }
        ApiRequests.play(req, new ApiCallbacks.ApiCallback<RspPlay>() {
            @Override
            public void onError(ApiError error) {
                if (null == activity) return;
                activity.dismissLoading();
                // Code 40031 carries a JSON message with channel_transaction_id. The matching
                // cached purchase is dropped so it is not sent again. Only the last matching index
                // is removed.
                if (null != error && error.getCode() == 40031) {
                    String channelTransanction = (String) JSON.parseObject(error.getMessage()).get("channel_transaction_id");
                    List<PurchaseCache> purchaseCaches = (List<PurchaseCache>) PrefsUtil.getObject(activity, "PurchaseCache");
                    if (!CollectionUtils.isEmpty(purchaseCaches)) {
                        int remove = -1;
                        for (int i = 0; i < purchaseCaches.size(); i++) {
                            if (TextUtils.isEmpty(channelTransanction)) continue;
                            if (purchaseCaches.get(i).getOriginalJson().contains(channelTransanction)) {
                                remove = i;
                            }
                        }
                        if (remove >= 0) {
                            purchaseCaches.remove(remove);
                        }
                        PrefsUtil.putObject(activity, "PurchaseCache", purchaseCaches);
                    }
                }
            }

            @Override
            public void onSuccess(RspPlay response) {
                if (null == activity) return;
                activity.dismissLoading();
                ApiRequests.syncOrder(null);
                AnalyticsUtils.logEvent(activity, "RestoreSuccess google");
                List<PurchaseCache> purchaseCaches = (List<PurchaseCache>) PrefsUtil.getObject(activity, "PurchaseCache");
                if (!CollectionUtils.isEmpty(purchaseCaches)) {
                    Iterator<PurchaseCache> iterator = purchaseCaches.iterator();
                    while (iterator.hasNext()) {
                        PurchaseCache cache = iterator.next();
                        if (TextUtils.isEmpty(response.getChannel_transaction_id())) continue;
                        if (cache.getOriginalJson().contains(response.getChannel_transaction_id())) {
                            iterator.remove();
                        }
                    }
                    PrefsUtil.putObject(activity, "PurchaseCache", purchaseCaches);
                }
            }
        });

    }

    private void onCheckFailed(String error) {
        // checkCount starts at 0, so requests 1 to 4 are made. After the fourth failure the
        // listener gets state 2 with a null response.
        if (checkCount > 3) {
            if (activity != null)
                AnalyticsUtils.logEvent(activity, "Failed: " + error);
            if (listener != null) {
                listener.onPlayResult(2, null);
            }
            return;
        }
        checkOrder();
    }

    private void reportPaySuccess(RspPlay play) {
        if (activity == null) return;
        AnalyticsUtils.logEvent(activity, "PatchSuccess google");
        if (play != null && goodsInfo != null) {
            // The price is divided by 100.0 and then truncated, so 1999 gives 19.99, logged as 19.
            AnalyticsUtils.logPurchase(activity, goodsInfo.id, play.user_id, (int) (goodsInfo.present_price / 100.0), BaseApp.mediaSource);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "pay_check_charge_success");
        AnalyticsManager.getInstance().logEvent(activity, "sponsor_result", params);
    }
}
