/*
 * Preference helper bound to the edit screen's own shared-preferences file, named after this
 * class, and holding the keys of that screen's items. Only the enable switch is read back, and it
 * defaults to false when unset.
 */
package com.privenex.rapidos.edit;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

public class EditGestureHelper extends BasePrefsHelper {

    public static String TAG = EditGestureHelper.class.getSimpleName();

    /**
     * Equal to the simple class name, the same name EditGestureFragment passes to
     * setSharedPreferencesName.
     */
    public static String SHARED_PREFERENCES_NAME = TAG;

    public static String KEY_ENABLE_GESTURE = "editGesture_enableGesture";
    public static String KEY_CREATE_GESTURE = "editGesture_createGesture";
    public static String KEY_SELECT_ACTION = "editGesture_selectAction";
    public static String KEY_TITLE = "editGesture_title";
    public static String KEY_ENABLE_ACCESSIBILITY = "editGesture_enableAccessibility";

    public static String KEY_CAT_ACTION = "editGesture_catAction";
    public static String KEY_CAT_GESTURE = "editGesture_catGesture";
    public static String KEY_ROOT ="editGesture_root";

    public static String KEY_SIMILAR_GESTURES = "editGesture_similarGestures";






    protected EditGestureHelper(Context context) {
        super(context);
    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * False when the switch has never been written to this file.
     */
    public boolean getEnableGesture(){
        return getBoolean(KEY_ENABLE_GESTURE, false);
    }
}
