package com.privenex.tafEventControl.actions.actions.media;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

import java.util.Timer;
import java.util.TimerTask;

public class MediaNextAction extends Action {

    public static String ID = "mediaNext";

    public MediaNextAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_mediaNext),
                R.attr.ic_gaction_media_next);
    }

    @Override
    public void run() {
        // Sent once, unlike previous: a second press would skip one more track.
        pressMediaKey(mContext, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    /**
     * Broadcasts one press of the media key as a separate down event and a delayed up event, as
     * MediaPreviousAction does. Each call starts its own Timer. Also used by the stop and
     * play/pause actions.
     */
    static void pressMediaKey(final Context context, final int keyCode) {
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        context.sendBroadcast(downIntent);
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                context.sendBroadcast(upIntent);
            }
        };
        timer.schedule(timerTask, 50);
    }



}
