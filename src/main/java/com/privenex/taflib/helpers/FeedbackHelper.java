package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackHelper {
    public static String TAG = FeedbackHelper.class.getSimpleName();

    /**
     * Opens the e-mail app with a new message to the address, with the subject filled in.
     */
    public static void showSendEmailView(Context context, String address, String subject) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogHelper.logx(TAG, "showSendEmailView", e);
        }
    }
}
