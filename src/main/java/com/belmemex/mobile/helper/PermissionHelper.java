/*
 * Static checks for the one runtime permission asked for here, WRITE_EXTERNAL_STORAGE. Each check
 * returns true when nothing needs asking, or false after showing a dialog whose button requests
 * the permission under REQUEST_CODE_PERMISSION. The answer then reaches the activity's
 * onRequestPermissionsResult. Below Android M every check returns true. checkPermissions also
 * limits how often it asks, through two counters kept in prefs.
 */
package com.belmemex.mobile.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.utils.DialogUtils2;
import com.brivotra.shadowsocks.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Every request here uses 1024, so the activity's result handler must match this code.
     */
    public static final int REQUEST_CODE_PERMISSION = 1024;

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Both counters are read through the app context; a missing key reads as 0.
        Integer grantTime = (Integer) PrefsUtil.getValue(BaseApp.getAppContext(),"grantTime",0);
        Integer connectTime = (Integer) PrefsUtil.getValue(BaseApp.getAppContext(),"connectTime",0);
        // grantTime counts dialogs shown, not grants, so after the first dialog this method always
        // returns true.
        if ((grantTime) >= 1) {
            return true;
        }
        //用户点击两次才弹框
        if (connectTime < 2) {
            connectTime ++;
            PrefsUtil.putValue(BaseApp.getAppContext(),"connectTime" ,connectTime);
            return true;
        }
        final List<String> missing = getMissingPermissions(activity);
        if (missing.size() > 0) {
            new AlertDialog.Builder(activity).setTitle(R.string.permission_title).setMessage(R.string.permission_message).setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    String[] permissions = new String[missing.size()];
                    missing.toArray(permissions);
                    activity.requestPermissions(permissions, REQUEST_CODE_PERMISSION);
                }
            }).create().show();
            // The count grows when the dialog is shown, before the user answers it.
            grantTime ++;
            PrefsUtil.putValue(BaseApp.getAppContext(),"grantTime",grantTime);
            return false;
        }
        // Nothing is counted when the permission is already held, so later calls check again.
        return true;
    }


    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestPermissionsWithDialog(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Unlike checkPermissions, this asks every time something is missing, with no counters.
        final List<String> missing = getMissingPermissions(activity);
        if (missing.size() > 0) {
            DialogUtils2.showDialog(activity, activity.getString(R.string.permission_title), activity.getString(R.string.permission_message), true, true, activity.getString(R.string.update_confirm), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    int len = missing.size();
                    String[] permissions = new String[len];
                    missing.toArray(permissions);
                    // An exception from the request is printed, and the dialog is still dismissed.
                    try {
                        LogUtils.e("jimmy requestPermissions " + len);
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkStoragePermission(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (!hasStoragePermission(activity)) {
            DialogUtils2.showDialog(activity, activity.getString(R.string.permission_title), activity.getString(R.string.permission_message), true, true, activity.getString(R.string.update_confirm), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                        // requestStoragePermission asks for storage alone, whatever
                        // getMissingPermissions would return.
                        requestStoragePermission(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            return false;
        }
        return true;
    }

    public static boolean hasStoragePermission(Activity activity) {
        // The version test comes first, so checkSelfPermission, an API 23 method, is never called
        // on older devices.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getMissingPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        // Below M the list is always empty, so hasMissingPermissions returns false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                missing.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                LogUtils.e("jimmy WRITE_EXTERNAL_STORAGE");
            }
        }
        return missing;
    }

    public static boolean hasMissingPermissions(Activity activity) {
        List<String> missing = getMissingPermissions(activity);
        return missing.size() > 0;
    }

    public static void requestStoragePermission(Activity activity) {
        // Requests at once, with no explaining dialog, using the shared request code.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
    }
}
