/*
 * Shows the user's notifications in a paged list and opens one in MessageDetailActivity when its
 * detail view is tapped. onCreate sets up the list, the adapter and the scroll listener, then
 * loads page 1. When scrolling stops with the last row in view, the scroll listener calls
 * loadMoreAction, which asks for the next page unless every page is loaded or a request is already
 * out. loadData, its callbacks and loadMoreAction share the page counter and the allLoaded and
 * loading flags.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.HttpTextView;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.entity.NotificationInfo;
import com.brivotra.shadowsocks.entity.RspNotificationList;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends BaseForNormalActivity implements View.OnClickListener {

    private ListView listView;
    private MessageListAdapter adapter;
    /**
     * Holds the next page to request. It starts at 1 and only a successful response advances it,
     * so a page that failed is requested again on the next load-more.
     */
    private int page = 1;
    /**
     * Set once the page just loaded reaches the server's total page count; after that, load-more
     * only shows a toast.
     */
    private boolean allLoaded = false;
    /**
     * True while a page request is out, so a second load-more waits for its answer.
     */
    private boolean loading = false;

    public static void start(Context context) {
        if(context == null) {
            return;
        }
        context.startActivity(new Intent(context, MessageListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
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
        listView = findViewById(R.id.list);
        adapter = new MessageListAdapter();
        listView.setAdapter(adapter);

        MessageListScrollListener listener = new MessageListScrollListener(loadMoreAction);
        listView.setOnScrollListener(listener);
        loadData();
    }

    private void loadData() {
        loading = true;
        // The loading text appears only for the first page; later pages load while the list stays
        // in view.
        if(page == 1) {
            showLoadingText(getString(R.string.loading), true);
        }

        ApiRequests.fetchNotifications(new ApiCallbacks.ApiCallback<RspNotificationList>() {
            @Override
            public void onSuccess(RspNotificationList result) {
                loading = false;
                if(result != null && "ok".equals(result.status)) {
                    // page is passed before it is incremented, so the adapter can tell page 1,
                    // which replaces the rows, from later pages, which append to them.
                    adapter.setNotifications(result.notifications, page);
                    page++;
                    // For example, with total_pages 3, loading page 3 moves page to 4, which is
                    // greater, so allLoaded becomes true. A total of 0 marks everything loaded
                    // right after page 1.
                    if(page > result.total_pages) {
                        allLoaded = true;
                    }
                }
                dismissLoading();
            }

            @Override
            public void onError(ApiError error) {
                loading = false;
                dismissLoading();
                // Null errors, errors with code -1 and errors without a message show no toast.
                // loading was already cleared above in every case, so the next load-more can
                // retry.
                if (error != null && error.getCode() != -1) {
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        ToastUtils.show(MessageListActivity.this, error.getMessage());
                    }
                }
            }
        }, page);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail:
                // The detail view's tag holds the row position that getView stored in it.
                NotificationInfo notification = (NotificationInfo) adapter.getItem((Integer) v.getTag());
                MessageDetailActivity.start(this, notification.content);
                break;
        }
    }

    MessageListLoadMoreAction loadMoreAction = new MessageListLoadMoreAction() {
        @Override
        public void execute() {
            // When a request is already in progress, this call does nothing rather than queue a
            // second request.
            if (!allLoaded) {
                if (!loading) {
                    loadData();
                }
            } else {
                ToastUtils.show(MessageListActivity.this, getString(R.string.all_data_has_been_loaded), Toast.LENGTH_SHORT);
            }
        }
    };

    interface MessageListLoadMoreAction {
        void execute();
    }

    /**
     * Calls loadMoreAction when scrolling stops with the list's last row shown. It remembers the
     * last position and the screen top it fired for.
     */
    class MessageListScrollListener implements AbsListView.OnScrollListener {

        private int lastVisiblePosition = 0;
        private int lastChildTop = 0;
        private MessageListLoadMoreAction loadMoreAction;

        public MessageListScrollListener(MessageListLoadMoreAction loadMoreAction) {
            this.loadMoreAction = loadMoreAction;
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    /*判断最后一个条目是否完全可见*/
                    View v = view.getChildAt(view.getChildCount() - 1);
                    // An empty list has no row to measure.
                    if (v == null) {
                        return;
                    }
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int y = location[1];
                    // Fires only when both the last visible position and the row's on-screen y
                    // differ from the stored values, and then stores the new values.
                    if (view.getLastVisiblePosition() != lastVisiblePosition && lastChildTop != y) {
                        lastVisiblePosition = view.getLastVisiblePosition();
                        lastChildTop = y;
                        loadMoreAction.execute();
                    }
                }
                // Reset at the end of each idle event that gets this far; the early return for a
                // missing row skips this reset.
                lastVisiblePosition = 0;
                lastChildTop = 0;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    class MessageListAdapter extends BaseAdapter {
        List<NotificationInfo> notifications;
        /**
         * On page 1 the given list replaces the rows, and a null list becomes an empty one; later
         * pages append. A later page can only arrive after page 1 has succeeded, so notifications
         * is set by then. A null later page adds nothing but still refreshes the view.
         */
        public void setNotifications(List<NotificationInfo> list, int page) {
            if(page == 1) {
                if(list != null) {
                    notifications = list;
                } else {
                    notifications = new ArrayList<>();
                }
            } else if (list != null) {
                notifications.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if(notifications != null && notifications.size() > 0) {
                return notifications.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null while there are no rows; otherwise position must be inside the list's
            // range.
            if(notifications != null && notifications.size() > 0) {
                return notifications.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the child views are
            // looked up only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView =
                        LayoutInflater.from(MessageListActivity.this.getBaseContext())
                                .inflate(R.layout.item_message_list, null);
                holder.titleView = convertView.findViewById(R.id.title);
                holder.contentView= convertView.findViewById(R.id.content);
                holder.createAtView = convertView.findViewById(R.id.create_at);
                holder.detailView = convertView.findViewById(R.id.detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NotificationInfo notification = notifications.get(position);
            // Missing dates and titles are set to empty text so that a recycled row does not keep
            // the previous notification's values.
            if(!TextUtils.isEmpty(notification.created_at)) {
                holder.createAtView.setText(notification.created_at);
            } else {
                holder.createAtView.setText("");
            }

            if(!TextUtils.isEmpty(notification.title)) {
                holder.titleView.setText(notification.title);
            } else {
                holder.titleView.setText("");
            }

            holder.contentView.setUrlText(notification.content);
            // The position tag and the activity as listener let onClick find this row's
            // notification. Both are set again on every bind because rows are recycled.
            holder.detailView.setTag(position);
            holder.detailView.setOnClickListener(MessageListActivity.this);
            return convertView;
        }

        class ViewHolder {
            TextView titleView;
            HttpTextView contentView;
            TextView createAtView;
            View detailView;
        }
    }
}
