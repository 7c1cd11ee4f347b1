/*
 * Lays an adapter's item views side by side in a LinearLayout inside a HorizontalScrollView. fill
 * rebuilds every item view from scratch on setAdapter and on each change the registered
 * DataSetObserver reports. It also wires each item's click to the listener.
 */
package com.brivotra.shadowsocks.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of an adapter's items that scrolls sideways; it follows the adapter's changes.
 */
public class HorizontalListView extends HorizontalScrollView {
    private final LinearLayout row;
    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener listener;
    /**
     * Both callbacks rebuild the whole row; no views are recycled.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its content, so a row wider than the view scrolls.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregistered first, so changes in the old adapter no longer rebuild this row.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    private void fill() {
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // With a null convertView, the adapter makes a fresh view for every item on every
            // rebuild.
            View item = adapter.getView(i, null, row);
            // The listener is read at click time, so setting it after the adapter still works.
            item.setOnClickListener(v -> {
                if (listener != null) {
                    // The parent is null because this is not an AdapterView; the id comes from the
                    // adapter.
                    listener.onItemClick(null, v, position, adapter.getItemId(position));
                }
            });
            row.addView(item);
        }
    }
}
