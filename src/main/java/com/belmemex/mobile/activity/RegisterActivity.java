/*
 * Registers an account in two panels on one screen. The first panel takes country code, phone and
 * password and asks for an SMS code; once that request succeeds it swaps to the second panel,
 * whose back arrow swaps back. Submitting the code rechecks all three inputs and sends them with
 * the code through initEmail. On success the activity returns RESULT_OK, with cc, username and
 * password in the result intent, to whoever started it for a result. initViews fills the two
 * promotion texts from the cached app info.
 */
package com.belmemex.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.user.UserContentTitle;
import com.belmemex.mobile.widget.user.UserInputPsw;
import com.belmemex.mobile.widget.user.UserPhoneInput;
import com.belmemex.mobile.widget.user.UserSmsCodeInput;
import com.brivotra.shadowsocks.entity.ReqSetup;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

public class RegisterActivity extends BaseForNormalActivity {

    @BindView(R.id.input_phone)
    UserPhoneInput inputPhone;
    @BindView(R.id.input_psw)
    UserInputPsw inputPwd;
    @BindView(R.id.tv_register)
    TextView tvRegister;
    @BindView(R.id.tv_to_login)
    TextView tvToLogin;
    @BindView(R.id.ll_register_phone)
    LinearLayout llRegisterPhone;

    @BindView(R.id.tv_sms_tips)
    TextView tvSmsTips;
    @BindView(R.id.input_sms)
    UserSmsCodeInput inputSms;
    @BindView(R.id.tv_sms_valid)
    TextView tvSmsValid;
    @BindView(R.id.ll_sms_valid)
    LinearLayout llSmsValid;

    @BindView(R.id.title_sms)
    UserContentTitle titleSms;
    @BindView(R.id.tv_send_vip_tips)
    TextView tvSendVipTips;

    /**
     * Started for a result with request code 1000, so the caller receives the credentials on
     * success.
     */
    public static void start(Activity activity) {
        if (activity == null) return;
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class), 1000);
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        titleSms.setBackListener(new UserContentTitle.BackListener() {
            @Override
            public void onBack() {
                llRegisterPhone.setVisibility(View.VISIBLE);
                llSmsValid.setVisibility(View.GONE);
            }
        });

        // Builds two spans: the local binding tip plus a newline in one color, then the server's
        // mobile binding promotion in another.
        tvSmsTips.setText(new SimplifySpanBuild()
                .append(new SpecialTextUnit(getResources().getString(R.string.binding_phone_tips) + "\n").setTextColor(Color.parseColor("#707070")))
                .append(new SpecialTextUnit(RspAppInfo.getMessageInfo().mobile_binding_promote_msg).setTextColor(Color.parseColor("#34B28D")))
                .build());

        String sendVipTips = getResources().getString(R.string.reg_vip_tips);
        // A fullwidth comma and newline join the server promotion and the local tip; without a
        // promotion only the tip shows.
        String promote = RspAppInfo.getMessageInfo().mobile_register_promote_msg;
        tvSendVipTips.setText(TextUtils.isEmpty(promote) ? sendVipTips : promote + "，\n" + sendVipTips);
    }

    /**
     * Phone, password and entered code must all pass together; if any fails, nothing is sent and
     * no loading shows.
     */
    private void submitSms() {
        if (inputPhone.isPhoneValid()
                && inputPwd.isPasswordValid()
                && inputSms.isCodeEntered()) {
            showLoading();

            // The phone number is sent as the username, with getCc supplying the country code.
            register(inputPhone.getCc(), inputPhone.getPhone(), inputPwd.getText(), inputSms.getSms());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);

        initViews();
    }

    @OnClick(R.id.tv_sms_valid)
    public void onSmsValid() {
        submitSms();
    }

    @OnClick(R.id.tv_register)
    public void onTvRegisterClicked() {
        // The code request needs a valid phone and password first; otherwise the click does
        // nothing.
        if (inputPhone.isPhoneValid() && inputPwd.isPasswordValid()) {
            showLoading();
            // Marks the code as being for registration before asking for it.
            inputSms.setAction("register");
            inputSms.requestSms(inputPhone.getCc(), inputPhone.getPhone(), new ApiCallbacks.ApiCallback<RspBase>() {
                @Override
                public void onError(ApiError error) {
                    // On failure the phone panel stays up and loading is cleared; no message is
                    // shown here.
                    dismissLoading();
                }

                @Override
                public void onSuccess(RspBase rspBase) {
                    dismissLoading();

                    // Swaps to the code panel only after the SMS request has succeeded.
                    llRegisterPhone.setVisibility(View.GONE);
                    llSmsValid.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @OnClick(R.id.tv_to_login)
    public void onTvToLoginClicked() {
        // Started for a result, the login screen is the one below: going back to it is enough.
        if (getCallingActivity() == null) {
            LoginActivity.start(this);
        }
        finish();
    }

    private void register(final String cc, final String username, final String password, String vercode) {
        showLoadingMessage(R.string.pending, false);
        // On error the SMS panel stays open, so the code can be corrected and submitted again.
        ApiRequests.initEmail(new ReqSetup(cc, username, password, vercode), new ApiCallbacks.ApiCallback<RspBase>() {
            @Override
            public void onError(ApiError error) {
                dismissLoading();

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(RegisterActivity.this, error.getMessage());
                }
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                dismissLoading();

                // The extras carry the same values that were sent, keyed cc, username and
                // password, for the caller to read back.
                Intent intent = new Intent();
                intent.putExtra("cc", cc);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
