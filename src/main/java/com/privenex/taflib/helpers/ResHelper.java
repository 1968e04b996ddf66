/*
 * Reads strings, colors and drawables from a context's resources. When getResources returns null,
 * it returns an empty string, 0 or null instead. An id that does not exist still throws
 * Resources.NotFoundException from the resources call.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResHelper {
    static String TAG = ResHelper.class.getSimpleName();
    


    public static String getResString(Context context, int id) {
        Resources resources = context.getResources();
        if(resources != null) {
            return resources.getString(id);
        }
        return "";
    }

    public static String getResString(Context context, int id, String... args) {
        Resources resources = context.getResources();
        if (resources != null) {
            // The strings are passed as format arguments, so a resource "%1$s of %2$s" with args
            // "3", "5" gives "3 of 5".
            return resources.getString(id, (Object[]) args);
        }
        return "";
    }

    

    public static int getResColor(Context context, int id) {
        Resources resources = context.getResources();
        if(resources != null) {
            // These single-argument getColor and getDrawable calls resolve without applying a
            // theme.
            return resources.getColor(id);
        }
        // The 0 fallback has the same value as a fully transparent color, so a caller cannot tell
        // the two apart.
        return 0;
    }

    
    public static Drawable getResDrawable(Context context, int id) {
        Resources resources = context.getResources();
        if(resources != null) {
            return resources.getDrawable(id);
        }
            
        return null;
    }

  
}
