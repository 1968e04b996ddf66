/*
 * Opens the device's contacts list by firing a view intent on the contacts content URI whenever
 * the action runs; it keeps no parameters and has no settings dialog.
 */
package com.privenex.tafEventControl.actions.actions.communication;

import android.content.Intent;
import android.provider.ContactsContract;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.tafEventControl.actions.BaseActionManager;
import com.privenex.taflib.helpers.ResHelper;

public class ContactsAction extends Action {
    public static String ID = "contacts";

    public ContactsAction(BaseActionManager actionManager) {
        super(actionManager, ID, ResHelper.getResString(actionManager.getContext(), R.string.gaction_title_contacts), R.attr.ic_gaction_contacts);
    }

    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        // startActivity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, so
        // setting it lets run() work whatever kind of context mContext holds.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
