/*
 * Runs the forgotten-password flow on one screen with two panels toggled by visibility. Next only
 * checks that the phone is valid and that a code was entered, then shows the reset panel. Confirm
 * checks the new passwords and sends cc, phone, code and password in one resetPasswordBySms call.
 * On success the phone becomes the user's login phone, kept credentials for that phone get the new
 * password, and the screen closes with RESULT_OK carrying cc, username and password. A separate
 * dialog asks for an email and has ApiRequests.forgetPassword send a reset mail.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.user.UserContentTitle;
import com.belmemex.mobile.widget.user.UserInputEmail;
import com.belmemex.mobile.widget.user.UserInputPsw;
import com.belmemex.mobile.widget.user.UserPhoneInput;
import com.belmemex.mobile.widget.user.UserSmsCodeInput;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspForgetPassword;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.user.UserManager;

/**
 * Forgotten password, in two steps: the phone and the SMS code sent to it (ll_find_pwd), then the
 * new password twice (ll_reset_pwd). The server checks the code with the new password, so a wrong
 * code is told only at the end. An account with an email can ask for a reset mail instead.
 */
public class ForgetActivity extends BaseForNormalActivity {

    /**
     * The use type of the SMS code this screen asks for.
     */
    public static final String SMS_ACTION = "forget";

    /**
     * All views here are null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.fp_content_title)
    UserContentTitle mFpContentTitle;
    @BindView(R.id.user_phone)
    UserPhoneInput mUserPhone;
    @BindView(R.id.sms_code)
    UserSmsCodeInput mSmsCode;
    @BindView(R.id.tv_next)
    TextView mTvNext;
    @BindView(R.id.ll_find_pwd)
    LinearLayout mLlFindPwd;
    @BindView(R.id.rp_content_title)
    UserContentTitle mRpContentTitle;
    @BindView(R.id.user_new_pwd)
    UserInputPsw mUserNewPwd;
    @BindView(R.id.user_new_pwd_again)
    UserInputPsw mUserNewPwdAgain;
    @BindView(R.id.tv_confirm)
    TextView mTvConfirm;
    @BindView(R.id.ll_reset_pwd)
    LinearLayout mLlResetPwd;

    /**
     * Started plainly, so the result extras reach a caller only if it starts this screen for a
     * result itself. Non-activity contexts need FLAG_ACTIVITY_NEW_TASK.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ForgetActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        // Must come right after setContentView and before any field is used; the listeners below
        // would throw on null views otherwise.
        ButterKnife.bind(this);

        mFpContentTitle.setBackListener(new UserContentTitle.BackListener() {
            @Override
            public void onBack() {
                finish();
            }
        });
        // Back from the second step keeps what was entered in the first.
        mRpContentTitle.setBackListener(new UserContentTitle.BackListener() {
            @Override
            public void onBack() {
                showFindStep();
            }
        });

        // The phone input starts with the bound user's calling code and number, so a known user
        // only has to ask for the code.
        mUserPhone.setPhone(UserManager.getInstance().getBindUser().cc, UserManager.getInstance().getBindUser().phone);
        mSmsCode.setAction(SMS_ACTION);
        // The code goes to whatever number the phone input holds when the link is tapped.
        mSmsCode.setPhone(mUserPhone);
        mUserNewPwdAgain.setHint(getString(R.string.input_pwd_again_tips));
        // The screen always opens on the first panel, whatever the layout's own visibilities are.
        showFindStep();
    }

    private void showFindStep() {
        mLlFindPwd.setVisibility(View.VISIBLE);
        mLlResetPwd.setVisibility(View.GONE);
    }

    private void showResetStep() {
        mLlFindPwd.setVisibility(View.GONE);
        mLlResetPwd.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.tv_next)
    public void onTvNextClicked() {
        // Each check toasts its own reason.
        if (!mUserPhone.isPhoneValid() || !mSmsCode.isCodeEntered()) {
            return;
        }
        showResetStep();
    }

    @OnClick(R.id.tv_confirm)
    public void onTvConfirmClicked() {
        // Both new fields must pass the widget's check before they are compared; an invalid one
        // stops here without a message from this method.
        if (!mUserNewPwd.isPasswordValid() || !mUserNewPwdAgain.isPasswordValid()) {
            return;
        }
        final String password = mUserNewPwd.getText();
        if (!password.equals(mUserNewPwdAgain.getText())) {
            ToastUtils.show(this, R.string.password_not_same);
            return;
        }
        // cc and phone are read at confirm time and kept final. They match what was sent, even if
        // the input changes while the request runs.
        final String cc = mUserPhone.getCc();
        final String phone = mUserPhone.getPhone();
        showLoadingMessage(R.string.pending, false);
        // The SMS code is read from the input at the moment of sending.
        ApiRequests.resetPasswordBySms(cc, phone, mSmsCode.getSms(), password, new ApiCallbacks.ApiCallback<RspForgetPassword>() {
            @Override
            public void onSuccess(RspForgetPassword result) {
                dismissLoading();
                // The phone number is written to the log in plain text.
                LogUtils.i("password reset for " + phone);
                // The phone is the one to log in with next time.
                UserManager.getInstance().updatePhone(phone, cc);
                // Credentials kept for logging in again must not hold the old password.
                RspRegister cached = RspBase.getCache(RspRegister.class);
                // The cached username is compared with the bare phone, without cc. Credentials
                // kept for another account are left alone.
                if (cached != null && phone.equals(cached.username)) {
                    RspRegister.setCachePassword(password);
                }
                ToastUtils.show(ForgetActivity.this, R.string.reset_password_success);
                // The extras let a login screen fill itself in: "cc" and "username" identify the
                // account, and "password" is the new one in plain text.
                Intent data = new Intent();
                data.putExtra("cc", cc);
                data.putExtra("username", phone);
                data.putExtra("password", password);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onError(ApiError error) {
                dismissLoading();
                // A null error or an empty message leaves the reset panel open with no toast.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(ForgetActivity.this, error.getMessage());
                }
            }
        });
    }

    /**
     * Find by email: asks for the account's address and has the server mail a reset link to it.
     */
    @OnClick(R.id.tv_find_by_email)
    public void onViewClicked() {
        // The address field is built in code and placed in the dialog as its only view.
        final EditText emailInput = new EditText(this);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setHint(R.string.input_email_hint);
        // The account's known email is prefilled so the user can usually just confirm.
        emailInput.setText(UserManager.getInstance().getEmail());
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.find_pwd_by_email)
                .setView(emailInput)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        // getButton returns the positive button only after the dialog is shown, so the listener is
        // attached in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Set here so that a bad address keeps the dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = emailInput.getText().toString().trim();
                        if (!UserInputEmail.emailPattern.matcher(email).matches()) {
                            ToastUtils.show(ForgetActivity.this, R.string.error_emailnotvalid);
                            return;
                        }
                        // The dialog closes before the request, and the screen's loader takes
                        // over.
                        dialog.dismiss();
                        sendResetMail(email);
                    }
                });
            }
        });
        dialog.show();
    }

    private void sendResetMail(String email) {
        showLoadingMessage(R.string.pending, false);
        ApiRequests.forgetPassword(email, new ApiCallbacks.ApiCallback<RspForgetPassword>() {
            @Override
            public void onSuccess(RspForgetPassword result) {
                dismissLoading();
                // Only a toast follows: the screen stays open and no result is set.
                ToastUtils.show(ForgetActivity.this, R.string.reset_mail_sent);
            }

            @Override
            public void onError(ApiError error) {
                dismissLoading();
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(ForgetActivity.this, error.getMessage());
                }
            }
        });
    }
}
