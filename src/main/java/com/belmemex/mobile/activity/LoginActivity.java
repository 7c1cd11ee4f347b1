/*
 * Hosts the login screen. onCreate inflates the layout and uses ButterKnife to bind three login
 * widgets and the register click. When a launched screen returns RESULT_OK with non-empty
 * "username" and "password" extras, phoneLogin logs in with them and the "cc" value. start and
 * startWithSuccessTarget both ignore a null context, and the second also puts a target string
 * under LOGIN_SUCCESS_TO.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.user.UserEmailLogin;
import com.belmemex.mobile.widget.user.UserPhoneLogin;
import com.belmemex.mobile.widget.user.UserSmsLogin;

public class LoginActivity extends BaseForNormalActivity {
    public static void start(Context context) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Extra key under which startWithSuccessTarget stores the target string.
     */
    public static final String LOGIN_SUCCESS_TO = "login_success_to";
    public static final String TO_SCAN = "to_scan";

    public static void startWithSuccessTarget(Context context, String target) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LOGIN_SUCCESS_TO, target);
        context.startActivity(intent);
    }


    // The ids are the ones LoginActivity_ViewBinding looks up.
    @BindView(R.id.email_login)
    UserEmailLogin emailLogin;

    @BindView(R.id.sms_login)
    UserSmsLogin smsLogin;
    @BindView(R.id.phone_login)
    UserPhoneLogin phoneLogin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding must come after setContentView because it looks views up in the inflated layout.
        // Without it phoneLogin stays null and onActivityResult would fail.
        ButterKnife.bind(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any launched screen that returns RESULT_OK with both
        // extras starts a login. cc is passed on even when it is null.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String cc = data.getStringExtra("cc");
                String phone = data.getStringExtra("username");
                String password = data.getStringExtra("password");
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                    phoneLogin.login(cc, phone, password);
                }
            }

        }
    }


    @OnClick(R.id.tv_register)
    public void onTvRegisterClicked() {
        RegisterActivity.start(this);
    }


}
