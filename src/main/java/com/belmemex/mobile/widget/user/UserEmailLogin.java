/*
 * Email-and-password login panel built on BaseLoginView. It inflates and binds its inputs,
 * prefills the stored email, and is visible only while the last login-state event carried 2. The
 * button validates both inputs before sending the request. On success it runs logout's reset
 * sequence, saves the email, sends the user to BindPhoneActivity when is_realname is false, and
 * finishes the host activity.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.BindPhoneActivity;
import com.belmemex.mobile.holder.IntHolder;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.user.UserManager;

/**
 * 邮箱登录布局
 */

public class UserEmailLogin extends BaseLoginView {

    /*-- views --*/
    @BindView(R.id.email_title)
    UserContentTitle emailTitle;
    @BindView(R.id.input_email)
    UserInputEmail inputEmail;
    @BindView(R.id.input_psw_email_login)
    UserInputPsw inputPswEmailLogin;
    @BindView(R.id.btn_email_login)
    Button btnEmailLogin;

    public UserEmailLogin(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserEmailLogin(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_email_login, this);
        ButterKnife.bind(this);
        setupViews();
    }

    private void setupViews() {
        emailTitle.setBackListener(new UserContentTitle.BackListener() {
            @Override
            public void onBack() {
                // Every attached BaseLoginView receives this event, including this one, which
                // hides itself because 1 is not 2.
                org.greenrobot.eventbus.EventBus.getDefault().post(new IntHolder(1));
            }
        });
        inputEmail.setText(UserManager.getInstance().getEmail());
    }

    @Override
    protected void onLoginStateChanged(int state) {
        // Any state other than 2, including unknown values, hides this view with GONE.
        if (state == 2) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @OnClick(R.id.btn_email_login)
    public void onViewClicked() {
        // validate runs first and shows its own toast on failure. Because && short-circuits, the
        // password check is skipped when the email is invalid.
        if (inputEmail.validate() && inputPswEmailLogin.isPasswordValid())
            login(inputEmail.getText(), inputPswEmailLogin.getText());
    }

    private void login(final String email, String pwd) {
        showLoading();
        ApiRequests.accountLoginAndRefreshMisInfo(email, pwd, new ApiCallbacks.ApiCallback<RspMisInfo>() {
            @Override
            public void onError(ApiError err) {
                hideLoading();
                // Only a non-empty error message is shown; a null error or blank message just ends
                // the loading state.
                if (err != null && !TextUtils.isEmpty(err.getMessage()))
                    ToastUtils.show(err.getMessage());
            }

            @Override
            public void onSuccess(RspMisInfo data) {
                hideLoading();
                // logout starts the main activity before the email is saved. BindPhoneActivity,
                // when needed, starts after that, and the host activity is finished last.
                logout();
                //保存邮箱地址
                UserManager.getInstance().setEmail(email);
                if (!data.is_realname) {
                    ToastUtils.show(R.string.please_bind_phone);
                    LogUtils.w("user not bind phone , jump to bind phone");
                    BindPhoneActivity.start(getContext());
                }

                finishActivity();
            }
        });
    }

}
