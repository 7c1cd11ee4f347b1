/*
 * Connects a UserSmsLogin to the views in its layout. The constructor looks up each view by id,
 * stores it in the matching field of the target, and routes clicks on the login button to
 * onViewClicked(). unbind() reverses this by clearing the fields and the click listener, and it
 * may be called only once per binding.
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

public class UserSmsLogin_ViewBinding implements Unbinder {
  private UserSmsLogin target;

  private View viewBtnSmsLogin;

  @UiThread
  public UserSmsLogin_ViewBinding(UserSmsLogin target) {
    // Uses the target view itself as the root for finding its child views.
    this(target, target);
  }

  @UiThread
  public UserSmsLogin_ViewBinding(final UserSmsLogin target, View source) {
    this.target = target;

    target.titleSms = Utils.findRequiredViewAsType(source, R.id.title_sms, "field 'titleSms'", UserContentTitle.class);
    target.inputSmsPhone = Utils.findRequiredViewAsType(source, R.id.input_sms_phone, "field 'inputSmsPhone'", UserPhoneInput.class);
    target.inputSmsPhoneCode = Utils.findRequiredViewAsType(source, R.id.input_sms_phone_code, "field 'inputSmsPhoneCode'", UserSmsCodeInput.class);
    View view;
    // A required lookup throws an exception that names the description string when the view is
    // missing or has the wrong type, so the layout ids and the fields must agree.
    view = Utils.findRequiredView(source, R.id.btn_sms_login, "field 'btnSmsLogin' and method 'onViewClicked'");
    target.btnSmsLogin = Utils.castView(view, R.id.btn_sms_login, "field 'btnSmsLogin'", Button.class);
    // The button is kept here so that unbind() can remove its listener after the target field has
    // been nulled.
    viewBtnSmsLogin = view;
    // The debouncing listener drops repeated taps that arrive in quick succession, so a double tap
    // does not call onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UserSmsLogin target = this.target;
    // A second unbind() throws instead of doing nothing, because the first call clears target.
    if (target == null) {throw new IllegalStateException("Bindings already cleared.");}
    this.target = null;

    target.titleSms = null;
    target.inputSmsPhone = null;
    target.inputSmsPhoneCode = null;
    target.btnSmsLogin = null;

    viewBtnSmsLogin.setOnClickListener(null);
    viewBtnSmsLogin = null;
  }
}
