/*
 * Shows the outcome of a payment check and lets the user retry a check that failed. The screen is
 * started either with an order and a charge id, or with a purchased goods item plus the purchase's
 * original JSON and signature. onCreate reads all of these extras, and loadData hands whichever
 * inputs are present to a helper from HelperFactory. The helper reports back through
 * PlayResultListener; onPaymentFailed and onPlayResult both call updateResult and send analytics
 * when the status is 1. The button then either closes the screen or re-runs the same checks, and
 * onDestroy calls the helper's onPause.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belmemex.mobile.R;
import com.belmemex.mobile.holder.PlainHolder;
import com.belmemex.mobile.helper.ActivityHelper;
import com.belmemex.mobile.helper.HelperFactory;
import com.belmemex.mobile.helper.PlayResultListener;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.GoodsInfo;
import com.brivotra.shadowsocks.entity.OrderInfo;
import com.brivotra.shadowsocks.entity.RspPlay;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.AnalyticsUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class PayResultActivity extends BaseForNormalActivity implements View.OnClickListener {

    private Button actionButton;
    private TextView nameView;
    private TextView descView;
    private TextView timeView;
    private TextView dayView;
    private TextView daysView;
    private ImageView statusView;
    private FrameLayout failLayout;
    private RelativeLayout successLayout;
    private LinearLayout buttonLayout;
    private OrderInfo orderInfo;

    /**
     * Stays -1 until a result arrives, so the button does nothing before then; 1 means success and
     * 2 means failure.
     */
    private int resultStatus = -1;

    private String originalJson;//google支付返回的原始数据
    private String signature;//google支付返回的签名
    private GoodsInfo goodsInfo;//google支付的商品信息
    private ActivityHelper payHelper;
    /**
     * Stays -1 when the activity was started without an order, and that value skips the charge
     * check.
     */
    private int chargeId;

    /**
     * Used for the order path; the order must be Serializable to travel in the intent and be read
     * back with getSerializableExtra.
     */
    public static void startWithOrder(Context context, OrderInfo orderInfo, int chargeId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PayResultActivity.class);
        intent.putExtra("order_info", orderInfo);
        intent.putExtra("chargeId", chargeId);
        context.startActivity(intent);
    }

    /**
     * Used for the purchase path; the JSON and signature are later passed unchanged to the
     * helper's onEvent.
     */
    public static void startWithGoods(Context context, GoodsInfo goodsInfo, String mOriginalJson, String mSignature) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PayResultActivity.class);
        intent.putExtra("good_info", goodsInfo);
        intent.putExtra("mOriginalJson", mOriginalJson);
        intent.putExtra("mSignature", mSignature);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        orderInfo = (OrderInfo) getIntent().getSerializableExtra("order_info");
        // Each start method leaves the other method's extras absent, so those fields come back
        // null and chargeId comes back as -1.
        chargeId = this.getIntent().getIntExtra("chargeId", -1);
        originalJson = this.getIntent().getStringExtra("mOriginalJson");
        signature = this.getIntent().getStringExtra("mSignature");
        goodsInfo = (GoodsInfo) getIntent().getSerializableExtra("good_info");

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
        actionButton = findViewById(R.id.btn);
        nameView = findViewById(R.id.tv_name);
        descView = findViewById(R.id.tv_des);
        timeView = findViewById(R.id.tv_time);
        daysView = findViewById(R.id.tv_dayy);
        dayView = findViewById(R.id.tv_day);
        statusView = findViewById(R.id.iv_status);
        failLayout = findViewById(R.id.fr_fail);
        successLayout = findViewById(R.id.rlt_success);
        buttonLayout = findViewById(R.id.llt_btn);
        findViewById(R.id.btn).setOnClickListener(this);
        loadData();
    }

    private void loadData() {

        // The listener is set before onEvent or onRequestCode is called.
        payHelper = HelperFactory.createHelper(this);
        payHelper.onCallback(new PlayResultListener() {
            @Override
            public void onPaymentFailed(int status, String content, String timeGoals) {
                // On this callback the name comes from the order, and on onPlayResult it comes
                // from the goods item. It is empty when that object is missing.
                String name = orderInfo != null ? orderInfo.goods_name : "";
                updateResult(status, timeGoals, name);
                if (status == 1)
                    reportSuccess();
            }

            @Override
            public void onPlayResult(int status, RspPlay playResult) {
                // The expiry text comes from the response. A null response leaves it empty, so
                // updateResult keeps the time view's current text.
                String timeGoals = playResult != null ? playResult.getExpire_at() : "";
                String name = goodsInfo != null ? goodsInfo.name : "";
                updateResult(status, timeGoals, name);
                if (status == 1)
                    reportGoogleSuccess(playResult);
            }

            @Override
            public void onOrderResult(int status, OrderInfo order) {
            }

            @Override
            public void onPurchaseStarted() {
            }

            @Override
            public void onSkuUpdated(String priceId, String localPrice) {
            }

            @Override
            public void onSkusLoaded(JSONArray skuList) {
            }
        });
        // When both sets of inputs are present, both checks start. When neither is present, no
        // result arrives and the button has no effect.
        if (!TextUtils.isEmpty(originalJson) && !TextUtils.isEmpty(signature)) {
            payHelper.onEvent(originalJson, signature);
        }
        if (chargeId != -1) {
            payHelper.onRequestCode(chargeId);
        }
    }

    private void reportSuccess() {
        AnalyticsUtils.trackPayStatus(this, "PatchSuccess");
        OrderInfo payInfo = orderInfo;
        // amount / 100 is integer division, so an amount of 1999 is tracked as 19.
        if (payInfo != null)
            AnalyticsUtils.trackPurchase(this, payInfo.goods_id, payInfo.user_id, payInfo.amount / 100, BaseApp.mediaSource);
        // Both report methods log the same sponsor_result event with type
        // pay_check_charge_success.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "pay_check_charge_success");
        AnalyticsManager.getInstance().logEventWithParams(this, "sponsor_result", params);
    }

    private void reportGoogleSuccess(RspPlay rspPlay) {
        ApiRequests.fetchMisInfo(null);
        AnalyticsUtils.trackPayStatus(this, "PatchSuccess google");
        // The price is divided as a double and then cast, so 1999 becomes 19.99 and is tracked as
        // 19. Nothing is tracked unless both the response and the goods item exist.
        if (rspPlay != null && goodsInfo != null)
            AnalyticsUtils.trackPurchase(this, goodsInfo.id, rspPlay.user_id, (int) (goodsInfo.present_price / 100.0), BaseApp.mediaSource);
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "pay_check_charge_success");
        AnalyticsManager.getInstance().logEventWithParams(this, "sponsor_result", params);
    }

    private void updateResult(int status, String timeGoals, String name) {
        // Every status makes the button clickable and records the status, but only 1 and 2 change
        // the layouts, colours and button text.
        actionButton.setClickable(true);
        resultStatus = status;
        if (status == 1) {
            failLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(timeGoals)) {
                timeView.setText(timeGoals);
            }
            nameView.setTextColor(ContextCompat.getColor(this, R.color.pay_green));
            descView.setTextColor(ContextCompat.getColor(this, R.color.pay_green));
            nameView.setText(getString(R.string.pay_success));
            descView.setText(getString(R.string.pay_go_back));
            buttonLayout.setBackgroundResource(R.drawable.bg_btn_login);
            statusView.setImageResource(R.drawable.icon_success);
            actionButton.setText(getString(R.string.go_back_main));
            // Posts a PlainHolder on the default EventBus so that subscribers elsewhere can react
            // to the success.
            EventBus.getDefault().post(new PlainHolder());
        } else if (status == 2) {
            failLayout.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);
            nameView.setTextColor(ContextCompat.getColor(this, R.color.pay_black));
            descView.setTextColor(ContextCompat.getColor(this, R.color.pay_black));
            // The failure branch also recolours the day view, which the success branch leaves as
            // it is.
            dayView.setTextColor(ContextCompat.getColor(this, R.color.pay_black));
            nameView.setText(getString(R.string.pay_failed));
            descView.setText(getString(R.string.pay_reflash));
            buttonLayout.setBackgroundResource(R.drawable.bg_btn_register);
            statusView.setImageResource(R.drawable.icon_fail);
            actionButton.setText(getString(R.string.reflash_pay));
        }

        // An empty name leaves both day views as they were.
        if (!TextUtils.isEmpty(name)) {
            dayView.setText(name);
            daysView.setText(name);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (payHelper != null) {
            payHelper.onPause();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn:
                // Success closes the screen. Failure re-runs the check that the screen started
                // with: the purchase's JSON and signature, or the order's charge.
                if (resultStatus == 1) {
                    finish();
                } else if (resultStatus == 2) {
                    if (payHelper != null && !TextUtils.isEmpty(originalJson) && !TextUtils.isEmpty(signature)) {
                        payHelper.onEvent(originalJson, signature);
                    }
                    // Each retry is guarded by its own input, the same way loadData chooses, so a
                    // screen started with both inputs retries both checks.
                    if (payHelper != null && chargeId != -1) {
                        payHelper.onRequestCode(chargeId);
                    }
                }
                break;
        }
    }
}
