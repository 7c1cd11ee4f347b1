package com.belmemex.mobile.helper;

import android.content.Intent;

import com.brivotra.shadowsocks.entity.RspConnect;

/**
 * Contract for starting, stopping and observing the connection. Activity results and server
 * connect responses are fed in through onActivityResult and onConnectResult.
 */
public interface ConnectionController {

    boolean isVpnPermitted();

    boolean connect(CompleteCallback completeCallback);

    void reconnect();

    void restart();

    void stop();

    void start();

    void changeModel(String mode);

    String getModel();

    boolean isRunning();

    boolean isConnected();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConnectResult(RspConnect response);

    public interface CompleteCallback {
        void onComplete();
    }

    public interface ConnectionListener {
        void onConnected();

        void onFailed(String msg);

        void onStateChanged(int state);

        void onMessage(String message);

        void onTrafficUpdate(long txRate, long rxRate);

        void onDisconnected();
    }
}
