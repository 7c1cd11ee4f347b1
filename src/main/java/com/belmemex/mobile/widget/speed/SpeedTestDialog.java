/*
 * Non-cancelable progress dialog for a speed test. On create it registers on EventBus, starts the
 * next FperfManager run and advances a progress bar once per second. The result arrives as a
 * ToggleState event on the main thread. Depending on the result, the dialog opens a success or
 * fail dialog or, for code 20000, disables the experience plan; it then posts a toggle event and
 * dismisses. Dismissal stops the progress ticks and unregisters from EventBus.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.NonCancelableDialog;
import com.brivotra.shadowsocks.available.FperfManager;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.model.NetworkState;
import com.brivotra.shadowsocks.model.ToggleState;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ClassName:SpeedTestDialog
 */

public class SpeedTestDialog extends NonCancelableDialog implements DialogInterface.OnDismissListener {

    @BindView(R.id.progress)
    ProgressBar progress;

    @BindView(R.id.tv_test_tips)
    TextView tvTestTips;

    @BindView(R.id.iv_header)
    ImageView ivHeader;

    /**
     * Kept as a float so fractional steps add up; the bar receives the truncated integer.
     */
    float progressValue = 0.0f;

    Handler progressHandler = new Handler(Looper.getMainLooper());

    public SpeedTestDialog(@NonNull Context context) {
        super(context);
    }

    private void startProgress() {
        FperfManager.getInstance().runNext();
        // One step is added per second, so the steps reach 100 over getTotalDuration ticks. For
        // example, a duration of 20 gives 5.0 per tick, and a duration of 0 gives Infinity, so the
        // bar never advances.
        float interval = 100.0f / FperfManager.getInstance().getTotalDuration();
        LogUtils.i("interval = " + interval);
        progress.setProgress((int) progressValue);
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops one step short of 100 and then stops posting. With 5.0 per tick, 90
                // becomes 95, and 95 fails the check.
                if (progressValue < 100.0f - interval) {
                    progressValue = progressValue + interval;
                    progress.setProgress((int) progressValue);
                    progressHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }


    protected void requestMisInfo() {
        ApiRequests.fetchMisInfo(new ApiCallbacks.ApiCallback<RspMisInfo>() {
            @Override
            public void onSuccess(RspMisInfo response) {
                EventBus.getDefault().post(new NetworkState());
            }

            // Errors are dropped silently, so no NetworkState event is posted for them.
            @Override
            public void onError(ApiError error) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_test);
        ButterKnife.bind(this);
        // Registered before the run starts so a fast result event is not missed; onDismiss
        // unregisters it.
        EventBus.getDefault().register(this);
        startProgress();
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogUtils.i("onDismiss ");
        // Removes the pending progress runnable so it stops reposting itself once the dialog
        // closes.
        progressHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFperfResult(ToggleState state) {
        // Success shows the success dialog and refreshes mis info, and a successful refresh posts
        // a NetworkState event.
        if (state.success) {
            //成功
            new SpeedTestSuccessDialog(getContext()).show();
            requestMisInfo();
        } else {
            // A code of 20000 disables the plan and refreshes info without showing the fail
            // dialog.
            if (state.code == 20000) {
                ExpPlanManager.getInstance().setExpPlanEnabled(false);
                requestMisInfo();
            } else {
                //失败
                new SpeedTestFailDialog(getContext()).show();
            }
        }
        // Posted for every outcome, after any result dialog has been shown.
        EventBus.getDefault().post(new ToggleState.ToggleOption());

        // Dismissing runs onDismiss, which unregisters this subscriber, so later ToggleState
        // events are not handled here.
        dismiss();
    }
}
