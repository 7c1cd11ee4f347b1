/*
 * Binds UserEmailLogin's title, email input, password input and login button. It attaches a
 * debouncing click listener to the button that calls the target's onViewClicked. The button view
 * is also kept in loginButtonView so unbind can remove that listener after nulling the four target
 * fields.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserEmailLogin_ViewBinding implements Unbinder {
  private UserEmailLogin target;

  private View loginButtonView;

  @UiThread
  public UserEmailLogin_ViewBinding(UserEmailLogin target) {
    // The login view itself is the search root, because it inflates its layout into itself.
    this(target, target);
  }

  @UiThread
  public UserEmailLogin_ViewBinding(final UserEmailLogin target, View source) {
    this.target = target;

    target.emailTitle = Utils.findRequiredViewAsType(source, R.id.email_title, "field 'emailTitle'", UserContentTitle.class);
    target.inputEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'inputEmail'", UserInputEmail.class);
    target.inputPswEmailLogin = Utils.findRequiredViewAsType(source, R.id.input_psw_email_login, "field 'inputPswEmailLogin'", UserInputPsw.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_email_login, "field 'btnEmailLogin' and method 'onViewClicked'");
    target.btnEmailLogin = Utils.castView(view, R.id.btn_email_login, "field 'btnEmailLogin'", Button.class);
    loginButtonView = view;
    // The debouncing listener ignores further clicks until it re-enables itself on a later
    // main-thread message, so rapid taps do not each fire onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    UserEmailLogin target = this.target;
    // A second unbind throws, since target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailTitle = null;
    target.inputEmail = null;
    target.inputPswEmailLogin = null;
    target.btnEmailLogin = null;

    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
  }
}
