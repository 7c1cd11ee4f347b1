/*
 * Binds a UserSmsCodeInput to its layout. It finds the et field and the tv_send_valid link by id
 * and stores them on the target. Taps on the link go to onViewClicked through a debouncing
 * listener. unbind clears both fields and the listener, and throws if called twice.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserSmsCodeInput_ViewBinding implements Unbinder {
    private UserSmsCodeInput target;
    private View tvSendValidView;

    @UiThread
    public UserSmsCodeInput_ViewBinding(UserSmsCodeInput request) {
        // The view is both the object whose fields are set and the root searched for the ids.
        this(request, request);
    }

    @UiThread
    public UserSmsCodeInput_ViewBinding(UserSmsCodeInput target, View source) {
        this.target = target;
        target.et = Utils.findRequiredViewAsType(source, R.id.et, "field 'et'", EditText.class);
        View tvSendValidClick = Utils.findRequiredView(source, R.id.tv_send_valid, "field 'tvSendValid' and method 'onViewClicked'");
        target.tvSendValid = Utils.castView(tvSendValidClick, R.id.tv_send_valid, "field 'tvSendValid'", TextView.class);
        tvSendValidView = tvSendValidClick;
        // Debouncing only stops rapid repeat taps; the countdown check in onViewClicked is what
        // blocks resends for 60 seconds.
        tvSendValidClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        UserSmsCodeInput target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.et = null;
            target.tvSendValid = null;
            // The link is reached through the saved view because target.tvSendValid was already
            // cleared above.
            tvSendValidView.setOnClickListener(null);
            tvSendValidView = null;
        }
    }
}
