package com.belmemex.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AppWebActivity;
import com.belmemex.mobile.activity.OrderListActivity;
import com.belmemex.mobile.activity.PayerListActivity;
import com.belmemex.mobile.route.RouteTarget;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.report.GpReviewReporter;
import com.belmemex.mobile.activity.MessageListActivity;
import com.brivotra.shadowsocks.utils.IntentUtils;
import com.brivotra.shadowsocks.utils.ShareUtils;

import java.util.HashMap;

public class UrlJumper {

    public static void handleUrl(Context context, String url) {

        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        LogUtils.e("robin jump url " + url);

        // 单独处理跳转到WEB页面的情况
        if (url.startsWith("http")) {
            AppWebActivity.start(context, url);
        } else if (url.startsWith(("action"))) {
            // 和应用动作相关的场景。 例如评分，分享

            if (url.equals("action://rateme")) {
                // The com.belmemex.gppro package opens its own store page, the huawei channel
                // opens this package in the com.huawei.appmarket store, and anything else opens
                // the store page of com.belmemex.normal.
                if (!TextUtils.isEmpty(context.getPackageName()) && context.getPackageName().equals("com.belmemex.gppro")) {
                    LogUtils.e("robin  aaa");
                    IntentUtils.openAppStore(context, context.getPackageName());
                } else if (BaseApp.channel.equals("huawei")) {
                    LogUtils.e("robin  bbbb");
                    IntentUtils.openAppStoreWithMarket(context, context.getPackageName(), "com.huawei.appmarket");
                } else {
                    LogUtils.e("robin  cccc");
                    IntentUtils.openAppStore(context, "com.belmemex.normal");
                }

                // The report is reset, filled and submitted after whichever store branch ran.
                GpReviewReporter.getInstance().reset();

                GpReviewReporter.getInstance().addUserParams();
                GpReviewReporter.getInstance().appendAction("menu");
                GpReviewReporter.getInstance().submit();


            } else if (url.equals("action://share")) {
                // The google channel always shares the Play Store page for this package; other
                // channels use the cached share_url. Empty values fall back to a fixed link and to
                // the share_content string resource.
                boolean isGooglePlay = BaseApp.channel.equals("google");

                RspAppInfo rspAppInfo = RspBase.getCache(RspAppInfo.class);

                String shareUrl = null;
                String shareContent = null;

                if (isGooglePlay) {
                    shareUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                } else {
                    if (rspAppInfo != null) {
                        shareUrl = rspAppInfo.share_url;
                    }
                }

                if (rspAppInfo != null) {
                    shareContent = rspAppInfo.share_content;
                }

                if (TextUtils.isEmpty(shareUrl)) {
                    shareUrl = "https://www.vpn-share.example";

                }

                if (TextUtils.isEmpty(shareContent)) {
                    shareContent = context.getString(R.string.share_content);
                }

                // Content, a fixed Chinese download-link label and the URL are joined with no
                // separator, e.g. "Try it" and X give "Try it下载链接：X".
                String content = shareContent + "下载链接：" + shareUrl;
                ShareUtils.shareText(context, content);
            }

        } else if (url.startsWith("flutter")) {

            // Exact match on the whole URL, so a query string or trailing slash finds no route and
            // nothing opens.
            HashMap<String, RouteTarget> table = RouteTable.routeTable();

            RouteTarget target = table.get(url);

            if (target != null) {
                Class<?> activityClass = target.getActivityClass();
                if (activityClass == null) {
                    return;
                }
                // Only the activity class is used; the target's bundle, extras, params and flags
                // are not added to the Intent.
                Intent intent = new Intent();
                intent.setClass(context, activityClass);
                context.startActivity(intent);
            }


        } else if (url.startsWith("native")) {
            // `native://`+page, 例如 `native://sponsor`
            if (url.contains("sponsor")) {
                // Uses contains, so sponsor, then messagecenter, then orderHistory is looked for
                // anywhere in the URL.
                context.startActivity(new Intent(context, PayerListActivity.class));
            } else if (url.contains("messagecenter")) {
                context.startActivity(new Intent(context, MessageListActivity.class));
            } else if (url.contains("orderHistory")) {
                // 订单
                context.startActivity(new Intent(context, OrderListActivity.class));
            } else if (url.substring(9).startsWith("http")) {
                String webUrl = url.substring(9);

                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webUrl));
                context.startActivity(intent);

            } else if (url.substring(9).startsWith("market")) {
                IntentUtils.openMarket(context, url.substring(9));
            }


        }

    }


}
