/*
 * ButterKnife binding for DialogBtn. It finds the sure button and cancel text inside the view
 * itself and assigns them to its fields. unbind nulls the fields and may run only once.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

/**
 * ClassName:DialogBtn_ViewBinding
 */
public class DialogBtn_ViewBinding implements Unbinder {
    private DialogBtn target;

    @UiThread
    public DialogBtn_ViewBinding(DialogBtn target) {
        // The view is its own lookup root, because its children are inflated into it before
        // binding.
        this(target, target);
    }

    @CallSuper
    @Override
    public void unbind() {
        DialogBtn target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.btnSure = null;
        target.tvCancel = null;
    }

    @UiThread
    public DialogBtn_ViewBinding(DialogBtn target, View source) {
        this.target = target;
        // Fails if btn_sure is missing or is not a Button, which exposes a layout change before
        // any click handler is attached.
        target.btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'btnSure'", Button.class);
        target.tvCancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    }
}
