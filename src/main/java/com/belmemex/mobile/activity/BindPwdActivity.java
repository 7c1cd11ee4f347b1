/*
 * Sets a first password on the account from two UserInputPsw fields. The button runs submit, which
 * checks both fields and compares them before ApiRequests.setPassword is sent behind a loader. On
 * success the cached RspMisInfo is marked password_setup and the kept login credentials take the
 * new password, then the screen closes with RESULT_OK. On error the loader goes and the server's
 * message, if any, is toasted, leaving the screen open for another try.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.MyTitleBar;
import com.belmemex.mobile.widget.user.UserInputPsw;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

/**
 * Sets a password on an account that has none yet (one that logged in by SMS code only): the new
 * password twice. Opened after an SMS login and when connecting reports that a password is needed.
 */
public class BindPwdActivity extends BaseForNormalActivity implements View.OnClickListener {

    private UserInputPsw inputPsw;
    private UserInputPsw inputPswAgain;

    /**
     * A null context does nothing. Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is
     * called from outside an activity. The start is plain, so the RESULT_OK set on success reaches
     * only callers that start this screen for a result themselves.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, BindPwdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_pwd);

        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(View view) {
            }
        });
        inputPsw = findViewById(R.id.input_psw);
        inputPswAgain = findViewById(R.id.input_psw_again);
        // Only the second field gets a hint here; the first keeps the one its layout gives it.
        inputPswAgain.setHint(getString(R.string.input_pwd_again_tips));
        findViewById(R.id.btn_set_pwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_set_pwd) {
            submit();
        }
    }

    private void submit() {
        // An invalid field ends the submit with no message from this method. The texts are
        // compared only once both fields pass.
        if (!inputPsw.isPasswordValid() || !inputPswAgain.isPasswordValid()) {
            return;
        }
        final String password = inputPsw.getText();
        // The match is exact and case-sensitive: "abc123" against "ABC123" toasts
        // password_not_same and sends nothing.
        if (!password.equals(inputPswAgain.getText())) {
            ToastUtils.show(this, R.string.password_not_same);
            return;
        }
        showLoadingMessage(R.string.pending, false);
        // password is final because the callback reads it later, after the request returns.
        ApiRequests.setPassword(password, new ApiCallbacks.ApiCallback<RspBase>() {
            @Override
            public void onSuccess(RspBase result) {
                dismissLoading();
                // The cached account info no longer asks for a password.
                RspMisInfo rspMisInfo = RspBase.getCache(RspMisInfo.class);
                if (rspMisInfo != null) {
                    // setCache writes the changed object back, so the change reaches the cache and
                    // not only this object.
                    rspMisInfo.password_setup = true;
                    rspMisInfo.setCache();
                }
                // Credentials kept for logging in again must not hold an old password.
                RspRegister cached = RspBase.getCache(RspRegister.class);
                // Only an empty or missing cached username skips this step, because then no
                // credentials are kept for logging in again.
                if (cached != null && !TextUtils.isEmpty(cached.username)) {
                    RspRegister.setCachePassword(password);
                }
                ToastUtils.show(BindPwdActivity.this, R.string.operator_success);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ApiError error) {
                dismissLoading();
                // A null error or an empty message only removes the loader and shows nothing.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(BindPwdActivity.this, error.getMessage());
                }
            }
        });
    }
}
