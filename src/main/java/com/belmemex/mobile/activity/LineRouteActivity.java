/*
 * Lets the user choose a proxy line or a routing mode and reports the choice back to the activity
 * that launched it for a result. onCreate binds the views, selects the cached current line in the
 * adapter, shows cached lines, then fetches fresh ones through loadLines; pull-to-refresh and a
 * PlainHolder event fetch again. Tapping a line, the auto entry or a different mode row, or an OK
 * return from the app list, finishes the screen with RESULT_LINE_SELECTED or RESULT_MODE_CHANGED
 * and extras "lineId"/"lineName" or "mode". The mode rows compare against currentMode to decide
 * whether to finish or just collapse the mode list.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.adapter.LineAdapter;
import com.belmemex.mobile.holder.PlainHolder;
import com.brivotra.shadowsocks.AppConstants;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.LineMode;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.ping.LinePinger;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.VipUtils;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public class LineRouteActivity extends BaseForNormalActivity implements View.OnClickListener {

    /**
     * Result codes carried back to the caller. The first comes with a "lineId" extra (-1 for the
     * auto entry) and, for a tapped line, "lineName". The second comes with a "mode" extra that
     * holds a LineMode.
     */
    public static final int RESULT_LINE_SELECTED = 10002; // 线路被选中
    public static final int RESULT_MODE_CHANGED = 10003; // 模式被改变

    /**
     * Request code that start passes to startActivityForResult.
     */
    public static final int REQUEST_LINE_ID = 10001; // lineId打开该界面

    public static void start(Activity context) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, LineRouteActivity.class);
        context.startActivityForResult(intent, REQUEST_LINE_ID);
    }

    /**
     * Prevents a second ping round while one is running. It is set before pingLines and cleared in
     * both of its callbacks.
     */
    private boolean isPinging = false;

    /**
     * Fetches the line list and stops the refresh spinner on either outcome. An error toast shows
     * only when the error's code is not -1 and its message is non-empty. On success with lines,
     * stored ping results are copied onto lines with matching ids, and the list is cached and
     * shown. If there is no connection and no ping is running, a ping round and AvailableManager
     * checks start over the fresh lines.
     */
    private void loadLines() {
        ApiRequests.fetchLines(new ApiCallbacks.ApiCallback<RspLine>() {
            @Override
            public void onError(ApiError error) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                if (error != null && error.getCode() != -1 && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(LineRouteActivity.this, error.getMessage());
                }
            }

            @Override
            public void onSuccess(RspLine rspLine) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

                // An empty or null list returns before caching, so the lines already shown stay
                // and the media row is not updated.
                if (CollectionUtils.isEmpty(rspLine.lines)) {
                    return;
                }
                //合并请求来的线路和ping之后的结果
                RspLine pingedLines = (RspLine) PrefsUtil.getObject(getApplicationContext(), "ping_lines");

                // The nested scan matches by id. With n fetched lines and m stored results it does
                // n×m comparisons, e.g. 20×20 = 400. A fetched line with no stored match keeps its
                // own lost and RTT values.
                if (pingedLines != null && !CollectionUtils.isEmpty(pingedLines.lines)) {
                    for (LineInfo line : rspLine.lines) {
                        for (LineInfo lineInfo : pingedLines.lines) {
                            if (line.getId() == lineInfo.getId()) {
                                line.setLost(lineInfo.getLost());
                                line.setAvgRttMs(lineInfo.getAvgRttMs());
                            }
                        }
                    }
                }
                // The fetched lines are cached and shown whether or not stored ping results
                // exist; a ping round, when one runs, replaces them with its measured values.
                rspLine.setCache();
                if (lineAdapter != null) {
                    lineAdapter.setLines(rspLine.lines);
                }
                updateMediaVisibility(rspLine);
                if (isPinging) {
                    return;

                }
                // Measuring runs only when there is no active connection. While connected, the
                // list just shows the merged stored results.
                boolean isConnect = CacheManager.getInstance().hasConnection();
                LogUtils.i("isConnect " + isConnect);
                if (!isConnect) {
                    LogUtils.i("go to Ping ");
                    isPinging = true;
                    LinePinger.pingLines(rspLine.lines, new ApiCallbacks.ApiCallback<RspLine>() {
                        @Override
                        public void onError(ApiError error) {
                            isPinging = false;
                        }

                        @Override
                        public void onSuccess(RspLine rspPingLine) {
                            isPinging = false;
                            // lineAdapter is assigned in onCreate before any fetch starts, so it
                            // is non-null when this callback runs.
                            lineAdapter.setLines(rspPingLine.lines);
                        }
                    });


                    AvailableManager.getInstance().startAll(rspLine.lines);
                }

            }
        });
    }

    /**
     * Mode the screen treats as active. refreshModeUi sets its starting value, and it changes only
     * right before the screen finishes.
     */
    private LineMode currentMode;

    /**
     * Maps the cached mode to the label and the adapter filter. GLOBAL stays GLOBAL. MEDIA holds
     * only when isUseGo is true, and then the adapter is limited to WebSocket lines. Anything
     * else, including MEDIA without isUseGo or a null cache, becomes APP when app proxy is
     * supported and BYPASS_CHN otherwise. modeText and lineAdapter must be set first.
     */
    private void refreshModeUi() {
        LineMode localCacheMode = CacheManager.getInstance().getMode();

        if (LineMode.GLOBAL.equals(localCacheMode)) {
            currentMode = LineMode.GLOBAL;
            lineAdapter.setWebSocketOnly(false);
            modeText.setText(getString(R.string.setting_global));
        } else if (LineMode.MEDIA.equals(localCacheMode) && RspAppInfo.isUseGo()) {
            currentMode = LineMode.MEDIA;
            modeText.setText(getString(R.string.setting_media));
            lineAdapter.setWebSocketOnly(true);
        } else {
            lineAdapter.setWebSocketOnly(false);
            if (isAppProxy) {
                currentMode = LineMode.APP;
                modeText.setText(getString(R.string.proxied_apps_txt2));
            } else {
                currentMode = LineMode.BYPASS_CHN;
                modeText.setText(R.string.bypass_txt);
            }
        }
    }

    /**
     * Returns the current mode with RESULT_MODE_CHANGED. It runs after the app list returns OK,
     * where the mode is reported as APP even if it already was APP.
     */
    private void finishWithMode() {
        Intent intent = new Intent();
        intent.putExtra("mode", currentMode);
        setResult(RESULT_MODE_CHANGED, intent);
        finish();
    }

    /**
     * App-proxy support decides which one of the two mode rows is visible: the app row or the
     * bypass row.
     */
    private void updateAppLayoutVisibility() {
        if (isAppProxy) {
            bypassLayout.setVisibility(View.GONE);
            appLayout.setVisibility(View.VISIBLE);

        } else {
            bypassLayout.setVisibility(View.VISIBLE);
            appLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stays -1 when the intent carries no "lineId" extra.
     */
    private int selectedLineId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_route);
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);

        selectedLineId = getIntent().getIntExtra("lineId", selectedLineId);
        // Read before refreshModeUi and updateAppLayoutVisibility, which both depend on it;
        // otherwise the field's default of true would apply.
        isAppProxy = ExpPlanManager.getInstance().isSupportAppVpn();
        LogUtils.i("lineId " + selectedLineId);
        findViewById(R.id.fr_quit).setOnClickListener(this);
        findViewById(R.id.rlt_current).setOnClickListener(this);
        findViewById(R.id.rlt_app).setOnClickListener(this);
        findViewById(R.id.rlt_global).setOnClickListener(this);
        findViewById(R.id.tv_choose).setOnClickListener(this);
        findViewById(R.id.btn_buy).setOnClickListener(this);
        findViewById(R.id.ll_media).setOnClickListener(this);
        findViewById(R.id.ll_bypass).setOnClickListener(this);
        modeText = findViewById(R.id.tv_mode);
        appModeText = findViewById(R.id.app_mode_txt);
        globalModeText = findViewById(R.id.global_mode_txt);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        bypassLayout = findViewById(R.id.ll_bypass);
        mediaLayout = findViewById(R.id.ll_media);
        appLayout = findViewById(R.id.rlt_app);
        autoLayout = findViewById(R.id.fl_atuo);
        arrowView = findViewById(R.id.iv_arrow);
        modeLayout = findViewById(R.id.llt_mode);
        lineList = findViewById(R.id.list);
        notMemberLayout = findViewById(R.id.llt_not_member);
        findViewById(R.id.llt_not_member).setOnClickListener(this);

        autoLayout.setOnClickListener(this);
        lineAdapter = new LineAdapter(this);
        lineList.setAdapter(lineAdapter);
        // getSelectedLine() must not return null here.
        lineAdapter.setSelectedId(CacheManager.getInstance().getSelectedLine().id);

        swipeRefresh.setColorSchemeResources(R.color.pay_green, android.R.color.holo_green_light, android.R.color.holo_orange_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLines();
            }
        });


        lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                LogUtils.i("onItemClick i " + i);
                // The tapped row's id and name go back to the caller, and the screen closes at
                // once.
                int selectId = lineAdapter.getItem(i).getId();
                String lineName = lineAdapter.getItem(i).getName();

                Intent intent = new Intent();
                intent.putExtra("lineId", selectId);
                intent.putExtra("lineName", lineName);
                setResult(RESULT_LINE_SELECTED, intent);
                finish();
            }
        });

        // Order matters: refreshModeUi needs the adapter, and loadCachedLines shows cached lines
        // before loadLines replaces them with fetched ones.
        refreshModeUi();
        loadCachedLines();
        updateAppLayoutVisibility();

        // Non-members see the not-member banner and the auto-connect entry; members see neither.
        if (VipUtils.isVip()) {
            notMemberLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.GONE);
        } else {
            notMemberLayout.setVisibility(View.VISIBLE);
            autoLayout.setVisibility(View.VISIBLE);
        }

        // Uniform autosize from 8 to 15 sp in steps of 1.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(modeText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(modeText, 8, 15, 1, TypedValue.COMPLEX_UNIT_SP);

        TextViewCompat.setAutoSizeTextTypeWithDefaults(appModeText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // The two mode-row labels shrink down to 8 sp from a 13 sp ceiling, 2 sp below the 15 sp
        // ceiling of the main label.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(appModeText, 8, 13, 1, TypedValue.COMPLEX_UNIT_SP);

        TextViewCompat.setAutoSizeTextTypeWithDefaults(globalModeText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(globalModeText, 8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    private AppCompatTextView modeText;
    private AppCompatTextView appModeText;
    private AppCompatTextView globalModeText;
    private ImageView arrowView;
    private LinearLayout modeLayout;
    private LinearLayout notMemberLayout;
    private LinearLayout bypassLayout, mediaLayout;
    private RelativeLayout appLayout;
    private ListView lineList;
    private FrameLayout autoLayout;
    private SwipeRefreshLayout swipeRefresh;
    private LineAdapter lineAdapter;

    /**
     * Overwritten in onCreate from ExpPlanManager before any use.
     */
    private boolean isAppProxy = true;

    @Override
    public void onClick(View v) {
        // Auto connect is reported as lineId -1 with no lineName.
        if (v.getId() == R.id.fl_atuo) {// 代表自动连接
            Intent intent = new Intent();
            intent.putExtra("lineId", -1);
            setResult(RESULT_LINE_SELECTED, intent);
            finish();
        } else if (v.getId() == R.id.llt_not_member) {
            // intentionally ignored
        } else if (v.getId() == R.id.btn_buy) {
            startActivity(new Intent(this, AppConstants.memberCenterClass));
        } else if (v.getId() == R.id.fr_quit) {
            finish();
        } else if (v.getId() == R.id.rlt_current) {
            if (modeLayout.getVisibility() == View.VISIBLE) {
                arrowView.setImageResource(R.drawable.icon_down);
                modeLayout.setVisibility(View.GONE);
            } else {
                arrowView.setImageResource(R.drawable.icon_up);
                modeLayout.setVisibility(View.VISIBLE);
            }


        } else if (v.getId() == R.id.rlt_app) {
            // The label changes before the comparison. Tapping the row that is already active only
            // collapses the list, and any other row finishes through switchMode.
            modeText.setText(getString(R.string.proxied_apps_txt2));
            if (currentMode == LineMode.APP) {
                modeLayout.setVisibility(View.GONE);
            } else {
                switchMode(LineMode.APP);
            }

        } else if (v.getId() == R.id.ll_media) {
            modeText.setText(getString(R.string.setting_media));
            if (currentMode == LineMode.MEDIA) {
                modeLayout.setVisibility(View.GONE);
            } else {
                switchMode(LineMode.MEDIA);
            }


        } else if (v.getId() == R.id.ll_bypass) {
            modeText.setText(getString(R.string.setting_cn));
            if (currentMode == LineMode.BYPASS_CHN) {
                modeLayout.setVisibility(View.GONE);
            } else {
                switchMode(LineMode.BYPASS_CHN);
            }
        } else if (v.getId() == R.id.tv_choose) {
            // Opens the app picker with request code 10301 and records the current proxy app.
            // onActivityResult treats an OK result as a switch to APP mode.
            startActivityForResult(new Intent(this, AppListActivity.class), 10301);
            currentProxyApp = CacheManager.getInstance().getProxyAppInfo();
        } else if (v.getId() == R.id.rlt_global) {
            modeText.setText(getString(R.string.setting_global));
            if (currentMode == LineMode.GLOBAL) {
                modeLayout.setVisibility(View.GONE);
            } else {
                switchMode(LineMode.GLOBAL);
            }
        }

    }

    private ProxyAppInfo currentProxyApp;
    private ProxyAppInfo defaultProxyApp;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the picker, leaves this screen open and the
        // mode unchanged.
        if (requestCode == 10301 && resultCode == Activity.RESULT_OK) {
            LogUtils.i("select app isChange");
            currentMode = LineMode.APP;
            finishWithMode();
        }
    }

    /**
     * Sets the mode and finishes with RESULT_MODE_CHANGED. A call with the mode already active
     * returns without finishing.
     */
    private void switchMode(LineMode newMode) {
        if (newMode == currentMode) return;

        currentMode = newMode;

        Intent intent = new Intent();
        intent.putExtra("mode", currentMode);
        setResult(RESULT_MODE_CHANGED, intent);
        finish();
    }

    @Override
    protected void handleEvent(Object obj) {
        // A PlainHolder event hides the not-member banner and fetches the lines again; the
        // auto-connect entry keeps its visibility.
        if (obj instanceof PlainHolder) {
            notMemberLayout.setVisibility(View.GONE);
            loadLines();
        }
    }

    /**
     * The media row appears only when isUseGo is true and the list has a WebSocket line. A null
     * list hides it, e.g. before any cache exists.
     */
    private void updateMediaVisibility(RspLine rspLine) {
        boolean showMedia = RspAppInfo.isUseGo() && rspLine != null && rspLine.hasWsLine();
        mediaLayout.setVisibility(showMedia ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows cached lines first so the list is filled before the network reply. The media row is
     * updated even when the cache is empty or null, then loadLines fetches.
     */
    private void loadCachedLines() {
        RspLine lines = RspBase.getCache(RspLine.class);
        if (lines != null && !CollectionUtils.isEmpty(lines.lines)) {
            lineAdapter.setLines(lines.lines);
        }
        updateMediaVisibility(lines);
        loadLines();
    }
}
