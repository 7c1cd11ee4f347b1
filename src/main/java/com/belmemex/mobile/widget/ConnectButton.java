/*
 * Keeps the connection state that callers set and maps each state to a label and to two view flags
 * that selectors can react to: selected only while connected, activated only while connecting or
 * disconnecting, and neither flag for NORMAL.
 */
package com.belmemex.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belmemex.mobile.R;

/**
 * The main screen's connect button: its word and look follow the connection's state (selected
 * while connected, disabled-looking while a change is under way).
 */
public class ConnectButton extends AppCompatTextView {

    public enum State {
        NORMAL, CONNECTING, CONNECTED, DISCONNECTING
    }

    private State state = State.NORMAL;

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Applies NORMAL at once, so the connect label always replaces whatever text the layout
        // set.
        setState(State.NORMAL);
    }

    public State getState() {
        return state;
    }

    /**
     * Example: setState(CONNECTING) shows the connecting text with selected false and activated
     * true; setState(CONNECTED) then gives selected true and activated false.
     */
    public void setState(State state) {
        this.state = state;
        switch (state) {
            case CONNECTED:
                setText(R.string.txt_disconnect);
                break;
            case CONNECTING:
                setText(R.string.connecting);
                break;
            case DISCONNECTING:
                setText(R.string.disconnecting);
                break;
            default:
                setText(R.string.connect);
                break;
        }
        setSelected(state == State.CONNECTED);
        setActivated(state == State.CONNECTING || state == State.DISCONNECTING);
    }
}
