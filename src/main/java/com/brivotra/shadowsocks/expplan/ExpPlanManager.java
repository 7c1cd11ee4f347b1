/*
 * Gives access to the cached experience plan through one shared instance, and keeps a local on-off
 * flag in the preferences. Every getter rereads the cache through getExpPlan, so a newer server
 * answer shows on the next call without a reload. The offer counts as live only while both the
 * server's enabled field and the local flag are true; refreshExpPlan starts the speed-test fetch
 * only in that case.
 */
package com.brivotra.shadowsocks.expplan;

import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.available.FperfManager;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspExpPlan;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.PrefsUtil;

/**
 * The experience plan as the server last gave it (cached), and whether this device still offers
 * it: a plan taken or declined is switched off here and stays off.
 */
public class ExpPlanManager {
    /**
     * Preference key of the local flag; the flag reads as true until setExpPlanEnabled writes it.
     */
    private static final String KEY_ENABLED = "exp_plan_enabled";
    private static final ExpPlanManager instance = new ExpPlanManager();

    public static ExpPlanManager getInstance() {
        return instance;
    }

    /**
     * Never null: an empty plan until the server has answered.
     */
    public RspExpPlan getExpPlan() {
        RspExpPlan plan = RspBase.getCache(RspExpPlan.class);
        return plan != null ? plan : new RspExpPlan();
    }

    public boolean isExpPlanEnabled() {
        // Example: server enabled true with the flag stored false gives false. A device that never
        // wrote the flag follows the server alone.
        return getExpPlan().enabled && (boolean) PrefsUtil.getValue(BaseApp.getAppContext(), KEY_ENABLED, true);
    }

    public void setExpPlanEnabled(boolean enabled) {
        PrefsUtil.putValue(BaseApp.getAppContext(), KEY_ENABLED, enabled);
    }

    public boolean isSupportAppVpn() {
        return getExpPlan().support_app_vpn;
    }

    public boolean isGlobalMode() {
        return getExpPlan().global_mode;
    }

    public String getDeviceName() {
        return getExpPlan().device_name;
    }

    public String getDeviceId() {
        return getExpPlan().device_id;
    }

    /**
     * Asks the server for the plan again; the answer replaces the cached one. A plan on offer
     * fetches the speed-test lines, which then tell the screens (ToggleOption).
     */
    public void refreshExpPlan() {
        ApiRequests.fetchExpPlan(new ApiCallbacks.ApiCallback<RspExpPlan>() {
            @Override
            public void onSuccess(RspExpPlan plan) {
                // Checked after the new answer arrives, so a plan switched off locally or by the
                // server skips the fetch.
                if (isExpPlanEnabled()) {
                    FperfManager.getInstance().fetchFperf(null);
                }
            }

            // Errors are dropped, and the previously cached plan stays in use.
            @Override
            public void onError(ApiError error) {
            }
        });
    }

    /**
     * Tells the server what became of the plan ("success" after a passed test, "ignore" when
     * declined); the answer is the plan as it now stands.
     */
    public void postExpPlan(String action, ApiCallbacks.ApiCallback<RspExpPlan> callback) {
        ApiRequests.postExpPlan(action, callback);
    }
}
