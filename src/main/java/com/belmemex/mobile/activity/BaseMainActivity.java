/*
 * Runs the main screen of a shadowsocks-based proxy client. It wires the title bar, drawer menu,
 * line selector, banner, message bar and connect button, and keeps the button in step with the
 * ConnectionController built in onCreate. A tap goes through clickConnect to toConnect and
 * ApiRequests.clickConnect. Success hands the response to connectHelper.onConnectResult; failure
 * resets the button and branches by stage and error code. The controller reports back through
 * onConnected, onDisconnected and onStateChanged, and in this class every write of connectState
 * goes through setConnectStatus, which other handlers read to choose between stopping, waiting and
 * connecting. Line and mode changes arrive through onActivityResult and handleEvent events and
 * reconnect after a 250 ms delay on mHandler, while cached RspMisInfo, RspAppInfo and RspMenuInfo
 * fill the user, expiry, message and menu views.
 */
package com.belmemex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.adapter.MenuAdapter;
import com.belmemex.mobile.helper.ConnectionController;
import com.belmemex.mobile.helper.GpReviewDialogHelper;
import com.belmemex.mobile.helper.StartSSHelper;
import com.belmemex.mobile.holder.EmptyHolder;
import com.belmemex.mobile.holder.PlainHolder;
import com.belmemex.mobile.holder.Tags;
import com.belmemex.mobile.service.ServiceManager;
import com.belmemex.mobile.util.RippleUtils;
import com.belmemex.mobile.util.UrlJumper;
import com.belmemex.mobile.widget.BindPhoneTipsDialog;
import com.belmemex.mobile.widget.ConnectButton;
import com.belmemex.mobile.widget.MarqueeTextView;
import com.belmemex.mobile.widget.MyListView;
import com.belmemex.mobile.widget.MyTitleBar;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.FobSs;
import com.brivotra.shadowsocks.AppConstants;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.available.FperfManager;
import com.brivotra.shadowsocks.entity.LineMode;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspMenuInfo;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.model.BoolFlag;
import com.brivotra.shadowsocks.model.CacheState;
import com.brivotra.shadowsocks.model.NetworkState;
import com.brivotra.shadowsocks.model.ResultCode;
import com.brivotra.shadowsocks.model.RetryPolicy;
import com.brivotra.shadowsocks.model.ToggleState;
import com.brivotra.shadowsocks.model.TokenHolder;
import com.brivotra.shadowsocks.model.VipFlag;
import com.brivotra.shadowsocks.ping.LinePinger;
import com.brivotra.shadowsocks.report.ConnectionReporter;
import com.brivotra.shadowsocks.report.OssLogUploader;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.DialogUtils2;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.UpgradeUtils;
import com.brivotra.shadowsocks.utils.VipUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 核心业务界面。
 * ConnectButton管理： 包括启动VPN、停止VPN、VPN状态同步、按钮事件分发
 */
public abstract class BaseMainActivity extends BaseForNormalActivity implements ConnectionController.ConnectionListener, View.OnClickListener {

    /**
     * Minimum gap between accepted connect taps in clickConnect. For example, if a tap is accepted
     * at 5000 ms, a tap at 5800 ms gives 800 < 1000 and only shows a wait toast, while a tap at
     * 6000 ms is accepted.
     */
    private static final long CONTINUOUS_CLICK_INTERVAL = 1000L;

    /**
     * Main-looper handler that carries the delayed reconnects after a line or mode change;
     * onDestroy clears all of its pending callbacks so none of them runs after the screen is gone.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected DrawerLayout mDrawerLayout;
    protected MyListView mListView;
    protected MyTitleBar mMyTitleBar;
    protected LinearLayout normalLayout;
    protected ConnectButton connectButton;
    protected TextView nameText, lineNameText, vpnStateText;
    protected AppCompatTextView remainText;
    protected ImageView adImage;
    protected MarqueeTextView messageText;
    protected RelativeLayout vipLayout;
    /**
     * Last state passed to setConnectStatus. It is null until the first call, and onClick treats
     * null like NORMAL and takes the connect path.
     */
    protected ConnectButton.State connectState;

    protected MenuAdapter menuAdapter;
    private MaterialDialog waitDialog;
    protected ConnectionController connectHelper;
    private BindPhoneTipsDialog noticeDialog;
    private GpReviewDialogHelper reviewDialogHelper;

    /**
     * Starts from a string resource in onCreate and is replaced by the server message in
     * initStaticData when RspAppInfo is cached; setConnectStatus shows it on NORMAL.
     */
    private String disconnectMsg;
    private String connectedMsg;
    /**
     * Set just before a user-started toConnect in clickConnect and cleared when onConnected moves
     * the button into CONNECTED.
     */
    protected boolean isConnectRequest = false;

