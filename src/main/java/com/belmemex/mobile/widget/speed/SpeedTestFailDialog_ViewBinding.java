/*
 * Binds and unbinds the single dialogButton field of SpeedTestFailDialog, searching the dialog's
 * window decor view by default. A missing or wrongly typed view fails at lookup. A second unbind
 * throws because the target reference is cleared on the first.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class SpeedTestFailDialog_ViewBinding implements Unbinder {
  private SpeedTestFailDialog target;

  @UiThread
  public SpeedTestFailDialog_ViewBinding(SpeedTestFailDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SpeedTestFailDialog_ViewBinding(SpeedTestFailDialog target, View source) {
    this.target = target;

    target.dialogButton = Utils.findRequiredViewAsType(source, R.id.dialog_button, "field 'dialogButton'", DialogBtn.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SpeedTestFailDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogButton = null;
  }
}
