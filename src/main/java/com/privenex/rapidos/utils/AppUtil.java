/*
 * Picks the activity theme, settings theme or themed context from the stored theme preference,
 * which must be "light" or "dark" to have any effect, and tints icons. The tint methods wrap a
 * drawable and tint it with a colour resolved from a theme attribute of the given activity. That
 * colour comes from the activity's current theme, so it depends on whichever theme was applied to
 * that activity before.
 */
package com.privenex.rapidos.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.ThemeHelper;

public class AppUtil {

    public static ContextThemeWrapper getAppThemedContext(Context context) {
        // Stays 0 when the preference is neither "light" nor "dark", so no app style is chosen
        // here.
        int theme = 0;

        // getTheme() must not return null, because equals is called on the result.
        String themePref = App.getGeneralPrefHelper().getTheme();
        if (themePref.equals("light")) {
            theme = R.style.AppTheme_Light;
        }
        else if (themePref.equals("dark")) {
            theme = R.style.AppTheme_Dark;
        }

        return new ContextThemeWrapper(context, theme);
    }


    public static Drawable tintSettingIcon(Activity activity, int iconId) {
        // Loads the drawable resource, then tints it like the Drawable overload.
        return tintSettingIcon(activity, ContextCompat.getDrawable(activity, iconId));
    }

    public static Drawable tintSettingIcon(Activity activity, Drawable drawable){
        int defaultTint = ThemeHelper.getColor(activity, R.attr.settingIconTint);
        // The wrapped drawable carries the tint and is what callers must use, not the drawable
        // passed in.
        Drawable wrappedIconDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedIconDrawable, defaultTint);

        return wrappedIconDrawable;
    }

    public static Drawable tintActionIcon(Activity activity, Drawable drawable){
        int defaultTint = ThemeHelper.getColor(activity, R.attr.iconTint);
        Drawable wrappedIconDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedIconDrawable, defaultTint);

        return wrappedIconDrawable;
    }

    /**
     * Any other preference value leaves the activity's theme unchanged.
     */
    public static void applySettingsTheme(Activity activity) {
        String themePref = App.getGeneralPrefHelper().getTheme();
        if (themePref.equals("dark")) {
            activity.setTheme(R.style.AppTheme_Dark_Settings);
        }
        else if (themePref.equals("light")) {
            activity.setTheme(R.style.AppTheme_Light_Settings);
        }
    }


    /**
     * Like the other setTheme callers, this only affects views the activity inflates after the
     * call.
     */
    public static void applyTheme(Activity activity) {
        String themePref = App.getGeneralPrefHelper().getTheme();
        if (themePref.equals("dark")) {
            activity.setTheme(R.style.AppTheme_Dark);
        }
        else if (themePref.equals("light")) {
            activity.setTheme(R.style.AppTheme_Light);
        }
    }

}
