package com.suke.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Stand-in for the switch-button library's SwitchButton (com.github.zcweng:switch-button), which
 * is not served here: a checkable view that toggles on a tap and tells its listener. It is drawn
 * as the platform's own compound button; the animation switch is kept but there is no animation.
 */
public class SwitchButton extends CompoundButton {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private OnCheckedChangeListener listener;
    private boolean enableEffect = true;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setBackgroundResource(android.R.drawable.btn_default_small);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setEnableEffect(boolean enable) {
        this.enableEffect = enable;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // The library's SwitchButton draws a sliding switch and sets no text. This one shows ON or
        // OFF as its label.
        setText(checked ? "ON" : "OFF");
        if (changed && listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }
}
