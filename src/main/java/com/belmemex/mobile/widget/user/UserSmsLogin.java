/*
 * Lays out the SMS login panel, pre-fills the phone number of the bound user, and sends country
 * code, phone and code to the login request when the login button is tapped. The panel shows
 * itself only for login state 3. The back arrow posts an IntHolder(1) event so that some other
 * listener can switch panels. A successful login stores the phone, sends accounts without a
 * password to the password setup screen, and then finishes the hosting activity.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.BindPwdActivity;
import com.belmemex.mobile.holder.IntHolder;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.user.UserManager;

import org.greenrobot.eventbus.EventBus;

public class UserSmsLogin extends BaseLoginView {

    @BindView(R.id.title_sms)
    UserContentTitle titleSms;
    @BindView(R.id.input_sms_phone)
    UserPhoneInput inputSmsPhone;
    @BindView(R.id.input_sms_phone_code)
    UserSmsCodeInput inputSmsPhoneCode;
    @BindView(R.id.btn_sms_login)
    Button btnSmsLogin;

    public UserSmsLogin(@androidx.annotation.NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserSmsLogin(@androidx.annotation.NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_sms_login, this);
        // Binding has to run before initViews(), which reads the bound fields and would
        // otherwise meet null views.
        ButterKnife.bind(this);
        initViews();
    }

    @Override
    protected void onLoginStateChanged(int loginState) {
        // Any state other than 3 hides the panel, so exactly one login state shows it.
        if (loginState == 3) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * phone and cc are read inside the callback after the request returns, so they must stay final
     * or effectively final.
     */
    private void loginBySms(String cc, final String phone, String sms) {
        showLoading();
        ApiRequests.smsLoginAndRefreshMisInfo(cc, phone, sms, new ApiCallbacks.ApiCallback<RspMisInfo>() {
            @Override
            public void onSuccess(RspMisInfo data) {
                hideLoading();
                // The inherited logout() runs before updatePhone stores the new number.
                logout();
                UserManager.getInstance().updatePhone(phone, cc);
                // Accounts without a password are sent to set one up
                if (!data.password_setup) {
                    ToastUtils.show(R.string.please_bind_pwd);
                    LogUtils.w("phone login success, jump to bind pwd");
                    BindPwdActivity.start(getContext());
                }
                // Runs whether or not the password screen was opened, so BindPwdActivity is
                // started first and the login activity then closes.
                finishActivity();
            }

            @Override
            public void onError(ApiError error) {
                hideLoading();
                // A null error or an empty message only removes the loading state and shows no
                // toast.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(error.getMessage());
                }
            }
        });
    }

    private void initViews() {
        titleSms.setBackListener(new UserContentTitle.BackListener() {
            @Override
            public void onBack() {
                EventBus.getDefault().post(new IntHolder(1));
            }
        });
        // Both reads of getBindUser() feed the saved country code and phone into the input.
        inputSmsPhone.setPhone(UserManager.getInstance().getBindUser().cc, UserManager.getInstance().getBindUser().phone);
        // The code input receives the phone input view itself rather than a copied number.
        inputSmsPhoneCode.setPhone(inputSmsPhone);
    }

    @OnClick(R.id.btn_sms_login)
    public void onViewClicked() {
        // An invalid phone or a missing code ends the click with no request and nothing shown by
        // this method.
        if (!inputSmsPhone.isPhoneValid()) {
            return;
        }
        if (inputSmsPhoneCode.isCodeEntered()) {
            loginBySms(
                    inputSmsPhone.getCc(),
                    inputSmsPhone.getPhone(),
                    inputSmsPhoneCode.getSms()
            );
        }
    }
}
