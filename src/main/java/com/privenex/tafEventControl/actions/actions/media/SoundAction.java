/*
 * Toggles the system mute. A static flag, shared by all instances, flips on each run() and is
 * passed to SoundHelper.setMuteSystem. A shared release listener is registered on every run so the
 * manager can undo the mute through release(). The flag ensures only a mute made here is undone.
 */
package com.privenex.tafEventControl.actions.actions.media;

import android.content.Context;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.SoundHelper;

public class SoundAction extends Action {

    public static String ID = "sound";

    /**
     * Starts false, so the first run() mutes and the second unmutes.
     */
    private static boolean sIsMuted = false;
    private static ReleaseListenerImpl sReleaseListener = new ReleaseListenerImpl();

    public SoundAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_sound),
                R.attr.ic_gaction_sound);
    }

    @Override
    public void run() {
        sIsMuted = !sIsMuted;

        SoundHelper.setMuteSystem(mContext, sIsMuted);

        // Registered on every run, including the runs that unmute. What happens on a repeated
        // registration depends on the manager.
        registerReleaseListener(sReleaseListener);


    }


    /**
     * Unmutes only when this action has muted sound, and clears the sIsMuted flag with it.
     */
    public static void release(Context context)
    {
        if( sIsMuted) {
            SoundHelper.setMuteSystem(context,false);
            sIsMuted = false;
        }
    }

    /**
     * A static nested class with no instance reference. It passes on the context that the manager
     * supplies to onRelease.
     */
    public static class ReleaseListenerImpl extends BaseActionManager.ReleaseListener {

        @Override
        public void onRelease(Context context) {
            release(context);
    }
    }


}
