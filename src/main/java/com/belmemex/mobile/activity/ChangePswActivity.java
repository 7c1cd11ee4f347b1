/*
 * Changes the logged-in account's password. The current password must be non-empty, and the two
 * new ones must each pass the widget's check and match. A ReqEditPwd carrying all three texts is
 * then sent through ApiRequests.editPasswordAndLogin. Success stores the new password in the kept
 * credentials, toasts, sets RESULT_OK and closes. An error keeps the screen open and toasts the
 * server's message when there is one.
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
import com.brivotra.shadowsocks.entity.ReqEditPwd;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

/**
 * Changes the password of the logged-in account: the current one, then the new one twice. From
 * an activity it is started for a result, and RESULT_OK tells that the password changed.
 */
public class ChangePswActivity extends BaseForNormalActivity implements View.OnClickListener {

    /**
     * A caller started from an activity compares this with the requestCode in its onActivityResult
     * to know the answer came from this screen.
     */
    public static final int REQUEST_CODE = 1001;

    private UserInputPsw inputOldPsw;
    private UserInputPsw inputNewPsw;
    private UserInputPsw inputNewPswAgain;

    /**
     * A null context is ignored. An activity starts the screen for a result. Any other context
     * needs FLAG_ACTIVITY_NEW_TASK and gets no result back.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ChangePswActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psw);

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
        inputOldPsw = findViewById(R.id.input_old_psw);
        inputNewPsw = findViewById(R.id.input_new_psw);
        inputNewPswAgain = findViewById(R.id.input_new_psw_again);
        // The new-password field keeps its own hint from the layout; only the other two are set
        // here.
        inputOldPsw.setHint(getString(R.string.input_old_pwd_tips));
        inputNewPswAgain.setHint(getString(R.string.input_pwd_again_tips));
        findViewById(R.id.btn_change_psw).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_change_psw) {
            submit();
        }
    }

    private void submit() {
        // Each check toasts its own reason; the old password only has to be there.
        if (TextUtils.isEmpty(inputOldPsw.getText())) {
            ToastUtils.show(this, R.string.warnning_psw);
            return;
        }
        // The new password has the widget's rules checked, while the old one is checked only for
        // being non-empty, since the server judges whether it is correct.
        if (!inputNewPsw.isPasswordValid() || !inputNewPswAgain.isPasswordValid()) {
            return;
        }
        // Exact comparison: "Pass1" and "pass1" differ, and password_not_same is toasted.
        if (!inputNewPsw.getText().equals(inputNewPswAgain.getText())) {
            ToastUtils.show(this, R.string.password_not_same);
            return;
        }
        // Both new texts are sent even though they are equal here, so the server gets newpassword1
        // and newpassword2 as typed. The request is final so the callback can read newpassword1
        // afterwards.
        final ReqEditPwd request = new ReqEditPwd();
        request.oldpassword = inputOldPsw.getText();
        request.newpassword1 = inputNewPsw.getText();
        request.newpassword2 = inputNewPswAgain.getText();
        showLoadingMessage(R.string.pending, false);
        ApiRequests.editPasswordAndLogin(request, new ApiCallbacks.ApiCallback<RspBase>() {
            @Override
            public void onSuccess(RspBase result) {
                dismissLoading();
                // Credentials kept for logging in again must not hold the old password.
                RspRegister cached = RspBase.getCache(RspRegister.class);
                // Kept credentials are updated only when a username is cached; otherwise there is
                // nothing that could hold the old password.
                if (cached != null && !TextUtils.isEmpty(cached.username)) {
                    RspRegister.setCachePassword(request.newpassword1);
                }
                ToastUtils.show(ChangePswActivity.this, R.string.operator_success);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ApiError error) {
                dismissLoading();
                // A null error or an empty message only removes the loader.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(ChangePswActivity.this, error.getMessage());
                }
            }
        });
    }
}
