/*
 * Simulates the media "previous" key with ACTION_MEDIA_BUTTON broadcasts. Each previousMedia()
 * call sends a key-down, then the matching key-up 50 ms later on a Timer thread. run() calls it
 * once at once and again after 50 ms, so one run sends two down/up pairs.
 */
package com.privenex.tafEventControl.actions.actions.media;

import android.content.Intent;
import android.view.KeyEvent;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

import java.util.Timer;
import java.util.TimerTask;

public class MediaPreviousAction extends Action {

    public static String ID = "mediaPrevious";

    public MediaPreviousAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_mediaPrevious),
                R.attr.ic_gaction_media_previous);
    }

    @Override
    public void run() {
        previousMedia();
        // send the media key again after a short delay
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                previousMedia();
            }
        };
        // Each Timer starts its own thread. The second key-down goes out about 50 ms after the
        // first, around the time the first key-up is sent.
        timer.schedule(timerTask, 50);
    }

    private void previousMedia() {
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // The key-down is broadcast at once on the calling thread. The key-up follows from the
        // timer thread below.
        mContext.sendBroadcast(downIntent);
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread 50 ms after the down event. It uses the same
                // mContext, so both events of a pair reach the same receivers.
                Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                mContext.sendBroadcast(upIntent);
            }
        };
        timer.schedule(timerTask, 50);
    }



}
