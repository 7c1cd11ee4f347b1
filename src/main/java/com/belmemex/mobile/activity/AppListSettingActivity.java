/*
 * Settings screen with one switch that stores, under showSystemAppKey, whether the app list should
 * include system apps. Each switch change writes the preference at once, and closing the screen
 * posts update_app_list only when the stored value differs from the one read at open.
 */
package com.belmemex.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.suke.widget.SwitchButton;

import org.greenrobot.eventbus.EventBus;

public class AppListSettingActivity extends BaseForNormalActivity implements View.OnClickListener{
    /**
     * Preference key that AppListActivity.initApps also reads to choose its loader.
     */
    public static String showSystemAppKey = "SHOW_SYSTEM_APP";
    private SwitchButton switchView;
    /**
     * Value at open, kept for the comparison in onDestroy.
     */
    private boolean showSystemApps = false;
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The row sets the switch to the opposite of the stored value rather than of the switch's
        // own state.
        if (id == R.id.llt){
            boolean stored = (boolean) PrefsUtil.getValue(this,
                    showSystemAppKey,
                    false);
            if (stored){
                switchView.setChecked(false);
            }else {
                switchView.setChecked(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_setting);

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

        findViewById(R.id.llt).setOnClickListener(this);
        switchView = findViewById(R.id.check);
        // A missing preference reads as false.
        showSystemApps = (boolean) PrefsUtil.getValue(this,
                showSystemAppKey,
                false);
        if (showSystemApps){
            switchView.setChecked(true);
        }else {
            switchView.setChecked(false);
        }
        // Every change is written at once, so onDestroy can compare against storage.
        switchView.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                PrefsUtil.putValue(AppListSettingActivity.this,
                        showSystemAppKey,
                        isChecked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Read fresh here because the switch listener has been writing it.
        boolean stored = (boolean) PrefsUtil.getValue(this,
                showSystemAppKey,
                false);
        // Compared with the value at open, so switching on and back off sends nothing. The
        // "update_app_list" string must match what AppListActivity.handleEvent reloads on.
        if (showSystemApps != stored){
            EventBus.getDefault().post("update_app_list");
        }

        super.onDestroy();
    }
}
