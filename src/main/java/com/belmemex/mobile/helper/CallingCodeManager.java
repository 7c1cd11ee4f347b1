/*
 * Holds the calling-code state shared by every phone input and the country list: a lazily made
 * singleton keeps the picked country in memory and in the global prefs. The country list itself is
 * not held here. getCountries reads it from RspBase's cache each time, and refreshCountries asks
 * the server and hands back a fresh list without touching the selection.
 */
package com.belmemex.mobile.helper;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspCallingCode;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries a phone number may be entered for, and the one the user picked last. The list is
 * the server's calling-code answer, cached like every answer; the choice is kept as JSON in the
 * global prefs under key_calling_code, so a phone input starts from it after a restart.
 */
public class CallingCodeManager {
    /**
     * Changing this key loses every saved choice, because the constructor reads only this key.
     */
    private static final String KEY_SELECTED_COUNTRY = "key_calling_code";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile CallingCodeManager instance;

    /**
     * Read from prefs once in the constructor. Only setSelectedCountry writes it afterwards,
     * together with prefs, so memory and prefs always agree.
     */
    private RspCallingCode.Country selectedCountry;

    private CallingCodeManager() {
        selectedCountry = JsonUtils.fromJson((String) PrefsUtil.getGlobal(KEY_SELECTED_COUNTRY, ""),
                RspCallingCode.Country.class);
    }

    /**
     * Only the first calls that find no instance take the lock. The second null check stops two
     * threads that both waited from making two managers.
     */
    public static CallingCodeManager getInstance() {
        if (instance == null) {
            synchronized (CallingCodeManager.class) {
                if (instance == null) {
                    instance = new CallingCodeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null until the user has picked a country.
     */
    public RspCallingCode.Country getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(RspCallingCode.Country country) {
        selectedCountry = country;
        // A null country stores an empty string, so the next start reads back the same value as a
        // first install.
        PrefsUtil.putGlobal(KEY_SELECTED_COUNTRY, country == null ? "" : JsonUtils.toJson(country));
    }

    /**
     * The countries of the last answer the server gave (kept across restarts), or an empty list
     * when there was none.
     */
    public List<RspCallingCode.Country> getCountries() {
        RspCallingCode cache = RspBase.getCache(RspCallingCode.class);
        if (cache == null || cache.countries == null) {
            return new ArrayList<>();
        }
        // A new list is returned each time, so CountryCodeActivity can clear and refill what it
        // got without altering the cached answer.
        return new ArrayList<>(cache.countries);
    }

    /**
     * Asks the server for the countries. The callback gets the new list (never null), or the
     * error while the cached list stays as it was.
     */
    public void refreshCountries(final ApiCallbacks.ApiCallback<List<RspCallingCode.Country>> callback) {
        ApiRequests.fetchCallingCodes(new ApiCallbacks.ApiCallback<RspCallingCode>() {
            @Override
            public void onSuccess(RspCallingCode result) {
                // A null answer or a null country list both become an empty list, so callers never
                // have to check for null.
                List<RspCallingCode.Country> countries = result == null || result.countries == null
                        ? new ArrayList<>() : new ArrayList<>(result.countries);
                LogUtils.i("calling codes: " + countries.size());
                // A null callback is allowed: the request still runs and its answer is only
                // logged.
                if (callback != null) {
                    callback.onSuccess(countries);
                }
            }

            @Override
            public void onError(ApiError error) {
                // The error is handed on unchanged, including a null one.
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }
}
