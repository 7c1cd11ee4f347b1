/*
 * Wraps a ListPopupWindow that shows a list of strings as single-line items below an anchor and
 * forwards item clicks to one listener.
 */
package com.brivotra.shadowsocks.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import java.util.List;

/**
 * The drop-down list of a title bar's "more" button.
 */
public class MorePopupMenu {
    private final ListPopupWindow popup;

    public MorePopupMenu(Context context, List<String> items) {
        popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        // 160 dp in pixels: at density 2.0 this is 320 pixels.
        popup.setWidth((int) (160 * context.getResources().getDisplayMetrics().density));
        // Modal, so the popup takes all touch and key input, and a touch outside it dismisses it.
        popup.setModal(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        popup.setOnItemClickListener(listener);
    }

    public void show(View anchor) {
        // The anchor is set on every show, so one menu can drop from different views.
        popup.setAnchorView(anchor);
        popup.show();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
