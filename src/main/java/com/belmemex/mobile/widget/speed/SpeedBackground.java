/*
 * Flex container that inflates a dialog background with a header image. When the icon_header
 * attribute gives a drawable, that drawable is shown in the header. Only attribute constructors
 * exist, so it can only be built with an AttributeSet.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.widget.FlexLayout;

/**
 * ClassName:SpeedBackground
 * Description:只有弹窗背景
 */

public class SpeedBackground extends FlexLayout {
    @BindView(R.id.iv_header)
    ImageView ivHeader;

    public SpeedBackground(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedBackground(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_bg, this);
        ButterKnife.bind(this);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SpeedBackground);
        Drawable res = array.getDrawable(R.styleable.SpeedBackground_icon_header);
        // Without the attribute, the header keeps whatever image the layout sets.
        if (res != null) {
            ivHeader.setImageDrawable(res);
        }
        // The drawable was read before this line, so recycling here does not affect the image.
        array.recycle();
        init();
    }

    private void init() {

    }
}
