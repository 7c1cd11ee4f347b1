/*
 * Keeps one process-wide BindUser, which is read from preferences as JSON when the singleton is
 * first created and written back whole under key_user_info after every change. The phone and email
 * setters overwrite fields, while mergeBindUser only fills fields that are still empty. logout
 * releases the uploader and clears cookies, cached responses and local stores, then posts events
 * so listeners can reset; it does not touch the stored BindUser.
 */
package com.brivotra.shadowsocks.user;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspExpPlan;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.line.LocalStore;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.model.CacheState;
import com.brivotra.shadowsocks.model.ToggleState;
import com.brivotra.shadowsocks.model.VipFlag;
import com.brivotra.shadowsocks.report.OssLogUploader;
import com.brivotra.shadowsocks.utils.PrefsUtil;

public class UserManager {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile UserManager instance;
    private final String userInfoKey = "key_user_info";

    private UserManager() {

        bindUser = JsonUtils.fromJson((String) PrefsUtil.getGlobal(userInfoKey, ""), BindUser.class);
        // When the saved JSON yields no object, an empty-email BindUser is used, so the getters
        // never see a null bindUser.
        if (bindUser == null) {
            bindUser = new BindUser("");
        } else {
            LogUtils.i("bindUser = > " + bindUser);
        }

    }

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }


    private void saveBindUser() {
        PrefsUtil.putGlobal(userInfoKey, JsonUtils.toJson(bindUser));
    }

    private BindUser bindUser;

    public void updatePhone(String phone, String cc) {
        bindUser.phone = phone;
        bindUser.cc = cc;
        saveBindUser();
    }

    public String getEmail() {
        return bindUser.email;
    }

    public BindUser getBindUser() {
        // Returns the live object itself; changes made to its fields are persisted only by the
        // next save in this class.
        return bindUser;
    }

    public void setEmail(String email) {
        bindUser.email = email;
        saveBindUser();
    }

    public void mergeBindUser(BindUser bindUser) {
        if (bindUser != null) {
            if (TextUtils.isEmpty(this.bindUser.email)) {
                this.bindUser.email = bindUser.email;
            }
            // Phone and cc are taken together, and only when the stored phone is empty; a stored
            // phone keeps its own cc even if that cc is empty.
            if (TextUtils.isEmpty(this.bindUser.phone)) {
                this.bindUser.phone = bindUser.phone;
                this.bindUser.cc = bindUser.cc;
            }
            // Saves even when neither field changed.
            saveBindUser();
        }
    }

    public void logout() {
        OssLogUploader.getInstance().release();
        ApiManager.getInstance().clearCookies();
        RspBase.clear(RspRegister.class);
        RspBase.clear(RspLogin.class);
        RspBase.clear(RspMisInfo.class);
        RspBase.clear(RspLine.class);
        RspBase.clear(RspExpPlan.class);
        CacheManager.getInstance().resetToAuto();

        AnalyticsManager.getInstance().logScreen("");
        LocalStore.getInstance().clear();
        // These events are posted after all caches are cleared, so subscribers that react to them
        // see the logged-out state.
        org.greenrobot.eventbus.EventBus.getDefault().post(new CacheState());
        org.greenrobot.eventbus.EventBus.getDefault().post(new VipFlag(false));
        org.greenrobot.eventbus.EventBus.getDefault().post(new ToggleState.ToggleOption());
    }
}
