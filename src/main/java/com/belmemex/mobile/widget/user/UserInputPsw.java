/*
 * Password field that inflates its own layout, binds its child views, and reads a hint and a
 * forget-password flag from the UserInput styleable attributes. The eye icon flips a flag that
 * updatePasswordVisibility turns into masked or plain text. The flag starts at true, which masks
 * the input. In forget-password mode the eye is hidden and a link that opens ForgetActivity is
 * shown instead. Callers check isPasswordValid and then read the entry with getText.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.ForgetActivity;

import java.util.regex.Pattern;

public class UserInputPsw extends FrameLayout {

    public static Pattern emailPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    @BindView(R.id.et)
    EditText et;
    @BindView(R.id.iv_lock)
    ImageView ivLock;
    @BindView(R.id.line)
    View line;
    @BindView(R.id.tv_forget)
    TextView tvForget;
    /**
     * True means the text is masked and the gray eye is shown; false shows plain text with the
     * green eye.
     */
    private boolean passwordVisible;

    public UserInputPsw(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserInputPsw(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_psw_input, this);
        ButterKnife.bind(this);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UserInput);
        String hint = ta.getString(R.styleable.UserInput_hint);
        boolean isForgetPwd = ta.getBoolean(R.styleable.UserInput_is_forget_pwd, false);
        ta.recycle();
        // The TypedArray is recycled before the hint is used; an absent or empty hint falls back
        // to the default string resource.
        if (TextUtils.isEmpty(hint)) {
            et.setHint(R.string.input_set_psw_tips);
        } else {
            et.setHint(hint);
        }
        passwordVisible = true;
        // Caps entry at 32 characters, so with the 6-character minimum in isPasswordValid an
        // accepted password is 6 to 32 characters long.
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(32)};
        et.setFilters(inputFilters);
        ivLock.setVisibility(View.VISIBLE);
        // Posted, so the masking runs after the constructor finishes and after the password input
        // type set below.
        post(() -> updatePasswordVisibility());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // After construction only one of the eye and the forget link is visible; in forget mode
        // the mask cannot be switched off from this view.
        if (isForgetPwd) {
            tvForget.setVisibility(View.VISIBLE);
            ivLock.setVisibility(View.GONE);
        } else {
            tvForget.setVisibility(View.GONE);
            ivLock.setVisibility(View.VISIBLE);
        }
    }


    @OnClick(R.id.iv_lock)
    public void onViewClicked() {
        // Each tap flips the flag, so two taps return to the masked starting state.
        passwordVisible = !passwordVisible;
        updatePasswordVisibility();
    }

    private void updatePasswordVisibility() {
        if (passwordVisible) {

            ivLock.setImageResource(R.drawable.icon_eye_gray);
            et.setTypeface(Typeface.DEFAULT);
            et.setTransformationMethod(new PasswordTransformationMethod());

        } else {

            ivLock.setImageResource(R.drawable.icon_eye_green);
            // Before the typeface, which the password input type would otherwise turn monospace.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            et.setTypeface(Typeface.DEFAULT);
            et.setTransformationMethod(null);
        }
    }


    /**
     * Rejects empty text and anything under 6 characters with a toast: "abc12" (5) fails, "abc123"
     * (6) passes. The toast is shown here, so callers only need to stop on false.
     */
    public boolean isPasswordValid() {
        String text = et.getText().toString();
        if (TextUtils.isEmpty(text) || text.length() < 6) {
            LogUtils.i("pwd too short, length = " + text.length());
            ToastUtils.show(getContext(), R.string.warnning_psw);
            return false;
        }
        return true;
    }


    public String getText() {
        return et.getText().toString();
    }

    @OnClick(R.id.tv_forget)
    public void onForgetClick() {
        ForgetActivity.start(getContext());
    }

    /**
     * Overrides the hint chosen in the constructor, including one given as an attribute.
     */
    public void setHint(String hint) {

        et.setHint(hint);
    }
}
