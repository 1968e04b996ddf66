/*
 * Starts a voice-driven web search with RecognizerIntent.ACTION_WEB_SEARCH. It does this only when
 * IntentHelper reports that the intent is supported; otherwise run() does nothing.
 */
package com.privenex.tafEventControl.actions.actions.general;

import android.content.Intent;
import android.speech.RecognizerIntent;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.ResHelper;

public class VoiceSearchAction extends Action {

    public static String ID = "voiceSearch";

    public VoiceSearchAction(BaseActionManager manager) {
        super(manager, ID, ResHelper.getResString(manager.getContext(), R.string.gaction_title_voiceSearch),
                R.attr.ic_gaction_voice_search);
    }

    @Override
    public void run() {


        Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        // When no handler is reported, the intent is dropped with no message or log.
        if (IntentHelper.isIntentSupported(mContext, intent)) {
            // NEW_TASK lets the activity start from a context that is not an activity, such as a
            // service or application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            mContext.startActivity(intent);

        }

    }
}
