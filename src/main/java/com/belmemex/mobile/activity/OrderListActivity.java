/*
 * Shows the user's orders in a paged list. On builds whose channel is "google", the title bar's
 * right button opens the store's subscription management page. Paging runs through loadData,
 * loadMoreAction and OrderListScrollListener: page 1 loads in onCreate, and each idle scroll that
 * leaves the last row visible asks for the next page unless all pages are in or a request is out.
 * Loaded orders collect in the activity's own list, which is handed to OrderAdapter after every
 * successful page.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.tordevio.billingclient.util.GoogleBillingUtil;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.adapter.OrderAdapter;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.OrderInfo;
import com.brivotra.shadowsocks.entity.RspOrderList;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import java.util.ArrayList;
import java.util.List;

public class OrderListActivity extends BaseForNormalActivity implements View.OnClickListener {

    private ListView listView;
    private OrderAdapter adapter;
    private int page = 1;
    private boolean allLoaded = false;
    /**
     * True while a page request is out, so a second load-more waits for its answer.
     */
    private boolean loading = false;
    /**
     * Holds every order loaded so far. Page 1 clears it, later pages append to it, and the same
     * list is passed to the adapter each time.
     */
    private List<OrderInfo> orders = new ArrayList<>();
    /**
     * Kept so that the title bar callback can pass this activity to queryPurchases.
     */
    private Activity activity;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(new Intent(context, OrderListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_order_list);
        MyTitleBar titleBar = findViewById(R.id.title_bar);
        // The right button's text and its action depend on the same channel check, so other
        // channels get neither.
        if ("google".equals(BaseApp.channel)) {
            titleBar.setTextRight(R.string.sub_mamage);
        }
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(View view) {
                if ("google".equals(BaseApp.channel)) {
                    String url = "https://play.google.com/store/account/subscriptions";
                    // Purchases are looked up when the button is pressed, not when the screen
                    // opens.
                    List<Purchase> purchases = GoogleBillingUtil.getInstance().build(OrderListActivity.this).queryPurchases(activity);
                    String skuId = "";
                    String packageName = AppUtils.getPackageName();
                    if (!CollectionUtils.isEmpty(purchases)) {
                        // Only purchases for this app's package count. When several match, the
                        // last one's first SKU wins, because each match overwrites skuId.
                        for (Purchase purchase : purchases) {
                            if (packageName.equals(purchase.getPackageName())) {
                                try {
                                    skuId = purchase.getSkus().get(0);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // When a SKU was found, sku and package query parameters are appended to the
                    // URL; otherwise the URL stays unchanged.
                    if(!TextUtils.isEmpty(skuId)) {
                        StringBuffer urlBuffer = new StringBuffer();
                        urlBuffer.append(url);
                        urlBuffer.append("?");
                        urlBuffer.append("sku=");
                        urlBuffer.append(skuId);
                        urlBuffer.append("&package=");
                        urlBuffer.append(packageName);
                        url = urlBuffer.toString();
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
        listView = findViewById(R.id.list);
        adapter = new OrderAdapter(this);
        listView.setAdapter(adapter);

        OrderListScrollListener listener = new OrderListScrollListener(loadMoreAction);
        listView.setOnScrollListener(listener);
        loadData();
    }

    private void loadData() {
        loading = true;
        if (page == 1) {
            showLoadingText(getString(R.string.loading), true);
        }

        ApiRequests.fetchOrders(new ApiCallbacks.ApiCallback<RspOrderList>() {
            @Override
            public void onSuccess(RspOrderList result) {
                loading = false;
                if (result != null && "ok".equals(result.status)) {
                    // Page 1 starts the list over and later pages add to it. A null orders field
                    // adds nothing but still advances the page.
                    if (page == 1) {
                        orders.clear();
                    }
                    if (result.orders != null) {
                        orders.addAll(result.orders);
                    }
                    adapter.setOrders(orders);
                    page++;
                    // With total_pages 2, the second success moves page to 3, which exceeds it, so
                    // further load-more calls only show the all-loaded toast.
                    if (page > result.total_pages) {
                        allLoaded = true;
                    }
                }
                dismissLoading();
            }

            @Override
            public void onError(ApiError error) {
                loading = false;
                dismissLoading();
                // Null errors, code -1 and empty messages show nothing. loading is cleared first
                // in any case, so the next load-more retries the same page.
                if (error != null && error.getCode() != -1) {
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        ToastUtils.show(OrderListActivity.this, error.getMessage());
                    }
                }
            }
        }, page);
    }

    @Override
    public void onClick(View v) {
    }

    OrderListLoadMoreAction loadMoreAction = new OrderListLoadMoreAction() {
        @Override
        public void execute() {
            if (!allLoaded) {
                if (!loading) {
                    loadData();
                }
            } else {
                ToastUtils.show(OrderListActivity.this, getString(R.string.all_data_has_been_loaded), Toast.LENGTH_SHORT);
            }
        }
    };

    interface OrderListLoadMoreAction {
        void execute();
    }

    /**
     * Uses the same rule as the message list: on idle with the last row visible, it calls
     * loadMoreAction once both the last position and that row's screen y differ from the stored
     * values.
     */
    class OrderListScrollListener implements AbsListView.OnScrollListener {

        private int lastVisiblePosition = 0;
        private int lastChildTop = 0;
        private OrderListLoadMoreAction loadMoreAction;

        public OrderListScrollListener(OrderListLoadMoreAction loadMoreAction) {
            this.loadMoreAction = loadMoreAction;
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    /*判断最后一个条目是否完全可见*/
                    View v = view.getChildAt(view.getChildCount() - 1);
                    // Without a child view there is no row to measure, so nothing loads and the
                    // stored values stay as they are.
                    if (v == null) {
                        return;
                    }
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int y = location[1];
                    if (view.getLastVisiblePosition() != lastVisiblePosition && lastChildTop != y) {
                        lastVisiblePosition = view.getLastVisiblePosition();
                        lastChildTop = y;
                        loadMoreAction.execute();
                    }
                }
                // Reset after every idle event that passes the null check above.
                lastVisiblePosition = 0;
                lastChildTop = 0;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }
}
