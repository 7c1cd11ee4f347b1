/*
 * A DialogFragment base whose show() re-adds this instance in one transaction and reports the
 * outcome through a settable three-callback listener that subclasses reach via the protected
 * field.
 */
package com.brivotra.shadowsocks.ui.fragment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ActionDialogFragment extends DialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        try {
            // Removing before adding lets this instance be shown again, commitAllowingStateLoss
            // avoids the exception commit() raises after state is saved, and any other failure is
            // only printed.
            transaction.remove(this);
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ActionListener listener;

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

}
