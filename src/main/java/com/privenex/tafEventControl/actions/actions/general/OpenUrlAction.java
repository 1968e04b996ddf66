package com.privenex.tafEventControl.actions.actions.general;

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
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;

public class OpenUrlAction extends Action {
    public static String ID = "openUrl";
    public static String PARAM_URL = "paramUrl";
    public OpenUrlAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager.getContext(), R.string.gaction_title_openUrl), R.attr.ic_gaction_open_url);
        init();
    }

    private void init() {
    }

    public void resetParams() {
        // Empties the URL, which makes run() do nothing and areParamsSet return false.
        setParam(PARAM_URL, "");
    }

    @Override
    public void run() {
        String url = getParam(PARAM_URL);
        LogHelper.log("url : " + url);
        // Null and empty URLs are skipped, so an unconfigured action does nothing.
        if (url!=null && !url.isEmpty()) {
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

        }
    }

	@Override
	public void showSettingsUi() {
		UiDialog.getInstance(this).show(getFragmentManager(), null);
	}


    @Override
    public boolean hasParamTitle() {
        return true;
    }
    public String getParamTitle() {
        return getParam(PARAM_URL);
    }

    @Override
    public boolean areParamsSet() {
        String url = getParam(PARAM_URL);
        // Configured means a non-empty URL, the same condition run() checks before opening
        // anything.
        return !url.isEmpty();
    }
    

    /**
     * mAction comes only from getInstance and setAction. Without it or an activity, the superclass
     * dialog is returned.
     */
    public static class UiDialog extends DialogFragment {
        Action mAction;
        public static OpenUrlAction.UiDialog getInstance(OpenUrlAction action) {
            OpenUrlAction.UiDialog dlgMain = new OpenUrlAction.UiDialog();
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
            if(activity!=null && action!=null){
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View view = inflater.inflate(R.layout.gaction_ui_open_url, null, false);

                final EditText urlView = (EditText)view.findViewById(R.id.url);
                // Pre-filling the stored URL lets OK without edits keep it unchanged.
                urlView.setText(action.getParam(OpenUrlAction.PARAM_URL));

                dialog = new AlertDialog.Builder(activity, action.getDialogTheme())
                        .setTitle(R.string.gaction_title_openUrl)
                        .setView(view)
                        // Add action buttons
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String url = urlView.getText().toString();
                                mAction.setParam(OpenUrlAction.PARAM_URL, url);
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
