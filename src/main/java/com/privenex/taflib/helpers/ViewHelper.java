package com.privenex.taflib.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewHelper {
    public static String TAG = ViewHelper.class.getSimpleName();

    /**
     * Lays the view and its children out in the direction of the context's language, which
     * AppHelper.setLocale may have set apart from the activity's (right to left for Arabic, for
     * example). Does nothing without a view.
     */
    public static void fixViewGroupRtl(Context context, View view) {
        if (view != null) {
            view.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
        }
    }

    /**
     * Does nothing without a view (GesturePadView forwards its alpha before its views exist).
     */
    public static void setViewAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
