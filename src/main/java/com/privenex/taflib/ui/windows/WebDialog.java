package com.privenex.taflib.ui.windows;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A dialog with a title, a web page and an OK button. With SRC_TYPE_ASSET the source is a file of
 * the app's assets, such as "licenses.html"; any other type loads the source as a URL. Title and
 * source are kept in the fragment's arguments, so the dialog survives being recreated.
 */
public class WebDialog extends DialogFragment {
    public static String TAG = WebDialog.class.getSimpleName();

    public static final int SRC_TYPE_ASSET = 0;

    private static String ASSET_BASE_URL = "file:///android_asset/";
    private static String ARG_TITLE = "title";
    private static String ARG_SRC = "src";
    private static String ARG_SRC_TYPE = "srcType";

    public WebDialog() {
    }

    /**
     * The context is not kept: the dialog builds its views from the activity it is shown in.
     */
    public WebDialog(Context context, String title, String src, int srcType) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SRC, src);
        args.putInt(ARG_SRC_TYPE, srcType);
        setArguments(args);
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String url = args.getString(ARG_SRC);
        if (args.getInt(ARG_SRC_TYPE) == SRC_TYPE_ASSET) {
            url = ASSET_BASE_URL + url;
        }

        WebView webView = new WebView(getActivity());
        webView.loadUrl(url);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
