/*
 * Binds the single TextView of a UserSmsTips to its field and forwards debounced clicks on it to
 * onViewClicked(). unbind() clears both the field and the listener, and it throws if called a
 * second time.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserSmsTips_ViewBinding implements Unbinder {
  private UserSmsTips target;

  private View viewTvSmsTips;

  @UiThread
  public UserSmsTips_ViewBinding(UserSmsTips target) {
    this(target, target);
  }

  @UiThread
  public UserSmsTips_ViewBinding(final UserSmsTips target, View source) {
    this.target = target;

    View view;
    // The same view serves as the field and as the click source, so one lookup covers both.
    view = Utils.findRequiredView(source, R.id.tv_sms_tips, "field 'tvSmsTips' and method 'onViewClicked'");
    target.tvSmsTips = Utils.castView(view, R.id.tv_sms_tips, "field 'tvSmsTips'", TextView.class);
    // Kept separately because unbind() nulls the target field before it removes the listener.
    viewTvSmsTips = view;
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
    UserSmsTips target = this.target;
    if (target == null) {throw new IllegalStateException("Bindings already cleared.");}
    this.target = null;

    target.tvSmsTips = null;

    viewTvSmsTips.setOnClickListener(null);
    viewTvSmsTips = null;
  }
}
