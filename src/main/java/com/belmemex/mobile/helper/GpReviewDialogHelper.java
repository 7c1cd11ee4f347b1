/*
 * Shows a rating dialog on the "google" or "huawei" channel when GpReviewModel says a showing is
 * due, and feeds connection results back into that model. The model's show-once flag picks the
 * dialog's texts and which flag to save. Both showings are recorded before show() is called. Agree
 * saves consent, reports it and opens the rating action; the other button only reports a cancel.
 * markConnectStatus records only after showReviewDialog has loaded the model.
 */
package com.belmemex.mobile.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.entity.GpReviewModel;
import com.belmemex.mobile.util.UrlJumper;
import com.brivotra.shadowsocks.report.ConnectionReporter;
import com.brivotra.shadowsocks.report.GpReviewReporter;
import com.brivotra.shadowsocks.utils.TimeUtils;

public class GpReviewDialogHelper {

    private Activity activity;

    public GpReviewDialogHelper(Activity activity) {
        this.activity = activity;
    }

    private GpReviewModel reviewModel;
    private MaterialDialog reviewDialog;
    private MaterialDialog firstDialog;

    private boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    public void showReviewDialog() {
        if (!isActivityAlive())
            return;

        // The model is reloaded on each call and kept in the field that markConnectStatus writes
        // to.
        reviewModel = GpReviewModel.loadModel(activity);
        boolean isGoogle = "google".equals(AppUtils.getChannel()) || "huawei".equals(AppUtils.getChannel());
        if (!reviewModel.shouldShowReview() || !isGoogle) return;
        final boolean isShowOnce = reviewModel.isShowOnce();

        View dialogContent = activity.getLayoutInflater().inflate(R.layout.dialog_gp_reviews, null);
        dialogContent.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviewModel != null)
                    reviewModel.saveAgreeReview(activity, true);
                GpReviewReporter.getInstance().reportReview();
                UrlJumper.handleUrl(activity, "action://rateme");
                if (reviewDialog != null && reviewDialog.isShowing()) {
                    LogUtils.i("GpReviewModel dismiss dialog ");
                    reviewDialog.dismiss();
                }
            }
        });
        Button btnDisagree = dialogContent.findViewById(R.id.btn_disagree);
        final TextView txt = dialogContent.findViewById(R.id.txt);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShowOnce (as it was before this showing was recorded) being true means this is
                // the second showing, and the cancel report passes that along.
                if (isShowOnce) {
                    GpReviewReporter.getInstance().reportCancel(true);
                } else {
                    GpReviewReporter.getInstance().reportCancel(false);
                }
                if (reviewDialog != null && reviewDialog.isShowing()) {
                    LogUtils.i("GpReviewModel dismiss dialog ");
                    reviewDialog.dismiss();
                }
            }
        });

        // A second showing gets the other button label and message.
        if (reviewModel.isShowOnce()) {
            btnDisagree.setText(R.string.no_thank_you);
            txt.setText(R.string.review_txt_2);
        }

        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.customView(dialogContent, false);
            builder.canceledOnTouchOutside(false);
            builder.cancelable(false);
            // Every key, Back included, is consumed; with cancelable(false) as well, only the two
            // buttons close the dialog.
            builder.keyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            reviewDialog = builder.build();
            // The showing is saved before show(); if show() throws, the exception is printed and
            // the model stays updated.
            if (reviewModel.isShowOnce()) {
                reviewModel.saveShowTwice(activity, true);
            } else {
                // Only the first showing stores the current time as its first show time.
                reviewModel.setFirstShowTime(TimeUtils.getCurrentTime());
                reviewModel.saveShowOnce(activity, true);
            }
            LogUtils.i("GpReviewModel showReviewDialog ");
            if (reviewDialog != null && !reviewDialog.isShowing()) {
                reviewDialog.show();
                // begin() runs only when the dialog was actually shown.
                GpReviewReporter.getInstance().begin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void markConnectStatus(boolean flag) {
        LogUtils.i("markConnectStatus flag =" + flag);
        if (reviewModel != null) {
            // The reporter's duration is cast to int before it is stored with the time and the
            // result.
            reviewModel.addConnectResult(activity, new GpReviewModel.ConnectResult(
                    TimeUtils.getCurrentTime(),
                    (int) ConnectionReporter.getInstance().getDuration(),
                    flag));
        }
    }
}
