/*
 * Shows a tappable tips text. A tap opens the customer service page from the cached app info in
 * AppWebActivity.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AppWebActivity;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;

public class UserSmsTips extends FrameLayout {

    @BindView(R.id.tv_sms_tips)
    TextView tvSmsTips;

    public UserSmsTips(@androidx.annotation.NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserSmsTips(@androidx.annotation.NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_sms_tips, this);
        // Binding follows inflation because the bound TextView exists only after the layout has
        // been added to this frame.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.tv_sms_tips)
    public void onViewClicked() {
        // When the cache yields null, the tap only logs a warning and no page opens.
        final RspAppInfo appInfo = RspBase.getCache(RspAppInfo.class);
        if (appInfo != null) {
            AppWebActivity.start(getContext(), appInfo.customer_service_url);
        } else {
            LogUtils.w("appInfo == null");
        }
    }
}
