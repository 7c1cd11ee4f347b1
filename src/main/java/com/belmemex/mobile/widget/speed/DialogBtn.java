/*
 * Compound view pairing a sure button with a cancel text. It is inflated from view_dialog_btn and
 * labeled from the sure_text and cancel_text XML attributes. Owners attach both click handlers
 * through setClickListener, with the sure handler first.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belmemex.mobile.R;

/**
 * ClassName:DialogBtn
 * Description:包含取消和确认的按钮标签
 */
public class DialogBtn extends FrameLayout {
    @BindView(R.id.btn_sure)
    Button btnSure;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;

    /**
     * Builds no children, so btnSure and tvCancel stay null. setClickListener therefore needs a
     * view made through an attribute constructor.
     */
    public DialogBtn(@NonNull Context context) {
        super(context);
    }

    public void setClickListener(OnClickListener onSureClick, OnClickListener onCancelClick) {
        btnSure.setOnClickListener(onSureClick);
        tvCancel.setOnClickListener(onCancelClick);
    }

    public DialogBtn(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialogBtn(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_btn, this);
        ButterKnife.bind(this);
        // A missing attribute yields null, and setText then shows empty text.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DialogBtn);
        String sureText = array.getString(R.styleable.DialogBtn_sure_text);
        String cancelText = array.getString(R.styleable.DialogBtn_cancel_text);
        array.recycle();
        btnSure.setText(sureText);
        tvCancel.setText(cancelText);

        init();
    }


    private void init() {
    }

}
