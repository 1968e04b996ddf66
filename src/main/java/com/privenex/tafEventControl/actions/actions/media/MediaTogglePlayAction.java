/*
 * Toggles between play and pause of the current media by broadcasting one press of the play/pause
 * key through MediaNextAction.pressMediaKey, which sends the key down at once and the key up 50 ms
 * later on a Timer.
 */
package com.privenex.tafEventControl.actions.actions.media;

import android.view.KeyEvent;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

public class MediaTogglePlayAction extends Action {

    public static String ID = "mediaTogglePlay";

    public MediaTogglePlayAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_mediaTogglePlay),
                R.attr.ic_gaction_media_toggle_play);
    }

    @Override
    public void run() {
        // Sent once, unlike previous: a second press would toggle back.
        MediaNextAction.pressMediaKey(mContext, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }



}
