/*
 * Maps an order status to a pay-success or pay-failed string, and formats remaining seconds as
 * hours and minutes.
 */
package com.brivotra.shadowsocks.ui.fragment;

import android.content.Context;

import com.brivotra.shadowsocks.R;

public class OrderStatusUtils {

    public static String getOrderStatusText(Context context, String status) {
        // Only paid, delivered, finished and closed give pay_success; every other status,
        // including unknown ones, gives pay_failed, and a null status throws NullPointerException
        // from the string switch.
        switch (status) {
            case "unpaid":
            case "consigned":
            case "refunding":
            case "refunded":
                return context.getString(R.string.pay_failed);
            case "paid":
            case "delivered":
            case "finished":
            case "closed":
                return context.getString(R.string.pay_success);
            default:
                return context.getString(R.string.pay_failed);
        }
    }

    public static String getExpireLeftText(Context context, long leftSeconds) {
        // Negative values clamp to zero; 3725 seconds gives 1 hour and 125 / 60 = 2 minutes.
        leftSeconds = leftSeconds > 0 ? leftSeconds :  0;
        return context.getString(R.string.expire_left_time, leftSeconds / 3600, leftSeconds % 3600 / 60);
    }

}
