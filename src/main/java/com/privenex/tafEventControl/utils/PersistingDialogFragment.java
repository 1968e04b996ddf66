package com.privenex.tafEventControl.utils;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A DialogFragment kept across configuration changes, so the fields its subclasses were given
 * before show() are still there when the dialog is rebuilt.
 */
public class PersistingDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment is dismissed with its view unless the dismiss message is
        // cleared first.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
