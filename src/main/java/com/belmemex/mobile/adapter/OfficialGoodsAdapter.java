/*
 * Shows official-store plans as rows with a title, a service length and a price. setGoods copies
 * the caller's items into the adapter's own list and refreshes the view. getView reuses a tagged
 * holder per row and takes the price either from a ready local price string or from the integer
 * present price.
 */
package com.belmemex.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordevio.core.util.PriceFormatter;
import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.GoodsInfo;

import java.util.ArrayList;
import java.util.List;

public class OfficialGoodsAdapter extends BaseAdapter {

    List<GoodsInfo> goods=new ArrayList<>();
    Context context;
    public OfficialGoodsAdapter(Context context){
        this.context=context;
    }

    public void setGoods(List<GoodsInfo> goods) {
        this.goods.clear();
        this.goods.addAll(goods);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return goods.size();
    }

    @Override
    public GoodsInfo getItem(int position) {
        return goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OfficialViewHolder officialViewHolder=null;
        if(convertView==null){
            officialViewHolder=new OfficialViewHolder();
            convertView= LayoutInflater.from(context).inflate(R.layout.item_goods_official,null);
            officialViewHolder.price=convertView.findViewById(R.id.tv_price);
            officialViewHolder.title=convertView.findViewById(R.id.tv_title);
            officialViewHolder.days=convertView.findViewById(R.id.tv_des);
            convertView.setTag(officialViewHolder);
        }else{
            officialViewHolder=(OfficialViewHolder)convertView.getTag();
        }
        GoodsInfo goodsInfo=goods.get(position);
        if(!TextUtils.isEmpty(goodsInfo.getDescription())){
            officialViewHolder.title.setText(goodsInfo.getDescription());
        }
        // The service length is the day count followed directly by the days string; for example,
        // 30 gives "30" and then that text. Any space between them has to be in the resource.
        officialViewHolder.days.setText(String.valueOf(goodsInfo.getService_days())+context.getString(R.string.days));
        String current="";
        // Without a local price, the present price is read as hundredths: 2500 becomes 25.0 before
        // PriceFormatter, with the U+FFE5 sign in front.
        if(TextUtils.isEmpty(goodsInfo.getLocal_price())){
            current = "\uffe5" + PriceFormatter.format(goodsInfo.getPresent_price() / 100D);
        }else{
            current=goodsInfo.getLocal_price();
        }
        if(!TextUtils.isEmpty(current)){
            officialViewHolder.price.setText(current);
        }
        return convertView;
    }

    /**
     * Holds the views of one plan row, kept in the row's tag.
     */
    class OfficialViewHolder{
        TextView title;
        TextView days;
        TextView price;
    }
}
