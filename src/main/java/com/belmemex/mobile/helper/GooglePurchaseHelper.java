/*
 * Connects one screen's purchases to the Play Billing wrapper and to the app's server.
 * onGoodsSelected starts an in-app or subscription purchase, and storeListener passes the store's
 * outcome to the PlayResultListener. onEvent then confirms the paid order with the server through
 * checkOrder, which onCheckFailed repeats. onToggle restores by sending cached and store purchases
 * to the same play endpoint. The activity and listener fields are shared by every async callback
 * and cleared in onPause, so the callbacks test them first. A "PurchaseCache" list in prefs holds
 * purchases still to be sent; a server answer carrying their channel transaction id removes them.
 */
package com.belmemex.mobile.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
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

import org.json.JSONArray;

public class GooglePurchaseHelper implements ActivityHelper {

    private BaseForNormalActivity activity;
    /**
     * Last product passed to onGoodsSelected. reportPaySuccess reads its id and price, so a
     * confirmation with no earlier selection skips the tracked purchase event.
     */
    private GoodsInfo goodsInfo;
    private PlayResultListener listener;
    /**
     * orderNo and payToken hold the purchase being confirmed; only onEvent sets them, and every
     * retry of checkOrder reuses them.
     */
    private String orderNo;
    private String payToken;
    /**
     * Counts server confirmation attempts. onCheckFailed retries while it is 3 or less, so one
     * onEvent makes at most four requests; onEvent starts it again at 0.
     */
    private int checkCount = 0;
    /**
     * Null until billing() first runs; every store call goes through billing() rather than this
     * field.
     */
    private GoogleBillingUtil billingUtil;

    /**
     * Hands what the store reports on to the listener set with onCallback: prices to
     * onSkusLoaded, a paid purchase (original JSON, signature) to onSkuUpdated, a flow that ended
     * unpaid to onPaymentFailed(code, message, "").
     */
    private final GoogleBillingUtil.OnGoogleBillingListener storeListener = new GoogleBillingUtil.OnGoogleBillingListener() {
        @Override
        public void onSkusLoaded(JSONArray skus) {
            if (listener != null) {
                listener.onSkusLoaded(skus);
            }
        }

        @Override
        public void onPurchaseStarted() {
            if (listener != null) {
                listener.onPurchaseStarted();
            }
        }

        @Override
        public void onPurchaseSuccess(String originalJson, String signature) {
            // Tracking needs a context, so it is skipped once onPause has cleared activity.
            if (activity != null) {
                AnalyticsUtils.trackPayStatus(activity, "PaySuccess google");
            }
            if (listener != null) {
                listener.onSkuUpdated(originalJson, signature);
            }
        }

        @Override
        public void onPurchaseFailed(int responseCode, String message) {
            LogUtils.i("purchase ended unpaid: " + responseCode + " " + message);
            if (activity != null) {
                AnalyticsUtils.trackPayStatus(activity, "PayFailed google " + responseCode);
            }
            if (listener != null) {
                listener.onPaymentFailed(responseCode, message, "");
            }
        }
    };

    public GooglePurchaseHelper(BaseForNormalActivity activity) {
        this.activity = activity;
    }

    /**
     * The store wrapper, made (and connected) on first use.
     */
    private GoogleBillingUtil billing() {
        // listenToStore runs right after creation, so a listener set earlier through onCallback is
        // attached as soon as the wrapper exists.
        if (billingUtil == null) {
            billingUtil = GoogleBillingUtil.getInstance().build(activity);
            listenToStore();
        }
        return billingUtil;
    }

