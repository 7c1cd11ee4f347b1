/*
 * ButterKnife binding for ConfirmCloseDialog. The constructor looks up the tip text and button
 * views and stores them in the dialog's fields, and unbind clears them again. Lookup runs under
 * the dialog window's decor view, so binding must happen after the content view is set.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

/**
 * ClassName:ConfirmCloseDialog_ViewBinding
 */
public class ConfirmCloseDialog_ViewBinding implements Unbinder {
    private ConfirmCloseDialog target;

    @UiThread
    public ConfirmCloseDialog_ViewBinding(ConfirmCloseDialog target) {
        this(target, target.getWindow().getDecorView());
    }

    @CallSuper
    @Override
    public void unbind() {
        ConfirmCloseDialog target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.tvCancelTips = null;
        target.dialogButton = null;
    }

    @UiThread
    public ConfirmCloseDialog_ViewBinding(ConfirmCloseDialog target, View source) {
        this.target = target;
        // findRequiredViewAsType fails if the id is missing or the view has a different type. The
        // quoted string names the field in that error.
        target.tvCancelTips = Utils.findRequiredViewAsType(source, R.id.tv_cancel_tips, "field 'tvCancelTips'", TextView.class);
        target.dialogButton = Utils.findRequiredViewAsType(source, R.id.dialog_button, "field 'dialogButton'", DialogBtn.class);
    }
}
