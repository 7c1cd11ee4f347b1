/*
 * Shows each sponsor's nickname as an underlined text row. ArrayAdapter holds the given list and
 * supplies getItem and the row count.
 */
package com.belmemex.mobile.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.SponsorInfo;

import java.util.ArrayList;

public class SponsorAdapter extends ArrayAdapter<SponsorInfo> {

    private LayoutInflater inflater;

    public SponsorAdapter(Context context, ArrayList<SponsorInfo> sponsors) {
        super(context, R.layout.item_goods_view, sponsors);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The root of the row layout must itself be a TextView, because the view is cast to
            // one below.
            convertView = inflater.inflate(R.layout.item_sponsor_view, parent, false);
        }

        SponsorInfo item = getItem(position);
        TextView link = (TextView) convertView;
        // An empty nickname leaves the view's existing text unchanged.
        if (!TextUtils.isEmpty(item.nick)) {
            link.setText(item.nick);

        }

        // Set on every bind, added to the paint's other flags (anti-aliasing among them).
        link.getPaint().setFlags(link.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        return convertView;
    }
}
