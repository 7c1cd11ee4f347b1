/*
 * Connects BindPhoneActivity's annotated view fields and its click handler to the views in a
 * layout, and unbind undoes this. The constructor looks up each required view by id and assigns it
 * to the activity's field. It then routes clicks on the bind button to onViewClicked through a
 * debouncing listener. unbind may run only once, nulling the fields and the listener.
 */
package com.belmemex.mobile.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.user.UserPhoneInput;
import com.belmemex.mobile.widget.user.UserSmsCodeInput;

public class BindPhoneActivity_ViewBinding implements Unbinder {
  private BindPhoneActivity target;

  private View sourceView;

  @UiThread
  public BindPhoneActivity_ViewBinding(BindPhoneActivity target) {
    // Uses the window's decor view as the root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BindPhoneActivity_ViewBinding(final BindPhoneActivity target, View source) {
    this.target = target;

    View view;
    target.tvSmsTips = Utils.findRequiredViewAsType(source, R.id.tv_sms_tips, "field 'tvSmsTips'", TextView.class);
    target.phoneLogin = Utils.findRequiredViewAsType(source, R.id.phone_login, "field 'phoneLogin'", UserPhoneInput.class);
    target.smsLogin = Utils.findRequiredViewAsType(source, R.id.sms_login, "field 'smsLogin'", UserSmsCodeInput.class);
    // The button view is kept as sourceView so unbind can remove its click listener.
    view = Utils.findRequiredView(source, R.id.btn_phone_binding, "field 'btnPhoneBinding' and method 'onViewClicked'");
    target.btnPhoneBinding = Utils.castView(view, R.id.btn_phone_binding, "field 'btnPhoneBinding'", Button.class);
    sourceView = view;
    // The debouncing listener keeps rapid repeated taps from each calling onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BindPhoneActivity target = this.target;
    // A second unbind throws, because target is nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSmsTips = null;
    target.phoneLogin = null;
    target.smsLogin = null;
    target.btnPhoneBinding = null;

    sourceView.setOnClickListener(null);
    sourceView = null;
  }
}
