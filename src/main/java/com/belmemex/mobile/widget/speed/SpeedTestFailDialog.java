/*
 * Non-cancelable dialog with one DialogBtn that offers a retry through FperfManager.retryFailed or
 * a plain close. onCreate sets the layout, binds dialogButton and only then wires its listeners,
 * so setupButtons depends on the binding having run. Dismissal, from either action, ends in a log
 * line.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.NonCancelableDialog;
import com.brivotra.shadowsocks.available.FperfManager;

public class SpeedTestFailDialog
    extends NonCancelableDialog implements DialogInterface.OnDismissListener {

  @BindView(R.id.dialog_button)
  DialogBtn dialogButton;

  public SpeedTestFailDialog(@NonNull Context context) {
    super(context);
  }

  private void setupButtons() {
    // The first listener passed is the retry action; the second only dismisses.
    dialogButton.setClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LogUtils.i("click retry");
        //点击继续测试
        // Retry is requested first, then the new test dialog is shown, and this dialog is
        // dismissed last.
        FperfManager.getInstance().retryFailed();
        new SpeedTestDialog(getContext()).show();
        dismiss();
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dialog_speed_test_fail);

    ButterKnife.bind(this);

    setupButtons();

    // The dialog registers itself as dismiss listener, so every dismiss path, including both
    // button actions, reaches the log call in onDismiss.
    setOnDismissListener(this);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    LogUtils.i("onDismiss");
  }
}
