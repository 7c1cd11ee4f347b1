/*
 * Shows upgrade dialogs and opens the place to get the new version. checkUpgrade asks the server,
 * then decides by comparing the cached RspUpdateInfo's version code with the installed one. The
 * confirm button goes through upgrade, which picks the store page or the download link by
 * BaseApp.channel. The other checkUpgrade instead offers another package's store page until that
 * package is installed. Dialogs are shown only on an Activity context.
 */
package com.brivotra.shadowsocks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspUpdateInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.utils.PackageUtils;

/**
 * Offers the newer version the server announces: from the store on the google channel, else by
 * its download link.
 */
public class UpgradeUtils {

    /**
     * Asks the server for its newest version and, when it is newer than this one, offers it;
     * a forced upgrade can't be put off.
     */
    public static void checkUpgrade(final Context context, final boolean force) {
        ApiRequests.checkUpdate(new ApiCallbacks.ApiCallback<RspUpdateInfo>() {
            @Override
            public void onSuccess(RspUpdateInfo result) {
                // Decides from the cached update info rather than from result. The dialog is
                // skipped for a non-Activity context or a finishing activity, where showing a
                // window would fail.
                if (hasUpgrade(context) && context instanceof Activity && !((Activity) context).isFinishing()) {
                    // Both flags are the inverse of force, so a forced upgrade passes false for
                    // each.
                    DialogUtils2.showDialog((Activity) context, "", context.getString(R.string.has_update),
                            !force, !force, context.getString(R.string.update_confirm),
                            (dialog, which) -> upgrade(context));
                }
            }

            // A failed check shows nothing.
            @Override
            public void onError(ApiError error) {
            }
        });
    }

    /**
     * The app has moved to another package: while that one isn't installed, its store page is
     * offered.
     */
    public static void checkUpgrade(Context context, String packageName) {
        // Gives up for an empty name, for an installed package, or for a context that can't host a
        // dialog.
        if (TextUtils.isEmpty(packageName) || isInstalled(context, packageName) || !(context instanceof Activity)) {
            return;
        }
        // Here both flags are true, and confirming opens the other package's store page, not this
        // app's.
        DialogUtils2.showDialog((Activity) context, "", context.getString(R.string.has_update), true, true,
                context.getString(R.string.update_confirm),
                (dialog, which) -> IntentUtils.openAppStore(context, packageName));
    }

    public static void openStoreUpgrade(Context context) {
        IntentUtils.openAppStore(context, context.getPackageName());
    }

    /**
     * Opens the download link of the newest version; with none, says there is no update when the
     * user asked.
     */
    public static void startUpgrade(Context context, boolean byUser) {
        RspUpdateInfo info = RspBase.getCache(RspUpdateInfo.class);
        // Any missing level, or an empty link, counts as no update.
        if (info == null || info.update_info == null || TextUtils.isEmpty(info.update_info.url)) {
            if (byUser) {
                ToastUtils.show(context, R.string.no_update);
            }
            return;
        }
        // When no app can open the link, openMarket does nothing.
        IntentUtils.openMarket(context, info.update_info.url);
    }

    private static boolean hasUpgrade(Context context) {
        RspUpdateInfo info = RspBase.getCache(RspUpdateInfo.class);
        // Compares version codes: a cached version 12 against an installed 11 gives true, equal
        // codes give false, and no cache gives false.
        return info != null && info.update_info != null
                && info.update_info.version > PackageUtils.getAppVersionCode(context);
    }

    private static void upgrade(Context context) {
        // Any channel other than google, null included, goes to the download link as a user
        // request, so a missing link shows no_update.
        if ("google".equals(BaseApp.channel)) {
            openStoreUpgrade(context);
        } else {
            startUpgrade(context, true);
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package it can't find; flags 0
            // asks for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
