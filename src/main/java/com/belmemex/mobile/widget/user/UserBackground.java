/*
 * FlexLayout that inflates view_user_bg into itself and supplies a title bar whose left action
 * finishes the hosting activity. The constructor inflates, binds, then configures the title bar,
 * so R.id.title_bar must exist in that layout or binding fails.
 */
package com.belmemex.mobile.widget.user;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.widget.FlexLayout;

/**
 * 需要用到背景图片的界面进行包裹而带有背景
 */

public class UserBackground extends FlexLayout {

    @BindView(R.id.title_bar)
    MyTitleBar titleBar;

    public UserBackground(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserBackground(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_bg, this);
        ButterKnife.bind(this);
        initTitleBar();
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                // The left click finishes the host only when the context is an Activity; otherwise
                // it does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }

            @Override
            public void onRightClick(View v) {
            }
        });
        // Lets this container hold focus itself, including in touch mode, so focus can rest here
        // instead of on a child view.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }


}
