/*
 * Wires a UserInputEmail to its layout: the constructor finds the EditText with id et inside the
 * source view and stores it in the target's et field, and unbind drops that reference again. The
 * one-argument constructor searches the target itself.
 */
package com.belmemex.mobile.widget.user;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

public class UserInputEmail_ViewBinding implements Unbinder {
    private UserInputEmail target;

    @UiThread
    public UserInputEmail_ViewBinding(UserInputEmail target) {
        this(target, target);
    }

    @UiThread
    public UserInputEmail_ViewBinding(UserInputEmail target, View source) {
        this.target = target;
        target.et = Utils.findRequiredViewAsType(source, R.id.et, "field 'et'", EditText.class);
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        UserInputEmail target = this.target;
        // A second unbind finds target already null and throws instead of clearing twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.et = null;
        }
    }
}
