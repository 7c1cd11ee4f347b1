/*
 * Binds a UserPhoneInput to its layout. It finds the prefix container, the EditText, the divider
 * and the prefix TextView by id and stores them in the target's fields. Taps on the prefix
 * container go to onViewClicked through a debouncing listener. unbind clears those fields and the
 * listener, and throws if called a second time.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserPhoneInput_ViewBinding implements Unbinder {
    private UserPhoneInput target;
    private View llPhoneHeadView;

    @UiThread
    public UserPhoneInput_ViewBinding(UserPhoneInput target) {
        this(target, target);
    }

    @UiThread
    public UserPhoneInput_ViewBinding(UserPhoneInput target, View source) {
        this.target = target;
        // The container is first found as a plain View. That same instance gets the click listener
        // and, after the type check in castView, fills llPhoneHead.
        View llPhoneHeadClick = Utils.findRequiredView(source, R.id.ll_phone_head, "field 'llPhoneHead' and method 'onViewClicked'");
        target.llPhoneHead = Utils.castView(llPhoneHeadClick, R.id.ll_phone_head, "field 'llPhoneHead'", LinearLayout.class);
        llPhoneHeadView = llPhoneHeadClick;
        llPhoneHeadClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        target.et = Utils.findRequiredViewAsType(source, R.id.et, "field 'et'", EditText.class);
        target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
        target.tvPhoneHead = Utils.findRequiredViewAsType(source, R.id.tv_phone_head, "field 'tvPhoneHead'", TextView.class);
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        UserPhoneInput target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.llPhoneHead = null;
            target.et = null;
            target.line = null;
            target.tvPhoneHead = null;
            // Only the prefix container was given a listener, so only it needs one removed.
            llPhoneHeadView.setOnClickListener(null);
            llPhoneHeadView = null;
        }
    }
}
