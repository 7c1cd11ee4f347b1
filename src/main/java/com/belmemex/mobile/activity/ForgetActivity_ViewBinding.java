/*
 * Connects a ForgetActivity to its layout. The constructor looks up each required view by id,
 * stores it in the activity's fields, and attaches debounced click listeners that call the
 * activity's onTvNextClicked, onTvConfirmClicked and onViewClicked. The binding keeps its own
 * references to the three clickable views so that unbind can detach their listeners later. unbind
 * works once: it clears the target first, then nulls every field it set and removes the listeners,
 * and a second call throws IllegalStateException.
 */
package com.belmemex.mobile.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.user.UserContentTitle;
import com.belmemex.mobile.widget.user.UserInputPsw;
import com.belmemex.mobile.widget.user.UserPhoneInput;
import com.belmemex.mobile.widget.user.UserSmsCodeInput;

public class ForgetActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, and that null is how a repeated unbind is
   * detected.
   */
  private ForgetActivity target;

  /**
   * Clickable views kept here only so that unbind can remove their listeners. Next and confirm are
   * also stored on the activity as mTvNext and mTvConfirm.
   */
  private View nextButton;
  private View confirmButton;
  private View findByEmailView;

  @UiThread
  public ForgetActivity_ViewBinding(ForgetActivity activity) {
    // Uses the window's decor view as the root, so ids are searched across the whole activity
    // window. Call this only after the content view is set, or the required lookups fail.
    this(activity, activity.getWindow().getDecorView());
  }

  @UiThread
  public ForgetActivity_ViewBinding(final ForgetActivity target, View view) {
    this.target = target;

    // Each required lookup throws when the id is missing or the view is not of the given class,
    // and the quoted text names the field in that error.
    target.mFpContentTitle = Utils.findRequiredViewAsType(view, R.id.fp_content_title, "field 'mFpContentTitle'", UserContentTitle.class);
    target.mUserPhone = Utils.findRequiredViewAsType(view, R.id.user_phone, "field 'mUserPhone'", UserPhoneInput.class);
    target.mSmsCode = Utils.findRequiredViewAsType(view, R.id.sms_code, "field 'mSmsCode'", UserSmsCodeInput.class);
    // The next button is found once and used three ways: cast into mTvNext, kept in nextButton for
    // unbind, and given a click listener.
    View tvNextView = Utils.findRequiredView(view, R.id.tv_next, "field 'mTvNext' and method 'onTvNextClicked'");
    target.mTvNext = Utils.castView(tvNextView, R.id.tv_next, "field 'mTvNext'", TextView.class);
    nextButton = tvNextView;
    // A debouncing listener ignores repeat clicks that arrive before it re-enables, so a quick
    // double tap calls onTvNextClicked once.
    tvNextView.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
            target.onTvNextClicked();
          }
        });
    target.mLlFindPwd = Utils.findRequiredViewAsType(view, R.id.ll_find_pwd, "field 'mLlFindPwd'", LinearLayout.class);
    target.mRpContentTitle = Utils.findRequiredViewAsType(view, R.id.rp_content_title, "field 'mRpContentTitle'", UserContentTitle.class);
    target.mUserNewPwd = Utils.findRequiredViewAsType(view, R.id.user_new_pwd, "field 'mUserNewPwd'", UserInputPsw.class);
    target.mUserNewPwdAgain = Utils.findRequiredViewAsType(view, R.id.user_new_pwd_again, "field 'mUserNewPwdAgain'", UserInputPsw.class);
    View tvConfirmView = Utils.findRequiredView(view, R.id.tv_confirm, "field 'mTvConfirm' and method 'onTvConfirmClicked'");
    target.mTvConfirm = Utils.castView(tvConfirmView, R.id.tv_confirm, "field 'mTvConfirm'", TextView.class);
    confirmButton = tvConfirmView;
    tvConfirmView.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
            target.onTvConfirmClicked();
          }
        });
    target.mLlResetPwd = Utils.findRequiredViewAsType(view, R.id.ll_reset_pwd, "field 'mLlResetPwd'", LinearLayout.class);
    // This view has a click handler but no field on the activity, so only the listener and the
    // binding's own reference are set up.
    View tvFindByEmailView = Utils.findRequiredView(view, R.id.tv_find_by_email, "method 'onViewClicked'");
    findByEmailView = tvFindByEmailView;
    tvFindByEmailView.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
            target.onViewClicked();
          }
        });
  }

  @Override
  @CallSuper
  public void unbind() {
    ForgetActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the rest so that any later call hits the check above.
    this.target = null;

    target.mFpContentTitle = null;
    target.mUserPhone = null;
    target.mSmsCode = null;
    target.mTvNext = null;
    target.mLlFindPwd = null;
    target.mRpContentTitle = null;
    target.mUserNewPwd = null;
    target.mUserNewPwdAgain = null;
    target.mTvConfirm = null;
    target.mLlResetPwd = null;

    // The anonymous listeners capture target, so they are removed here and the views stop
    // referring to the activity.
    nextButton.setOnClickListener(null);
    nextButton = null;
    confirmButton.setOnClickListener(null);
    confirmButton = null;
    findByEmailView.setOnClickListener(null);
    findByEmailView = null;
  }
}
