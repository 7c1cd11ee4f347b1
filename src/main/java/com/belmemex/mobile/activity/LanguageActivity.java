/*
 * Lets the user choose between two languages, with codes "zh" and "en". onCreate reads the saved
 * code, marks the matching row with its check image and green text, and leaves both rows as laid
 * out for any other code. Tapping a row stores the new code through SpUtils and LanguageUtils and
 * returns RESULT_OK to the caller, which launched this screen for a result. Tapping the row that
 * is already selected does nothing and keeps the screen open.
 */
package com.belmemex.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belmemex.mobile.R;
import com.belmemex.mobile.util.LanguageUtils;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.utils.SpUtils;

import java.util.Locale;

public class LanguageActivity extends BaseForNormalActivity implements View.OnClickListener {

    /**
     * The caller sees this code in onActivityResult. start takes an Activity rather than any
     * Context because it launches for a result.
     */
    public static final int REQUEST_CODE = 20001;

    public static void start(Activity context) {
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, LanguageActivity.class);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Stores the choice through both SpUtils and LanguageUtils, then the
     * screen closes with RESULT_OK.
     */
    private void switchLanguage(String targetLang) {
        SpUtils.setLanguage(this, targetLang);
        LanguageUtils.saveLanguage(this, new Locale(targetLang));
        // RESULT_OK tells the caller that the language changed. Leaving through the title bar
        // calls finish without setting a result, so the caller gets RESULT_CANCELED instead.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {

        String currentLang = LanguageUtils.getSavedLanguage(this);
        if (v.getId() == R.id.language_zh) {
            // The check comes down to currentLang not being "zh". It switches from "en" or from
            // any other saved code, and a tap on the current language is ignored.
            if (currentLang.equals("en") || !currentLang.equals("zh")) {
                switchLanguage("zh");
            }

        } else if (v.getId() == R.id.language_us) {
            // Mirror of the case above: it switches unless "en" is already saved.
            if (currentLang.equals("zh") || !currentLang.equals("en")) {
                switchLanguage("en");
            }
        }
    }

    TextView zhText;
    TextView usText;
    ImageView zhCheck;
    ImageView usCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        ((MyTitleBar) findViewById(R.id.title_bar)).setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick(View view) {

            }
        });


        findViewById(R.id.language_zh).setOnClickListener(this);
        findViewById(R.id.language_us).setOnClickListener(this);
        zhText = findViewById(R.id.tv_zh);
        usText = findViewById(R.id.tv_us);
        zhCheck = findViewById(R.id.iv_zh);
        usCheck = findViewById(R.id.iv_us);
        String currentLang = LanguageUtils.getSavedLanguage(this);
        if (currentLang.equals("en")) {
            zhCheck.setVisibility(View.GONE);
            usCheck.setVisibility(View.VISIBLE);
            zhText.setTextColor(ContextCompat.getColor(this, R.color.col_black));
            usText.setTextColor(ContextCompat.getColor(this, R.color.pay_green));


        } else if (currentLang.equals("zh")) {
            zhCheck.setVisibility(View.VISIBLE);
            usCheck.setVisibility(View.GONE);
            zhText.setTextColor(ContextCompat.getColor(this, R.color.pay_green));
            usText.setTextColor(ContextCompat.getColor(this, R.color.col_black));


        }
    }
}
