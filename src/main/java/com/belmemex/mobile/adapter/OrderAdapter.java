/*
 * Lists the user's orders with status, product name, creation time, amount and order number.
 * setOrders copies the given orders into the adapter's own list and refreshes the view. getView
 * reuses a tagged holder per row, maps the order state to a localized label, and formats the time
 * and amount.
 */
package com.belmemex.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.GoodsInfo;
import com.brivotra.shadowsocks.entity.OrderInfo;
import com.brivotra.shadowsocks.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {

    List<OrderInfo> orders=new ArrayList<>();
    Context context;
    public OrderAdapter(Context context){
        this.context=context;
    }

    public void setOrders(List<OrderInfo> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public OrderInfo getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder orderViewHolder=null;
        if(convertView==null){
            orderViewHolder=new OrderViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.item_order_list,null);
            orderViewHolder.status=convertView.findViewById(R.id.tv_status);
            orderViewHolder.goodsName=convertView.findViewById(R.id.tv_goods_name);
            orderViewHolder.date=convertView.findViewById(R.id.tv_date);
            orderViewHolder.price=convertView.findViewById(R.id.tv_price);
            orderViewHolder.orderNo=convertView.findViewById(R.id.tv_no);
            convertView.setTag(orderViewHolder);
        }else{
            orderViewHolder=(OrderViewHolder)convertView.getTag();
        }
        OrderInfo info=orders.get(position);
        // The status text is rebuilt on every bind, so a recycled row never shows the previous
        // order's label.
        String status="";
        // A missing state, and values other than the three listed, show an empty status.
        switch (info.state == null ? "" : info.state){
            case "unpaid":
                status=context.getString(R.string.unpaid);
                break;
            case "delivered":
                status=context.getString(R.string.delivered);
                break;
            case "finished":
                status=context.getString(R.string.finished);
                break;
        }
        orderViewHolder.status.setText(status);
        GoodsInfo goods=info.goods;
        if(goods!=null && !TextUtils.isEmpty(goods.name)) {
            orderViewHolder.goodsName.setText(info.goods.name);
        }
        // The shown time is getCreated_at_time formatted by DateFormatter with the pattern below;
        // the raw created_at string only decides whether the time is shown at all.
        if(!TextUtils.isEmpty(info.created_at)){
            orderViewHolder.date.setText(DateFormatter.format(info.getCreated_at_time(),"yyyy-MM-dd HH:mm:ss"));
        }
        // The amount is in hundredths, divided as a float and passed to the float_unit format
        // string; for example, an amount of 1990 gives 19.9f.
        orderViewHolder.price.setText(String.format(context.getString(R.string.float_unit),(info.amount/100F)));
        if(!TextUtils.isEmpty(info.order_no)){
            orderViewHolder.orderNo.setText(info.order_no);
        }
        return convertView;
    }

    /**
     * Holds the views of one order row, stored as the row's tag.
     */
    class OrderViewHolder{
        TextView status;
        TextView goodsName;
        TextView date;
        TextView price;
        TextView orderNo;
    }
}
