/*
 * A reusable title bar that inflates its own layout and reads optional XML attributes for a left
 * icon, a right icon, a title and right text. It forwards taps on its left and right frames to one
 * listener. Each constructor runs setup, which finds the child views before applying attributes,
 * so the views exist before any public setter runs. A frame gets a ripple background when it has
 * an icon or right text. Click handlers are attached to both frames either way.
 */
package com.belmemex.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belmemex.mobile.R;
import com.belmemex.mobile.util.RippleUtils;

/**
 * ClassName:MyTitleBar
 * Description:统一标题栏自定义
 */

public class MyTitleBar extends LinearLayout {

    public interface TitleBarClickListener {
        void onLeftClick();

        void onRightClick(View view);
    }

    /**
     * Receives clicks from both frames. It is null until setOnMyTitleBarListener is called, and
     * until then taps do nothing.
     */
    TitleBarClickListener listener;

    /**
     * 左侧图标
     */
    private ImageView leftIcon;

    /**
     * 右侧图标
     */
    private ImageView rightIcon;

    /**
     * 左侧图标
     */
    private int leftIconRes;

    /**
     * 右侧图标
     */
    private int rightIconRes;

    /**
     * 标题栏名称
     */
    private String title;

    /**
     * 标题栏控件
     */
    private TextView titleView;


    /**
     * 标题栏文字内容
     */
    private String rightText;

    /**
     * 标题栏文字控件
     */
    private TextView rightTextView;

    /**
     * 标题栏右边包裹
     */
    private FrameLayout rightFrame;

    /**
     * 标题栏左边包裹
     */

    private FrameLayout leftFrame;


    public MyTitleBar(Context context) {
        this(context, null);
    }

    public MyTitleBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MyTitleBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }


    private void setup(Context context, AttributeSet attrs) {
        // Inflates title_bar into this layout. findViews must come next, because every lookup
        // reads the inflated children.
        inflate(context, R.layout.title_bar, this);

        findViews();

        // Attributes are read only when the bar comes from XML. Otherwise the icon fields keep
        // their default of 0, which is not -1, so both icon branches below still run with resource
        // 0.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyTitleBar);

            // -1 marks an absent icon attribute, and the checks below compare against it.
            leftIconRes = typedArray.getResourceId(R.styleable.MyTitleBar_imgleft, -1);
            rightIconRes = typedArray.getResourceId(R.styleable.MyTitleBar_imgright, -1);
            title = typedArray.getString(R.styleable.MyTitleBar_texttitle);
            rightText = typedArray.getString(R.styleable.MyTitleBar_textright);

            // Recycled right after the four reads, so the TypedArray must not be used after this
            // point.
            typedArray.recycle();
        }

        if (leftIconRes != -1) {
            leftIcon.setImageResource(leftIconRes);
            showLeftFrame();
        }
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (rightIconRes != -1) {
            rightIcon.setImageResource(rightIconRes);
            showRightFrame();
        }
        // Right text on its own also gives the right frame its ripple, so the frame gets one
        // whether it holds an icon, text or both.
        if (!TextUtils.isEmpty(rightText)) {
            rightTextView.setText(rightText);
            showRightFrame();
        }

        leftFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLeftClick();
                }
            }
        });

        rightFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRightClick(view);
                }
            }
        });
    }

    private void showLeftFrame() {
        RippleUtils.applyRippleBackground(leftFrame);
    }

    private void showRightFrame() {
        RippleUtils.applyRippleBackground(rightFrame);
    }

    /**
     * Replaces any earlier listener. Passing null makes both frames ignore taps.
     */
    public void setOnMyTitleBarListener(TitleBarClickListener listener) {
        this.listener = listener;
    }

    /**
     *  标题栏子控件初始化
     */
    private void findViews() {
        leftIcon = findViewById(R.id.icon_left);
        rightIcon = findViewById(R.id.icon_right);
        titleView = findViewById(R.id.tv_title);
        rightTextView = findViewById(R.id.tv_right);
        rightFrame = findViewById(R.id.llt_right);
        leftFrame = findViewById(R.id.fl_left);
    }

    /**
     * 设置右侧文字
     *
     * @param resId
     */
    public void setTextRight(int resId) {
        // The null check covers only the text. The right frame still gets its ripple even if the
        // lookup found no text view.
        if (rightTextView != null) {
            rightTextView.setText(resId);
        }
        showRightFrame();
    }

    public void setTitle(String string) {
        // Null or empty titles are ignored, so this method cannot clear a title that is already
        // shown.
        if (titleView != null && !TextUtils.isEmpty(string)) {
            titleView.setText(string);
        }
    }
}
