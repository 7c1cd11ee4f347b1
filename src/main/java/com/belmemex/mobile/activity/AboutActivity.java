/*
 * Shows the about screen with the app icon, the installed version name and code, and whether the
 * cached RspUpdateInfo offers a newer version code. Tapping the update row repeats that
 * comparison. When an update exists, it sends the user to the store on the google channel or to
 * UpgradeUtils.startUpgrade on any other channel. Five taps on the icon within one second upload
 * logs through OssLogUploader, which onCreate initializes.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.utils.PackageUtils;
import com.belmemex.mobile.BaseMobileApp;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspUpdateInfo;
import com.brivotra.shadowsocks.report.OssLogUploader;
import com.brivotra.shadowsocks.utils.UpgradeUtils;

public class AboutActivity extends BaseForNormalActivity implements
        View.OnClickListener {

    ImageView iconView;
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, AboutActivity.class);
        context.startActivity(i);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rlt_update_version) {
            RspUpdateInfo upInfo = RspBase.getCache(RspUpdateInfo.class);
            // Without a cached update response there is nothing to compare, so the tap does
            // nothing.
            if (upInfo == null || upInfo.update_info == null) {
                return;
            }

            // Compare the installed version code with the one from the server
            int currentVerCode = PackageUtils.getAppVersionCode(this);
            int serverVerCode = upInfo.update_info.version;
            // A server code of 0 counts as no update. For example, installed 12 with server 13
            // goes on to upgrade, while installed 13 with server 13 returns here.
            if (serverVerCode == 0 || currentVerCode >= serverVerCode) {
                // No update is offered when the installed version is not older
                return;
            }
            // The channel string, not the build flavor, decides the path: exactly "google" opens
            // the store listing, and any other value starts the in-app upgrade with true as its
            // flag.
            if (BaseApp.channel.equals("google")) {
                UpgradeUtils.openStoreUpgrade(this);
            }else UpgradeUtils.startUpgrade(this,true);

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        LogUtils.i("AboutActivity MyApp conf " + getResources().getConfiguration().locale.toString());
        LogUtils.i("AboutActivity MyApp conf1 " + BaseApp.getAppContext().getResources().getConfiguration().locale.toString());

        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(View v) {

            }
        });

        iconView = findViewById(R.id.icon);
        iconView.setImageResource(BaseMobileApp.iconResId);

        TextView tvCurVersion = findViewById(R.id.tv_current_version);
        TextView tvUpdateVer = findViewById(R.id.tv_update_version);

        findViewById(R.id.rlt_version).setOnClickListener(this);
        findViewById(R.id.rlt_update_version).setOnClickListener(this);

        String curVer = PackageUtils.getAppVersionName(this);
        int curBuild = PackageUtils.getAppVersionCode(this);
        // For version name 1.2.0 and code 15 the row reads V1.2.0  build 15.
        tvCurVersion.setText("V" + curVer + "  build " + curBuild);

        String updateStr = getString(R.string.no_update);
        RspUpdateInfo upInfo = RspBase.getCache(RspUpdateInfo.class);
        // Shows has_update only when the cached server code is above the installed code; with no
        // cache or no update_info the text stays no_update.
        if (upInfo != null && upInfo.update_info != null) {
            int verCode = PackageUtils.getAppVersionCode(BaseApp.getAppContext());
            if (verCode < upInfo.update_info.version)
                updateStr = getString(R.string.has_update);
        }
        tvUpdateVer.setText(updateStr);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMultiClick(clickTarget, clickWindowMs);
            }
        });

        OssLogUploader.getInstance().initIfNeeded();
    }

    static final long clickWindowMs = 1000;
    static final int clickTarget = 5;
    /**
     * Holds the last clickTarget tap times, oldest first; it starts all zero.
     */
    long[] clickTimes = new long[clickTarget];

    // Uploads logs once the icon has been tapped numberOfClicks times within timeInMillis
    private void checkMultiClick(int numberOfClicks, long timeInMillis) {
        // Drops the oldest time and appends now. With taps at 10000, 10200, 10400, 10600 and 10800
        // ms, slot 0 holds 10000, which is at or after 10800 minus 1000, so logs upload. Had the
        // first tap been at 9700, nothing would happen until a later tap made the window fit.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
        if (clickTimes[0] >= (SystemClock.uptimeMillis() - timeInMillis)) {
            // A fresh zeroed array means another full run of taps is needed before the next
            // upload; its length comes from numberOfClicks.
            clickTimes = new long[numberOfClicks];
            OssLogUploader.getInstance().uploadLogs("click", null, true);

        }
    }
}
