/*
 * Binds LoginActivity's three login widgets and its register link to views in the layout, and
 * later undoes that binding. The constructor looks up each view by id and stores the widgets in
 * the activity's fields. It sends taps on the register view to onTvRegisterClicked through a
 * debouncing listener. unbind clears those fields and that listener, and only one unbind per
 * binding succeeds.
 */
package com.belmemex.mobile.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.user.UserEmailLogin;
import com.belmemex.mobile.widget.user.UserPhoneLogin;
import com.belmemex.mobile.widget.user.UserSmsLogin;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View tvRegisterView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Binds against the window's decor view, so the activity's content view must already be set
    // for the required lookups to find anything.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.phoneLogin = Utils.findRequiredViewAsType(source, R.id.phone_login, "field 'phoneLogin'", UserPhoneLogin.class);
    target.emailLogin = Utils.findRequiredViewAsType(source, R.id.email_login, "field 'emailLogin'", UserEmailLogin.class);
    target.smsLogin = Utils.findRequiredViewAsType(source, R.id.sms_login, "field 'smsLogin'", UserSmsLogin.class);
    // The register view is kept in a field only so that unbind can detach its click listener
    // later.
    view = Utils.findRequiredView(source, R.id.tv_register, "method 'onTvRegisterClicked'");
    tvRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTvRegisterClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before anything else makes a second unbind call fail with the exception
    // above.
    this.target = null;

    target.phoneLogin = null;
    target.emailLogin = null;
    target.smsLogin = null;

    tvRegisterView.setOnClickListener(null);
    tvRegisterView = null;
  }
}
