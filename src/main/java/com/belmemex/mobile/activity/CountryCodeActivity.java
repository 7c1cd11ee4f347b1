/*
 * Shows the country list in a RecyclerView backed by one list that is filled from
 * CallingCodeManager's cache at once and replaced when the server answers. loadCountries decides a
 * single time whether to block behind a loader, and the callback dismisses only a loader it
 * showed. On error the cached entries remain on screen and the message is toasted.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.adapter.CountryCodeAdapter;
import com.belmemex.mobile.helper.CallingCodeManager;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.entity.RspCallingCode;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries with their calling codes. Tapping one (CountryCodeAdapter) stores it in
 * CallingCodeManager, posts its code as a TextHolder to the phone inputs and closes this screen.
 */
public class CountryCodeActivity extends BaseForNormalActivity {

    /**
     * The adapter holds this same list object, so it is only ever changed in place and followed by
     * notifyDataSetChanged. Assigning a new list would leave the adapter showing the old one.
     */
    private final List<RspCallingCode.Country> countries = new ArrayList<>();
    private CountryCodeAdapter adapter;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CountryCodeActivity.class);
        // A phone input may sit in a non-activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);

        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(View view) {
            }
        });

        RecyclerView countryList = findViewById(R.id.rv_country);
        countryList.setLayoutManager(new LinearLayoutManager(this));
        // Built over the still-empty list. The entries arrive through the addAll below and show
        // after the notify.
        adapter = new CountryCodeAdapter(countries, this);
        countryList.setAdapter(adapter);

        // The cached list shows at once; the server's answer replaces it.
        countries.addAll(CallingCodeManager.getInstance().getCountries());
        adapter.notifyDataSetChanged();
        loadCountries();
    }

    private void loadCountries() {
        // Only an empty screen waits behind the loader.
        final boolean blocking = countries.isEmpty();
        if (blocking) {
            showLoading();
        }
        CallingCodeManager.getInstance().refreshCountries(new ApiCallbacks.ApiCallback<List<RspCallingCode.Country>>() {
            @Override
            public void onSuccess(List<RspCallingCode.Country> result) {
                if (blocking) {
                    dismissLoading();
                }
                // Clear before addAll replaces the list rather than appending to it. An empty
                // answer, which refreshCountries gives for a null result, leaves the list empty.
                countries.clear();
                countries.addAll(result);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                if (blocking) {
                    dismissLoading();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    // The toast here takes no context, unlike the other screens' toasts.
                    ToastUtils.show(error.getMessage());
                }
            }
        });
    }
}
