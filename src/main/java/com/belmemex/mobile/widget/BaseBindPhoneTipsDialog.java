/*
 * Inflates the shared bind-phone layout, wires its two buttons and then hands the text to the
 * subclass. tvTitle and tvTips are found before setupContent runs, so a subclass may use them
 * there; both stay null until the dialog is first created.
 */
package com.belmemex.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.BindPhoneActivity;

/**
 * A notice that asks the user to bind a phone: a title, the tips that the subclass fills in, a
 * button that opens the binding screen and one that closes.
 */
public abstract class BaseBindPhoneTipsDialog extends Dialog {
    protected TextView tvTitle;
    protected TextView tvTips;

    public BaseBindPhoneTipsDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bind_phone_tips);
        tvTitle = findViewById(R.id.tv_title);
        tvTips = findViewById(R.id.tv_tips);
        findViewById(R.id.btn_bind).setOnClickListener(v -> {
            dismiss();
            BindPhoneActivity.start(getContext());
        });
        findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
        // Called last, after both listeners are set, so a subclass that wants other listeners must
        // set them after super.onCreate returns.
        setupContent();
    }

    protected abstract void setupContent();
}
