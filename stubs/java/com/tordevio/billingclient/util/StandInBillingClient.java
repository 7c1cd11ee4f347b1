package com.tordevio.billingclient.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Google Play's billing service (the store), which can't be had here: under
 * Robolectric the real BillingClient finds no Play store to bind to. This client connects at once
 * and answers from what a test put in it; by itself it knows no product prices, holds no
 * purchases, and ends every purchase flow unpaid (USER_CANCELED, "no payment was made"). Only a
 * test's own call sets a paid purchase ({@link #setNextPurchase}, {@link #completePurchase},
 * {@link #addOwnedPurchase}).
 * <p>
 * A test calls {@link #install()} before the screen builds GoogleBillingUtil (the app otherwise
 * uses the real Play client) and {@link #uninstall()} afterwards. Every listener is called on the
 * main looper, as Play does.
 */
public final class StandInBillingClient extends BillingClient {

    private static StandInBillingClient installed;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    /**
     * Product details by type ("inapp", "subs").
     */
    private final Map<String, List<SkuDetails>> skus = new HashMap<>();
    /**
     * Purchases the store holds, by type.
     */
    private final Map<String, List<Purchase>> owned = new HashMap<>();
    private final List<String> acknowledgedTokens = new ArrayList<>();
    private final List<String> consumedTokens = new ArrayList<>();
    private Purchase nextPurchase;
    private int launchCount;

    private StandInBillingClient() {
        skus.put(SkuType.INAPP, new ArrayList<>());
        skus.put(SkuType.SUBS, new ArrayList<>());
        owned.put(SkuType.INAPP, new ArrayList<>());
        owned.put(SkuType.SUBS, new ArrayList<>());
    }

    /**
     * Makes GoogleBillingUtil use a new stand-in store from its next build on.
     */
    public static synchronized StandInBillingClient install() {
        final StandInBillingClient store = new StandInBillingClient();
        installed = store;
        GoogleBillingUtil.setClientFactory(new GoogleBillingUtil.ClientFactory() {
            @Override
            public BillingClient create(Context context, PurchasesUpdatedListener listener) {
                store.purchasesListener = listener;
                return store;
            }
        });
        return store;
    }

    /**
     * Back to the real Play client.
     */
    public static synchronized void uninstall() {
        installed = null;
        GoogleBillingUtil.setClientFactory(null);
    }

    public static synchronized StandInBillingClient installed() {
        return installed;
    }

    // ---- a test's own calls

    /**
     * Gives the store a product and its price, as Play's SkuDetails JSON.
     */
    public synchronized SkuDetails addSkuDetails(String skuType, String sku, String price, long priceMicros,
                                                 String currencyCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", sku);
            json.put("type", skuType);
            json.put("price", price);
            json.put("price_amount_micros", priceMicros);
            json.put("price_currency_code", currencyCode);
            json.put("title", sku);
            json.put("description", sku);
            SkuDetails details = new SkuDetails(json.toString());
            skus.get(skuType).add(details);
            return details;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The next purchase flow ends paid with this purchase (Play's purchase JSON and signature)
     * instead of unpaid.
     */
    public synchronized Purchase setNextPurchase(String originalJson, String signature) {
        nextPurchase = purchase(originalJson, signature);
        return nextPurchase;
    }

    /**
     * Reports this purchase as paid now (as a flow's end would), and holds it.
     */
    public Purchase completePurchase(String originalJson, String signature) {
        final Purchase purchase = purchase(originalJson, signature);
        hold(purchase);
        post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                Collections.singletonList(purchase)));
        return purchase;
    }

    /**
     * The store holds this purchase (as one made earlier on this device).
     */
    public synchronized Purchase addOwnedPurchase(String skuType, String originalJson, String signature) {
        Purchase purchase = purchase(originalJson, signature);
        owned.get(skuType).add(purchase);
        return purchase;
    }

    public synchronized int launchCount() {
        return launchCount;
    }

    public synchronized List<String> acknowledgedTokens() {
        return new ArrayList<>(acknowledgedTokens);
    }

    public synchronized List<String> consumedTokens() {
        return new ArrayList<>(consumedTokens);
    }

    // ---- BillingClient

    @Override
    public int getConnectionState() {
        // Only CONNECTED or DISCONNECTED are given. After endConnection, Play's client reports
        // CLOSED and cannot be started again, while here a later startConnection connects anew.
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as supported, whereas Play answers per feature.
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        // Always answers OK at once, posted to the main looper. Play binds to the store first and
        // can fail, and this stub never calls onBillingServiceDisconnected.
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        final Purchase paid;
        synchronized (this) {
            launchCount++;
            paid = nextPurchase;
            nextPurchase = null;
        }
        if (paid != null) {
            hold(paid);
            post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    Collections.singletonList(paid)));
        } else {
            post(() -> purchasesListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "no payment was made"), null));
        }
        // No purchase screen is shown. The result reaches the app only through the purchases
        // listener, posted to the main looper.
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (this) {
            // Answers OK even when not connected, with only the listed products the store was
            // given; unknown ones are left out.
            List<SkuDetails> ofType = skus.get(params.getSkuType());
            if (ofType != null) {
                for (SkuDetails d : ofType) {
                    if (params.getSkusList() != null && params.getSkusList().contains(d.getSku())) {
                        found.add(d);
                    }
                }
            }
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), heldOf(skuType));
    }

    @Override
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> list = heldOf(skuType);
        // Answers OK even when not connected, unlike queryPurchases above and unlike Play, which
        // answers SERVICE_DISCONNECTED.
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        // Always gives an empty history, whatever the store holds, whereas Play gives the latest
        // purchase of each product.
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        synchronized (this) {
            // Any token is recorded and answered OK, even one the store does not hold, and the
            // held purchase is not marked acknowledged.
            acknowledgedTokens.add(params.getPurchaseToken());
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        synchronized (this) {
            // Any token is answered OK and removed from every type it is held under. Play answers
            // ITEM_NOT_OWNED for a token it does not hold.
            consumedTokens.add(params.getPurchaseToken());
            for (List<Purchase> list : owned.values()) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (params.getPurchaseToken().equals(list.get(i).getPurchaseToken())) {
                        list.remove(i);
                    }
                }
            }
        }
        post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken()));
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  final PriceChangeConfirmationListener listener) {
        post(() -> listener.onPriceChangeConfirmationResult(
                result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "not in the stand-in store")));
    }

    // ---- helpers

    private synchronized List<Purchase> heldOf(String skuType) {
        List<Purchase> list = owned.get(skuType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Holds a paid purchase under the type of its first product (in-app when the store does not
     * know the product).
     */
    private synchronized void hold(Purchase purchase) {
        String type = SkuType.INAPP;
        String sku = purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
        for (SkuDetails d : skus.get(SkuType.SUBS)) {
            if (d.getSku().equals(sku)) {
                type = SkuType.SUBS;
            }
        }
        owned.get(type).add(purchase);
    }

    private static Purchase purchase(String originalJson, String signature) {
        try {
            return new Purchase(originalJson, signature);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a purchase JSON: " + originalJson, e);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
