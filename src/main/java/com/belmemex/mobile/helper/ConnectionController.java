package com.belmemex.mobile.helper;

import android.content.Intent;

import com.brivotra.shadowsocks.entity.RspConnect;

/**
 * Contract for starting, stopping and observing the connection. Activity results and server
 * connect responses are fed in through onActivityResult and onConnectResult. Outcomes reach the
 * ConnectionListener on the main thread.
 */
public interface ConnectionController {

    /**
     * Whether Android has granted this app the VPN (VpnService.prepare needs no screen).
     */
    boolean isVpnPermitted();

    /**
     * Runs completeCallback once the VPN permission is granted: at once, returning true, or after
     * the permission screen (request code 10, whose result must reach onActivityResult), returning
     * false. A refusal reports a disconnect instead.
     */
    boolean connect(CompleteCallback completeCallback);

    /**
     * start() again while the VPN runs or starts, so that a changed mode takes effect.
     */
    void reconnect();

    /**
     * Tells the listener the VPN's current state; for a screen that is shown again.
     */
    void restart();

    /**
     * Disconnects: stops the VPN and closes the session on the server. The listener hears
     * onDisconnected once the VPN is down.
     */
    void stop();

    /**
     * Starts the VPN with the config of the last connect result, asking for the permission first;
     * reports ERROR when there is none.
     */
    void start();

    /**
     * Connects without asking the server for a session (review mode, where the caller has already
     * shown CONNECTING): starts the VPN with the last connect result, or the cached one; without
     * either it reports ERROR, which takes the caller back from CONNECTING.
     */
    void startReviewConnect();

    /**
     * mode is a LineMode name; the running VPN is restarted with it.
     */
    void changeMode(String mode);

    String getMode();

    /**
     * Connecting or connected.
     */
    boolean isRunning();

    boolean isConnected();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Starts the VPN with the session the server returned (see start()).
     */
    void onConnectResult(RspConnect response);

    /**
     * Stops reporting to the listener, for a screen that is destroyed. The VPN keeps running.
     */
    void release();

    public interface CompleteCallback {
        void onComplete();
    }

    public interface ConnectionListener {
        void onConnected();

        void onFailed(String msg);

        /**
         * state is one of com.dralarex.shadowsocks.Constants.State; called for each change.
         */
        void onStateChanged(int state);

        void onMessage(String message);

        /**
         * Bytes per second, about once a second while connected.
         */
        void onTrafficUpdate(long txRate, long rxRate);

        void onDisconnected();
    }
}
