/*
 * Runnable that holds one notification's title, icon and tint flag and passes them to the
 * overlay's showNotification; every field must be set before it runs.
 */
package com.privenex.tafEventControl.ui.Feedback;

import android.graphics.drawable.Drawable;

class NotificationRunnable implements Runnable{
    String title;
    Drawable icon;
    ActionFeedbackOverlay overlay;
    boolean iconTintable;

    @Override
    public void run() {
        overlay.showNotification(title, icon, iconTintable);
    }
}
