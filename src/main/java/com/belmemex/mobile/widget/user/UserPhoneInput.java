/*
 * Phone-number field with a tappable country-code prefix. The prefix starts from the country held
 * by CallingCodeManager and falls back to +86. Tapping it opens CountryCodeActivity. While the
 * view is attached it is registered on the default EventBus, so a TextHolder posted there replaces
 * the prefix text. Callers validate with isPhoneValid and read the prefix and the number
 * separately through getCc and getPhone.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.CountryCodeActivity;
import com.belmemex.mobile.holder.TextHolder;
import com.belmemex.mobile.helper.CallingCodeManager;
import com.brivotra.shadowsocks.entity.RspCallingCode;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserPhoneInput extends FrameLayout {


    public static Pattern emailPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    @BindView(R.id.ll_phone_head)
    LinearLayout llPhoneHead;
    @BindView(R.id.et)
    EditText et;
    @BindView(R.id.line)
    View line;
    @BindView(R.id.tv_phone_head)
    TextView tvPhoneHead;

    public UserPhoneInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPhoneInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_phone_input, this);
        ButterKnife.bind(this);
        // Limits the number to 15 characters; the prefix lives in tvPhoneHead and does not count
        // toward it.
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(15)};
        et.setFilters(inputFilters);
        RspCallingCode.Country selectedCountry = CallingCodeManager.getInstance().getSelectedCountry();
        if (null != selectedCountry) {
            tvPhoneHead.setText(selectedCountry.getCalling_code());
        } else {
            tvPhoneHead.setText("+86");
        }
    }

    /**
     * Only checks that something was typed, so any non-empty text passes. Empty text shows a toast
     * and returns false.
     */
    public boolean isPhoneValid() {
        String text = et.getText().toString();
        if (TextUtils.isEmpty(text)) {
            LogUtils.i("phone too short = " + text);
            ToastUtils.show(getContext(), R.string.warnning_phone);
            return false;
        }
        return true;
    }

    /**
     * Returns whatever the prefix view shows, such as "+86", including text set by setPhone or by
     * an event.
     */
    public String getCc() {
        return tvPhoneHead.getText().toString();
    }

    public String getPhone() {
        return et.getText().toString();
    }

    @OnClick(R.id.ll_phone_head)
    public void onViewClicked() {
        CountryCodeActivity.start(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attach and detach, so events posted while the view is detached do
        // not reach it.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread because it sets view text. Every TextHolder posted on the default
     * bus while the view is attached lands here, whatever sent it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCodeSelect(TextHolder textHolder) {
        tvPhoneHead.setText(textHolder.text);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both values must be non-empty or nothing changes. For example, a saved number with an empty
     * code leaves the default prefix and a blank field.
     */
    public void setPhone(String cc, String phone) {
        if (TextUtils.isEmpty(cc) || TextUtils.isEmpty(phone)) {
            return;
        }
        tvPhoneHead.setText(cc);
        et.setText(phone);
    }
}
