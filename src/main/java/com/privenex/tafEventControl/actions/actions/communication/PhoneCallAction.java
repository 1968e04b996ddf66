/*
 * Places a phone call to one stored number. run() starts ACTION_CALL on a tel: URI, but only when
 * the number is non-empty. areParamsSet uses the same emptiness test to report whether the action
 * is configured. The nested dialog fragment edits the number: it pre-fills the stored value and,
 * on OK, stores the text with setParam and then calls notifyParamsChanged. The number is also the
 * displayed title.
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

public class PhoneCallAction extends Action {
    public static String ID = "phoneCall";
    public static String PARAM_NUMBER = "paramNumber";
    public PhoneCallAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager.getContext(), R.string.gaction_title_call), R.attr.ic_gaction_call);
        init();
    }

    private void init() {
    }

    /**
     * An empty number makes run() a no-op and areParamsSet report false.
     */
    public void resetParams() {
        setParam(PARAM_NUMBER, "");
    }

    @Override
    public void run() {
        String number = getParam(PARAM_NUMBER);

        // Null and empty numbers are skipped, so after resetParams running the action does
        // nothing.
        if (number != null && !number.isEmpty()) {
            // ACTION_CALL dials at once instead of showing the dialer as ACTION_DIAL would, and
            // the platform requires the CALL_PHONE permission for it. The number 12345 becomes
            // tel:12345.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

            // The flag is required because mContext may be a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

        }
    }

	@Override
	public void showSettingsUi() {
		PhoneCallAction.UiDialog.getInstance(this).show(getFragmentManager(), null);
	}


    @Override
    public boolean hasParamTitle() {
        return true;
    }
    public String getParamTitle() {
        return getParam(PARAM_NUMBER);
    }

    @Override
    public boolean areParamsSet() {
        String number = getParam(PARAM_NUMBER);
        // True only for a non-empty number, matching the condition under which run() actually
        // places a call.
        return !number.isEmpty();
    }


    /**
     * The action is held only in mAction. If it or the activity is missing, onCreateDialog returns
     * the base DialogFragment dialog.
     */
    public static class UiDialog extends DialogFragment {
        Action mAction;

        public static PhoneCallAction.UiDialog getInstance(PhoneCallAction action) {
            PhoneCallAction.UiDialog dlgMain = new PhoneCallAction.UiDialog();
            dlgMain.setAction(action);
            return dlgMain;

        }

        public void setAction(Action action) {
            mAction=action;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog;

            final Action action = mAction;
            final Activity activity = getActivity();
            if(activity!=null && action!=null) {


                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View view = inflater.inflate(R.layout.gaction_ui_call, null, false);

                final EditText numberView = (EditText) view.findViewById(R.id.number);
                // Showing the stored number lets OK without edits keep it unchanged.
                numberView.setText(action.getParam(PhoneCallAction.PARAM_NUMBER));

                dialog = new AlertDialog.Builder(activity, action.getDialogTheme())
                        .setTitle(R.string.gaction_title_call)
                        .setView(view)
                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Saves the typed text untrimmed and notifies listeners. An empty
                            // entry makes areParamsSet false and run() a no-op.
                            public void onClick(DialogInterface dialog, int id) {
                                String number = numberView.getText().toString();
                                mAction.setParam(PhoneCallAction.PARAM_NUMBER, number);
                                mAction.notifyParamsChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }else {
                dialog = super.onCreateDialog(savedInstanceState);
            }

            return dialog;
        }


    }

}
