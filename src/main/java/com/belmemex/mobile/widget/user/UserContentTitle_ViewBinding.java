/*
 * Binds UserContentTitle's back icon and title text, and routes clicks on the back icon to its
 * onViewClicked through a debouncing listener. The back view is kept in backView so unbind can
 * detach that listener after the target's fields are cleared.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserContentTitle_ViewBinding implements Unbinder {
  private UserContentTitle target;

  private View backView;

  @UiThread
  public UserContentTitle_ViewBinding(UserContentTitle target) {
    this(target, target);
  }

  @UiThread
  public UserContentTitle_ViewBinding(final UserContentTitle target, View source) {
    this.target = target;

    View view;
    // The view is fetched untyped first, so one reference serves both the ImageView cast and the
    // click listener.
    view = Utils.findRequiredView(source, R.id.iv_user_title_back, "field 'ivUserTitleBack' and method 'onViewClicked'");
    target.ivUserTitleBack = Utils.castView(view, R.id.iv_user_title_back, "field 'ivUserTitleBack'", ImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
    target.tvUserTitle = Utils.findRequiredViewAsType(source, R.id.tv_user_title, "field 'tvUserTitle'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    UserContentTitle target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivUserTitleBack = null;
    target.tvUserTitle = null;

    // Removing the listener drops the view's reference back to the target.
    backView.setOnClickListener(null);
    backView = null;
  }
}
