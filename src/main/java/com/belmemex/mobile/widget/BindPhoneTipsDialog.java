/*
 * Overrides the content step of a phone-binding tips dialog. It hides the inherited title view and
 * fills the inherited tip view with a three-part colored message.
 */
package com.belmemex.mobile.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.tordevio.core.util.ResourceUtils;
import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.RspAppInfo;

/**
 * ClassName:BindPhoneTipsDialog
 */
public class BindPhoneTipsDialog extends BaseBindPhoneTipsDialog {
    public BindPhoneTipsDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void setupContent() {
        tvTitle.setVisibility(View.GONE);
        // The message is a grey resource tip, then the promotion text from the app's message info
        // in green, then a grey closing resource line. Each of the first two parts ends in a
        // newline, so the parts stack as three lines.
        CharSequence spannableString = new SimplifySpanBuild()
                .append(new SpecialTextUnit(ResourceUtils.getString(R.string.binding_phone_tips) + "\n").setTextColor(Color.parseColor("#707070")))
                .append(new SpecialTextUnit(RspAppInfo.getMessageInfo().mobile_binding_promote_msg + "\n").setTextColor(Color.parseColor("#34B28D")))
                .append(new SpecialTextUnit(ResourceUtils.getString(R.string.bind_free_use)).setTextColor(Color.parseColor("#707070")))
                .build();
        tvTips.setText(spannableString);
    }
}
