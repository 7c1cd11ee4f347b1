/*
 * Shows one message's full text in a view that renders it through setUrlText. Callers open the
 * screen with start, which puts the text into the intent under a single key. onCreate reads the
 * text back from that key, and the title bar's left button closes the screen.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.HttpTextView;
import com.belmemex.mobile.widget.MyTitleBar;

public class MessageDetailActivity extends BaseForNormalActivity implements View.OnClickListener {

    /**
     * start and onCreate share this one key, so the writing side and the reading side of the
     * intent cannot drift apart.
     */
    private static String DETAIL_EXTRA_KEY = "detail";

    public static void start(Context context, String detail) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra(DETAIL_EXTRA_KEY, detail);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(View view) {

            }
        });

        // This is null when the activity is started without the extra, for example by an intent
        // that was not built by start.
        String message = getIntent().getStringExtra(DETAIL_EXTRA_KEY);

        HttpTextView logView = findViewById(R.id.log);
        logView.setUrlText(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
