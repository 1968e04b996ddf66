/*
 * Resolves theme attributes into colors, drawables and resource ids. getTypedArray reads from a
 * style resource and hands the array to the caller, who must recycle it. The other three read a
 * single attribute from the context's current theme and recycle the array themselves before
 * returning.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class ThemeHelper
{
	public static String TAG = ThemeHelper.class.getSimpleName();
	
	public static TypedArray getTypedArray(Context context, int resId, int[] resAttrs){
	       final Resources.Theme theme = context.getTheme();
	       return theme.obtainStyledAttributes(resId, resAttrs);
	}
	   
	    public static int getColor(Context context, int resId){
	        // resId here is an attribute id, held at index 0 of the array; the color is 0 when the
	        // attribute is unset.
	        TypedArray ta = context.obtainStyledAttributes(new int[] {resId});
	        int color = ta.getColor(0, 0);
	        // The value is copied out before recycling, because the array must not be read after
	        // recycle.
	        ta.recycle();
	 
	        return color;
	    }
	    
	    public static Drawable getDrawable(Context context, int resId){
	        TypedArray ta = context.obtainStyledAttributes(new int[] {resId});
	        // The result is null when the attribute has no drawable.
	        Drawable drawable = ta.getDrawable(0);
	        ta.recycle();
	        return drawable;
	    }

        public static int getResourceId(Context context, int resId){
            TypedArray ta = context.obtainStyledAttributes(new int[] {resId});
            // The result is 0 when the attribute does not reference a resource.
            int id = ta.getResourceId(0, 0);
            ta.recycle();
            return id;
        }
	 
}
