/*
 * Shows a list of countries with their calling codes and lets the user pick one.
 * onCreateViewHolder inflates a row, and onBindViewHolder fills the row's two texts and attaches a
 * click handler. A click stores the country in the CallingCodeManager singleton, posts its calling
 * code on the default EventBus wrapped in a TextHolder, and closes the hosting screen. The list
 * passed in is kept by reference, so later changes to it appear only after the caller notifies the
 * adapter.
 */
package com.belmemex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.BaseForNormalActivity;
import com.belmemex.mobile.holder.TextHolder;
import com.belmemex.mobile.helper.CallingCodeManager;
import com.brivotra.shadowsocks.entity.RspCallingCode;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryViewHolder> {

    private List<RspCallingCode.Country> countries;

    private Context context;

    static class CountryViewHolder extends RecyclerView.ViewHolder {

        TextView countryName;
        TextView callingCode;
        LinearLayout itemLayout;

        public CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.tv_country_name);
            callingCode = itemView.findViewById(R.id.tv_country_code);
            itemLayout = itemView.findViewById(R.id.ll_item);
        }
    }

    /**
     * context must be a BaseForNormalActivity, because the click handler casts it to finish the
     * screen; it is also used to inflate every row.
     */
    public CountryCodeAdapter(List<RspCallingCode.Country> countries, Context context) {
        this.countries = countries;
        this.context = context;
    }

    @Override
    @NonNull
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_country_code, parent, false);
        return new CountryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        // A null entry gets no text set, and clicking its row does nothing.
        final RspCallingCode.Country country = countries.get(position);
        if (country != null) {
            holder.countryName.setText(country.getCountry_name());
            holder.callingCode.setText(country.getCalling_code());
        }
        // A new listener is attached on each bind, so a recycled row always acts on the country it
        // currently shows.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (country != null) {
                    CallingCodeManager.getInstance().setSelectedCountry(country);
                    EventBus.getDefault().post(new TextHolder(country.getCalling_code()));
                    ((BaseForNormalActivity) context).finish();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }
}
