/*
 * Looks up the three views that SpeedTestDialog uses, a tip text, a progress bar and a header
 * image, and stores them in that dialog's fields. unbind clears them again. The one-argument
 * constructor searches the dialog's window, so the dialog's content view must already be set,
 * because every lookup is required.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class SpeedTestDialog_ViewBinding implements Unbinder {
  private SpeedTestDialog target;

  @UiThread
  public SpeedTestDialog_ViewBinding(SpeedTestDialog target) {
    // The window decor view is the search root, so any view placed as the dialog's content can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SpeedTestDialog_ViewBinding(SpeedTestDialog target, View source) {
    this.target = target;

    target.tvTestTips = Utils.findRequiredViewAsType(source, R.id.tv_test_tips, "field 'tvTestTips'", TextView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.ivHeader = Utils.findRequiredViewAsType(source, R.id.iv_header, "field 'ivHeader'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SpeedTestDialog target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTestTips = null;
    target.progress = null;
    target.ivHeader = null;
  }
}
