/*
 * Starts composing an email to one stored address. run() reads the address parameter, builds a
 * SENDTO intent that carries it both as a mailto URI and as EXTRA_EMAIL, and wraps that intent in
 * an app chooser. The nested dialog fragment edits the same parameter: it pre-fills the current
 * value and, on OK, writes the text back with setParam and then calls notifyParamsChanged. The
 * address also serves as the action's displayed title.
 */
package com.privenex.tafEventControl.actions.actions.communication;

import android.app.Activity;
import android.app.Dialog;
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
import com.privenex.tafEventControl.utils.PersistingDialogFragment;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;

public class NewEmailAction extends Action {
    public static String ID = "newEmail";
    public static String PARAM_ADDRESS = "paramAddress";
    public NewEmailAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager.getContext(), R.string.gaction_title_newEmail), R.attr.ic_gaction_new_email);
        init();
    }

    private void init() {
    }

    /**
     * Clears the address to an empty string. run() then builds the bare URI mailto: with an empty
     * recipient array.
     */
    public void resetParams() {
        setParam(PARAM_ADDRESS, "");
    }

    @Override
    public void run() {
        String address = getParam(PARAM_ADDRESS);
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});

            Uri uri = Uri.parse("mailto:" + address);
            intent.setData(uri);

            // The chooser intent replaces the original one, so it is the chooser that must carry
            // the new-task flag added next.
            intent = Intent.createChooser(intent, mContext.getResources().getString(R.string.gactionUi_newEmail_chooser));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }catch (Exception ex) {
			LogHelper.logx(ex);
        }
    }

	@Override
	public void showSettingsUi() {
		// Each call builds a new dialog bound to this action and shows it with no fragment tag.
		NewEmailAction.UiDialog.getInstance(this).show(getFragmentManager(), null);
	}


    @Override
    public boolean hasParamTitle() {
        return true;
    }
    /**
     * Returns the raw stored address, which is empty after resetParams.
     */
    public String getParamTitle() {
        return getParam(PARAM_ADDRESS);
    }

    /**
     * mAction is set only through getInstance and setAction. When it is null, onCreateDialog falls
     * back to the superclass dialog instead of the address editor.
     */
    public static class UiDialog extends PersistingDialogFragment {
        Action mAction;
        public static NewEmailAction.UiDialog getInstance(NewEmailAction action) {
            NewEmailAction.UiDialog dlgMain = new NewEmailAction.UiDialog();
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
            // The activity supplies the inflater and the builder context, and the action supplies
            // the current value and the dialog theme, so both must be present to build the editor.
            if(activity != null && action != null){
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View view = inflater.inflate(R.layout.gaction_ui_new_email, null, false);

                final EditText addressView = (EditText)view.findViewById(R.id.address);
                // Pre-filling with the stored address means pressing OK without edits writes the
                // same value back.
                addressView.setText(action.getParam(NewEmailAction.PARAM_ADDRESS));

                dialog = new AlertDialog.Builder(activity, action.getDialogTheme())
                        .setTitle(R.string.gaction_title_newEmail)
                        .setView(view)
                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // The text is stored untrimmed and unchecked, then notifyParamsChanged
                            // announces the change. Cancel has a null listener, so it only
                            // dismisses and leaves the parameter untouched.
                            public void onClick(DialogInterface dialog, int id) {
                                String address = addressView.getText().toString();
                                mAction.setParam(NewEmailAction.PARAM_ADDRESS, address);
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
