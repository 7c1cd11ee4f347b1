/*
 * Connects RegisterActivity's annotated fields and click handlers to its layout. The constructor
 * looks each view up by id in the given root, which is the activity's decor view by default, casts
 * it to the field's type and assigns it. For the three clickable views it also installs a
 * debouncing click listener that calls the matching handler. Those three views are kept in private
 * fields so unbind can detach their listeners; unbind then nulls every bound field and may run
 * only once.
 */
package com.belmemex.mobile.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.user.UserContentTitle;
import com.belmemex.mobile.widget.user.UserInputPsw;
import com.belmemex.mobile.widget.user.UserPhoneInput;
import com.belmemex.mobile.widget.user.UserSmsCodeInput;

public class RegisterActivity_ViewBinding implements Unbinder {
  private RegisterActivity target;

  @UiThread
  public RegisterActivity_ViewBinding(RegisterActivity target) {
    // The decor view is the window's root, so every id in the content layout can be found under
    // it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    // The quoted text names the field in the exception raised when the id is missing or the view
    // has another type.
    target.inputPhone = Utils.findRequiredViewAsType(source, R.id.input_phone, "field 'inputPhone'", UserPhoneInput.class);
    target.inputPwd = Utils.findRequiredViewAsType(source, R.id.input_psw, "field 'inputPwd'", UserInputPsw.class);
    View view;
    // Looked up as a plain View first, so the same object can be cast for the field and also
    // receive the click listener.
    view = Utils.findRequiredView(source, R.id.tv_register, "field 'tvRegister' and method 'onTvRegisterClicked'");
    target.tvRegister = Utils.castView(view, R.id.tv_register, "field 'tvRegister'", TextView.class);
    registerView = view;
    // DebouncingOnClickListener ignores repeat clicks that arrive before it re-enables itself on
    // the main thread, so one tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvRegisterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_to_login, "field 'tvToLogin' and method 'onTvToLoginClicked'");
    target.tvToLogin = Utils.castView(view, R.id.tv_to_login, "field 'tvToLogin'", TextView.class);
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTvToLoginClicked();
      }
    });
    target.llRegisterPhone = Utils.findRequiredViewAsType(source, R.id.ll_register_phone, "field 'llRegisterPhone'", LinearLayout.class);
    target.tvSmsTips = Utils.findRequiredViewAsType(source, R.id.tv_sms_tips, "field 'tvSmsTips'", TextView.class);
    target.inputSms = Utils.findRequiredViewAsType(source, R.id.input_sms, "field 'inputSms'", UserSmsCodeInput.class);
    view = Utils.findRequiredView(source, R.id.tv_sms_valid, "field 'tvSmsValid' and method 'onSmsValid'");
    target.tvSmsValid = Utils.castView(view, R.id.tv_sms_valid, "field 'tvSmsValid'", TextView.class);
    smsValidView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSmsValid();
      }
    });
    target.llSmsValid = Utils.findRequiredViewAsType(source, R.id.ll_sms_valid, "field 'llSmsValid'", LinearLayout.class);
    target.titleSms = Utils.findRequiredViewAsType(source, R.id.title_sms, "field 'titleSms'", UserContentTitle.class);
    target.tvSendVipTips = Utils.findRequiredViewAsType(source, R.id.tv_send_vip_tips, "field 'tvSendVipTips'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RegisterActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind every view field of the activity is null, so any handler that touches one
    // fails.
    target.inputPhone = null;
    target.inputPwd = null;
    target.tvRegister = null;
    target.tvToLogin = null;
    target.llRegisterPhone = null;
    target.tvSmsTips = null;
    target.inputSms = null;
    target.tvSmsValid = null;
    target.llSmsValid = null;
    target.titleSms = null;
    target.tvSendVipTips = null;

    // Removing the listeners drops the reference from each view back to the activity.
    registerView.setOnClickListener(null);
    registerView = null;
    loginView.setOnClickListener(null);
    loginView = null;
    smsValidView.setOnClickListener(null);
    smsValidView = null;
  }

  /**
   * Set in the constructor and cleared in unbind.
   */
  private View registerView;
  private View loginView;
  private View smsValidView;
}
