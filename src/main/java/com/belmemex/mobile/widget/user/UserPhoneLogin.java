/*
 * Login panel for phone number plus password, built on BaseLoginView. It prefills the number from
 * the bound user and checks both inputs when the login button is tapped. It then sends the country
 * code, number and password through ApiRequests. On success it stores the phone, then calls logout
 * and finishActivity. The two links post IntHolder events on the default EventBus, and
 * onLoginStateChanged shows the panel only for state 1.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.holder.IntHolder;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.user.UserManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 手机号 + 密码
 */
public class UserPhoneLogin extends BaseLoginView {


    @BindView(R.id.input_phone_login)
    UserPhoneInput inputPhoneLogin;
    @BindView(R.id.input_psw_login)
    UserInputPsw inputPswLogin;
    @BindView(R.id.btn_login)
    Button btnLogin;
    @BindView(R.id.ll_email_login)
    LinearLayout llEmailLogin;
    @BindView(R.id.ll_sms_login)
    LinearLayout llSmsLogin;

    public UserPhoneLogin(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPhoneLogin(@NonNull Context context, @Nullable AttributeSet attrs  ,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_phone_login, this);
        ButterKnife.bind(this);
        // Replaces the hint the password field chose in its own constructor.
        this.inputPswLogin.setHint(getContext().getResources().getString(R.string.input_pwd_tips));
        // setPhone ignores the pair if either value is empty, so a user without a stored phone
        // keeps the default prefix and an empty field.
        inputPhoneLogin.setPhone(UserManager.getInstance().getBindUser().cc, UserManager.getInstance().getBindUser().phone);
    }


    @Override
    protected void onLoginStateChanged(int state) {
        // Any other state, such as 2 or 3, hides this panel.
        if (state == 1) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }


    @OnClick(R.id.btn_login)
    public void onBtnLoginClicked() {
        // The checks short-circuit: an empty phone shows its toast and the password is not
        // checked, so at most one warning appears per tap.
        if (!inputPhoneLogin.isPhoneValid() || !inputPswLogin.isPasswordValid()) return;
        login(inputPhoneLogin.getCc(), inputPhoneLogin.getPhone(), inputPswLogin.getText());
    }

    @OnClick(R.id.ll_email_login)
    public void onLlEmailLoginClicked() {
        // Posts 2 here and 3 for the SMS link below; this view does not listen for these events
        // itself.
        EventBus.getDefault().post(new IntHolder(2));
    }

    @OnClick(R.id.ll_sms_login)
    public void onLlSmsLoginClicked() {
        EventBus.getDefault().post(new IntHolder(3));
    }

    public void login(String cc, String phone, String pwd) {
        // Both callback paths below call hideLoading, so the indicator shown here is cleared on
        // success and on error.
        showLoading();
        ApiRequests.loginPhoneAndRefreshMisInfo(cc, phone, pwd, new ApiCallbacks.ApiCallback<RspMisInfo>() {
            @Override
            public void onSuccess(RspMisInfo rspMisInfo) {
                hideLoading();
                // updatePhone takes the phone before the country code, the reverse of the order
                // login receives them.
                UserManager.getInstance().updatePhone(phone, cc);
                logout();
                finishActivity();
            }

            @Override
            public void onError(ApiError error) {
                hideLoading();
                // An error with no message clears the loading indicator but shows no toast.
                if (null != error && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(error.getMessage());
                }
            }
        });
    }


}
