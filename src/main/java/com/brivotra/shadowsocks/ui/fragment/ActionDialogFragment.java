package com.brivotra.shadowsocks.ui.fragment;

import androidx.fragment.app.g;
import androidx.fragment.app.m_2;

/**
 * Dialog fragment that reports confirm, cancel and dismiss to an optional listener.
 */
public class ActionDialogFragment extends androidx.fragment.app.b {
    @Override
    public void a(g manager, String tag) {
        m_2 beginTransaction = manager.a();
        // Any exception from these calls is printed and not rethrown, so the caller never sees a
        // failure here.
        try {
            beginTransaction.d(this);
            beginTransaction.a(this, tag);
            beginTransaction.g();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays null until setListener is called, so callers must check it before use.
     */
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
