/*
 * Opens a messaging screen for one stored phone number. run() turns the number parameter into an
 * sms: URI and starts a view intent on it. The nested dialog fragment edits the number: it
 * pre-fills the current value and, on OK, stores the text with setParam and calls
 * notifyParamsChanged. The stored number doubles as the action's displayed title.
 */
package com.privenex.tafEventControl.actions.actions.communication;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

public class NewSmsAction extends Action {
    public static String ID = "newSms";
    public static String PARAM_NUMBER = "paramNumber";
    public NewSmsAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager.getContext(), R.string.gaction_title_newSms), R.attr.ic_gaction_new_sms);
        init();
    }

    private void init() {
    }

    /**
     * Empties the number. run() still fires, with the bare URI sms:.
     */
    public void resetParams() {
        setParam(PARAM_NUMBER, "");
    }

    @Override
    public void run() {
        String number = getParam(PARAM_NUMBER);

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The number is appended unchanged: 12345 gives sms:12345, and an empty number gives sms:
        // with no recipient.
        smsIntent.setData(Uri.parse("sms:" + number));

        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No try/catch surrounds this call, so any exception from startActivity propagates to
        // whoever called run().
        mContext.startActivity(smsIntent);
    }

	@Override
	public void showSettingsUi() {
		NewSmsAction.UiDialog.getInstance(this).show(getFragmentManager(), null);
	}


    @Override
    public boolean hasParamTitle() {
        return true;
    }
    public String getParamTitle() {
        // The title is the raw stored number and may be empty.
        return getParam(PARAM_NUMBER);
    }

    /**
     * mAction is supplied only by getInstance and setAction. Without an activity or an action, the
     * plain superclass dialog is returned.
     */
    public static class UiDialog extends DialogFragment {

        Action mAction;
        public static NewSmsAction.UiDialog getInstance(NewSmsAction action) {
            NewSmsAction.UiDialog dlgMain = new NewSmsAction.UiDialog();
            dlgMain.setAction(action);
            return dlgMain;
        }
        public void setAction(Action action) {
            mAction = action;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog;

            final Activity activity = getActivity();
            Action action = mAction;
            // The inflater and the builder need the activity, and the pre-filled text and theme
            // come from the action.
            if(activity != null && action != null) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View view = inflater.inflate(R.layout.gaction_ui_new_sms, null, false);

                final EditText numberView = (EditText)view.findViewById(R.id.number);
                numberView.setText(action.getParam(NewSmsAction.PARAM_NUMBER));

                dialog = new AlertDialog.Builder(activity, action.getDialogTheme())
                        .setTitle(R.string.gaction_title_newSms)
                        .setView(view)
                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // On OK the edit text is saved exactly as typed and change listeners
                            // are notified. Cancel only dismisses, leaving the stored number as it
                            // was.
                            public void onClick(DialogInterface dialog, int id) {
                                String number = numberView.getText().toString();
                                mAction.setParam(NewSmsAction.PARAM_NUMBER, number);
                                mAction.notifyParamsChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null )
                        .create();

            }else {
                dialog = super.onCreateDialog(savedInstanceState);
            }

            return dialog;
        }
    }

}
