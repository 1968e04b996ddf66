/*
 * Controls device audio. One method switches the ringer mode and mutes or unmutes five streams
 * together, and the other plays the default notification sound once.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundHelper {
	public static String TAG = SoundHelper.class.getSimpleName();

	public static void setMuteSystem(Context context, boolean state) {

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// The same flag drives the ringer mode and the stream mutes: true gives silent plus muted,
		// false gives normal plus unmuted.
		if (state)
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		else
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// Mute or unmute the system, notification, alarm, ring and music streams.
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, state);
		audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, state);
		audioManager.setStreamMute(AudioManager.STREAM_ALARM, state);
		audioManager.setStreamMute(AudioManager.STREAM_RING, state);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, state);
	}

	public static void beep(Context context) {
		try {

			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// When no ringtone resolves, getRingtone can return null, and the exception from play
			// is caught below.
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
