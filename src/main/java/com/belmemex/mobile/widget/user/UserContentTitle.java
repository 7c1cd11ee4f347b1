/*
 * Title row that inflates its own layout, then reads the UserTitle attributes title and
 * is_show_back to set the text and show or hide a back icon. A click on the icon calls the
 * registered BackListener; with no listener set, the click does nothing.
 */
package com.belmemex.mobile.widget.user;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belmemex.mobile.R;

public class UserContentTitle extends FrameLayout {

    @BindView(R.id.iv_user_title_back)
    ImageView ivUserTitleBack;
    @BindView(R.id.tv_user_title)
    TextView tvUserTitle;
    BackListener backListener;

    public UserContentTitle(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserContentTitle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_content_title, this);
        ButterKnife.bind(this);
        // Attributes are read after binding because they are applied directly to the bound views.
        // The TypedArray is recycled once both values are copied out.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UserTitle);
        String title = typedArray.getString(R.styleable.UserTitle_title);
        // When is_show_back is absent, the default false hides the icon with GONE, so it takes no
        // space.
        boolean isShowBack = typedArray.getBoolean(R.styleable.UserTitle_is_show_back, false);
        typedArray.recycle();
        tvUserTitle.setText(title);
        ivUserTitleBack.setVisibility(isShowBack ? VISIBLE : GONE);
        init();
    }

    private void init() {
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    @OnClick(R.id.iv_user_title_back)
    public void onViewClicked() {
        if (backListener != null) {
            backListener.onBack();
        }
    }

    public interface BackListener {
        void onBack();
    }
}
