/*
 * Finds the required dialogButton view for SpeedTestSuccessDialog, by default inside its window
 * decor view, and stores it in the dialog's field.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class SpeedTestSuccessDialog_ViewBinding implements Unbinder {
  private SpeedTestSuccessDialog target;

  @UiThread
  public SpeedTestSuccessDialog_ViewBinding(SpeedTestSuccessDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SpeedTestSuccessDialog_ViewBinding(SpeedTestSuccessDialog target, View source) {
    this.target = target;

    target.dialogButton = Utils.findRequiredViewAsType(source, R.id.dialog_button, "field 'dialogButton'", DialogBtn.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SpeedTestSuccessDialog target = this.target;
    // Guards against a double unbind: the first call nulls target, so a repeat throws rather than
    // clearing the field again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogButton = null;
  }
}
