/*
 * A Fragment base that shows a message or the loading string in a dialog built by DialogUtils, and
 * keeps that dialog so hideLoading can dismiss it.
 */
package com.brivotra.shadowsocks.ui.fragment;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.utils.DialogUtils;

public class LoadingFragment extends Fragment {
    private Dialog loadingDialog;

    protected void showLoading() {
        showMessageDialog(getString(R.string.loading), true);
    }

    protected void hideLoading() {
        // Only the dialog stored by the latest successful showMessageDialog is dismissed, because
        // each call replaces loadingDialog.
        DialogUtils.dismiss(loadingDialog);
    }

    protected void showMessageDialog(String message, boolean cancelable) {
        // When getActivity() returns null nothing is shown and loadingDialog keeps its previous value.
        if (getActivity() == null) {
            return;
        }
        loadingDialog = DialogUtils.show(getActivity(), message, cancelable);
    }


    protected void showLoadingDialog(boolean cancelable) {
        showMessageDialog(getString(R.string.loading), cancelable);
    }
}
