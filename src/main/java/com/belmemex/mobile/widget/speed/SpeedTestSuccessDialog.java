/*
 * Non-cancelable dialog whose DialogBtn either just closes it or opens OrderListActivity and then
 * closes it. onCreate sets the layout, binds the button and wires both listeners. It then requests
 * fresh info through ApiRequests.fetchMisInfo with a null callback, so no result is handled here.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.OrderListActivity;
import com.belmemex.mobile.widget.NonCancelableDialog;
import com.brivotra.shadowsocks.request.ApiRequests;

public class SpeedTestSuccessDialog extends NonCancelableDialog {

  @BindView(R.id.dialog_button)
  DialogBtn dialogButton;

  public SpeedTestSuccessDialog(@NonNull Context context) {
    super(context);
  }

  private void setupButtons() {
    dialogButton.setClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The activity is started before dismiss, using the dialog's context.
        OrderListActivity.start(getContext());
        dismiss();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dialog_speed_test_success);

    ButterKnife.bind(this);

    setupButtons();
    ApiRequests.fetchMisInfo(null);
  }
}