    /**
     * Only a helper that is set up (onDestroy) and has a listener (onCallback) hears the store,
     * so a screen that only verifies (the pay result screen) never takes the store's answers for
     * its own; onPause stops it.
     */
    private void listenToStore() {
        if (billingUtil != null && listener != null) {
            // Registration is keyed by this helper, the same key that onPause and the else branch
            // use to remove it.
            billingUtil.addOnGoogleBillingListener(this, storeListener);
        } else {
            GoogleBillingUtil.getInstance().removeOnGoogleBillingListener(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        billing().onActivityCreated(activity);
    }

    /**
     * Set-up: makes the store wrapper and connects it.
     */
    @Override
    public void onDestroy() {
        billing();
    }

    @Override
    public void onAttach(Activity activity) {
        billing().onAttach(activity);
    }

    /**
     * Release: the screen is going away, so this helper stops listening to the store and drops
     * its screen and listener.
     */
    @Override
    public void onPause() {
        GoogleBillingUtil.getInstance().removeOnGoogleBillingListener(this);
        // With both fields null, every pending request callback below returns early or skips its
        // screen work.
        listener = null;
        activity = null;
    }

    @Override
    public void onEvent(String orderNo, String payToken) {
        // The pair is stored before checkOrder runs because checkOrder and its retries read these
        // fields, not arguments. Each purchase gets its own four attempts.
        this.orderNo = orderNo;
        this.payToken = payToken;
        this.checkCount = 0;
        checkOrder();
    }

    /**
     * Sends one store purchase to the play endpoint, with its original JSON in the order-number
     * slot and its signature in the token slot. silent hides the loading text and toasts; the
     * purchase cache is not touched here.
     */
    private void restoreOrder(String orderNo, String payToken, final boolean silent) {
        if (activity != null && !silent) {
            activity.showLoadingText(activity.getString(R.string.check_result), false);
        }
        // The install referrer saved under "AdInstallReferrer" is sent only when non-empty, which
        // picks the three-argument request; checkOrder and restoreOrderSilently build the request
        // the same way.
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
                // dismissLoading runs even when silent, where nothing was shown.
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
                // A NetworkState event tells EventBus subscribers to refresh after a restore the
                // server accepted.
                EventBus.getDefault().post(new NetworkState());
            }
        });
    }

    /**
     * Restore entry point. Cached purchases are replayed first, then store purchases whose package name
     * equals the current account id. Each replay is its own asynchronous request, so several
     * loading and dismiss calls may interleave.
     */
    @Override
    public void onToggle(boolean silent) {
        LogUtils.i("restore");
        // Without a screen the whole restore is skipped, store queries included, since they take
        // the activity.
        if (activity == null) {
            return;
        }
        boolean hasOrder = false;
        final List<PurchaseCache> purchaseCaches = (List<PurchaseCache>) PrefsUtil.getObject(activity, "PurchaseCache");
        if (!CollectionUtils.isEmpty(purchaseCaches)) {
            for (PurchaseCache cache : purchaseCaches) {
                restoreOrderSilently(cache.getOriginalJson(), cache.getSignature(), silent);
            }
            // hasOrder becomes true once the cache has entries, whatever the server later answers
            // for them.
            hasOrder = true;
        }
        // The store queries return their lists directly, so the loops below run before any replay
        // request has been answered.
        List<Purchase> subResult = billing().querySubsPurchases(activity);
        String currentUid = AppUtils.getAccountId();
        if (!CollectionUtils.isEmpty(subResult)) {
            for (Purchase purchase : subResult) {
                // Purchases whose package differs from the account id (this app's package) are skipped, so
                // another app's purchases on the same device are not restored.
                if (purchase.getPackageName().equals(currentUid)) {
                    restoreOrder(purchase.getOriginalJson(), purchase.getSignature(), silent);
                    hasOrder = true;
                }
            }
        }
        List<Purchase> inAppResult = billing().queryInAppPurchases(activity);
        if (!CollectionUtils.isEmpty(inAppResult)) {
            for (Purchase purchase : inAppResult) {
                if (purchase.getPackageName().equals(currentUid)) {
                    restoreOrder(purchase.getOriginalJson(), purchase.getSignature(), silent);
                    hasOrder = true;
                }
            }
        }
        // Example: one cached purchase and no store purchases give hasOrder true, so no "no order"
        // toast appears even if the server then rejects it.
        if (!silent && !hasOrder) {
            ToastUtils.show(activity, activity.getString(R.string.no_restore_order));
        }
    }

    @Override
    public void onCallback(PlayResultListener listener) {
        // Passing null detaches this helper from the store, through the else branch of
        // listenToStore.
        this.listener = listener;
        listenToStore();
    }

    @Override
    public void onPermissionsResult(@Nullable String[] inAppSkus, @Nullable String[] subsSkus) {
        // Both arrays are store product ids (in-app first, subscriptions second). They go
        // unchanged to GoogleBillingUtil.setSkus.
        LogUtils.i("inAppSKUS " + (inAppSkus == null ? 0 : inAppSkus.length)
                + " | subsSKUS " + (subsSkus == null ? 0 : subsSkus.length));
        GoogleBillingUtil.setSkus(inAppSkus, subsSkus);
    }

    /**
     * Server charges (paid outside the store) are not this helper's: Play purchases are verified
     * through onEvent.
     */
    @Override
    public void onRequestCode(int requestCode) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Any type other than "subscription" is bought as an in-app product. For a subscription, the
     * store's existing purchases and the server's cached status decide between a sync dialog and
     * purchaseSubs.
     */
    @Override
    public void onGoodsSelected(final GoodsInfo googleInfo) {
        if (googleInfo == null || activity == null) {
            return;
        }
        this.goodsInfo = googleInfo;
        int status = 0;
        String userId = "";
        // Without a cached RspMisInfo, status stays 0 and userId "", so a subscription purchase
        // goes straight to the store.
        RspMisInfo rspMisInfo = (RspMisInfo) RspBase.getCache(RspMisInfo.class);
        if (rspMisInfo != null) {
            status = rspMisInfo.getGoogle_subscription_status();
            userId = String.valueOf(rspMisInfo.user_id);
        }

        if (!googleInfo.getType().equals("subscription")) {
            if (activity != null)
                billing().purchaseInApp(activity, googleInfo.google_product_id, userId);
        } else {
            // The store is queried before buying, so an existing subscription for this account can
            // be handed to purchaseSubs.
            List<Purchase> subResult = billing().querySubsPurchases(activity);
            if (CollectionUtils.isEmpty(subResult)) {//判断本地是否是有订阅Google返回订单
                // The server reports a positive subscription status while the store shows none on
                // this device: the dialog's button only asks the server to sync orders, and no
                // purchase starts.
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
                        billing().purchaseSubs(activity, googleInfo.getGoogle_product_id(), userId, "", "");
                }
            } else {//有申请订阅或者恢复 订阅的历史订阅项
                if (activity == null)
                    return;
                // If several subscriptions match the account, the last one wins. Its first product
                // and purchase token go to purchaseSubs. With no match, empty strings are passed instead.
                Purchase orderBackUp = null;
                for (Purchase sub : subResult) {
                    if (sub.getPackageName().equals(AppUtils.getAccountId())) {
                        orderBackUp = sub;
                    }
                }
                if (orderBackUp == null) {
                    billing().purchaseSubs(activity, googleInfo.getGoogle_product_id(), userId, "", "");
                } else {
                    // Only the first product id of the matched purchase is passed, together with
                    // its purchase token.
                    billing().purchaseSubs(activity, googleInfo.getGoogle_product_id(), userId, orderBackUp.getSkus().get(0), orderBackUp.getPurchaseToken());
                }
            }

        }
    }

    /**
     * Each call counts one attempt. On failure onCheckFailed decides whether to retry; after the
     * last attempt the listener gets state 2.
     */
    private void checkOrder() {
        // The count grows before the request is sent, so it equals the number of requests made for
        // this purchase.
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
                // A null error passes "", so the final toast in onCheckFailed can be empty.
                onCheckFailed(error == null ? "" : error.getMessage());
            }

            @Override
            public void onSuccess(RspPlay response) {
                if (null == activity) return;
                activity.dismissLoading();
                // Order on success: analytics first, then state 1 to the listener, then the cache
                // entries for this transaction are pruned.
                reportPaySuccess(response);
                if (listener != null) {
                    listener.onPlayResult(1, response);
                }
                List<PurchaseCache> purchaseCaches = (List<PurchaseCache>) PrefsUtil.getObject(activity, "PurchaseCache");
                if (!CollectionUtils.isEmpty(purchaseCaches)) {
                    Iterator<PurchaseCache> iterator = purchaseCaches.iterator();
                    while (iterator.hasNext()) {
                        PurchaseCache cache = iterator.next();
                        // An empty transaction id removes nothing; otherwise every entry whose
                        // original JSON contains the id is dropped, for example all entries
                        // holding id A1.
                        if (TextUtils.isEmpty(response.getChannel_transaction_id())) continue;
                        if (cache.getOriginalJson().contains(response.getChannel_transaction_id())) {
                            iterator.remove();
                        }
                    }
                    // The list is written back even when nothing was removed.
                    PrefsUtil.putObject(activity, "PurchaseCache", purchaseCaches);
                }

            }
        });

    }

    /**
     * Replays a cached purchase (original JSON, signature) to the play endpoint. Unlike
     * restoreOrder it prunes the cache on both answers, and on success it syncs orders and tracks
     * a restore instead of posting NetworkState. silent still controls the loading text here.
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
                // For error code 40031 the error message is parsed as JSON to read
                // channel_transaction_id. A message that is not JSON is logged and leaves the id
                // null, so no entry is removed, though the list is still saved.
                if (null != error && error.getCode() == 40031) {
                    String channelTransanction = null;
                    try {
                        Object id = JSON.parseObject(error.getMessage()).get("channel_transaction_id");
                        channelTransanction = id == null ? null : String.valueOf(id);
                    } catch (RuntimeException e) {
                        LogUtils.w("40031 without a JSON message: " + error.getMessage());
                    }
                    List<PurchaseCache> purchaseCaches = (List<PurchaseCache>) PrefsUtil.getObject(activity, "PurchaseCache");
                    if (!CollectionUtils.isEmpty(purchaseCaches)) {
                        int remove = -1;
                        // Only the last matching index is kept in remove. Example: entries 0 and 2
                        // both contain the id, remove ends at 2, and entry 0 stays cached.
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
                // The server is asked to sync orders with no callback, so its result is not
                // observed here.
                ApiRequests.syncOrder(null);
                AnalyticsUtils.trackPayStatus(activity, "RestoreSuccess google");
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

    /**
     * A retry is sent at once, without delay, and only the last attempt's message is tracked and
     * shown.
     */
    private void onCheckFailed(String error) {
        // Example: after the fourth failed attempt checkCount is 4, so the failure path runs and
        // no request follows.
        if (checkCount > 3) {
            if (activity != null) {
                AnalyticsUtils.trackPayStatus(activity, "Failed: " + error);
                // The server's own words (e.g. it could not verify the purchase) are shown.
                ToastUtils.show(activity, error);
            }
            if (listener != null) {
                listener.onPlayResult(2, null);
            }
            return;
        }
        checkOrder();
    }

    /**
     * Skipped entirely once onPause has cleared activity, since every event here needs a context.
     */
    private void reportPaySuccess(RspPlay play) {
        if (activity == null) return;
        AnalyticsUtils.trackPayStatus(activity, "PatchSuccess google");
        if (play != null && goodsInfo != null) {
            // The price is divided by 100 and truncated: present_price 499 gives 4.99, sent as 4.
            AnalyticsUtils.trackPurchase(activity, goodsInfo.id, play.user_id, (int) (goodsInfo.present_price / 100.0), BaseApp.mediaSource);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "pay_check_charge_success");
        // This event is logged on every confirmed purchase, including those where the purchase
        // event above was skipped.
        AnalyticsManager.getInstance().logEventWithParams(activity, "sponsor_result", params);
    }
}
