/*
 * Lists installed apps as AppInfo entries and reads this package's version. Both public list
 * methods share listApps, which builds a skip set from the comma-joined directApps plus selfPkg,
 * walks getInstalledApplications(0), and keeps or drops apps flagged FLAG_SYSTEM. The version
 * getters share packageInfo, which turns a missing package into null so that they fall back to 0
 * or an empty name.
 */
package com.tordevio.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tordevio.core.entity.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageUtils {

    /**
     * Every installed app but this one and those in directApps (package names joined by commas),
     * system apps included.
     */
    public static List<AppInfo> getAllAppList(String selfPkg, PackageManager pm, String directApps) {
        return listApps(selfPkg, pm, directApps, true);
    }

    /**
     * As getAllAppList, without the system's own apps.
     */
    public static List<AppInfo> getAppList(String selfPkg, PackageManager pm, String directApps) {
        return listApps(selfPkg, pm, directApps, false);
    }

    private static List<AppInfo> listApps(String selfPkg, PackageManager pm, String directApps, boolean withSystem) {
        Set<String> skip = new HashSet<>();
        if (directApps != null) {
            // split keeps spaces, so "a, b" skips "a" and " b", and " b" matches no package name;
            // an empty string adds one empty entry, which matches nothing.
            skip.addAll(Arrays.asList(directApps.split(",")));
        }
        skip.add(selfPkg);
        List<AppInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (skip.contains(info.packageName)) {
                continue;
            }
            if (!withSystem && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // loadLabel and loadIcon query the package manager for every app kept, so the cost
            // grows with the number of apps installed.
            apps.add(new AppInfo(info.packageName, String.valueOf(info.loadLabel(pm)), info.loadIcon(pm)));
        }
        return apps;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
