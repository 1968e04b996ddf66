/*
 * Stops media playback: run() broadcasts one press of the stop media key through
 * MediaNextAction.pressMediaKey, which sends the key down at once and the key up 50 ms later.
 */
package com.privenex.tafEventControl.actions.actions.media;

import android.view.KeyEvent;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

public class MediaStopAction extends Action {

    public static String ID = "mediaStop";

    /**
     * Keeps the Action defaults, so no parameters, root or accessibility service are needed.
     */
    public MediaStopAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_mediaStop),
                R.attr.ic_gaction_media_stop);
    }

    @Override
    public void run() {
        // Sent once, unlike previous.
        MediaNextAction.pressMediaKey(mContext, KeyEvent.KEYCODE_MEDIA_STOP);
    }



}
