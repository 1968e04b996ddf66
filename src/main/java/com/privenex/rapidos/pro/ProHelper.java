/*
 * Static helpers for the pro state: they build the pro-feature prompt dialog, record the pro flag
 * and pick the app title. updateProState saves the flag through App.getPrefHelper and then applies
 * it in memory through applyProState, while applyProState changes only the in-memory App flag.
 */
package com.privenex.rapidos.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.rapidos.App;
import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.ThemeHelper;

public class ProHelper 
{
	static String TAG = ProHelper.class.getSimpleName();
	
	
	/**
	 * Returns the dialog without showing it, so the caller must call show(). r runs only on the
	 * positive button and must not be null.
	 */
	public static AppCompatDialog getProFeatureMsgDialog(Activity activity, String msg,  final Runnable r)
	{
		return setupDialog(activity, msg, r);  
	}
	


	public static void applyProState(boolean isPro)
	{
		App.setIsPro(isPro);
	}
	public static void updateProState(boolean isPro)
	{
		App.getPrefHelper().setIsAppUpgraded(isPro);
		applyProState(isPro);
	}
	
	
	
	

    /**
     * Reads App.isPro at call time, so the title follows the pro state only after that state has
     * been applied.
     */
    public static  String getAppTitle(Context context) 
    {
        if(App.isPro())
            return (context.getResources().getString(R.string.app_name_pro));
        else
            return (context.getResources().getString(R.string.app_name_free));
    }

    

	private static AppCompatDialog setupDialog(final Activity activity, final String msg,  final Runnable r) 
	{
		String title = activity.getString(R.string.pro_proFeatureDialog_title);
		// The dialog theme comes from the customDialog attribute of the activity's theme.
		int theme = ThemeHelper.getResourceId(activity, R.attr.customDialog);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(activity , theme);
		builder.setIcon(R.mipmap.ic_launcher);
		
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.pro_proFeatureDialog_okBtn,new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				r.run();
			}
		});
			
		// With a null listener, the negative button only dismisses the dialog.
		builder.setNegativeButton(R.string.pro_proFeatureDialog_cancelBtn,null);

		return builder.create();
	
	}    
}
