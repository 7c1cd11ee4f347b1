/*
 * Email entry field that inflates a layout holding one EditText and exposes its text and a
 * validate check against emailPattern. validate logs the input and shows a toast when the text is
 * empty or fails to match. It returns true only for a full match.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;

import java.util.regex.Pattern;

/**
 * 输入邮箱
 */

public class UserInputEmail extends FrameLayout {

    /*-- views --*/
    @BindView(R.id.et)
    EditText et;
    private boolean valid;

    public UserInputEmail(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserInputEmail(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_email_input, this);
        ButterKnife.bind(this);
    }

    public boolean validate() {
        String inputEmail = et.getText().toString();
        if (!TextUtils.isEmpty(inputEmail) && emailPattern.matcher(inputEmail).matches())
            return true;
        LogUtils.i("email not matcher = " + inputEmail);
        ToastUtils.show(getContext(), R.string.error_emailnotvalid);
        return false;
    }

    public String getText() {
        return et.getText().toString();
    }

    public void setText(String email) {
        et.setText(email);
    }

    public static Pattern emailPattern = Pattern
            .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
}
