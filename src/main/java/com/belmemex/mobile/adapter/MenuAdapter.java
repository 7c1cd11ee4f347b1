/*
 * Feeds menu rows to a list view, each row holding an icon loaded by URL, a title and a detail
 * line. Both forms of setItems, from a list or from an array, replace the adapter's own copy of
 * the entries and notify the view. getView reuses a tagged holder per row.
 */
package com.belmemex.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.MenuInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    List<MenuInfo> items=new ArrayList<>();
    Context context;

    public MenuAdapter(Context context){
        this.context=context;
    }

    public void setItems(List<MenuInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * This is the array form; Collections.addAll throws on a null array.
     */
    public void setItems(MenuInfo []items){
        this.items.clear();
        Collections.addAll(this.items,items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder menuViewHolder=null;
        if(convertView==null){
            menuViewHolder=new MenuViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.item_menu,null);
            menuViewHolder.icon=convertView.findViewById(R.id.icon);
            menuViewHolder.title=convertView.findViewById(R.id.tv_title);
            menuViewHolder.detail=convertView.findViewById(R.id.tv_des);
            convertView.setTag(menuViewHolder);
        }else{
            menuViewHolder=(MenuViewHolder)convertView.getTag();
        }
        MenuInfo info=items.get(position);
        // Picasso loads the icon off the main thread and replaces any earlier request for the same
        // reused ImageView, so fast scrolling does not leave the wrong icon in a row.
        Picasso.get().load(info.getIcon_url()).into(menuViewHolder.icon);
        // An empty title or detail is cleared rather than skipped, so a recycled row never keeps
        // old text.
        if(!TextUtils.isEmpty(info.getTitle())){
            menuViewHolder.title.setText(info.getTitle());
        }else{
            menuViewHolder.title.setText("");
        }
        if(!TextUtils.isEmpty(info.getDetail())){
            menuViewHolder.detail.setText(info.getDetail());
        }else{
            menuViewHolder.detail.setText("");
        }
        return convertView;
    }

    /**
     * Holds the child views of one row, found once and kept in the row's tag.
     */
    class MenuViewHolder{
        ImageView icon;
        TextView title;
        TextView detail;
    }
}
