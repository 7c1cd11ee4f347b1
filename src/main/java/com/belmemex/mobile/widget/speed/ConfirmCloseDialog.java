/*
 * Non-cancelable dialog that opens when the speed-test banner's close icon is tapped. Its tip text
 * includes the gift days of the current experience plan. The sure button only dismisses. The
 * cancel button reports "ignore" to the plan manager, disables the plan, posts a toggle event on
 * EventBus and then dismisses.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.util.ResourceUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.NonCancelableDialog;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.model.ToggleState;

import org.greenrobot.eventbus.EventBus;

/**
 * ClassName:ConfirmCloseDialog
 */
public class ConfirmCloseDialog extends NonCancelableDialog {

    @BindView(R.id.tv_cancel_tips)
    TextView tvCancelTips;
    @BindView(R.id.dialog_button)
    DialogBtn dialogButton;

    public ConfirmCloseDialog(@NonNull Context context) {
        super(context);
    }

    private void setupViews() {
        // Formats speed_test_cancel_tips with the plan's gift_days as its only argument, so
        // getExpPlan must return a plan at this point.
        tvCancelTips.setText(ResourceUtils.getString(R.string.speed_test_cancel_tips, new Object[]{ExpPlanManager.getInstance().getExpPlan().gift_days}));
        dialogButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the choice first, then disables the plan locally, then notifies EventBus
                // subscribers with a toggle event.
                ExpPlanManager.getInstance().postExpPlan("ignore", null);
                ExpPlanManager.getInstance().setExpPlanEnabled(false);
                EventBus.getDefault().post(new ToggleState.ToggleOption());
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_close);
        // Binding must follow setContentView, and setupViews must follow binding, because
        // setupViews uses both bound views.
        ButterKnife.bind(this);
        setupViews();
    }
}
