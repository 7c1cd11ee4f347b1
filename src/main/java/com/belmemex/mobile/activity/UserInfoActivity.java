/*
 * Shows the signed-in account and offers three actions: changing the password, approving a login
 * by QR scan and logging out. onCreate attaches the title bar's back action and routes the three
 * buttons to onClick. It then fills the account line from the cached RspMisInfo, phone first, and
 * masks the password when cached info exists. Logging out closes the screen, and so does any
 * RESULT_OK from an activity started for a result.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.user.UserManager;

public class UserInfoActivity extends BaseForNormalActivity implements View.OnClickListener {

    private TextView mailText;
    private TextView pswText;

    public static void start(Context context) {
        if (context == null) return;
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }

    /**
     * Logs out on the server. Local logout happens on both outcomes, and then the screen, which
     * shows an account no longer there, closes.
     */
    private void logout() {
        showLoadingMessage(R.string.pending, false);
        ApiRequests.logout(new ApiCallbacks.ApiCallback<RspBase>() {
            @Override
            public void onError(ApiError error) {
                dismissLoading();
                UserManager.getInstance().logout();
                finish();
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                UserManager.getInstance().logout();
                dismissLoading();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child started for a result that reports RESULT_OK closes this screen too; the
        // request code is not checked.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a view with no matching id does nothing.
        if (view.getId() == R.id.tv_change) {
            ChangePswActivity.start(this);
        }
        else if (view.getId() == R.id.btn_login) {
            QRScannerActivity.start(this);

        } else if (view.getId() == R.id.btn_exit) {
            logout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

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

        findViewById(R.id.btn_login).setOnClickListener(this);

        findViewById(R.id.tv_change).setOnClickListener(this);

        findViewById(R.id.btn_exit).setOnClickListener(this);
        mailText = findViewById(R.id.tv_mail);
        pswText = findViewById(R.id.tv_psw);

        // Read only from the cache; with no cached info both text views keep their layout text.
        RspMisInfo info = RspBase.getCache(RspMisInfo.class);
        if (info != null) {
            // Phone wins when both are set; with the phone empty and the email set, the email
            // shows.
            if (!TextUtils.isEmpty(info.phone)) {
                mailText.setText(info.phone);
            } else if (!TextUtils.isEmpty(info.email)) {
                mailText.setText(info.email);
            }
        }
        if (info != null) {
            // A fixed mask, shown only when info is cached; the real password is not read here.
            pswText.setText("......");
        }

    }
}