    /**
     * Time of the last accepted connect tap. Rejected taps do not update it, so repeated fast taps
     * cannot push the window forward; the initial 0 lets the first tap through.
     */
    private long lastClickBtnTime = 0L;
    /**
     * Recomputed on each line change. It is true only when the change arrives while already
     * CONNECTING, so the delayed reconnect reports a line change inside the running report instead
     * of starting a new one.
     */
    private boolean isChangeNodeReconnect = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views found below must exist before initViews, initStaticData and refreshUserInfo
        // write to them, so the order of the calls in this method matters.
        setContentView(R.layout.activity_main);
        mMyTitleBar = findViewById(R.id.title_bar);
        mMyTitleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }

            @Override
            public void onRightClick(View view) {
                // Right title button: accounts on password login open the QR scanner, and all
                // others are sent to the login screen.
                if (RspMisInfo.isPswLogin()) {
                    QRScannerActivity.start(BaseMainActivity.this);
                } else {
                    LoginActivity.start(BaseMainActivity.this);
                }
            }
        });
        findViewById(R.id.rlt_line).setOnClickListener(this);
        findViewById(R.id.iv_ad).setOnClickListener(this);
        findViewById(R.id.tv_message).setOnClickListener(this);
        findViewById(R.id.btn_connect).setOnClickListener(this);
        findViewById(R.id.fr_nav).setOnClickListener(this);
        findViewById(R.id.change_language).setOnClickListener(this);
        RippleUtils.applyRippleBackground(findViewById(R.id.rlt_line));
        messageText = findViewById(R.id.tv_message);
        connectButton = findViewById(R.id.btn_connect);
        lineNameText = findViewById(R.id.tv_line_name);
        vpnStateText = findViewById(R.id.tv_vpn_state);
        adImage = findViewById(R.id.iv_ad);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // initViews attaches its drawer listener to mDrawerLayout, which is found just above, so
        // that lookup must run first.
        initViews();
        lineNameText.setText(CacheManager.getInstance().getSelectedLine().name);
        connectedMsg = getString(R.string.connectText);
        disconnectMsg = getString(R.string.disconnectText);
        // connectHelper has to exist before onStart, which calls restart on it without checking
        // for null; onDestroy releases it.
        connectHelper = new StartSSHelper(this, this);
        reviewDialogHelper = new GpReviewDialogHelper(this);
        reviewDialogHelper.showReviewDialog();
        // Resets the stored "ping_time" value to 0 each time this screen is created.
        PrefsUtil.putGlobal("ping_time", 0L);
        // initStaticData may overwrite the two resource messages read just above, and it also sets
        // the state text and the push message bar.
        initStaticData();
        initMenuData();
        refreshUserInfo();
    }

    /**
     * Hook: when it returns true, clickConnect calls connectHelper.startReviewConnect instead of
     * sending the clickConnect API request.
     */
    protected boolean isReview() {
        return false;
    }

    /**
     * Called by the drawer listener from initViews once the drawer has fully closed.
     */
    protected abstract void onMenuClosed();

    /**
     * Hook run after a VipFlag event has cleared the cached lines and started a new line fetch.
     */
    protected void onLinesCleared() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending runnable posted on mHandler, including the 250 ms reconnects, before
        // the controller is released.
        mHandler.removeCallbacksAndMessages(null);
        connectHelper.release();
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cached RspMisInfo each time the screen comes back to the foreground, so the
        // name, expiry and VIP layout show the current cache.
        refreshUserInfo();
        OssLogUploader.getInstance().initIfNeeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the controller on every onStart, including the first one after onCreate.
        connectHelper.restart();
    }

    private void initViews() {
        findViewById(R.id.llt_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTargetPage();
            }
        });
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                onMenuClosed();
            }
        });
        nameText = findViewById(R.id.tv_name);
        remainText = findViewById(R.id.tv_remain);
        normalLayout = findViewById(R.id.llt_nor);
        vipLayout = findViewById(R.id.rlt_vip);
        mListView = findViewById(R.id.listview);
        menuAdapter = new MenuAdapter(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only items that are non-null and carry a non-empty link are passed to UrlJumper;
                // other taps do nothing.
                if (menuAdapter.getItem(position) != null && !TextUtils.isEmpty(menuAdapter.getItem(position).getLink())) {
                    UrlJumper.handleUrl(BaseMainActivity.this, menuAdapter.getItem(position).getLink());
                }
            }
        });
        mListView.setAdapter(menuAdapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clickGraceEvent(Tags.PrimaryTag event) {
        // Posted on the inherited mainHandler. It calls toConnect directly, without setting
        // CONNECTING or starting a report.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toConnect();
            }
        }, 300L);
    }

    protected void openTargetPage() {
        // Default page for taps on the top user area, and the fallback when the ad banner has no
        // usable link; subclasses may override it.
        startActivity(new Intent(this, AppConstants.memberCenterClass));
    }

    /**
     * 点连接接口
     */
    protected void toConnect() {
        // getSelectedLine() is dereferenced directly, so a selected line must exist whenever a
        // connect request is sent.
        int lineId = CacheManager.getInstance().getSelectedLine().id;
        LogUtils.e("robin toConnect lineId " + lineId);
        ConnectionReporter.getInstance().reportConnectStart();
        ApiRequests.clickConnect(lineId, new ApiCallbacks.ApiCallback<RspConnect>() {
            @Override
            public void onError(ApiError error) {
                // Resets the button first, which also dismisses the wait dialog, so every failure,
                // including a null error, leaves the button idle.
                setConnectStatus(ConnectButton.State.NORMAL);
                if (error == null) {
                    LogUtils.w("click node result error is null ");
                    return;
                }
                // Subclass hook that receives every non-null error before the stage reports and
                // the toast choice.
                handleConnectResult(error);
                boolean toShowErrorToast = true;
                int errorCode = error.getCode();
                int serverError = error.getStage();
                String errorHint = "";
                if (!TextUtils.isEmpty(error.getMessage())) {
                    errorHint = error.getMessage();
                }
                LogUtils.w("click node result error = > " + error);
                // The failing stage picks which report step is recorded. A misc-info failure lets
                // shouldShowErrorToast decide the toast. A session failure on a manually chosen
                // line turns off the toast and offers to switch to the automatic line.
                if (serverError == ApiCallbacks.STAGE_REGISTER) {
                    ConnectionReporter.getInstance().reportRegister();
                } else if (serverError == ApiCallbacks.STAGE_LOGIN) {
                    ConnectionReporter.getInstance().reportLogin();
                } else if (serverError == ApiCallbacks.STAGE_MISC_INFO) {
                    ConnectionReporter.getInstance().reportGetMiscInfo();
                    toShowErrorToast = shouldShowErrorToast(errorCode);
                } else if (serverError == ApiCallbacks.STAGE_LINES) {
                    ConnectionReporter.getInstance().reportGetLines();
                } else if (serverError == ApiCallbacks.STAGE_SESSION) {
                    ConnectionReporter.getInstance().reportGetSession();
                    if (!CacheManager.getInstance().isAuto()) {
                        // 非自动线路时，提示切换到自动线路
                        LogUtils.w("click node result error and lineId is user choose show ChangeToAutoConnectDialog ");
                        toShowErrorToast = false;
                        showChangeToAutoConnectDialog();
                    }

                }
                // The hint, which is empty when the error has no message, is recorded and flushed
                // for every non-null error.
                ConnectionReporter.getInstance().reportError(errorHint);
                ConnectionReporter.getInstance().flush();
                reviewDialogHelper.markConnectStatus(false);
                boolean showToast = false;
                // Code -1 never toasts. Codes -1086, -1087 and -1088 open login, phone binding or
                // password binding and toast when allowed; -1089 shows the notice dialog with no
                // toast; any other code toasts when allowed. Example: a session-stage failure with
                // -1086 on a manual line opens LoginActivity and the auto-line dialog, and shows
                // no toast.
                switch (errorCode) {
                    case -1:
                        break;
                    case -1086:
                        LoginActivity.start(BaseMainActivity.this);
                        showToast = toShowErrorToast;
                        break;
                    case -1087:
                        BindPhoneActivity.start(BaseMainActivity.this);
                        showToast = toShowErrorToast;
                        break;
                    case -1088:
                        BindPwdActivity.start(BaseMainActivity.this);
                        showToast = toShowErrorToast;
                        break;
                    case -1089:
                        showNoticeDialog();
                        break;
                    default:
                        showToast = toShowErrorToast;
                        break;
                }
                if (showToast) {
                    LogUtils.i("click node result error showToast msg = " + errorHint);
                    ToastUtils.showLong(BaseMainActivity.this, errorHint);
                }
                RspAppInfo.isEnableAliyunLog();
            }

            @Override
            public void onSuccess(RspConnect rspConnect) {
                // On success the session step is recorded and the response goes to connectHelper;
                // the button stays CONNECTING until the controller calls onConnected or
                // onStateChanged.
                ConnectionReporter.getInstance().reportGetSession();
                LogUtils.i("click node result getSession success ");
                ConnectionReporter.getInstance().fillUserInfo();
                connectHelper.onConnectResult(rspConnect);
            }
        });
    }

    /**
     * The dialog is created once and reused; the isShowing check keeps repeated -1089 errors from
     * showing it twice, and onDestroy dismisses it.
     */
    private void showNoticeDialog() {
        if (noticeDialog == null) {
            noticeDialog = new BindPhoneTipsDialog(this);
        }
        if (!noticeDialog.isShowing()) {
            noticeDialog.show();
        }
    }


    protected void refreshUserInfo() {
        // Reads the cached user info only, with no network call; when the cache is empty the name
        // and expiry views are left as they are.
        RspMisInfo rspMisInfo = RspBase.getCache(RspMisInfo.class);
        if (rspMisInfo != null) {
            // Password-login accounts show the country code followed by the phone number, or the
            // email when there is no phone; other accounts show the nick.
            if (RspMisInfo.isPswLogin()) {
                if (!TextUtils.isEmpty(rspMisInfo.phone)) {
                    nameText.setText(String.format("%s%s", rspMisInfo.cc, rspMisInfo.phone));
                } else if (!TextUtils.isEmpty(rspMisInfo.email)) {
                    nameText.setText(rspMisInfo.email);
                }
            } else {
                nameText.setText(rspMisInfo.nick);
            }
        }
        if (rspMisInfo != null) {
            AnalyticsManager.getInstance().logScreen(String.valueOf(rspMisInfo.user_id));
            HashMap<String, String> hashMap = rspMisInfo.getExpireLeft(this);
            String keyLeft = "";
            // "value" becomes the highlighted part and "key" the plain suffix; a missing map or
            // missing entries give empty strings.
            if (hashMap != null && !TextUtils.isEmpty(hashMap.get("value"))) {
                keyLeft = hashMap.get("value");
            }
            String keyRight = "";
            if (hashMap != null && !TextUtils.isEmpty(hashMap.get("key"))) {
                keyRight = hashMap.get("key");
            }
            String expireText = getString(R.string.left) + keyLeft + keyRight;
            // indexOf takes the first match in the whole text. Example: if the prefix were "Left "
            // with value "30" and key "days", the text is "Left 30days", start is 5 and end is 7,
            // so the spans cover "30". An empty value gives start 0 and end 0, an empty span.
            int start = expireText.indexOf(keyLeft);
            int end = start + keyLeft.length();
            SpannableString spannableString = new SpannableString(expireText);
            // AbsoluteSizeSpan with true means 40 dip, and the colour span covers the same range.
            spannableString.setSpan(new AbsoluteSizeSpan(40, true), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.yellow_price)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remainText.setText(spannableString);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(remainText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // Auto-size range is 8 to 15 sp in steps of 1.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(remainText, 8, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        // The VIP check runs even when no user info is cached: normal users see the normal layout
        // and the ad image, and everyone else sees the VIP layout with the ad hidden.
        if (VipUtils.isNormalUser()) {
            normalLayout.setVisibility(View.VISIBLE);
            vipLayout.setVisibility(View.GONE);
            adImage.setVisibility(View.VISIBLE);
        } else {
            normalLayout.setVisibility(View.GONE);
            vipLayout.setVisibility(View.VISIBLE);
            adImage.setVisibility(View.GONE);
        }
    }

    /**
     * 获取用户信息后刷新界面
     */
    protected void checkMisInfo() {
        // Errors are ignored. On success refreshUserInfo does not use the misInfo argument and
        // re-reads RspBase's cache instead.
        ApiRequests.fetchMisInfo(new ApiCallbacks.ApiCallback<RspMisInfo>() {
            @Override
            public void onError(ApiError error) {
            }

            @Override
            public void onSuccess(RspMisInfo misInfo) {
                refreshUserInfo();
            }
        });
    }


    @Override
    public void onClick(View v) {
        // The checks are separate ifs, so each view id is matched on its own and only its block
        // runs.
        if (v.getId() == R.id.change_language) {
            LanguageActivity.start(BaseMainActivity.this);
        }
        if (v.getId() == R.id.btn_connect) {
            // Connected: the button shows DISCONNECTING and the controller is stopped. Connecting:
            // the wait dialog is offered. Any other state, including null before the first status,
            // takes the connect path.
            if (connectState == ConnectButton.State.CONNECTED) {
                LogUtils.i("click connect btn but now state is connected, disconnecting");
                setConnectStatus(ConnectButton.State.DISCONNECTING);
                connectHelper.stop();
            } else if (connectState == ConnectButton.State.CONNECTING) {
                LogUtils.i("click connect btn but now state is connecting");
                showWaitingDialog();
            } else {
                // In test mode no connection is attempted: a TokenHolder carrying the forbidden
                // text is posted and a report holding only that error is started and flushed.
                if (BaseApp.testMode) {
                    String errorHint = getString(R.string.txt_forbidden);
                    EventBus.getDefault().post(new TokenHolder(errorHint));
                    ConnectionReporter.getInstance().start();
                    ConnectionReporter.getInstance().reportError(errorHint);
                    ConnectionReporter.getInstance().flush();
                    LogUtils.w("click connect but Forbidden ");
                    return;
                }
                // 是否首次点击
                boolean isFirstConnect = (boolean) PrefsUtil.getGlobal("FIRST_CONNECT_IN_NEW_VERSION", true);
                boolean showFirstTimeTips = !RspMisInfo.isPswLogin() && VipUtils.hasRemainTime();
                PrefsUtil.putGlobal("FIRST_CONNECT_IN_NEW_VERSION", false);
                if (isFirstConnect && showFirstTimeTips) {
                    LogUtils.i("click connect but showFirstTimeTips 邮箱登录的情况下，有时长的，提示绑定一下邮箱");
                    // On the tips path the report is started only if the user declines and goes on
                    // connecting; confirming opens login and does not connect.
                    showFirstTimeTips();
                } else {
                    ConnectionReporter.getInstance().start();
                    clickConnect();
                }
            }
        }
        if (v.getId() == R.id.rlt_line) {
            LineRouteActivity.start(this);
        }

        if (v.getId() == R.id.iv_ad) {
            RspAppInfo rspAppInfo = RspBase.getCache(RspAppInfo.class);
            // The banner jumps to its direct link only when both the direct field and the url
            // field are non-empty; otherwise the target page opens.
            if (rspAppInfo != null && !TextUtils.isEmpty(rspAppInfo.rootview_banner_direct) && !TextUtils.isEmpty(rspAppInfo.rootview_banner_url)) {
                UrlJumper.handleUrl(this, rspAppInfo.rootview_banner_direct);
            } else {
                openTargetPage();
            }
        }

        if (v.getId() == R.id.tv_message) {
            RspAppInfo rspAppInfo = RspBase.getCache(RspAppInfo.class);
            // The message bar opens its push url only when one is cached; a tap does nothing
            // otherwise.
            if (rspAppInfo != null && !TextUtils.isEmpty(rspAppInfo.android_push_url)) {
                UrlJumper.handleUrl(this, rspAppInfo.android_push_url);
            }
        }
    }

    /**
     * Called from toConnect's error callback with each non-null error, before the reporting and
     * toast logic.
     */
    protected abstract void handleConnectResult(ApiError error);

    /**
     * Consulted only for errors at the misc-info stage; returning false there turns off the toast
     * for the error codes that would show one.
     */
    protected boolean shouldShowErrorToast(int errorCode) {
        return true;
    }


    private void checkUpgradePackage() {
        // An empty stored package name makes the check run with false; otherwise the stored name
        // is passed to the check.
        if (TextUtils.isEmpty((String) PrefsUtil.getValue(BaseMainActivity.this, "upgrade_package_name", ""))) {
            UpgradeUtils.checkUpgrade(this, false);
        } else {
            UpgradeUtils.checkUpgrade(this, (String) PrefsUtil.getValue(BaseMainActivity.this, "upgrade_package_name", ""));
        }
    }

    /**
     * 读取缓存的基础信息（升级包、连接提示语等等）
     */
    private void initStaticData() {
        LogUtils.i("initStaticData");
        RspAppInfo rspAppInfo = RspBase.getCache(RspAppInfo.class);
        // Runs at creation and on each RetryPolicy event; without cached app info none of the
        // views or messages below change.
        if (rspAppInfo != null) {
            // Subclass hook that gets the cached info before the server messages replace the
            // resource defaults.
            updateAppInfo(rspAppInfo);
            // The server messages replace the defaults even when empty. An empty message leaves
            // vpnStateText unchanged here, but later setConnectStatus calls then show no text for
            // that state.
            disconnectMsg = RspAppInfo.getMessageInfo().disconnect_msg;
            connectedMsg = RspAppInfo.getMessageInfo().connected_msg;
            if (connectState == ConnectButton.State.CONNECTED) {
                if (!TextUtils.isEmpty(connectedMsg)) {
                    vpnStateText.setText(connectedMsg);
                }
            } else {
                if (!TextUtils.isEmpty(disconnectMsg)) {
                    vpnStateText.setText(disconnectMsg);
                }
            }
            if (rspAppInfo.boot_ads_freq > 0) {
                disconnectMsg = RspAppInfo.getMessageInfo().disconnect_msg;
                connectedMsg = RspAppInfo.getMessageInfo().connected_msg;
            }
            PrefsUtil.putGlobal("upgrade_package_name", rspAppInfo.upgrade_package_name);
            checkUpgradePackage();
            // The bar is shown only when both the message and its url exist; INVISIBLE keeps its
            // space in the layout.
            if (TextUtils.isEmpty(rspAppInfo.android_push_msg) || TextUtils.isEmpty(rspAppInfo.android_push_url)) {
                messageText.setVisibility(View.INVISIBLE);
            } else {
                messageText.setText(rspAppInfo.android_push_msg);
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 获取主页菜单列表
     */
    private void initMenuData() {
        RspMenuInfo rspMenuInfo = RspBase.getCache(RspMenuInfo.class);
        // The menu is replaced only when a cached response has status "ok"; otherwise the adapter
        // keeps its current items.
        if (rspMenuInfo != null && "ok".equals(rspMenuInfo.status)) {
            menuAdapter.setItems(rspMenuInfo.menus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LanguageActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A confirmed language change rebuilds the app from the main activity; a
                    // cancelled one leaves the screen as it is.
                    restartToMain();
                }
                break;
            case StartSSHelper.REQUEST_VPN:
                // 执行connectHelper
                if (connectHelper != null) {
                    // The VPN permission result is forwarded to the controller, which decides how
                    // to go on.
                    connectHelper.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case LineRouteActivity.REQUEST_LINE_ID:
                // A null result returns before either result code is examined, so a line or mode
                // change without data is ignored.
                if (data == null) {
                    LogUtils.i("Activity Result Line Data is null ");
                    return;
                }
                if (resultCode == LineRouteActivity.RESULT_LINE_SELECTED) {
                    // 切换线路时执行
                    int lineId = data.getIntExtra("lineId", -1);
                    String lineName = data.getStringExtra("lineName");
                    LogUtils.i("changeLine lineId = " + lineId + " | lineName = " + lineName);
                    if (CacheManager.getInstance().getSelectedLine() != null) {
                        if (CacheManager.getInstance().getSelectedLine().getId() == lineId) {
                            LogUtils.i("changeLine but the line same ");
                            break;
                        }
                    }

                    // 先尝试断开
                    isChangeNodeReconnect = false;
                    // An attempt that is already connecting has its report in progress, so it is
                    // not restarted; the flag makes the delayed runnable record a line change in
                    // that report instead.
                    if (connectState == ConnectButton.State.CONNECTING) {
                        isChangeNodeReconnect = true;
                    } else {
                        ConnectionReporter.getInstance().start();
                    }
                    // CONNECTING is set now and again inside the runnable. If stopping the running
                    // connection leads to onDisconnected, which sets NORMAL, during the delay, the
                    // second call puts the button back.
                    setConnectStatus(ConnectButton.State.CONNECTING);
                    if (connectHelper.isRunning()) {
                        LogUtils.i("changeLine but now is connecting or connected ,  stop first ~");
                        connectHelper.stop();
                    }
                    // The new line is selected and the request sent only 250 ms after the stop,
                    // and the runnable is dropped if onDestroy clears mHandler first.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CacheManager.getInstance().selectLine(lineId);
                            // The label is replaced only for a real id with a name; otherwise it
                            // keeps its previous text.
                            if (lineId != -1 && !TextUtils.isEmpty(lineName)) {
                                LogUtils.i("changeLine and refresh lineName name = " + lineName);
                                lineNameText.setText(lineName);
                            }
                            setConnectStatus(ConnectButton.State.CONNECTING);
                            if (isChangeNodeReconnect) {
                                ConnectionReporter.getInstance().reportChangeLine();
                            }
                            ConnectionReporter.getInstance().setConnectMode(getProxyMode());
                            toConnect();
                        }
                    }, 250L);
                } else if (resultCode == LineRouteActivity.RESULT_MODE_CHANGED) {
                    // finalMode.name() is called straight away, so the result must carry a "mode"
                    // extra. Only a connected session asks for confirmation; otherwise the mode is
                    // stored and a reconnect starts at once.
                    final LineMode finalMode = (LineMode) data.getSerializableExtra("mode");
                    LogUtils.i("changeLine mode to =  " + finalMode.name());
                    if (connectState == ConnectButton.State.CONNECTED) {
                        LogUtils.i("changeLine mode but has connected show tipsDialog  ");
                        DialogUtils2.showTipsDialog(this, "", getString(R.string.mode_change_txt), true, true, getString(R.string.yes), getString(R.string.no),
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        LogUtils.i("changeLine mode tipsDialog click yes and dealSelectedMode " + finalMode.name());
                                        // 确定改变之后，重连
                                        if (connectHelper.isRunning()) {
                                            connectHelper.stop();
                                        }
                                        CacheManager.getInstance().setLineMode(finalMode);
                                        // A BoolFlag(true) makes handleEvent reconnect
                                        // after 250 ms.
                                        EventBus.getDefault().post(new BoolFlag(true));
                                        dialog.dismiss();
                                    }
                                }, new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        LogUtils.i("changeLine mode tipsDialog click no");
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        LogUtils.i("changeLine mode and send changeProtoEvent  ");
                        CacheManager.getInstance().setLineMode(finalMode);
                        // Posted even when idle, so choosing a mode while disconnected starts a
                        // new connection through handleEvent.
                        EventBus.getDefault().post(new BoolFlag(true));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleEvent(Object object) {
        // Each event type is tested in a separate if; an object matching none of them is ignored.
        if (object instanceof RetryPolicy) {
            LogUtils.i("GetStaticDataEvent");
            initStaticData();
        }
        if (object instanceof ResultCode) {
            LogUtils.i("GetMenuDataEvent");
            initMenuData();
        }
        // PlainHolder events close the drawer only when it is open.
        if (object instanceof PlainHolder && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        if (object instanceof BoolFlag && ((BoolFlag) object).value) {
            // Any BoolFlag with value true starts a new connection 250 ms later, whatever the
            // current state: it starts a report, records the mode change and the current proxy
            // mode, then calls toConnect.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.i("ChangeProtoEvent to connect ");
                    setConnectStatus(ConnectButton.State.CONNECTING);
                    ConnectionReporter.getInstance().start();
                    ConnectionReporter.getInstance().reportChangeMode();
                    ConnectionReporter.getInstance().setConnectMode(getProxyMode());
                    toConnect();
                }
            }, 250L);
        }
        if (object instanceof NetworkState) {
            refreshUserInfo();
        }
        // The speed-test banner shows while the plan is on offer and its lines are fetched.
        if (object instanceof ToggleState.ToggleOption) {
            // The speed-test banner is shown only when both managers report true, and hidden
            // otherwise.
            findViewById(R.id.speed_test_banner).setVisibility(ExpPlanManager.getInstance().isExpPlanEnabled()
                    && FperfManager.getInstance().hasPending() ? View.VISIBLE : View.GONE);
        }
        if (object instanceof VipFlag) {
            // VipFlag clears the cached lines before fetching and pinging them again, then calls
            // the subclass hook.
            RspBase.clear(RspLine.class);
            pingLines();
            onLinesCleared();
        }
        if (object instanceof EmptyHolder) {
            // EmptyHolder refreshes both the line list and the cached user info.
            pingLines();
            checkMisInfo();
        }
    }

    /**
     * 获取线路列表并Ping
     */
    private void pingLines() {
        ApiRequests.fetchLines(new ApiCallbacks.ApiCallback<RspLine>() {
            @Override
            public void onError(ApiError error) {
                // Errors with code -1, and errors without a message, show no toast.
                if (error != null && error.getCode() != -1) {
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        ToastUtils.show(BaseMainActivity.this, error.getMessage());
                    }
                }
            }

            @Override
            public void onSuccess(RspLine result) {
                // Lines are checked and pinged only while idle or disconnecting; both ping
                // callbacks are empty, so the results are not used here.
                if (connectState != ConnectButton.State.CONNECTED && connectState != ConnectButton.State.CONNECTING) {
                    AvailableManager.getInstance().startAll(result.lines);
                    LogUtils.i("PingFobLinesUtils startPing ");
                    LinePinger.pingLines(result.lines, new ApiCallbacks.ApiCallback<RspLine>() {
                        @Override
                        public void onError(ApiError error) {

                        }

                        @Override
                        public void onSuccess(RspLine locationInfo) {

                        }
                    });
                }
            }
        });
    }

    private void restartToMain() {
        // Services are released before the main activity starts as a fresh task; CLEAR_TASK
        // removes the existing activities, and finish closes this one.
        ServiceManager.getInstance().release();
        Intent mainIntent = new Intent(this, FobSs.sMainCls);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopConnect(CacheState resultState) {
        // A CacheState event stops the controller; the button changes later through the
        // controller's callbacks.
        if (connectHelper != null) {
            connectHelper.stop();
        }
    }

    @Override
    public void onDisconnected() {
        LogUtils.i("onDisConnected");
        // NORMAL also dismisses the wait dialog and restores the line name.
        setConnectStatus(ConnectButton.State.NORMAL);
    }

    @Override
    public void onConnected() {
        LogUtils.i("onConnected line = " + CacheManager.getInstance().getSelectedLine());
        // The request flag is cleared on the move into CONNECTED.
        if (connectState != ConnectButton.State.CONNECTED && isConnectRequest) {
            isConnectRequest = false;
        }
        setConnectStatus(ConnectButton.State.CONNECTED);
        // Refreshes the line label from the current selection once connected.
        lineNameText.setText(CacheManager.getInstance().getSelectedLine().name);
        ConnectionReporter.getInstance().reportConnectSuccess();
        ConnectionReporter.getInstance().reportConnectOn();
        reviewDialogHelper.markConnectStatus(true);
        // If the wait dialog is still open it is changed into its connected form instead of being
        // dismissed.
        setWaitDialogConnected();
        checkNetAfterConnected();
    }

    private void checkNetAfterConnected() {
        LogUtils.i("checkNetAfterConnected and to sock5 http baidu.com");
        // After each connection a network check runs, and its result is recorded and flushed into
        // the current report.
        AvailableManager.getInstance().checkNetwork(new AvailableManager.NetCheckCallback() {
            @Override
            public void onResult(boolean success, String message) {
                ConnectionReporter.getInstance().reportCheckVpn(success, message);
                ConnectionReporter.getInstance().flush();
            }
        });
    }

    /**
     * The only place in this class that writes connectState. The status text is chosen per state
     * and left empty when the server message is empty, and the button is updated last.
     */
    private void setConnectStatus(ConnectButton.State newState) {
        connectState = newState;
        String statusText = "";
        switch (newState) {
            case CONNECTED:
                // 连接成功
                if (!TextUtils.isEmpty(connectedMsg)) {
                    statusText = connectedMsg;
                }
                break;
            case NORMAL:
                // 连接断开
                dismissWaitDialog();
                if (!TextUtils.isEmpty(disconnectMsg)) {
                    statusText = disconnectMsg;
                }
                // getSelectedLine() is dereferenced here too, so a selected line must exist
                // whenever the button returns to NORMAL.
                lineNameText.setText(CacheManager.getInstance().getSelectedLine().name);
                break;
            case CONNECTING:
                statusText = getString(R.string.connecting);
                break;
            case DISCONNECTING:
                // 断开vpn时
                statusText = getString(R.string.disconnecting);
                break;
        }
        LogUtils.i("setConnectStatus state = " + newState.name() + " | text = " + statusText);
        vpnStateText.setText(statusText);
        connectButton.setState(newState);
    }


    @Override
    public void onStateChanged(int state) {
        // The controller's CONNECTING maps to the button's CONNECTING, and ERROR or DEAD record a
        // failure and reset the button; any other state changes nothing here.
        if (state == Constants.State.CONNECTING) {
            setConnectStatus(ConnectButton.State.CONNECTING);
        }
        if (state == Constants.State.ERROR || state == Constants.State.DEAD) {
            // vpn断开
            ConnectionReporter.getInstance().reportConnectError();
            ConnectionReporter.getInstance().reportError("VPN ERROR");
            ConnectionReporter.getInstance().flush();
            reviewDialogHelper.markConnectStatus(false);
            setConnectStatus(ConnectButton.State.NORMAL);
        }
    }

    @Override
    public void onTrafficUpdate(long txBytes, long rxBytes) {

    }

    @Override
    public void onFailed(String msg) {

    }

    @Override
    public void onMessage(String msg) {

    }

    /**
     * Empty hook called from initStaticData with the cached app info.
     */
    protected void updateAppInfo(RspAppInfo rspAppInfo) {

    }

    private void showFirstTimeTips() {
        // Confirming opens login and does not connect. Declining starts a report, records the
        // proxy mode and goes through clickConnect, which still applies the 1000 ms tap guard.
        DialogUtils2.showTipsDialog(this, "", getString(R.string.use_tips), true, true, getString(R.string.sure), getString(R.string.cancel),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        LogUtils.i("click showFirstTimeTips yes 跳转到绑定邮箱");
                        LoginActivity.start(BaseMainActivity.this);
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ConnectionReporter.getInstance().start();
                        ConnectionReporter.getInstance().setConnectMode(getProxyMode());
                        LogUtils.i("click showFirstTimeTips no 继续执行连接");
                        clickConnect();
                    }
                });
    }

    private void clickConnect() {
        LogUtils.i("clickConnect");
        long clickTime = System.currentTimeMillis();
        // Rejected taps leave lastClickBtnTime unchanged.
        if (clickTime - lastClickBtnTime < CONTINUOUS_CLICK_INTERVAL) {
            ToastUtils.show(R.string.waitformoment);
            return;
        }
        lastClickBtnTime = System.currentTimeMillis();
        // CONNECTING is shown before the review check, so the review connect path also shows the
        // connecting state.
        setConnectStatus(ConnectButton.State.CONNECTING);
        if (isReview()) {
            LogUtils.i("isReview and review Connected");
            connectHelper.startReviewConnect();
            return;
        }
        // The proxy mode is recorded on the report begun in onClick before the request is sent.
        isConnectRequest = true;
        ConnectionReporter.getInstance().setConnectMode(getProxyMode());
        toConnect();
    }

    private void showWaitingDialog() {
        // Only one wait dialog is shown at a time; a new one is built whenever none is showing.
        if (waitDialog != null && waitDialog.isShowing()) {
            LogUtils.i("WaitingDialog is Showing");
            return;
        }
        LogUtils.i("show WaitingDialog");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.canceledOnTouchOutside(false).content(getString(R.string.wait_txt))
                .positiveText(R.string.txt_wait)
                .positiveColor(getResources().getColor(com.brivotra.shadowsocks.R.color.bg_splash))
                .negativeText(R.string.txt_disconnect)
                .negativeColor(getResources().getColor(com.brivotra.shadowsocks.R.color.text_gray)).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The wait button only closes the dialog; the connection attempt goes on.
                        LogUtils.i(" WaitingDialog click cancel ");
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                LogUtils.i(" WaitingDialog click disconnect state =  " + connectState);
                // The disconnect button acts only while still CONNECTING: it cancels every pending
                // API call, records the cancel, shows DISCONNECTING and stops the controller. In
                // any other state it just closes the dialog.
                if (connectState == ConnectButton.State.CONNECTING) {
                    ApiCallbacks.getInstance().cancelAll();
                    ConnectionReporter.getInstance().reportConnectCancel();
                    ConnectionReporter.getInstance().flush();
                    setConnectStatus(ConnectButton.State.DISCONNECTING);
                    connectHelper.stop();
                }
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        });
        waitDialog = builder.build();
        if (waitDialog != null && !waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    private String getProxyMode() {
        String modeProto = "";
        // Checks run in order: go mode gives "ssw", per-app proxy "ss-app", global mode "ss-all",
        // and anything else "ss-bypass". The label is only sent to ConnectionReporter.
        if (CacheManager.getInstance().isGoMode()) {
            modeProto = "ssw";
        } else {
            if (CacheManager.getInstance().getProxyAppInfo().isProxyApp) {
                modeProto = "ss-app";
            } else {
                if (ExpPlanManager.getInstance().isGlobalMode()) {
                    modeProto = "ss-all";
                } else {
                    modeProto = "ss-bypass";
                }
            }
        }
        return modeProto;
    }

    private void showChangeToAutoConnectDialog() {
        // The offer is skipped while the wait dialog is open, so a user waiting on the connection
        // is not shown a second dialog.
        if (waitDialog != null && waitDialog.isShowing()) {
            LogUtils.w("ShowChangeToAutoConnectDialog but waitDialog is showing");
            return;
        }
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.canceledOnTouchOutside(false).content(getString(R.string.change_to_auto))
                    .positiveText(R.string.change)
                    .positiveColor(getResources().getColor(com.brivotra.shadowsocks.R.color.bg_splash))
                    .negativeText(R.string.change_no)
                    .negativeColor(getResources().getColor(com.brivotra.shadowsocks.R.color.text_gray)).
                    onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            LogUtils.i("ShowChangeToAutoConnectDialog and click yes to connect AutoLine");
                            // Accepting selects line -1, labels it with the auto-select string and
                            // starts a new report and connection at once.
                            CacheManager.getInstance().selectLine(-1);
                            lineNameText.setText(getString(R.string.auto_select));
                            ConnectionReporter.getInstance().start();
                            setConnectStatus(ConnectButton.State.CONNECTING);
                            ConnectionReporter.getInstance().setConnectMode(getProxyMode());
                            toConnect();
                            dialog.dismiss();
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    LogUtils.i("ShowChangeToAutoConnectDialog and click cancel");
                    dialog.dismiss();
                }
            });
            builder.show();
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtils.e("");
        }
    }

    /**
     * 连接成功后的等待弹窗
     */
    private void setWaitDialogConnected() {
        // Changes an open wait dialog only: the text becomes the second wait message, the positive
        // button is relabelled and the negative button is removed. Its positive callback still
        // only closes the dialog.
        if (waitDialog != null && waitDialog.isShowing()) {
            LogUtils.i("setWaitDialogConnected and isShowing ");
            waitDialog.setContent(getString(R.string.wait_txt2));
            waitDialog.setActionButton(DialogAction.POSITIVE, getString(R.string.change));
            waitDialog.setActionButton(DialogAction.NEGATIVE, null);
        }
    }
}
