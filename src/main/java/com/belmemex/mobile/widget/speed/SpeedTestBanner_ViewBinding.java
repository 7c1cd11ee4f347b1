/*
 * ButterKnife binding for SpeedTestBanner. It finds the close icon, stores it in ivClose and
 * routes its clicks to onViewClicked through a debouncing listener. unbind clears the field and
 * detaches that listener.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

/**
 * ClassName:SpeedTestBanner_ViewBinding
 */
public class SpeedTestBanner_ViewBinding implements Unbinder {
    private SpeedTestBanner target;

    /**
     * Kept apart from ivClose so unbind can still remove the listener after that field is nulled.
     */
    private View clickTarget;

    @UiThread
    public SpeedTestBanner_ViewBinding(SpeedTestBanner target) {
        this(target, target);
    }

    @CallSuper
    @Override
    public void unbind() {
        SpeedTestBanner target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.ivClose = null;

        // Removing the listener stops a late click from calling onViewClicked on an unbound
        // banner.
        clickTarget.setOnClickListener(null);
        clickTarget = null;
    }

    @UiThread
    public SpeedTestBanner_ViewBinding(SpeedTestBanner target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.iv_close, "field 'ivClose' and method 'onViewClicked'");
        target.ivClose = Utils.castView(view, R.id.iv_close, "field 'ivClose'", ImageView.class);
        clickTarget = view;
        // DebouncingOnClickListener drops rapid repeat taps, so a double tap opens one confirm
        // dialog rather than two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }
}
