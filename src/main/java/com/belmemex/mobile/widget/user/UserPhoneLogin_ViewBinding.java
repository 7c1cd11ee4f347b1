/*
 * Attaches a UserPhoneLogin to its layout. The constructor finds the phone input, the password
 * input, the login button and the email and SMS links by id, type-checks them and stores them on
 * the target. The button and both links get debouncing click listeners that call
 * onBtnLoginClicked, onLlEmailLoginClicked and onLlSmsLoginClicked. unbind nulls every field and
 * listener once, and throws if repeated.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserPhoneLogin_ViewBinding implements Unbinder {
    private UserPhoneLogin target;
    private View btnLoginView;
    private View llEmailLoginView;
    private View llSmsLoginView;

    @UiThread
    public UserPhoneLogin_ViewBinding(UserPhoneLogin target) {
        this(target, target);
    }

    @UiThread
    public UserPhoneLogin_ViewBinding(UserPhoneLogin target, View source) {
        this.target = target;
        // The inputs are custom views that were built, and bound their own children, during the
        // inflate that came before this binding.
        target.inputPhoneLogin = Utils.findRequiredViewAsType(source, R.id.input_phone_login, "field 'inputPhoneLogin'", UserPhoneInput.class);
        target.inputPswLogin = Utils.findRequiredViewAsType(source, R.id.input_psw_login, "field 'inputPswLogin'", UserInputPsw.class);
        // A missing id or wrong type throws right here during construction, so no lookup after it
        // runs and none of the later click listeners are attached.
        View btnLoginClick = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onBtnLoginClicked'");
        target.btnLogin = Utils.castView(btnLoginClick, R.id.btn_login, "field 'btnLogin'", Button.class);
        btnLoginView = btnLoginClick;
        // The debouncing listener ignores a click that arrives before the previous one has been
        // handled, which keeps a fast double tap from calling onBtnLoginClicked twice.
        btnLoginClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnLoginClicked();
            }
        });
        View llEmailLoginClick = Utils.findRequiredView(source, R.id.ll_email_login, "field 'llEmailLogin' and method 'onLlEmailLoginClicked'");
        target.llEmailLogin = Utils.castView(llEmailLoginClick, R.id.ll_email_login, "field 'llEmailLogin'", LinearLayout.class);
        llEmailLoginView = llEmailLoginClick;
        llEmailLoginClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLlEmailLoginClicked();
            }
        });
        View llSmsLoginClick = Utils.findRequiredView(source, R.id.ll_sms_login, "field 'llSmsLogin' and method 'onLlSmsLoginClicked'");
        target.llSmsLogin = Utils.castView(llSmsLoginClick, R.id.ll_sms_login, "field 'llSmsLogin'", LinearLayout.class);
        llSmsLoginView = llSmsLoginClick;
        llSmsLoginClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLlSmsLoginClicked();
            }
        });
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        UserPhoneLogin target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.inputPhoneLogin = null;
            target.inputPswLogin = null;
            target.btnLogin = null;
            target.llEmailLogin = null;
            target.llSmsLogin = null;
            // Listeners are removed through the saved views because the target's fields were
            // already set to null above.
            btnLoginView.setOnClickListener(null);
            btnLoginView = null;
            llEmailLoginView.setOnClickListener(null);
            llEmailLoginView = null;
            llSmsLoginView.setOnClickListener(null);
            llSmsLoginView = null;
        }
    }
}
