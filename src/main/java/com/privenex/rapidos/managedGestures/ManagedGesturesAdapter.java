/*
 * Turns each GestureEntry into a row of the gesture list. getView draws the stored gesture as a
 * thumbnail and picks a title and action icon through a chain of fallbacks. It dims the thumbnail,
 * title and icon of disabled gestures and marks selected rows as activated. Row ids are the
 * gestures' database ids and are declared stable, so drag and drop can follow rows as they move.
 * getUndoView and getUndoClickView supply the view and button that the swipe-to-delete shows in
 * place of a removed row.
 */
package com.privenex.rapidos.managedGestures;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.privenex.rapidos.R;
import com.privenex.rapidos.gesture.StrokeGesture;
import com.privenex.rapidos.utils.AppUtil;
import com.privenex.tafEventControl.actions.Action;
import com.privenex.taflib.helpers.ThemeHelper;

import java.util.List;

/**
 * Rows of the gesture list: thumbnail (the drag handle), title, action icon and enabled state.
 * Each row also has an undo view for the swipe-to-delete.
 */
public class ManagedGesturesAdapter extends ArrayAdapter<GestureEntry> implements UndoAdapter {
    public static String TAG = ManagedGesturesAdapter.class.getSimpleName();

    /**
     * The opacity for the thumbnail, title and icon of a disabled gesture; enabled gestures use 1.
     */
    private static float DISABLED_ALPHA = 0.4f;

    private Activity mActivity;
    private LayoutInflater mInflater;

    public ManagedGesturesAdapter(Activity activity) {
        super();
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * The entries are copied into the adapter's own list. null empties it.
     */
    public void setData(List data) {
        // Cleared first, so the list holds only the new entries and never a mix with the old ones.
        clear();
        if (data != null)
            addAll(data);
    }

    /**
     * Drag and drop follows rows by id, so the id is the gesture's database id.
     */
    @Override
    public long getItemId(int position) {
        // hasStableIds returns true, so these ids must differ between entries.
        return getItem(position).getEntity().getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled row keeps the old values. Every branch below sets the thumbnail, title,
            // icon, state text, alpha and activated state, so nothing from the earlier entry is
            // left on screen.
            view = mInflater.inflate(R.layout.list_item_gesture, parent, false);
        }

        GestureEntry entry = getItem(position);

        // gesture thumbnail
        ImageView gestureIcon = (ImageView) view.findViewById(R.id.iv_gestureIcon);
        gestureIcon.setBackground(ThemeHelper.getDrawable(mActivity, R.attr.plotThumbnailBackground));
        StrokeGesture gesture = entry.getStrokeGesture();
        // The gesture is null when its stored string could not be parsed, and an empty gesture has
        // no points to draw. Both cases clear the image.
        if (gesture != null && !gesture.isEmpty()) {
            // getDimension returns pixels as a float, and the cast drops the fraction.
            gestureIcon.setImageBitmap(gesture.exportToBitmap(mActivity,
                    (int) mActivity.getResources().getDimension(R.dimen.plotThumbnail_width),
                    (int) mActivity.getResources().getDimension(R.dimen.plotThumbnail_height)));
        } else {
            gestureIcon.setImageDrawable(null);
        }

        // title and action icon: the gesture's own title first, then the param title, then the
        // action title
        String title = entry.getEntity().getTitle();
        Drawable actionIcon = null;
        // The first call builds the action with its params; later calls reuse it.
        Action action = entry.getAction();
        if (action != null) {
            // Example: with an empty title and an action whose param title is set, the param title
            // is shown. If that title is also empty, the action's own title is used.
            if (title == null || title.isEmpty()) {
                if (action.hasParamTitle())
                    title = action.getParamTitle();
                if (title == null || title.isEmpty())
                    title = action.getTitle();
            }
            // A param icon is shown as it is; only the action's default icon is tinted.
            if (action.hasParamIcon())
                actionIcon = action.getParamIcon();
            if (actionIcon == null)
                actionIcon = AppUtil.tintActionIcon(mActivity, action.getIcon(mActivity));
        } else {
            // Without an action, the row shows the no-action text and the tinted generic action
            // icon.
            if (title == null || title.isEmpty())
                title = mActivity.getString(R.string.uiGestureList_noAction_app);
            actionIcon = AppUtil.tintActionIcon(mActivity, ThemeHelper.getDrawable(mActivity, R.attr.ic_gaction));
        }

        TextView titleView = (TextView) view.findViewById(R.id.tv_gestureTitle);
        titleView.setText(title);
        ImageView actionIconView = (ImageView) view.findViewById(R.id.iv_actionIcon);
        actionIconView.setImageDrawable(actionIcon);

        // enabled state. The row itself is not dimmed, since swiping animates its alpha.
        boolean enabled = entry.getEntity().getEnabled();
        ((TextView) view.findViewById(R.id.tv_gestureState)).setText(
                enabled ? R.string.uiGestureList_enabled_app : R.string.uiGestureList_disabled_app);
        // Example: a disabled gesture gets 0.4 on all three views, while the row's own alpha stays
        // free for the swipe animation.
        float alpha = enabled ? 1f : DISABLED_ALPHA;
        gestureIcon.setAlpha(alpha);
        titleView.setAlpha(alpha);
        actionIconView.setAlpha(alpha);

        // The activated state is what shows a row as selected.
        view.setActivated(entry.getSelected());

        return view;
    }

    @Override
    public View getUndoView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_gesture_undo, parent, false);
        }
        return view;
    }

    @Override
    public View getUndoClickView(View view) {
        // The undo library wires this button to bring the row back.
        return view.findViewById(R.id.btn_undo);
    }
}
