/*
 * Opens the system accessibility settings, then shows a long toast telling the user to enable or
 * disable this app's service there. The toast names the app by its label, which fills the format
 * argument of a string resource. The enable and disable paths differ only in which string they
 * use.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

import com.privenex.taflib.R;

public class AccessibilityHelper {
    public static String TAG = AccessibilityHelper.class.getSimpleName();



	public static void openAccessibilitySettingsForEnable(Context context){
		IntentHelper.openAccessibilitySettings(context);
		alertEnableHere(context);
	}
	
	public static void openAccessibilitySettingsForDisable(Context context){
		IntentHelper.openAccessibilitySettings(context);
		alertDisableHere(context);
	}
	
	public static void alertEnableHere(Context context){
		String  appLabel = PackageHelper.getAppLabel(context);
		String msg = ResHelper.getResString(context, R.string.taf_accessibility_enableServiceHere, appLabel); 
		MsgHelper.toastSlow(context,  msg);
	}
	
	public static void alertDisableHere(Context context){
		String  appLabel = PackageHelper.getAppLabel(context);
		String msg = ResHelper.getResString(context, R.string.taf_accessibility_disableServiceHere, appLabel);
		MsgHelper.toastSlow(context,  msg);
	}
}
