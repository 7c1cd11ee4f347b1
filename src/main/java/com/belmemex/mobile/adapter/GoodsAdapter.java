/*
 * Fills list rows for purchasable plans. setGoods replaces the adapter's own list with the
 * caller's items and records which highlight theme to use. getView then reuses a tagged holder per
 * row, picks either local or converted prices, sizes the text to fit, and colors the row by the
 * item's selected flag. Because the adapter keeps its own copy, later edits to the caller's list
 * are not seen until setGoods is called again.
 */
package com.belmemex.mobile.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.tordevio.core.util.PriceFormatter;
import com.belmemex.mobile.R;
import com.belmemex.mobile.util.RippleUtils;
import com.brivotra.shadowsocks.entity.GoodsInfo;

import java.util.ArrayList;
import java.util.List;

public class GoodsAdapter extends BaseAdapter {

    List<GoodsInfo> goods=new ArrayList<>();
    Context context;
    /**
     * Chooses between the yellow and red highlight; it is read only for items whose isSelect is
     * true.
     */
    boolean yellowTheme;
    public GoodsAdapter(Context context){
        this.context=context;
    }

    public void setGoods(List<GoodsInfo> goods,boolean yellowTheme) {
        this.yellowTheme=yellowTheme;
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
        // For a new view, the child views are looked up once and stored in its tag; a reused view
        // reads them back from the tag.
        GoodsViewHolder goodsViewHolder=null;
        if(convertView==null){
            goodsViewHolder=new GoodsViewHolder();
            // Inflated with a null parent, so the root layout params from the XML are not applied
            // against the list.
            convertView= LayoutInflater.from(context).inflate(R.layout.item_goods_google,null);
            goodsViewHolder.icon=convertView.findViewById(R.id.iv_top);
            goodsViewHolder.currentPrice=convertView.findViewById(R.id.tv_current);
            goodsViewHolder.originalPrice=convertView.findViewById(R.id.tv_total);
            goodsViewHolder.name=convertView.findViewById(R.id.tv_name);
            goodsViewHolder.exchange=convertView.findViewById(R.id.tv_exchange);
            goodsViewHolder.container=convertView.findViewById(R.id.llt2);
            convertView.setTag(goodsViewHolder);
        }else{
            goodsViewHolder=(GoodsViewHolder)convertView.getTag();
        }
        GoodsInfo goodsInfo=goods.get(position);
        if(!TextUtils.isEmpty(goodsInfo.getDescription())){
            goodsViewHolder.name.setText(goodsInfo.getDescription());
        }
        String current = "";
        String original = "";
        // With no local price, the integer amounts are read as hundredths. For example, a present
        // price of 1990 becomes 19.9 before PriceFormatter and gets the U+FFE5 sign in front. With
        // a local price, both strings are used as given.
        if (TextUtils.isEmpty(goodsInfo.getLocal_price())) {
            current = "\uffe5" + PriceFormatter.format(goodsInfo.getPresent_price() / 100D);
            original = "\uffe5" + PriceFormatter.format(goodsInfo.getRegular_price() / 100D);
        } else {
            current = goodsInfo.getLocal_price();//local price
            original = goodsInfo.getExchange_price();
        }
        goodsViewHolder.currentPrice.setText(current);
        // The current price shrinks uniformly, in 1 sp steps between 8 and 30 sp, to fit its view;
        // the original price and exchange note below use an 8 to 13 sp range.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(goodsViewHolder.currentPrice, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(goodsViewHolder.currentPrice, 8, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        // The original price is struck through, and it is only written when non-empty.
        if(!TextUtils.isEmpty(original)){
            goodsViewHolder.originalPrice.setText(original);
            goodsViewHolder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(goodsViewHolder.originalPrice, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(goodsViewHolder.originalPrice, 8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        // The exchange text is cleared when empty, so a recycled row does not keep another item's
        // note.
        if(TextUtils.isEmpty(goodsInfo.getExchange_src())){
            goodsViewHolder.exchange.setText("");
        }else{
            goodsViewHolder.exchange.setText(goodsInfo.getExchange_src());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(goodsViewHolder.exchange, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(goodsViewHolder.exchange, 8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        // The selected item gets a theme-specific icon and price color. Every other item is reset
        // to the gray style, which matters because views are reused.
        if(goodsInfo.isSelect()){
            if(yellowTheme) {
                goodsViewHolder.icon.setImageResource(R.drawable.pic_30_sel2);
                goodsViewHolder.currentPrice.setTextColor(ContextCompat.getColor(context, R.color.yellow_price));
                goodsViewHolder.exchange.setTextColor(ContextCompat.getColor(context, R.color.yellow_price));
            }else{
                goodsViewHolder.icon.setImageResource(R.drawable.pic_30_sel1);
                goodsViewHolder.currentPrice.setTextColor(ContextCompat.getColor(context, R.color.red_price));
                goodsViewHolder.exchange.setTextColor(ContextCompat.getColor(context, R.color.red_price));
            }
        }
        else{
            goodsViewHolder.icon.setImageResource(R.drawable.pic_30_nor);
            goodsViewHolder.currentPrice.setTextColor(ContextCompat.getColor(context, R.color.gray_price));
            goodsViewHolder.exchange.setTextColor(ContextCompat.getColor(context, R.color.gray_price));
        }
        // The ripple background is applied on every bind, whether the view is new or reused.
        RippleUtils.applyRippleBackground(goodsViewHolder.container);
        return convertView;
    }

    /**
     * Holds the child views of one row, looked up once and kept in the row view's tag.
     */
    class GoodsViewHolder{
        ImageView icon;
        AppCompatTextView currentPrice;
        TextView originalPrice;
        TextView name;
        AppCompatTextView exchange;
        FrameLayout container;
    }
}
