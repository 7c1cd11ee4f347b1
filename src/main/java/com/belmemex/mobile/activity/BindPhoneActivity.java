/*
 * Binds a phone number to the account. The user enters a phone number and an SMS code through two
 * linked input widgets, and the bind button sends both to the server. On success the cached
 * account info is marked real-name and refetched, and the screen closes. It also listens on the
 * event bus, which the base activity registers, for a grace-tips event that shows a dialog and a
 * continue event that closes the screen.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.holder.Tags;
import com.belmemex.mobile.widget.BindGraceTipsDialog;
import com.belmemex.mobile.widget.user.UserPhoneInput;
import com.belmemex.mobile.widget.user.UserSmsCodeInput;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindPhoneActivity extends BaseForNormalActivity {

    @BindView(R.id.tv_sms_tips)
    TextView tvSmsTips;
    @BindView(R.id.phone_login)
    UserPhoneInput phoneLogin;
    @BindView(R.id.sms_login)
    UserSmsCodeInput smsLogin;
    @BindView(R.id.btn_phone_binding)
    Button btnPhoneBinding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);

        // Must follow setContentView so the annotated fields find their views.
        ButterKnife.bind(this);
        // Builds the hint from two spans: the gray standard tip plus a newline, then the promote
        // message from cached app info in green.
        tvSmsTips.setText(new SimplifySpanBuild()
                .append(new SpecialTextUnit(getResources().getString(R.string.binding_phone_tips) + "\n").setTextColor(Color.parseColor("#707070")))
                .append(new SpecialTextUnit(RspAppInfo.getMessageInfo().mobile_binding_promote_msg).setTextColor(Color.parseColor("#34B28D")))
                .build());


        // Links the code input to the phone input and tags its requests as a binding action.
        smsLogin.setAction("binding");
        smsLogin.setPhone(phoneLogin);

    }

    @OnClick(R.id.btn_phone_binding)
    public void onViewClicked() {
        // Does nothing until the phone is valid and a code has been entered; no message is shown
        // here.
        if (!phoneLogin.isPhoneValid() || !smsLogin.isCodeEntered()) {
            return;
        }

        showLoading();
        ApiRequests.bindPhone(phoneLogin.getCc(), phoneLogin.getPhone(), smsLogin.getSms(), new ApiCallbacks.ApiCallback<RspBase>() {
            @Override
            public void onError(ApiError error) {
                // Both outcomes close the loading dialog opened above.
                dismissLoading();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(error.getMessage());
                }
            }

            @Override
            public void onSuccess(RspBase result) {
                dismissLoading();
                // Marks the cached info real-name at once, so screens reading the cache see it
                // before fetchMisInfo returns.
                RspMisInfo rspMisInfo = RspBase.getCache(RspMisInfo.class);
                if(rspMisInfo!=null){
                    rspMisInfo.is_realname = true;
                    rspMisInfo.setCache();
                }
                ApiRequests.fetchMisInfo(null);
                ToastUtils.show(R.string.operator_success);
                finish();
            }
        });
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BindPhoneActivity.class));
    }


    /**
     * Posted by UserSmsCodeInput in place of the first binding SMS while the account is in its
     * real-name grace period.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showGraceTipsEvent(Tags.SecondaryTag event) {
        // Delivered because the base class registers this activity with the event bus in onCreate.
        showGraceTipsDialog();
    }

    protected void showGraceTipsDialog() {
        new BindGraceTipsDialog(this).show();
    }

    /**
     * Posted by BindGraceTipsDialog when the user goes on without binding; the main screen hears
     * the same event and connects.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clickGraceEvent(Tags.PrimaryTag event) {
        finish();
    }
}
