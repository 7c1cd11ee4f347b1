/*
 * Base FrameLayout for login panels that react to IntHolder events on the default EventBus. Each
 * instance registers when attached and unregisters when detached. While attached, it passes every
 * posted value to the subclass's onLoginStateChanged on the main thread. Helpers let subclasses
 * toggle the host's loading indicator, finish the host activity and run logout's reset sequence.
 */
package com.belmemex.mobile.widget.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belmemex.mobile.activity.BaseForNormalActivity;
import com.belmemex.mobile.holder.IntHolder;
import com.dralarex.shadowsocks.FobSs;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.model.VipFlag;
import com.brivotra.shadowsocks.report.OssLogUploader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseLoginView extends FrameLayout {
    public BaseLoginView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseLoginView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 重写此方法响应userstate的改变。
     */
    protected abstract void onLoginStateChanged(int state);

    private void startMainActivity() {
        // The target class comes from FobSs.sMainCls. CLEAR_TOP removes activities above an
        // existing instance, and NEW_TASK permits starting from a non-activity context.
        Intent intent = new Intent(getContext(), FobSs.sMainCls);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Assumes the view was inflated with an Activity context; any other context makes this cast
     * throw.
     */
    protected void finishActivity() {
        ((Activity) getContext()).finish();
    }

    protected void showLoading() {
        if (getContext() instanceof BaseForNormalActivity) {
            ((BaseForNormalActivity) getContext()).showLoading();
        }
    }

    /**
     * UserEmailLogin also calls this after a successful login. In order, it resets the line cache
     * to auto, restarts the log uploader, posts VipFlag(true), refreshes the plan and opens the
     * main activity.
     */
    protected void logout() {
        CacheManager.getInstance().resetToAuto();
        OssLogUploader.getInstance().release();
        OssLogUploader.getInstance().initIfNeeded();
        //发送事件
        EventBus.getDefault().post(new VipFlag(true));
        ExpPlanManager.getInstance().refreshExpPlan();
        startMainActivity();
    }

    protected void hideLoading() {
        if (getContext() instanceof BaseForNormalActivity) {
            ((BaseForNormalActivity) getContext()).dismissLoading();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLoginView(IntHolder intHolder) {
        onLoginStateChanged(intHolder.value);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

}
