/*
 * Declares the purchase helper contract that a BaseForNormalActivity holds, with an implementation
 * obtained from HelperFactory.createHelper. Callers must keep the order described below: set up
 * and give a listener, then the product ids, then connect and price, and only then buy, verify,
 * check or restore, releasing at the end.
 */
package com.belmemex.mobile.helper;

import android.app.Activity;
import android.content.Intent;

import com.brivotra.shadowsocks.entity.GoodsInfo;

/**
 * A screen's purchase helper (made by HelperFactory). The member names look like lifecycle calls
 * but each one has its own meaning, kept as the callers use them:
 * <ul>
 * <li>{@link #onDestroy()}: set up (connect to the store);</li>
 * <li>{@link #onCallback(PlayResultListener)}: the listener that gets prices, finished purchases
 * and the server's verdicts;</li>
 * <li>{@link #onPermissionsResult(String[], String[])}: the store product ids, in-app first and
 * subscriptions second;</li>
 * <li>{@link #onActivityCreated(Activity)} and {@link #onAttach(Activity)}: connect, then ask the
 * store for the prices of those products;</li>
 * <li>{@link #onGoodsSelected(GoodsInfo)}: buy;</li>
 * <li>{@link #onEvent(String, String)}: have the server verify a finished purchase (its original
 * JSON and signature);</li>
 * <li>{@link #onRequestCode(int)}: check a server charge by its id;</li>
 * <li>{@link #onToggle(boolean)}: restore purchases (silently when true);</li>
 * <li>{@link #onPause()}: release (the screen is going away).</li>
 * </ul>
 */
public interface ActivityHelper {

    /**
     * Prices are asked only for the ids given to onPermissionsResult, so that call must come
     * first.
     */
    void onActivityCreated(Activity activity);

    void onDestroy();

    void onAttach(Activity activity);

    void onPause();

    /**
     * Takes the text exactly as the store returned it; any change to it would break the signature
     * check on the server.
     */
    void onEvent(String originalJson, String signature);

    void onToggle(boolean silent);

    void onCallback(PlayResultListener listener);

    /**
     * The two arrays are positional: store in-app ids first and subscription ids second. Swapping
     * them would ask the store for each kind under the wrong type.
     */
    void onPermissionsResult(String[] inAppSkus, String[] subsSkus);

    /**
     * Takes the server's charge id, not a store product id.
     */
    void onRequestCode(int chargeId);

    /**
     * Not in the mapping above; the helper gets the activity's result through it unchanged.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onGoodsSelected(GoodsInfo goodsInfo);
}
