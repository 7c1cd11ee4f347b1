/*
 * Reports purchase and pay-status events twice: to AppsFlyer with Object values, and to
 * AnalyticsManager with the same keys holding strings.
 */
package com.brivotra.shadowsocks.utils;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.model.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtils {

    public static void trackPurchase(Context context, int companyId, int accountId, int price, String orderSn) {
        LogUtils.e("alex AppFlyerUtils PRUSH");
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", price);
        eventValue.put("af_content_type", "day");
        eventValue.put("af_content_id", companyId);
        eventValue.put("af_currency", "CNY");
        eventValue.put("af_customer_user_id", accountId);
        eventValue.put("af_channel", orderSn);
        AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);

        // This map repeats the first one with each number turned into a string by concatenation,
        // so a price of 30 becomes "30", because it holds String values.
        HashMap<String, String> stringHashMap = new HashMap<>();
        stringHashMap.put("af_revenue", (price) + "");
        stringHashMap.put("af_content_type", "day");
        stringHashMap.put("af_content_id", companyId + "");
        stringHashMap.put("af_currency", "CNY");
        stringHashMap.put("af_customer_user_id", accountId + "");
        stringHashMap.put("af_channel", orderSn);
        AnalyticsManager.getInstance().logEventWithParams(context, "af_purchase", stringHashMap);

    }


    public static void trackPayStatus(Context context, String payState) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_payStatus_event", payState);
        // The AppsFlyer event is named af_goodsView while the AnalyticsManager event uses
        // af_payStatus_event, so the two sinks record this under different names.
        AppsFlyerLib.getInstance().trackEvent(context, "af_goodsView", eventValue);

        HashMap<String, String> stringHashMap = new HashMap<>();
        stringHashMap.put("af_payStatus_event", payState);
        AnalyticsManager.getInstance().logEventWithParams(context, "af_payStatus_event", stringHashMap);

    }
}
