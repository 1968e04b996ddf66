package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of a floating widget shown through an Overlayor. The *OnUi methods post to the main
 * looper, so any thread may call them.
 */
public class WidgetOverlayBase {

    public static String TAG = WidgetOverlayBase.class.getSimpleName();

    protected Overlayor mOverlayor;
    private Context mContext;
    private Handler mUiHandler;

    public WidgetOverlayBase(Context context) {
        mContext = context;
        mOverlayor = new Overlayor(context);
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Shows the window where it was last placed.
     */
    public void show() {
        Point pos = mOverlayor.getPosition();
        mOverlayor.show(pos.x, pos.y);
    }

    public void hide() {
        mOverlayor.hide();
    }

    public void showOnUi() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public void hideOnUi() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    public void pinOnUi() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mOverlayor.pin();
            }
        });
    }
}
