/*
 * Connects a UserInputPsw to its layout. The constructor finds the et, iv_lock, line and tv_forget
 * views in the source, casts them to the field types and stores them on the target. It then hooks
 * the lock icon and the forget link to onViewClicked and onForgetClick. unbind undoes all of this
 * once, and a second call throws.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserInputPsw_ViewBinding implements Unbinder {
    private UserInputPsw target;
    private View ivLockView;
    private View tvForgetView;

    @UiThread
    public UserInputPsw_ViewBinding(UserInputPsw target) {
        this(target, target);
    }

    @UiThread
    public UserInputPsw_ViewBinding(UserInputPsw target, View source) {
        this.target = target;
        target.et = Utils.findRequiredViewAsType(source, R.id.et, "field 'et'", EditText.class);
        // The description string goes into the exception thrown when the id is absent from the
        // layout; castView fails the same way if the view is not an ImageView.
        View ivLockClick = Utils.findRequiredView(source, R.id.iv_lock, "field 'ivLock' and method 'onViewClicked'");
        target.ivLock = Utils.castView(ivLockClick, R.id.iv_lock, "field 'ivLock'", ImageView.class);
        ivLockView = ivLockClick;
        // The debouncing listener ignores a click that arrives before the previous one has been
        // handled, so rapid taps cannot stack toggles.
        ivLockClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
        View tvForgetClick = Utils.findRequiredView(source, R.id.tv_forget, "field 'tvForget' and method 'onForgetClick'");
        target.tvForget = Utils.castView(tvForgetClick, R.id.tv_forget, "field 'tvForget'", TextView.class);
        tvForgetView = tvForgetClick;
        tvForgetClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onForgetClick();
            }
        });
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        UserInputPsw target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.et = null;
            target.ivLock = null;
            target.line = null;
            target.tvForget = null;
            // The clickable views are kept in their own fields so their listeners can still be
            // removed after the target's fields were cleared above.
            ivLockView.setOnClickListener(null);
            ivLockView = null;
            tvForgetView.setOnClickListener(null);
            tvForgetView = null;
        }
    }
}
