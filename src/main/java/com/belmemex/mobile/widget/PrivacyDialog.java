/*
 * Shows the privacy notice with a tappable policy link and two buttons. Disagree dismisses the
 * dialog and ends the process; agree calls the listener and then dismisses. Showing the dialog
 * starts a one-second Timer whose ticks are handed to a main-thread Handler. The handler updates
 * the agree label each tick and, when the count reaches zero, calls the listener and dismisses.
 * Dismissal by any path cancels the timer and drops queued ticks, and back key, outside taps and
 * cancel are all blocked.
 */
package com.belmemex.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AppWebActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ClassName:PrivacyDialog
 */
public class PrivacyDialog extends Dialog implements DialogInterface.OnDismissListener {

    public interface AgreeListener {
        void onAgree();
    }

    TextView agreeButton;

    /**
     * Optional listener, called either from the agree button or when the countdown reaches zero.
     */
    AgreeListener agreeListener;

    private Timer countdownTimer;

    public PrivacyDialog(@NonNull Context context) {
        super(context, R.style.privacy_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        agreeButton = findViewById(R.id.agree);
        findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Ends the app's whole process rather than just closing the dialog.
                System.exit(0);
            }
        });
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (agreeListener != null) {
                    agreeListener.onAgree();
                }
                dismiss();
            }
        });
        setOnDismissListener(this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Returning true consumes every key event, including back, so no key can close the dialog
        // or act on it.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        TextView tv = findViewById(R.id.tv);
        String content = getContext().getString(R.string.privacy_str);
        String key = getContext().getString(R.string.privacy_proto);
        // Precondition: privacy_str must contain privacy_proto. Only the first occurrence is
        // linked and colored; a missing key gives -1 here and a negative span start.
        int start = content.indexOf(key);
        // The end is exclusive. For example, a 6-character key found at index 20 spans characters
        // 20 to 25.
        int end = start + key.length();
        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                AppWebActivity.start(getContext(), "https://www.app-site.example/privacy.html");
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.green)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
        // LinkMovementMethod is what delivers taps to the ClickableSpan. Without it the key text
        // is only colored.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Each show starts a countdown, but the countdown field is not reset here.
                startCountdown();
            }
        });
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogUtils.i("privacy dismiss");
        // The timer is cancelled before being nulled so its task stops running.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Drops ticks that were posted but not yet handled, so none can reach the zero branch
        // after dismissal.
        handler.removeCallbacksAndMessages(null);
    }

    public void setAgreeListener(AgreeListener agreeListener) {
        this.agreeListener = agreeListener;
    }

    /**
     * Seconds left before agreement happens on the user's behalf, counted down from 10 on the
     * main thread, one step per timer tick.
     */
    private int countdown = 10;
    /**
     * Ticks are handled here on the main thread because the TimerTask thread must not touch views.
     * Starting from 10, the first tick shows "agree 9s", the ninth shows "agree 1s", and the tenth
     * reaches 0 about ten seconds after show.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            countdown--;
            if (countdown > 0) {
                agreeButton.setText(getContext().getString(R.string.agree) + " " + countdown + "s");
            } else if (countdown == 0) {
                // Once: ticks queued behind this one count on below zero.
                agreeButton.setText(getContext().getString(R.string.agree));
                if (agreeListener != null) {
                    agreeListener.onAgree();
                }
                // Stopped here as well as in onDismiss, so no further ticks are scheduled once the
                // agreement fires.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                dismiss();
            }
        }
    };

    private void startCountdown() {
        // A new Timer is needed after each dismissal, because onDismiss cancels and nulls the
        // previous one and a cancelled Timer cannot schedule again.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        // First tick after 1 s, then every 1 s; each tick sends a message, and the handler counts
        // down on the main thread.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 1000, 1000);
    }
}
