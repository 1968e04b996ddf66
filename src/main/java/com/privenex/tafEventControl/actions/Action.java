package com.privenex.tafEventControl.actions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.privenex.tafEventControl.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An action a gesture can run. A plain Action (no subclass) is a category: it has a title and an
 * icon and runs nothing. Subclasses declare their parameters in resetParams(); the parameters are
 * saved with the gesture as the string of paramsToString().
 */
public class Action {
    public static String TAG = Action.class.getSimpleName();

    protected Context mContext;
    private BaseActionManager mManager;
    private String mId;
    private String mTitle;
    private int mIconAttr;

    private Map<String, String> mParams = new LinkedHashMap<>();
    private List<ParamsListener> mParamsListeners = new ArrayList<>();
    private Fragment mHost;

    public Action(BaseActionManager manager, String id, String title, int iconAttr) {
        mManager = manager;
        mContext = manager.getContext();
        mId = id;
        mTitle = title;
        mIconAttr = iconAttr;
        resetParams();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The icon attribute resolved against the given context's theme.
     */
    public Drawable getIcon(Context context) {
        return ThemeHelper.getDrawable(context, mIconAttr);
    }

    public int getIconResId(Context context) {
        return ThemeHelper.getResourceId(context, mIconAttr);
    }

    public void run() {
    }

    public boolean isSupported() {
        return true;
    }

    public boolean requiresRoot() {
        return false;
    }

    public boolean requiresAccessibilityService() {
        return false;
    }

    public boolean shouldPersistAfterRecognition() {
        return false;
    }

    // parameters

    /**
     * Subclasses with parameters set each of them to its unset value here.
     */
    public void resetParams() {
    }

    public boolean hasParams() {
        return !mParams.isEmpty();
    }

    public void setParam(String key, String value) {
        mParams.put(key, value);
    }

    public void setParam(String key, int value) {
        mParams.put(key, Integer.toString(value));
    }

    public String getParam(String key) {
        return mParams.get(key);
    }

    /**
     * 0 when the parameter is missing or not a number.
     */
    public int getIntParam(String key) {
        int value = 0;
        try {
            value = Integer.parseInt(mParams.get(key));
        } catch (NumberFormatException ex) {
            LogHelper.logx(ex);
        }
        return value;
    }

    public boolean areParamsSet() {
        return true;
    }

    public boolean hasParamTitle() {
        return false;
    }

    public String getParamTitle() {
        return null;
    }

    public boolean hasParamIcon() {
        return false;
    }

    public Drawable getParamIcon() {
        return null;
    }

    /**
     * The parameters as a JSON object of strings, e.g. {"paramUrl":"example.com"}.
     */
    public String paramsToString() {
        return new JSONObject(mParams).toString();
    }

    /**
     * Resets the parameters, then applies those of the string; an empty string leaves the reset
     * values.
     */
    public void paramsFromString(String str) {
        resetParams();
        if (str != null && !str.isEmpty()) {
            try {
                JSONObject json = new JSONObject(str);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    mParams.put(key, json.getString(key));
                }
            } catch (JSONException ex) {
                LogHelper.logx(ex);
            }
        }
    }

    public void addParamsListener(ParamsListener listener) {
        if (!mParamsListeners.contains(listener)) {
            mParamsListeners.add(listener);
        }
    }

    public void notifyParamsChanged() {
        for (ParamsListener listener : mParamsListeners) {
            listener.onParamsChanged();
        }
    }

    public interface ParamsListener {
        void onParamsChanged();
    }

    // settings ui

    /**
     * Keeps the host fragment, whose fragment manager, theme and activity results the settings
     * dialogs use, then shows them.
     */
    public void showSettingsUi(Fragment host) {
        mHost = host;
        showSettingsUi();
    }

    public void showSettingsUi() {
    }

    public FragmentManager getFragmentManager() {
        return mHost.getFragmentManager();
    }

    /**
     * The host fragment hands the result back to onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        mHost.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public int getDialogTheme() {
        return ThemeHelper.getResourceId(mHost.getActivity(), R.attr.customDialog);
    }

    public int getDynamicDialogTheme() {
        return ThemeHelper.getResourceId(mHost.getActivity(), R.attr.customDynamicDialog);
    }

    public void registerReleaseListener(BaseActionManager.ReleaseListener listener) {
        mManager.registerReleaseListener(listener);
    }
}
