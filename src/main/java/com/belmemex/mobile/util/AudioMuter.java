/*
 * Mutes or unmutes the music stream through the system AudioManager from the application context;
 * the class keeps no state between calls.
 */
package com.belmemex.mobile.util;

import android.content.Context;
import android.media.AudioManager;

import com.brivotra.shadowsocks.BaseApp;

public class AudioMuter {



    public static void mute() {

        AudioManager audioManager = (AudioManager) BaseApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

    }

    public static void unmute() {

        AudioManager audioManager = (AudioManager) BaseApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

    }

}
