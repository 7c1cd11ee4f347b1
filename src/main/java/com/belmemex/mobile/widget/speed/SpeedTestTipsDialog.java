/*
 * Non-cancelable tip dialog that fills a gift text from ExpPlanManager's plan and lets the user
 * start another speed test or close. onCreate sets the layout and binds views before initViews,
 * which reads both mTvGift and dialogButton.
 */
package com.belmemex.mobile.widget.speed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.util.ResourceUtils;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.NonCancelableDialog;
import com.brivotra.shadowsocks.available.FperfManager;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;

public class SpeedTestTipsDialog extends NonCancelableDialog {

  @BindView(R.id.tv_gift)
  TextView mTvGift;
  @BindView(R.id.dialog_button)
  DialogBtn dialogButton;

  public SpeedTestTipsDialog(@NonNull Context context) {
    super(context);
  }

  private void initViews() {
    // The string resource is formatted with the plan's gift_days value, so getExpPlan must return
    // a non-null plan at this point or the line throws.
    mTvGift.setText(ResourceUtils.getString(R.string.speed_test_plan_tips_3, ExpPlanManager.getInstance().getExpPlan().gift_days));

    dialogButton.setClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This path calls prepareRetry, not retryFailed as the fail dialog does. It then shows a
        // new SpeedTestDialog and closes this one.
        FperfManager.getInstance().prepareRetry();
        //点击继续测试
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

    setContentView(R.layout.dialog_speed_test_tips);

    ButterKnife.bind(this);

    initViews();
  }
}
