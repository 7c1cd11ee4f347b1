/*
 * Fills SpeedTestTipsDialog's dialogButton and mTvGift fields by looking them up under the
 * dialog's window decor view, and nulls both on unbind. Each lookup is required, so a layout that
 * lacks either id or holds the wrong view type fails during binding.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class SpeedTestTipsDialog_ViewBinding implements Unbinder {
  private SpeedTestTipsDialog target;

  @UiThread
  public SpeedTestTipsDialog_ViewBinding(SpeedTestTipsDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SpeedTestTipsDialog_ViewBinding(SpeedTestTipsDialog target, View source) {
    this.target = target;

    target.dialogButton = Utils.findRequiredViewAsType(source, R.id.dialog_button, "field 'dialogButton'", DialogBtn.class);
    target.mTvGift = Utils.findRequiredViewAsType(source, R.id.tv_gift, "field 'mTvGift'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SpeedTestTipsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind throw rather than quietly succeed.
    this.target = null;

    target.dialogButton = null;
    target.mTvGift = null;
  }
}
