/*
 * Speed-test banner. Tapping the banner opens a tips dialog, and tapping its close icon opens a
 * confirm-close dialog. It keeps the latest dialog of each kind so it can dismiss any that is
 * still showing when the banner leaves the window, which stops a dialog from outliving its view.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.widget.FlexLayout;

public class SpeedTestBanner extends FlexLayout {
    @BindView(R.id.iv_close)
    ImageView ivClose;

    /**
     * Each tap creates a new dialog and overwrites this field, so only the latest one is dismissed
     * on detach.
     */
    ConfirmCloseDialog confirmDialog;

    SpeedTestTipsDialog tipsDialog;


    public SpeedTestBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void bindTipsClick() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog = new SpeedTestTipsDialog(getContext());
                tipsDialog.show();
            }
        });
    }

    public SpeedTestBanner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_speed_test, this);
        ButterKnife.bind(this);
        bindTipsClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The isShowing check skips dialogs the user has already closed.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismiss();
        }
    }

    @OnClick(R.id.iv_close)
    public void onViewClicked() {
        confirmDialog = new ConfirmCloseDialog(getContext());
        confirmDialog.show();
    }
}
