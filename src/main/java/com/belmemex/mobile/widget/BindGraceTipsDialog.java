/*
 * Builds on the base notice's layout and content hook, then swaps both button listeners once the
 * base onCreate has set them, so the order of the two onCreate steps matters. The tips join a
 * local string and the server's promotion text as two coloured spans in one CharSequence.
 */
package com.belmemex.mobile.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.tordevio.core.util.ResourceUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.holder.Tags;
import com.brivotra.shadowsocks.entity.RspAppInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * The real-name grace notice, shown on the phone binding screen in place of the first binding SMS
 * while the account may still connect without a bound phone. "Bind" only closes it, since the
 * user is on the binding screen already; "close" goes on without binding: it posts
 * Tags.PrimaryTag, which closes the binding screen and has the main screen connect.
 */
public class BindGraceTipsDialog extends BaseBindPhoneTipsDialog {
    public BindGraceTipsDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must stay first: it inflates the layout, sets the default listeners and runs
        // setupContent, and the listeners set below only win because they come after it.
        super.onCreate(savedInstanceState);
        // Replaces the base dialog's handlers, which would open a second binding screen.
        findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View closeButton = findViewById(R.id.btn_close);
        // Only a TextView can be relabelled; any other view keeps its layout label, yet still gets
        // the new listener below.
        if (closeButton instanceof TextView) {
            ((TextView) closeButton).setText(R.string.realname_grace_use_first);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the event is posted, and each click posts a new
                // Tags.PrimaryTag instance.
                dismiss();
                EventBus.getDefault().post(new Tags.PrimaryTag());
            }
        });
    }

    @Override
    protected void setupContent() {
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.realname_grace_title);
        // Grey explanation, then the server's promotion for binding in green.
        CharSequence tips = new SimplifySpanBuild()
                .append(new SpecialTextUnit(ResourceUtils.getString(R.string.realname_grace_tips) + "\n").setTextColor(Color.parseColor("#707070")))
                .append(new SpecialTextUnit(RspAppInfo.getMessageInfo().mobile_binding_promote_msg).setTextColor(Color.parseColor("#34B28D")))
                .build();
        // The promotion text is read from the cached message info when setupContent runs during
        // onCreate, so a later refresh does not change a notice already built.
        tvTips.setText(tips);
    }
}
