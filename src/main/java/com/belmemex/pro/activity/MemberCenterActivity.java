/*
 * Runs the membership purchase screen. It fetches the subscription goods from the server and
 * caches them. It then hands the store product ids of subscription and boost goods to a billing
 * helper, whose sku callback writes local prices and cross-type discount labels back into the
 * cached goods. updateGoodsCache splits the cached goods into a subscription list and a boost list
 * and picks the buy layout; refreshDisplayedGoods and selectGoods keep one displayed item selected
 * for the adapter. The account header is redrawn from cached account info on create, resume and
 * network events. Buying needs a password login; without one the login screen opens.
 */
package com.belmemex.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.activity.AppWebActivity;
import com.belmemex.mobile.activity.BaseForNormalActivity;
import com.belmemex.mobile.activity.LoginActivity;
import com.belmemex.mobile.activity.OrderListActivity;
import com.belmemex.mobile.activity.PayResultActivity;
import com.belmemex.mobile.activity.UserInfoActivity;
import com.belmemex.mobile.adapter.GoodsAdapter;
import com.belmemex.mobile.holder.PlainHolder;
import com.belmemex.mobile.helper.ActivityHelper;
import com.belmemex.mobile.helper.HelperFactory;
import com.belmemex.mobile.helper.PlayResultListener;
import com.belmemex.mobile.widget.MyTitleBar;
import com.belmemex.pro.R;
import com.google.gson.Gson;
import com.brivotra.shadowsocks.entity.GoodsInfo;
import com.brivotra.shadowsocks.entity.OrderInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspGoods;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspPlay;
import com.brivotra.shadowsocks.model.NetworkState;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.PriceUtils;
import com.brivotra.shadowsocks.utils.VipUtils;
import com.brivotra.shadowsocks.widget.HorizontalListView;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberCenterActivity extends BaseForNormalActivity implements View.OnClickListener {
    /**
     * True shows subscription goods and false shows boost goods. The change button flips it, and
     * updateGoodsCache resets it from whether any subscription goods exist.
     */
    boolean subscriptionMode;
    private ImageView ivSelect;

    /**
     * The goods the buy buttons purchase. Set by selectGoods and left unchanged when the displayed
     * list is empty, so it stays null until an item is first selected.
     */
    private GoodsInfo selectedGoods;
    private GoodsAdapter goodsAdapter;
    /**
     * The list handed to goodsAdapter. It is refilled in place from subscriptionGoods or
     * boostGoods, and selectGoods flips the select flag of its items.
     */
    private List<GoodsInfo> displayedGoods;
    /**
     * Rebuilt by updateGoodsCache from the cached goods: type "subscription" goes here, and every
     * other type goes to boostGoods.
     */
    private List<GoodsInfo> subscriptionGoods;
    private List<GoodsInfo> boostGoods;
    private AppCompatTextView tvRemain;
    private TextView tvName;
    private TextView tvId;
    private TextView tvDate;
    private LinearLayout llBuy, llSingleBuy;
    private LinearLayout llBottom;
    private LinearLayout llChange;
    private LinearLayout llNormal;
    private RelativeLayout rltVip;
    private HorizontalListView listView;
    private TextView warningText;
    /**
     * Set to this in onCreate and given to the billing helper once the goods response arrives.
     */
    private Activity activity;

    // set once the goods request has returned, so the delayed loading dialog is not shown
    private boolean goodsLoaded;

    /**
     * Starts with empty lists in subscription mode; the lists fill only when updateGoodsCache
     * finds cached goods.
     */
    public MemberCenterActivity() {
        displayedGoods = new ArrayList<>();
        subscriptionGoods = new ArrayList<>();
        boostGoods = new ArrayList<>();
        subscriptionMode = true;
    }

    /**
     * Created by initBilling in onCreate and null before that, which buySelectedGoods and
     * onDestroy check.
     */
    private ActivityHelper billingHelper;
    /**
     * Registered with billingHelper in initBilling; only the sku, purchase and failure callbacks
     * act, and the others are left empty.
     */
    PlayResultListener billingListener = new PlayResultListener() {
        @Override
        public void onPlayResult(int result, RspPlay rspPlay) {

        }

        @Override
        public void onOrderResult(int rspCode, OrderInfo orderInfo) {

        }

        @Override
        public void onSkuUpdated(String originalJson, String signature) {
            // A paid store purchase: its original JSON and signature go to the pay result screen,
            // which has the server verify them. The goods are the ones whose product id the
            // purchase names, else the selected ones.
            PayResultActivity.startWithGoods(MemberCenterActivity.this, goodsOfPurchase(originalJson),
                    originalJson, signature);
        }

        // Merges the store's sku details into the cached goods, then persists and redisplays them.
        // Without cached goods or sku details nothing changes.
        @Override
        public void onSkusLoaded(JSONArray skuDetails) {
            RspGoods data = RspBase.getCache(RspGoods.class);
            if (data == null || skuDetails == null || CollectionUtils.isEmpty(data.getGoods())) {
                return;
            }
            // Each sku entry is matched to goods by google_product_id. An entry that can't be
            // read, or whose micros_price doesn't parse as a number, is skipped by the catch
            // below, and its goods keep their earlier prices.
            for (int i = 0; i < skuDetails.length(); i++) {
                JSONObject skuDetailEntry;
                try {
                    skuDetailEntry = skuDetails.getJSONObject(i);
                    String sku = skuDetailEntry.optString("sku");
                    String price = skuDetailEntry.optString("price");
                    String microsPriceString = skuDetailEntry.optString("micros_price");
                    String priceCurrencyCode = skuDetailEntry.optString("price_currency_code");
                    // micros_price is the price times one million: "4990000" becomes 4.99.
                    double microsPrice = PriceUtils.divide(Double.valueOf(microsPriceString), 1E06);
                    for (GoodsInfo goodsInfo : data.getGoods()) {
                        if (sku.equals(goodsInfo.getGoogle_product_id())) {
                            goodsInfo.setPrice_currency_code(priceCurrencyCode);
                            goodsInfo.setLocal_price(price);
                            // The gp price set here feeds the exchange price below. Example:
                            // regular_price 20, gp price 4.99 and present_price 10 with currency
                            // USD give "USD 9.98".
                            goodsInfo.setGp_price(microsPrice);
                            // exchange_price = priceCurrencyCode + " " + regular_price*gp_price/present_price
                            goodsInfo.setExchange_price(priceCurrencyCode + " " + PriceUtils.divide(
                                    PriceUtils.multiply(goodsInfo.getRegular_price(), microsPrice),
                                    goodsInfo.getPresent_price()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // discount
            for (GoodsInfo goodsInfo_a : data.getGoods()) {
                // Every ordered pair of goods is compared, and same-type pairs are skipped. A
                // label is written only for a goods item whose id is the related_good_id of an
                // item of another type, and only when both store prices are positive and differ.
                for (GoodsInfo goodsInfo_b : data.getGoods()) {
                    if (goodsInfo_a.getType().equals(goodsInfo_b.getType())) {
                        continue;
                    }
                    if (goodsInfo_a.getId() == goodsInfo_b.getRelated_good_id()
                            && goodsInfo_a.getGp_price() > 0 && goodsInfo_b.getGp_price() > 0
                            && goodsInfo_a.getGp_price() != goodsInfo_b.getGp_price()) {
                        double discount;
                        StringBuffer stringBuffer = new StringBuffer();
                        // A subscription's label is the related boost price minus its own and
                        // needs more than 1; a boost label is its own price minus the related
                        // subscription's and needs at least 1. Example: subscription a at 4.99
                        // with boost b at 9.99 gives 5.0, so exchange_src is the discount_a text
                        // followed by "USD 5.0".
                        if (goodsInfo_a.getType().equals("subscription")) {
                            stringBuffer = stringBuffer.append(getString(R.string.discount_a)).append(
                                    " ").append(
                                    goodsInfo_a.getPrice_currency_code()).append(" ");
                            discount = PriceUtils.subtract(goodsInfo_b.getGp_price(),
                                    goodsInfo_a.getGp_price());
                            if (discount > 1) {
                                goodsInfo_a.setExchange_src(stringBuffer.append(discount).toString());
                            }
                        } else {
                            stringBuffer = stringBuffer.append(getString(R.string.discount_b)).append(
                                    " ").append(
                                    goodsInfo_a.getPrice_currency_code()).append(" ");
                            discount = PriceUtils.subtract(goodsInfo_a.getGp_price(),
                                    goodsInfo_b.getGp_price());
                            if (discount >= 1) {
                                goodsInfo_a.setExchange_src(stringBuffer.append(discount).toString());
                            }
                        }
                    }
                }
            }
            // The priced goods are cached in memory and stored as JSON under the "GOODS"
            // preference before the lists are rebuilt from the cache.
            data.setCache();
            Gson gson = new Gson();
            PrefsUtil.putValue(MemberCenterActivity.this, "GOODS", gson.toJson(data));
            updateGoodsCache();
        }

        /**
         * The store's flow ended without a paid purchase (cancelled, unavailable, pending or the
         * store can't be reached): the user is told.
         */
        @Override
        public void onPaymentFailed(int code, String message, String detail) {
            // The isFinishing check keeps the toast from showing on an activity that is closing.
            dismissLoading();
            if (!isFinishing()) {
                ToastUtils.show(MemberCenterActivity.this, getString(R.string.pay_failed));
            }
        }

        @Override
        public void onPurchaseStarted() {
        }
    };

    /**
     * The goods whose google_product_id the purchase JSON names ("productId", or the first of
     * "productIds"); selectedGoods when none matches.
     */
    private GoodsInfo goodsOfPurchase(String originalJson) {
        String productId = null;
        try {
            JSONObject purchase = new JSONObject(originalJson);
            productId = purchase.optString("productId", null);
            if (TextUtils.isEmpty(productId) && purchase.optJSONArray("productIds") != null) {
                productId = purchase.optJSONArray("productIds").optString(0, null);
            }
        } catch (Exception e) {
            // not JSON: the selected goods stand
        }
        // The cached goods may carry the prices onSkusLoaded merged in. If the purchase names no
        // known product, the current selection is returned, and that can be null if nothing was
        // ever selected.
        RspGoods data = RspBase.getCache(RspGoods.class);
        if (!TextUtils.isEmpty(productId) && data != null && data.getGoods() != null) {
            for (GoodsInfo goods : data.getGoods()) {
                if (productId.equals(goods.getGoogle_product_id())) {
                    return goods;
                }
            }
        }
        return selectedGoods;
    }

    /**
     * Creates the helper and registers billingListener. This must run before loadGoods, whose
     * success callback calls into billingHelper.
     */
    private void initBilling() {
        billingHelper = HelperFactory.createHelper(this);
        billingHelper.onDestroy();
        billingHelper.onCallback(billingListener);
    }

    /**
     * Fetches the subscription goods. Both callbacks set goodsLoaded first, so the loading dialog
     * appears only when no answer has come within 1000 ms. Success and failure both end in
     * updateGoodsCache, so earlier cached goods still show when the request fails or returns
     * nothing.
     */
    private void loadGoods() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!goodsLoaded) {
                    showLoadingMessage(R.string.loading, true);
                }
            }
        }, 1000);
        ApiRequests.fetchGoods("subscription",
                new ApiCallbacks.ApiCallback<RspGoods>() {
                    @Override
                    public void onSuccess(RspGoods data) {
                        goodsLoaded = true;
                        dismissLoading();
                        if (data == null || data.getGoods() == null) {
                            updateGoodsCache();
                            return;
                        }
                        // Caching first lets updateGoodsCache and onSkusLoaded read this response
                        // through RspBase.getCache.
                        data.setCache();
                        List<String> productsBoost = new ArrayList<>();
                        List<String> productsSubscription = new ArrayList<>();
                        // Only goods with a store product id are offered to the helper. Boost ids
                        // come from type "boost_service" and subscription ids from "subscription";
                        // other types send no id.
                        for (int i = 0; i < data.getGoods().size(); i++) {
                            GoodsInfo money = data.getGoods().get(i);
                            if (TextUtils.isEmpty(money.getGoogle_product_id())) {
                                continue;
                            }
                            if (money.getType().equals("boost_service")) {
                                productsBoost.add(money.getGoogle_product_id());
                            }
                            if (money.getType().equals("subscription")) {
                                productsSubscription.add(money.getGoogle_product_id());
                            }
                        }
                        // The id lists are copied into arrays for the helper; for example, two
                        // boost goods and one subscription give arrays of length 2 and 1.
                        String[] boostIds = new String[productsBoost.size()];
                        for (int i = 0; i < productsBoost.size(); i++) {
                            boostIds[i] = productsBoost.get(i);
                        }
                        String[] subscriptionIds = new String[productsSubscription.size()];
                        for (int i = 0; i < productsSubscription.size(); i++) {
                            subscriptionIds[i] = productsSubscription.get(i);
                        }
                        // The helper gets the id arrays before it gets the activity through
                        // onActivityCreated and onAttach.
                        billingHelper.onPermissionsResult(boostIds, subscriptionIds);
                        billingHelper.onActivityCreated(activity);
                        billingHelper.onAttach(activity);

                        updateGoodsCache();
                    }

                    @Override
                    public void onError(ApiError error) {
                        goodsLoaded = true;
                        dismissLoading();
                        // Only an error with a non-empty message is toasted.
                        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                            ToastUtils.show(MemberCenterActivity.this, error.getMessage());
                        }
                        updateGoodsCache();
                    }
                });
    }

    /**
     * Requests account info and errors are ignored. On success, refreshUserInfo redraws the header
     * from the cached info.
     */
    private void loadMisInfo() {
        ApiRequests.fetchMisInfo(new ApiCallbacks.ApiCallback<RspMisInfo>() {
            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onSuccess(RspMisInfo data) {
                refreshUserInfo();
            }
        });
    }

    /**
     * Fills displayedGoods from the list that subscriptionMode picks, falling back to boost goods
     * when there are no subscriptions. It then selects position 0, so every switch resets the
     * selection.
     */
    private void refreshDisplayedGoods() {
        displayedGoods.clear();
        if (subscriptionMode && !CollectionUtils.isEmpty(subscriptionGoods)) {
            displayedGoods.addAll(subscriptionGoods);
        } else {
            displayedGoods.addAll(boostGoods);
        }
        selectGoods(0);
    }

    /**
     * Rebuilds both lists from the cached goods and sets the bottom layout. With no cache or an
     * empty goods list, the screen is left as it is.
     */
    private void updateGoodsCache() {
        RspGoods data = RspBase.getCache(RspGoods.class);
        if (data == null) {
            return;
        }
        if (CollectionUtils.isEmpty(data.getGoods())) {
            return;
        }
        subscriptionGoods.clear();
        boostGoods.clear();
        for (GoodsInfo money : data.getGoods()) {
            if (money.getType().equals("subscription")) {
                subscriptionGoods.add(money);
            } else {
                boostGoods.add(money);
            }
        }
        if (!CollectionUtils.isEmpty(subscriptionGoods) || !CollectionUtils.isEmpty(boostGoods)) {
            llBottom.setVisibility(View.VISIBLE);
        }
        // With only one kind of goods, the two-button layout and the switch are hidden and a
        // single buy button shows: red for boost only, yellow for subscription only. With both
        // kinds, the layouts keep their current state.
        if (CollectionUtils.isEmpty(subscriptionGoods) && !CollectionUtils.isEmpty(boostGoods)) {
            llBuy.setVisibility(View.GONE);
            llChange.setVisibility(View.GONE);
            llSingleBuy.setVisibility(View.VISIBLE);
            llSingleBuy.setBackgroundColor(ContextCompat.getColor(this, R.color.red_price));
        } else if (CollectionUtils.isEmpty(boostGoods) && !CollectionUtils.isEmpty(subscriptionGoods)) {
            llBuy.setVisibility(View.GONE);
            llChange.setVisibility(View.GONE);
            llSingleBuy.setVisibility(View.VISIBLE);
            llSingleBuy.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow_price));
        }
        // Subscription mode follows whether subscriptions exist, which overrides any earlier
        // toggle each time the cache is reapplied.
        if (CollectionUtils.isEmpty(subscriptionGoods)) {
            subscriptionMode = false;
        } else {
            subscriptionMode = true;
        }
        refreshDisplayedGoods();
    }

    /**
     * Redraws the account header from the cached RspMisInfo. The contact line shows only for
     * password logins, phone before email; the id line shows the nick or the no-login text;
     * VipUtils.isVip() picks the VIP block or the normal block.
     */
    private void refreshUserInfo() {
        RspMisInfo cachedMisInfo = RspBase.getCache(RspMisInfo.class);
        if (cachedMisInfo != null && RspMisInfo.isPswLogin()) {
            tvName.setVisibility(View.VISIBLE);
            // cc and phone are joined with no separator, so cc "86" and phone "123" give "86123".
            if (!TextUtils.isEmpty(cachedMisInfo.phone)) {
                tvName.setText(String.format("%s%s", cachedMisInfo.cc, cachedMisInfo.phone));
            } else if (!TextUtils.isEmpty(cachedMisInfo.email)) {
                tvName.setText(cachedMisInfo.email);
            }
        } else {
            tvName.setVisibility(View.GONE);
        }

        String username = getString(R.string.no_login);
        if (cachedMisInfo != null && !TextUtils.isEmpty(cachedMisInfo.nick)) {
            username = cachedMisInfo.nick;
        }
        tvId.setText(username);

        if (VipUtils.isVip()) {
            llNormal.setVisibility(View.GONE);
            rltVip.setVisibility(View.VISIBLE);
            if (cachedMisInfo != null && !TextUtils.isEmpty(cachedMisInfo.expire_at)) {
                tvDate.setText(cachedMisInfo.expire_at);
            }
            // expireLeft holds the remaining amount under "value" and its unit under "key"; a
            // missing entry leaves an empty string.
            HashMap<String, String> expireLeft = cachedMisInfo == null ? null : cachedMisInfo.getExpireLeft(this);
            String number = "";
            if (expireLeft != null && !TextUtils.isEmpty(expireLeft.get("value"))) {
                number = expireLeft.get("value");
            }
            String unit = "";
            if (expireLeft != null && !TextUtils.isEmpty(expireLeft.get("key"))) {
                unit = expireLeft.get("key");
            }
            // indexOf finds the first place the number occurs, and that range gets the 40 dip
            // yellow spans. Example: a prefix "Left ", value "12" and unit "days" give "Left
            // 12days" with spans from 5 to 7. An empty number gives an empty span at 0.
            String leftText = getString(R.string.left) + number + unit;
            int start = leftText.indexOf(number);
            int end = start + number.length();
            SpannableString spannableString = new SpannableString(leftText);
            spannableString.setSpan(new AbsoluteSizeSpan(40, true), start, end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(this, R.color.yellow_price)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvRemain.setText(spannableString);
            // Auto-size is switched on after the text is set, and the range configured below
            // replaces the default one.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tvRemain, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // Uniform auto-size between 8 and 15 sp in steps of 1.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvRemain, 8, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            llNormal.setVisibility(View.VISIBLE);
            rltVip.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the auto-renew phrase and the privacy phrase inside the subscription notice into white
     * links that open the membership and privacy pages in AppWebActivity. Both phrases must appear
     * in the notice text: indexOf returns -1 otherwise, and setSpan rejects a negative start.
     */
    private void setupAgreementText() {
        String purchaseText = getString(R.string.subcribe_text);
        String autoRenewText = getString(R.string.subcribe_proto);
        String privacyPolicy = getString(R.string.privacy_proto);
        final String[] urls = {"https://www.service.example/membership.html",
                "https://www.service.example/privacy.html"};

        int start = purchaseText.indexOf(autoRenewText);
        int end = start + autoRenewText.length();
        SpannableString spannableString = new SpannableString(purchaseText);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppWebActivity.start(MemberCenterActivity.this, urls[0]);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privacyStart = purchaseText.indexOf(privacyPolicy);
        int privacyEnd = privacyStart + privacyPolicy.length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppWebActivity.start(MemberCenterActivity.this, urls[1]);
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), privacyStart,
                privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        warningText.setText(spannableString);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        warningText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center_google);
        activity = this;
        ((MyTitleBar) findViewById(R.id.title_bar)).setOnMyTitleBarListener(
                new MyTitleBar.TitleBarClickListener() {
                    @Override
                    public void onLeftClick() {
                        finish();
                    }

                    @Override
                    public void onRightClick(View v) {
                        OrderListActivity.start(MemberCenterActivity.this);
                    }
                });
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        this.llChange = findViewById(R.id.llt_change);
        this.llBottom = findViewById(R.id.llt_bottom);
        this.llSingleBuy = findViewById(R.id.llt_single_buy);
        this.warningText = findViewById(R.id.warnning_text);
        this.tvName = findViewById(R.id.tv_name);
        this.tvRemain = findViewById(R.id.tv_remain);
        this.llBuy = findViewById(R.id.llt_buy);
        this.tvId = findViewById(R.id.tv_id);
        this.tvDate = findViewById(R.id.tv_date);
        this.llNormal = findViewById(R.id.llt_nor);
        this.rltVip = findViewById(R.id.rlt_vip);
        this.ivSelect = findViewById(R.id.iv_select);
        this.listView = findViewById(R.id.listview);
        this.goodsAdapter = new GoodsAdapter(this);
        this.listView.setAdapter(this.goodsAdapter);
        // click-listen
        findViewById(R.id.llt_top).setOnClickListener(this);
        findViewById(R.id.llt_change).setOnClickListener(this);
        findViewById(R.id.btn_buy).setOnClickListener(this);
        findViewById(R.id.btn_single_buy).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MemberCenterActivity.this.selectGoods(position);
            }
        });
        // Billing must exist before loadGoods, because its success callback uses billingHelper and
        // the activity field set above.
        initBilling();
        loadGoods();
        setupAgreementText();
        loadMisInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.onPause();
        }
    }

    /**
     * Redraws the header each time the screen comes back, for example from the login or user info
     * screens that onClick opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    /**
     * Does nothing until the helper exists and an item has been selected.
     */
    private void buySelectedGoods() {
        if (billingHelper != null && selectedGoods != null) {
            billingHelper.onGoodsSelected(selectedGoods);
        }
    }

    /**
     * Flips the mode together with the picker icon and the buy button background (picker_sel and
     * bg_buy mean subscriptions), then reshows the list from position 0.
     */
    private void toggleSubscriptionMode() {
        if (subscriptionMode) {
            subscriptionMode = false;
            ivSelect.setImageResource(R.drawable.picker_nor);
            llBuy.setBackgroundResource(R.drawable.bg_buy_red);
        } else {
            subscriptionMode = true;
            ivSelect.setImageResource(R.drawable.picker_sel);
            llBuy.setBackgroundResource(R.drawable.bg_buy);
        }
        refreshDisplayedGoods();
    }

    /**
     * Marks only the given position as selected and passes the list and mode to the adapter. The
     * position must lie within displayedGoods; an empty list leaves selectedGoods and the adapter
     * unchanged.
     */
    private void selectGoods(int posistion) {
        if (CollectionUtils.isEmpty(displayedGoods)) {
            return;
        }
        selectedGoods = displayedGoods.get(posistion);
        for (int i = 0; i < displayedGoods.size(); i++) {
            if (i == posistion) {
                displayedGoods.get(i).setSelect(true);
            } else {
                displayedGoods.get(i).setSelect(false);
            }
        }
        goodsAdapter.setGoods(displayedGoods, subscriptionMode);
    }

    /**
     * A null context is ignored.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent starter = new Intent(context, MemberCenterActivity.class);
        context.startActivity(starter);
    }

    private void openLogin() {
        LoginActivity.start(this);
    }

    /**
     * The buy buttons and the top area need a password login; without one they open the login
     * screen instead.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llt_change:
                toggleSubscriptionMode();
                break;
            case R.id.btn_buy:
            case R.id.btn_single_buy:
                if (RspMisInfo.isPswLogin()) {
                    buySelectedGoods();
                } else {
                    openLogin();
                }
                break;
            case R.id.llt_top:
                if (RspMisInfo.isPswLogin()) {
                    UserInfoActivity.start(MemberCenterActivity.this);
                } else {
                    openLogin();
                }
                break;
        }
    }

    /**
     * The base class sees each event first. A NetworkState event redraws the header, and a
     * PlainHolder event closes this screen.
     */
    @Override
    protected void handleEvent(Object eventType) {
        super.handleEvent(eventType);

        if (eventType instanceof NetworkState) {
            refreshUserInfo();
        }

        if (eventType instanceof PlainHolder) {
            finish();
        }
    }
}
