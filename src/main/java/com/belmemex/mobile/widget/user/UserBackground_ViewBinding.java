/*
 * Assigns UserBackground's titleBar from a required lookup and clears it on unbind. A second
 * unbind throws because target is already null.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.MyTitleBar;

public class UserBackground_ViewBinding implements Unbinder {
  private UserBackground target;

  @UiThread
  public UserBackground_ViewBinding(UserBackground target) {
    // The layout itself is the search root, because it inflates its children into itself.
    this(target, target);
  }

  @UiThread
  public UserBackground_ViewBinding(UserBackground target, View source) {
    this.target = target;

    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", MyTitleBar.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    UserBackground target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBar = null;
  }
}
