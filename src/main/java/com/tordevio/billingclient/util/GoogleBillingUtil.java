/*
 * A single instance owns one BillingClient, the listener map, a cache of SkuDetails and a queue of
 * work waiting for the connection. Store work goes through whenConnected, which runs it at once
 * when the client is ready, or queues it and calls connect. connect keeps at most one connection
 * attempt in flight. onSetupFinished drains the queue on the main thread, running each request or
 * its failure. Purchase updates are moved to the main thread, cached in preferences, reported and
 * then finished at the store, where inAppSkus decides between consuming and acknowledging.
 * dropClient resets everything tied to a client.
 */
package com.tordevio.billingclient.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.brivotra.shadowsocks.entity.purchase.PurchaseCache;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.tordevio.core.log.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One app-wide wrapper over Google Play Billing (billing library 4.x):
 * <ul>
 * <li>{@link #build(Context)} makes the BillingClient once and connects it;</li>
 * <li>{@link #setSkus(String[], String[])} names the store products (in-app, subscriptions);</li>
 * <li>{@link #onActivityCreated(Activity)} (re)connects, {@link #onAttach(Activity)} asks the store
 * for the products' prices and hands them on as a JSONArray of objects with {@code sku},
 * {@code price}, {@code micros_price}, {@code price_currency_code} (and {@code type});</li>
 * <li>{@link #purchaseInApp} and {@link #purchaseSubs} start the store's purchase flow; a finished
 * (purchased) purchase is first appended to the preference list "PurchaseCache" (so a restore
 * can send it again until the server confirms it), then handed on as (original JSON, signature),
 * then consumed (in-app) or acknowledged (subscription) at the store;</li>
 * <li>{@link #querySubsPurchases}, {@link #queryInAppPurchases} and {@link #queryPurchases} answer
 * the purchases the store holds for this device (purchased ones only; empty while the store is
 * not connected).</li>
 * </ul>
 * Results go to every listener added with {@link #addOnGoogleBillingListener}, on the main thread.
 * <p>
 * The BillingClient comes from {@link ClientFactory}; the default is the real Play client. Only a
 * test sets another one ({@link #setClientFactory}).
 */
public class GoogleBillingUtil {

    /**
     * The preference key under which cachePurchase stores its List of PurchaseCache; code that
     * reads that list back must use the same key.
     */
    public static final String PURCHASE_CACHE_KEY = "PurchaseCache";

    /**
     * The code handed to onPurchaseFailed when the store holds the payment as pending (the
     * purchase is handed on only once it is paid).
     */
    public static final int CODE_PENDING = -100;

    /**
     * What the wrapper reports. Every method runs on the main thread.
     */
    public interface OnGoogleBillingListener {
        /**
         * The store's prices of the products set with setSkus (only called when there is at least
         * one).
         */
        void onSkusLoaded(JSONArray skus);

        /**
         * A purchase flow is being started.
         */
        void onPurchaseStarted();

        /**
         * A paid purchase (already in the "PurchaseCache" list).
         */
        void onPurchaseSuccess(String originalJson, String signature);

        /**
         * The flow ended without a paid purchase: a BillingResponseCode, or CODE_PENDING.
         */
        void onPurchaseFailed(int responseCode, String message);
    }

    /**
     * Makes the BillingClient. The default makes the real Play client; only a test sets another.
     */
    interface ClientFactory {
        BillingClient create(Context context, PurchasesUpdatedListener listener);
    }

    /**
     * Because enablePendingPurchases is set, the store can return unpaid purchases;
     * onPurchasesUpdatedOnMain reports those as CODE_PENDING, not as success.
     */
    static final ClientFactory PLAY_CLIENT = new ClientFactory() {
        @Override
        public BillingClient create(Context context, PurchasesUpdatedListener listener) {
            return BillingClient.newBuilder(context).setListener(listener).enablePendingPurchases().build();
        }
    };

    /**
     * Static so that setClientFactory can swap it at any time; ensureClient reads it each time it
     * makes a client.
     */
    private static ClientFactory clientFactory = PLAY_CLIENT;
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();

    /**
     * Always arrays, never null, so querySkuDetails and finishPurchase can iterate them without
     * checks.
     */
    private static String[] inAppSkus = new String[0];
    private static String[] subsSkus = new String[0];

    /**
     * Bound to the main looper; runOnMain posts here when it is called from another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by owner, so adding again with the same owner replaces the listener. Notification
     * order is the order in which owners were first added.
     */
    private final Map<Object, OnGoogleBillingListener> listeners = new LinkedHashMap<>();
    /**
     * The store's answers to the last price queries, by product id.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Work waiting for the connection: each entry's first runs once connected, its second gets
     * the failed setup's result.
     */
    private final List<Request> pending = new ArrayList<>();

    /**
     * The application context set by build; until then ensureClient makes no client and
     * cachePurchase stores nothing.
     */
    private Context context;
    private BillingClient client;
    /**
     * True from startConnection until setup finishes or the service disconnects, which keeps
     * connect from starting a second attempt meanwhile.
     */
    private boolean connecting;

    private GoogleBillingUtil() {
    }

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    /**
     * Sets the factory of the BillingClient and drops the current client, so that the next build
     * makes a new one. For tests only: the app always uses the real Play client.
     */
    static synchronized void setClientFactory(ClientFactory factory) {
        // A null factory restores the Play one. After the drop, the next ensureClient, reached
        // through build, whenConnected or queryPurchases, makes a client from the new factory.
        clientFactory = factory == null ? PLAY_CLIENT : factory;
        instance.dropClient();
    }

    /**
     * The store products: in-app ones (boosts) and subscriptions. Null is no product.
     */
    public static void setSkus(String[] inApp, String[] subs) {
        // clone keeps later changes to the caller's arrays from changing the products; null
        // becomes an empty array.
        inAppSkus = inApp == null ? new String[0] : inApp.clone();
        subsSkus = subs == null ? new String[0] : subs.clone();
    }

    /**
     * Makes the client on the first call and starts connecting it. Any context will do; its
     * application context is kept.
     */
    public synchronized GoogleBillingUtil build(Context ctx) {
        if (ctx != null) {
            // Falls back to ctx itself when it gives no application context.
            Context app = ctx.getApplicationContext();
            app = app == null ? ctx : app;
            if (context != app) {
                // A new application (only a test makes more than one): start over with it.
                dropClient();
                context = app;
            }
        }
        // A null ctx still builds and connects with a context given earlier; if no context was
        // ever given, both steps do nothing.
        ensureClient();
        connect();
        return this;
    }

    /**
     * Makes the client once a context is known (again after setClientFactory dropped it).
     */
    private synchronized void ensureClient() {
        // An existing client is kept; only dropClient sets this back to null.
        if (client == null && context != null) {
            client = clientFactory.create(context, purchasesUpdatedListener);
        }
    }

    /**
     * Connects if the client is not connected or connecting.
     */
    public void onActivityCreated(Activity activity) {
        // client is read here without the lock. build and connect take it, and connect skips when
        // a connection is ready or already under way.
        if (client == null) {
            build(activity);
        } else {
            connect();
        }
    }

    /**
     * Asks the store for the prices of the products set with setSkus (once connected) and hands
     * them on through onSkusLoaded.
     */
    public void onAttach(Activity activity) {
        if (client == null) {
            build(activity);
        }
        // With a null failure handler, a failed setup drops the price query without any report;
        // the next onAttach asks again.
        whenConnected(new Runnable() {
            @Override
            public void run() {
                querySkuDetails();
            }
        }, null);
    }

    public void addOnGoogleBillingListener(Object owner, OnGoogleBillingListener listener) {
        // A null owner or listener is ignored, not stored.
        if (owner == null || listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.put(owner, listener);
        }
    }

    public void removeOnGoogleBillingListener(Object owner) {
        synchronized (listeners) {
            listeners.remove(owner);
        }
    }

    public boolean isReady() {
        // False before build and while connecting. Purchases and price queries do not depend on
        // it, since they wait in the queue until the client is ready.
        return client != null && client.isReady();
    }

    // ---- purchases held by the store

    public List<Purchase> querySubsPurchases(Activity activity) {
        return queryPurchases(BillingClient.SkuType.SUBS);
    }

    public List<Purchase> queryInAppPurchases(Activity activity) {
        return queryPurchases(BillingClient.SkuType.INAPP);
    }

    /**
     * Subscriptions first, then in-app purchases.
     */
    public List<Purchase> queryPurchases(Activity activity) {
        // The Activity is unused. Each half is empty on its own when the client is not ready, so
        // while disconnected the whole list is empty.
        List<Purchase> all = new ArrayList<>(queryPurchases(BillingClient.SkuType.SUBS));
        all.addAll(queryPurchases(BillingClient.SkuType.INAPP));
        return all;
    }

    /**
     * Synchronous: it answers only from a client that is already ready. Otherwise it starts a
     * connection for later calls and returns an empty list at once, so an empty result means
     * either not connected or nothing bought.
     */
    private List<Purchase> queryPurchases(String skuType) {
        ensureClient();
        // Read into a local once, so the checks and the query use the same client even if
        // dropClient runs meanwhile.
        BillingClient c = client;
        if (c == null || !c.isReady()) {
            LogUtils.i("billing: not connected, no " + skuType + " purchases");
            connect();
            return new ArrayList<>();
        }
        Purchase.PurchasesResult result = c.queryPurchases(skuType);
        List<Purchase> list = new ArrayList<>();
        // Any non-OK code or a missing list yields an empty list, not an error.
        if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK
                || result.getPurchasesList() == null) {
            return list;
        }
        for (Purchase purchase : result.getPurchasesList()) {
            // Pending purchases are left out; only paid ones are returned.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                list.add(purchase);
            }
        }
        return list;
    }

    // ---- purchase flows

    /**
     * Buys an in-app product. userId (the server's user id) goes to the store as the obfuscated
     * account id when not empty.
     */
    public void purchaseInApp(Activity activity, String productId, String userId) {
        purchase(activity, BillingClient.SkuType.INAPP, productId, userId, null, null);
    }

    /**
     * Buys a subscription. With an old purchase token (of another subscription product) the new
     * one replaces it.
     */
    public void purchaseSubs(Activity activity, String productId, String userId, String oldSku,
                             String oldPurchaseToken) {
        purchase(activity, BillingClient.SkuType.SUBS, productId, userId, oldSku, oldPurchaseToken);
    }

    private void purchase(final Activity activity, final String skuType, final String productId,
                          final String userId, final String oldSku, final String oldToken) {
        if (client == null) {
            build(activity);
        }
        // Checked after build, so the client is still made. Checked before notifyStarted, so a
        // missing id reports a failure with no preceding start.
        if (TextUtils.isEmpty(productId)) {
            notifyFailed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "no product id");
            return;
        }
        // The start is reported before the connection and the price lookup, so a failure in either
        // arrives as onPurchaseFailed after onPurchaseStarted.
        notifyStarted();
        whenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetails details;
                synchronized (skuDetails) {
                    details = skuDetails.get(productId);
                }
                if (details != null) {
                    launch(activity, details, userId, oldSku, oldToken);
                    return;
                }
                // Prices not asked yet (or the product was not among them): ask for this one.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType)
                        .setSkusList(Collections.singletonList(productId)).build();
                // The answer may come on another thread, and runOnMain moves its handling to the
                // main thread. Every returned entry is remembered for later purchases.
                client.querySkuDetailsAsync(params, (result, list) -> runOnMain(() -> {
                    SkuDetails found = null;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (SkuDetails d : list) {
                            remember(d);
                            if (productId.equals(d.getSku())) {
                                found = d;
                            }
                        }
                    }
                    if (found == null) {
                        // An OK answer without the product becomes ITEM_UNAVAILABLE, and any other
                        // code passes through unchanged: OK with an empty list gives
                        // ITEM_UNAVAILABLE, while SERVICE_UNAVAILABLE stays SERVICE_UNAVAILABLE.
                        int code = result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : result.getResponseCode();
                        notifyFailed(code, "product " + productId + " not available: " + result.getDebugMessage());
                    } else {
                        launch(activity, found, userId, oldSku, oldToken);
                    }
                }));
            }
        }, new Failure() {
            @Override
            public void onFailure(BillingResult result) {
                notifyFailed(result.getResponseCode(), result.getDebugMessage());
            }
        });
    }

    private void launch(Activity activity, SkuDetails details, String userId, String oldSku, String oldToken) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details);
        if (!TextUtils.isEmpty(userId)) {
            builder.setObfuscatedAccountId(userId);
        }
        // A replacement is requested only when a token exists and the old product differs from the
        // new one. With oldSku a, a token and a purchase of b, b replaces a with time proration;
        // buying a again with that token is a plain purchase.
        if (!TextUtils.isEmpty(oldToken) && !TextUtils.equals(oldSku, details.getSku())) {
            builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(oldToken)
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                    .build());
        }
        BillingResult result = client.launchBillingFlow(activity, builder.build());
        LogUtils.i("billing: launch " + details.getSku() + " -> " + result.getResponseCode());
        // Only a failed launch is reported here; the outcome of a launched flow arrives later
        // through purchasesUpdatedListener.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            notifyFailed(result.getResponseCode(), result.getDebugMessage());
        }
    }

    /**
     * The store may call this on any thread; everything after it runs on the main thread.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
            runOnMain(() -> onPurchasesUpdatedOnMain(result, purchases));
        }
    };

    private void onPurchasesUpdatedOnMain(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        LogUtils.i("billing: purchases updated " + code + " " + result.getDebugMessage());
        // A cancel, an error, or OK without purchases all end in onPurchaseFailed. OK with nothing
        // to report is turned into ERROR, so listeners never see a failure with code OK.
        if (code != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            if (code == BillingClient.BillingResponseCode.OK) {
                code = BillingClient.BillingResponseCode.ERROR;
            }
            notifyFailed(code, result.getDebugMessage());
            return;
        }
        // Each purchase in the update is handled on its own, so one update can report several
        // successes, or a success and a pending failure.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The purchase is cached before listeners hear of it, so the list already holds it
                // when they read it; the store is told only after both.
                cachePurchase(purchase);
                notifySuccess(purchase.getOriginalJson(), purchase.getSignature());
                finishPurchase(purchase);
            } else {
                notifyFailed(CODE_PENDING, "purchase pending");
            }
        }
    }

    /**
     * In-app products (boosts) are consumed so that they can be bought again; subscriptions are
     * acknowledged. Either way the store keeps the payment.
     */
    private void finishPurchase(final Purchase purchase) {
        // If the client was dropped meanwhile, the purchase is neither consumed nor acknowledged
        // here.
        BillingClient c = client;
        if (c == null) {
            return;
        }
        boolean inApp = false;
        // A purchase counts as in-app if any of its products is in inAppSkus. A product in neither
        // list is treated as a subscription and acknowledged.
        for (String sku : purchase.getSkus()) {
            if (Arrays.asList(inAppSkus).contains(sku)) {
                inApp = true;
            }
        }
        if (inApp) {
            c.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    (result, token) -> LogUtils.i("billing: consumed " + result.getResponseCode()));
        } else if (!purchase.isAcknowledged()) {
            c.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> LogUtils.i("billing: acknowledged " + result.getResponseCode()));
        }
    }

    /**
     * Appends the purchase to the "PurchaseCache" list unless it is there already.
     */
    @SuppressWarnings("unchecked")
    private void cachePurchase(Purchase purchase) {
        if (context == null) {
            return;
        }
        List<PurchaseCache> caches = null;
        // A stored value that is not a List, or no value at all, starts an empty list.
        Object stored = PrefsUtil.getObject(context, PURCHASE_CACHE_KEY);
        if (stored instanceof List) {
            // Copied so that adding to it does not change the list object PrefsUtil returned.
            caches = new ArrayList<>((List<PurchaseCache>) stored);
        }
        if (caches == null) {
            caches = new ArrayList<>();
        }
        for (PurchaseCache cache : caches) {
            // Duplicates are matched on the original JSON alone, so the same purchase delivered
            // twice is stored once.
            if (TextUtils.equals(cache.getOriginalJson(), purchase.getOriginalJson())) {
                return;
            }
        }
        caches.add(new PurchaseCache(purchase.getOriginalJson(), purchase.getSignature()));
        // The whole list is written back each time.
        PrefsUtil.putObject(context, PURCHASE_CACHE_KEY, caches);
    }

    // ---- prices

    private void querySkuDetails() {
        // Copies of the static arrays are taken now, so a setSkus during the queries does not
        // change what is asked.
        final List<String> inApp = new ArrayList<>(Arrays.asList(inAppSkus));
        final List<String> subs = new ArrayList<>(Arrays.asList(subsSkus));
        final List<List<String>> lists = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        if (!inApp.isEmpty()) {
            lists.add(inApp);
            types.add(BillingClient.SkuType.INAPP);
        }
        if (!subs.isEmpty()) {
            lists.add(subs);
            types.add(BillingClient.SkuType.SUBS);
        }
        if (lists.isEmpty()) {
            return;
        }
        final JSONArray prices = new JSONArray();
        // A one-element array serves as a counter the callbacks can change. With both types set,
        // left starts at 2; the first answer brings it to 1 and the second to 0, which reports the
        // merged prices. Both callbacks run on the main thread, so the decrement needs no lock.
        final int[] left = {lists.size()};
        for (int i = 0; i < lists.size(); i++) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(types.get(i))
                    .setSkusList(lists.get(i)).build();
            client.querySkuDetailsAsync(params, (result, list) -> runOnMain(() -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (SkuDetails d : list) {
                        remember(d);
                        prices.put(toPriceJson(d));
                    }
                } else {
                    LogUtils.w("billing: prices " + result.getResponseCode() + " " + result.getDebugMessage());
                }
                left[0]--;
                // If every query failed or found nothing, nothing is reported; listeners never
                // receive an empty array.
                if (left[0] == 0 && prices.length() > 0) {
                    notifySkusLoaded(prices);
                }
            }));
        }
    }

    private void remember(SkuDetails details) {
        synchronized (skuDetails) {
            skuDetails.put(details.getSku(), details);
        }
    }

    private static JSONObject toPriceJson(SkuDetails d) {
        JSONObject o = new JSONObject();
        try {
            o.put("sku", d.getSku());
            // micros_price is the price times 1,000,000 as a long, so 1.99 gives 1990000.
            o.put("type", d.getType());
            o.put("price", d.getPrice());
            o.put("micros_price", d.getPriceAmountMicros());
            o.put("price_currency_code", d.getPriceCurrencyCode());
        } catch (JSONException e) {
            // On failure the object keeps the fields put so far and is still returned.
            LogUtils.w("billing: " + e);
        }
        return o;
    }

    // ---- connection

    private interface Failure {
        void onFailure(BillingResult result);
    }

    /**
     * Pairs a queued action with its failure handler, so onSetupFinished can run one or the other.
     */
    private static final class Request {
        final Runnable onReady;
        final Failure onFailure;

        Request(Runnable onReady, Failure onFailure) {
            this.onReady = onReady;
            this.onFailure = onFailure;
        }
    }

    private void whenConnected(Runnable onReady, Failure onFailure) {
        ensureClient();
        // No client means no context has ever been given. The failure is reported at once as
        // SERVICE_DISCONNECTED instead of queuing work that no setup would run.
        if (client == null) {
            if (onFailure != null) {
                onFailure.onFailure(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .setDebugMessage("no billing client").build());
            }
            return;
        }
        // When the client is ready, the work runs synchronously on the caller's thread and is not
        // posted.
        if (client.isReady()) {
            onReady.run();
            return;
        }
        // The request is queued before connect, so a setup that finishes quickly still finds it.
        synchronized (pending) {
            pending.add(new Request(onReady, onFailure));
        }
        connect();
    }

    private synchronized void connect() {
        final BillingClient c = client;
        // Skips a second startConnection while one is in flight, and skips a client that is
        // already ready.
        if (c == null || connecting || c.isReady()) {
            return;
        }
        connecting = true;
        // c is captured so the callbacks can tell whether they still belong to the current client;
        // answers for a dropped client are ignored.
        c.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult result) {
                runOnMain(() -> onSetupFinished(c, result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.i("billing: disconnected");
                synchronized (GoogleBillingUtil.this) {
                    // Only connecting is cleared, so the next connect call retries; queued
                    // requests stay until a later setup finishes.
                    if (client == c) {
                        connecting = false;
                    }
                }
            }
        });
    }

    private void onSetupFinished(BillingClient c, BillingResult result) {
        synchronized (this) {
            // A result for a client that dropClient has since replaced is ignored, which leaves
            // the new client's queue alone.
            if (client != c) {
                return;
            }
            connecting = false;
        }
        LogUtils.i("billing: setup " + result.getResponseCode() + " " + result.getDebugMessage());
        List<Request> requests;
        synchronized (pending) {
            // The queue is copied and cleared under its lock and run outside it, so a request that
            // queues more work does not alter the list being iterated.
            requests = new ArrayList<>(pending);
            pending.clear();
        }
        // Any code other than OK fails every queued request with that same result; a request with
        // no failure handler is dropped without a report.
        boolean ok = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        for (Request request : requests) {
            if (ok) {
                request.onReady.run();
            } else if (request.onFailure != null) {
                request.onFailure.onFailure(result);
            }
        }
    }

    /**
     * Holds the instance lock, because connect and onSetupFinished compare against client under
     * it. A failure in endConnection is logged, so the reset still completes.
     */
    private synchronized void dropClient() {
        if (client != null) {
            try {
                client.endConnection();
            } catch (RuntimeException e) {
                LogUtils.w("billing: " + e);
            }
        }
        client = null;
        connecting = false;
        synchronized (pending) {
            pending.clear();
        }
        synchronized (skuDetails) {
            skuDetails.clear();
        }
    }

    // ---- reporting

    private List<OnGoogleBillingListener> listenerList() {
        synchronized (listeners) {
            // A copy is taken under the lock, so listeners can add or remove themselves while they
            // are being notified.
            return new ArrayList<>(listeners.values());
        }
    }

    private void notifySkusLoaded(final JSONArray prices) {
        runOnMain(() -> {
            for (OnGoogleBillingListener l : listenerList()) {
                l.onSkusLoaded(prices);
            }
        });
    }

    private void notifyStarted() {
        runOnMain(() -> {
            for (OnGoogleBillingListener l : listenerList()) {
                l.onPurchaseStarted();
            }
        });
    }

    private void notifySuccess(final String originalJson, final String signature) {
        runOnMain(() -> {
            for (OnGoogleBillingListener l : listenerList()) {
                l.onPurchaseSuccess(originalJson, signature);
            }
        });
    }

    private void notifyFailed(final int code, final String message) {
        runOnMain(() -> {
            for (OnGoogleBillingListener l : listenerList()) {
                // A null message is passed on as an empty string.
                l.onPurchaseFailed(code, message == null ? "" : message);
            }
        });
    }

    private void runOnMain(Runnable r) {
        // On the main thread the work runs at once, before the caller continues. From any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
