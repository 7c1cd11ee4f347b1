/*
 * ButterKnife binding that finds the header image inside SpeedBackground and stores it in
 * ivHeader. unbind nulls the field and throws if called a second time.
 */
package com.belmemex.mobile.widget.speed;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belmemex.mobile.R;

/**
 * ClassName:SpeedBackground_ViewBinding
 */
public class SpeedBackground_ViewBinding implements Unbinder {
    private SpeedBackground target;

    @UiThread
    public SpeedBackground_ViewBinding(SpeedBackground target) {
        this(target, target);
    }

    @CallSuper
    @Override
    public void unbind() {
        SpeedBackground target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.ivHeader = null;
    }

    @UiThread
    public SpeedBackground_ViewBinding(SpeedBackground target, View source) {
        this.target = target;
        // Lookup fails if iv_header is missing from view_dialog_bg or is not an ImageView.
        target.ivHeader = Utils.findRequiredViewAsType(source, R.id.iv_header, "field 'ivHeader'", ImageView.class);
    }
}
