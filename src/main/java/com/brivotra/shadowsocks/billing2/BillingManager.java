/*
 * Wraps a Google Play BillingClient in a lazily created singleton that also receives purchase
 * updates as the client's PurchasesUpdatedListener. The constructor passes startConnection a task
 * that calls queryPurchases. runWhenReady uses the connected flag to decide whether a task runs at
 * once or goes through startConnection. handlePurchase passes each purchase's original JSON and
 * signature to PurchaseVerifier and adds only the purchases that pass to the shared purchases
 * list. The listener field holds the BillingListener callbacks set through setListener.
 */
package com.brivotra.shadowsocks.billing2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brivotra.shadowsocks.BaseApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    public static final int DEFAULT_STATE = -1;
    private static final String TAG = "BillingManager";
    private static final String BASE64_PUBLIC_KEY = "";
    private static volatile BillingManager instance;
    private boolean connected;
    private Set<String> knownSkus;
    private BillingListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Starts at -1, the same value as DEFAULT_STATE, and getResponseCode returns it as is.
     */
    private int responseCode = -1;
    /**
     * The client is built during field initialisation with this instance as its purchase listener,
     * so it already exists when the constructor calls startConnection.
     */
    private BillingClient billingClient = BillingClient.newBuilder(BaseApp.appContext).setListener(this).build();

    private BillingManager() {
        // once connected, restore existing purchases
        startConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * Double-checked locking: the volatile field lets callers that see a non-null instance skip
     * the lock. The second null check inside the lock stops two threads from each building a
     * manager and its client.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager();
                }
            }
        }
        return instance;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void startConnection(Runnable o) {
    }

    /**
     * Runs the task on the caller's thread when connected is true; otherwise it hands the task to
     * startConnection.
     */
    private void runWhenReady(Runnable o) {
        if (connected)
            o.run();
        else
            startConnection(o);
    }

    /**
     * Only a ready client is ended and set to null. If isReady is false, the client stays in
     * place. After the field is null, later calls here do nothing.
     */
    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public void queryPurchases() {
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
    }

    /**
     * A purchase whose signature check fails returns early and is never added to purchases. A
     * verified one is appended, and nothing here checks for duplicates.
     */
    private void handlePurchase(Purchase purchase) {
        if (!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
            String message = "Got a purchase: " + purchase + "; but signature is bad. Skipping...";
            return;
        }

        String message = "Got a verified purchase: " + purchase;
        purchases.add(purchase);
    }

    /**
     * An IOException from key decoding becomes false, so a malformed key counts as a failed
     * signature instead of propagating.
     */
    private boolean isSignatureValid(final String signedData, final String signature) {
        try {
            return PurchaseVerifier.verifyPurchase("",
                    signedData, signature);
        } catch (IOException e) {
            String message = "Got an exception trying to validate a purchase: " + e;
            return false;
        }
    }

    /**
     * Callbacks a caller registers through setListener: purchase success, an error or user cancel
     * with its response code, restored purchases, and connect and disconnect events.
     */
    public interface BillingListener {
        /**
         * 购买成功
         */
         void onPurchaseSuccess(List<Purchase> purchases);


        /**
         * 出现错误、或 user cancel
         */
         void onError(int responseCode);


        /**
         * 查询订阅内容
         */
         void onPurchasesRestored(List<Purchase> purchases);



        /**
         * 查询服务连接情况
         */
         void onDisconnected();
         void onConnected();

    }
}
