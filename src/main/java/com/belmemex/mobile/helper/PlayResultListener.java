/*
 * Receives one screen's purchase outcomes from GooglePurchaseHelper. onPlayResult gets state 1
 * with the server response, or state 2 with null after the last retry.
 */
package com.belmemex.mobile.helper;

import com.brivotra.shadowsocks.entity.OrderInfo;
import com.brivotra.shadowsocks.entity.RspPlay;

import org.json.JSONArray;

public interface PlayResultListener {

    void onPurchaseStarted();
    void onSkusLoaded(final JSONArray response);
    /**
     * GooglePurchaseHelper passes the purchase's original JSON and its signature here.
     */
    void onSkuUpdated(String sku, String errorMessage);

    void onOrderResult(int state, OrderInfo orderInfo);
    void onPlayResult(int state, RspPlay response);
    void onPaymentFailed(int code, String errorMessage, String detail);
}
