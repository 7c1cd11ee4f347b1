/*
 * SMS code field whose send link also runs a 60-second resend countdown. The number comes either
 * from a linked UserPhoneInput when the link is tapped or from requestSms. Both paths meet in
 * sendSms, which checks the number, the running countdown and, for the binding action, a one-time
 * real-name prompt before calling fetchSmsCode. A successful send starts the countdown, which
 * CountdownRunnable moves on once a second through the main-looper handler. Detaching drops
 * pending ticks and reattaching resumes them.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.holder.Tags;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspSms;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import org.greenrobot.eventbus.EventBus;

/**
 * 短信验证码输入框。
 */
public class UserSmsCodeInput extends FrameLayout {

    /**
     * 绑定手机号或邮箱
     */
    public static final String ACTION_BINDING = "binding";

    @BindView(R.id.et)
    EditText et;
    @BindView(R.id.tv_send_valid)
    TextView tvSendValid;
    /**
     * Tied to the main looper because each countdown tick changes view text.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private final int countdownSeconds = 60;
    /**
     * Seconds left before another send. 0 allows sending, and any positive value blocks both
     * onViewClicked and sendSms.
     */
    private int countdown = 0;
    /**
     * Sent as the use type with each code request. Setting ACTION_BINDING also turns on the
     * real-name check in sendSms.
     */
    private String action = "login";
    /**
     * Filled from the linked input on each tap or by requestSms, and kept for later sends.
     */
    private String countryCode;
    private String phone;
    /** 实名认证弹窗只显示一次 */
    private boolean realnameGraceShown;
    /**
     * Optional; while it is null, taps reuse whatever number requestSms stored last.
     */
    private UserPhoneInput phoneInput;

    public UserSmsCodeInput(@NonNull Context context,@Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserSmsCodeInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_valid_input, this);
        ButterKnife.bind(this);
    }

    public String getSms() {
        return et.getText().toString();
    }

    /** 每秒递减一次倒计时，结束后恢复为可重发 */
    class CountdownRunnable implements Runnable {

        @Override
        public void run() {
            // Trace: a send sets 60 and shows "60s", and the first tick shows "59s". The tick that
            // takes the count from 1 to 0 restores the resend text, about 60 seconds after the
            // send.
            countdown--;
            LogUtils.i("countTime = " + countdown);
            if (countdown <= 0) {
                tvSendValid.setText(R.string.resend);
                tvSendValid.setTextColor(getResources().getColor(R.color.user_text_black));
            } else {
                handler.postDelayed(this, 1000);
                updateCountdownText();
            }
        }
    }

    /**
     * Only checks for non-empty text; length and digits are not checked here.
     */
    public boolean isCodeEntered() {
        String text = et.getText().toString();
        if (TextUtils.isEmpty(text)) {
            LogUtils.i("phone too short = " + text);
            ToastUtils.show(getContext(), R.string.warnning_sms_code);
            return false;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A countdown whose ticks were dropped at detach goes on, so the send link comes back.
        if (countdown > 0) {
            handler.postDelayed(new CountdownRunnable(), 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.i("onDetachedFromWindow");
        // Removes every pending tick but keeps countdown, so the countdown pauses rather than
        // resets while the view is detached.
        handler.removeCallbacksAndMessages(null);
    }

    @OnClick(R.id.tv_send_valid)
    public void onViewClicked() {
        // A tap during the countdown does nothing and shows no toast.
        if (countdown > 0) {
            return;
        }
        // The number is read at tap time, so edits made after linking are picked up.
        if (phoneInput != null) {
            countryCode = phoneInput.getCc();
            phone = phoneInput.getPhone();
        }
        // No callback here, so a tap's outcome shows only as toasts and the countdown.
        sendSms(null);
    }


    public void setAction(String action) {
        this.action = action;
    }

    public void setPhone(UserPhoneInput userPhoneInput) {
        this.phoneInput = userPhoneInput;
    }

    private void updateCountdownText() {
        tvSendValid.setTextColor(getResources().getColor(R.color.user_text_gray));
        tvSendValid.setText(countdown + "s");
    }

    /**
     * The callback gets onSuccess with the response, onSuccess with null if a countdown is
     * running, or onError. It is not called when the phone is empty or the real-name prompt stops
     * the send.
     */
    public void requestSms(String countryCode, String phone, ApiCallbacks.ApiCallback<RspBase> callback) {
        this.countryCode = countryCode;
        this.phone = phone;
        sendSms(callback);
    }

    private void sendSms(ApiCallbacks.ApiCallback<RspBase> callback) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(R.string.warnning_phone);
            return;
        }
        if (countdown > 0) {
            // The null result tells the caller that no new code was requested.
            if (null != callback) callback.onSuccess(null);
            return;
        }
        if (ACTION_BINDING.equals(action)) {
            // 绑定手机号时，实名认证弹窗只提示一次
            RspMisInfo rspMisInfo = RspBase.getCache(RspMisInfo.class);
            // The first attempt in grace only posts SecondaryTag and returns without sending, and
            // the next attempt on the same view goes through. The flag belongs to the instance, so
            // a new view prompts again.
            if (rspMisInfo != null && rspMisInfo.isRealnameGrace() && !realnameGraceShown) {
                EventBus.getDefault().post(new Tags.SecondaryTag());
                realnameGraceShown = true;
                return;
            }
        }
        // fetchSmsCode takes the country code, the phone and then the use type (this action).
        ApiRequests.fetchSmsCode(countryCode, phone, action, new ApiCallbacks.ApiCallback<RspSms>() {
            @Override
            public void onSuccess(RspSms rspSms) {
                // The count and text are set before the first tick is posted, so the link shows
                // "60s" at once.
                countdown = countdownSeconds;
                updateCountdownText();
                handler.postDelayed(new CountdownRunnable(), 1000);
                ToastUtils.show(getContext().getString(R.string.sms_send_success));

                // 返回 realname_grace_state = 1 时更新缓存并重新拉取用户信息
                if (rspSms.realname_grace_state == 1) {
                    LogUtils.i("realname_grace_state = 1");
                    // The cached copy is patched and passed to setCache before the refetch below
                    // is started.
                    RspMisInfo rspMisInfo = RspBase.getCache(RspMisInfo.class);
                    if (null != rspMisInfo) {
                        rspMisInfo.setRealnameGrace(rspSms.realname_grace_state);
                        rspMisInfo.setCache();
                    }
                    ApiRequests.fetchMisInfo(null);
                }
                // The caller hears of success only after the countdown and cache steps above have
                // run.
                if (null != callback) callback.onSuccess(rspSms);
            }

            @Override
            public void onError(ApiError error) {
                // On failure the countdown is not started, so the link stays usable for a retry.
                if (null != callback) callback.onError(error);
                if (null != error && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(error.getMessage());
                }
            }
        });
    }

}
