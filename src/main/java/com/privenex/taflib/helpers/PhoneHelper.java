package com.privenex.taflib.helpers;

import android.content.Context;
import android.media.AudioManager;

public class PhoneHelper {
    public static String TAG = PhoneHelper.class.getSimpleName();

    /**
     * True during a phone or VoIP call, read from the audio mode (needs no permission).
     */
    public static boolean isCallActive(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }
}
