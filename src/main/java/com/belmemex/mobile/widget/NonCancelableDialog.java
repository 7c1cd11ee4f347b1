/*
 * Base dialog in the privacy dialog style that, once created, cannot be cancelled by the back key
 * or outside taps, so subclasses must dismiss themselves.
 */
package com.belmemex.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.belmemex.mobile.R;

/**
 * ClassName:NonCancelableDialog
 */
public class NonCancelableDialog extends Dialog {
    public NonCancelableDialog(@NonNull Context context) {
        super(context, R.style.privacy_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
