/*
 * Shows sponsors in a grid that grows one page at a time. onCreate wires an empty SponsorAdapter
 * to the grid, attaches a bottom-scroll listener and requests page 1. Each later page is requested
 * when scrolling stops at the last cell. loadPage, its callbacks and loadMoreAction share page,
 * loading and allLoaded: loading blocks overlapping requests, while page and allLoaded move
 * forward only on success, so a failed page is asked for again on the next bottom scroll.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.adapter.SponsorAdapter;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.entity.RspSponsors;
import com.brivotra.shadowsocks.entity.SponsorInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import java.util.ArrayList;

public class PayerListActivity extends BaseForNormalActivity {

    private SponsorAdapter adapter;

    private GridView gridGoods;

    /**
     * Run by the scroll listener. Once every page is in it only toasts; while a request is out it
     * does nothing; otherwise it fetches the next page.
     */
    LoadMoreAction loadMoreAction = new LoadMoreAction() {
        @Override
        public void execute() {
            if (allLoaded) {
                ToastUtils.show(PayerListActivity.this, getString(R.string.all_data_has_been_loaded), Toast.LENGTH_SHORT);
            } else if (!loading) {
                loadPage();
            }
        }
    };

    /**
     * Next page number to request, starting at 1; only onSuccess advances it.
     */
    private int page = 1;

    /**
     * Set once page passes the server's total_pages and never cleared, so no further fetches
     * happen for the activity's lifetime.
     */
    private boolean allLoaded = false;
    /**
     * True while a page request is out, so a second bottom scroll waits for its answer.
     */
    private boolean loading = false;

    private void loadPage() {
        loading = true;
        // Only the first page shows the loading overlay; later pages load behind the grid already
        // on screen.
        if (page == 1) {
            showLoadingText(getString(R.string.loading), true);
        }
        // Sends the current page with the fixed string "sponsor"; the reply comes back through the
        // callbacks below.
        ApiRequests.fetchSponsors(page, "sponsor", new ApiCallbacks.ApiCallback<RspSponsors>() {
            @Override
            public void onError(ApiError error) {
                // Clearing loading lets the next bottom scroll retry the same page, since page was
                // not advanced.
                loading = false;
                dismissLoading();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(PayerListActivity.this, error.getMessage());
                }
            }

            @Override
            public void onSuccess(RspSponsors rspSponsors) {
                loading = false;
                ++page;
                // Example: with total_pages 3, the third success makes page 4, which is above 3,
                // so allLoaded turns on and later bottom scrolls only toast; a total_pages of 0
                // sets it after the first page.
                if (page > rspSponsors.total_pages) {
                    allLoaded = true;
                }
                ArrayList<SponsorInfo> sponsors = rspSponsors.sponsors;
                // A null or empty list still counts as a loaded page, because page has already
                // advanced.
                if (sponsors != null && sponsors.size() > 0) {
                    adapter.addAll(rspSponsors.sponsors);
                }
                dismissLoading();
            }
        });
    }

    public static void start(Context context) {
        if (context == null) return;
        context.startActivity(new Intent(context, PayerListActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payer_list);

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

        gridGoods = findViewById(R.id.goodsList);
        // The listener only fires loadMoreAction; whether a request goes out is decided there.
        OnBottomScrollListener listener = new OnBottomScrollListener(loadMoreAction);
        gridGoods.setOnScrollListener(listener);
        adapter = new SponsorAdapter(this, new ArrayList<>());
        gridGoods.setAdapter(adapter);
        loadPage();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Runs the given action when scrolling stops with the last item visible.
    class OnBottomScrollListener implements AbsListView.OnScrollListener {
        private int lastVisiblePosition = 0;
        private int lastChildTop = 0;

        private LoadMoreAction loadMoreAction;

        public OnBottomScrollListener(LoadMoreAction loadMoreAction) {
            this.loadMoreAction = loadMoreAction;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Only when the adapter's last item is on screen; for an empty grid both sides are
                // -1, so this check passes.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    View lastChildView = view.getChildAt(view.getChildCount() - 1);
                    // An empty grid has no cell to measure.
                    if (lastChildView == null) {
                        return;
                    }
                    int locationOnScreen[] = new int[2];
                    lastChildView.getLocationOnScreen(locationOnScreen);

                    // The last child's top y coordinate on screen.
                    int childTop = locationOnScreen[1];
                    // Example: at the first idle at the bottom of 20 cells, position 19 differs
                    // from 0 and the top differs from 0, so the action runs.
                    if (view.getLastVisiblePosition() != lastVisiblePosition && lastChildTop != childTop) {
                        lastVisiblePosition = view.getLastVisiblePosition();
                        lastChildTop = childTop;
                        loadMoreAction.execute();
                    }
                }

                // Reset after every idle event, whether or not the action ran, so the next idle
                // compares against 0 again.
                lastVisiblePosition = 0;
                lastChildTop = 0;

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

    }

    /**
     * What the scroll listener fires when it reaches the bottom; loadMoreAction is the
     * implementation it gets.
     */
    interface LoadMoreAction {
        void execute();
    }
}
