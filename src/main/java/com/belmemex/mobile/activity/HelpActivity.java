/*
 * Shows a help menu with a title bar, whose left button closes the screen, and five rows that are
 * all routed through the single onClick. The restore row is shown only for one build channel. It
 * toggles the restore helper for users logged in with a password and opens login for everyone
 * else. The other rows open the message list, the about page, or the privacy and terms pages,
 * which open in an in-app web page unless handleExternalUrl handles them. onCreate sets the
 * layout, wires the rows to this listener, and builds the helper last.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belmemex.mobile.R;
import com.belmemex.mobile.helper.ActivityHelper;
import com.belmemex.mobile.helper.HelperFactory;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.RspMisInfo;

public class HelpActivity extends BaseForNormalActivity implements View.OnClickListener {

    /**
     * Created in initRestoreHelper. onClick checks it for null before using it.
     */
    ActivityHelper restoreHelper;

    /**
     * A null context is ignored and nothing is started.
     */
    public static void start(Context context) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the restore helper for this activity and calls its onDestroy
     * at once; onClick uses restoreHelper afterwards.
     */
    private void initRestoreHelper() {

        restoreHelper = HelperFactory.createHelper(this);
        restoreHelper.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llt_restore) {
            //恢复购买
            if (RspMisInfo.isPswLogin()) {
                if (restoreHelper != null) {
                    restoreHelper.onToggle(false);
                }

            } else {
                LoginActivity.start(this);
            }

        } else if (v.getId() == R.id.llt_message) {
            //消息推送
            MessageListActivity.start(this);
        } else if (v.getId() == R.id.llt_about) {
            //关于我们
            AboutActivity.start(this);
        } else if (v.getId() == R.id.llt_private) {
            // a web address is no external link: it opens in the app's web page
            if (!AppWebActivity.handleExternalUrl(this, "https://www.app.example/privacy.html"))
                AppWebActivity.start(this, "https://www.app.example/privacy.html");
        } else if (v.getId() == R.id.llt_terms) {
            // Same pattern as the privacy row: the in-app page opens only when handleExternalUrl
            // returns false.
            if (!AppWebActivity.handleExternalUrl(this, "https://www.app.example/terms.html"))
                AppWebActivity.start(this, "https://www.app.example/terms.html");
            //服务条款
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((MyTitleBar) findViewById(R.id.title_bar)).setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(View view) {

            }
        });
        // The restore row and its divider are visible only when the channel string matches. For
        // any other channel both are GONE, but the row still gets the click listener below.
        if (BaseApp.channel.equals("google")) {
            findViewById(R.id.llt_restore).setVisibility(View.VISIBLE);
            findViewById(R.id.line).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llt_restore).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }

        findViewById(R.id.llt_restore).setOnClickListener(this);
        findViewById(R.id.llt_message).setOnClickListener(this);
        findViewById(R.id.llt_about).setOnClickListener(this);
        findViewById(R.id.llt_private).setOnClickListener(this);
        findViewById(R.id.llt_terms).setOnClickListener(this);

        initRestoreHelper();

    }

}
