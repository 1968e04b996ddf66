/*
 * A list dialog fragment whose rows come from an EntryFactory, with the top-level list built once
 * and kept in mRootEntries. onCreateDialog builds an alert dialog around a ListView backed by
 * EntryAdapter, then showEntries fills the adapter for mCurrentParent and sets the title. Clicks
 * go through onEntryClicked, which either calls showEntries again for a parent or hands the leaf
 * to every ItemSelectionListener and dismisses. Because the superclass retains the instance across
 * configuration changes, mRootEntries and mCurrentParent survive a rebuild, so the dialog reopens
 * on the level it showed.
 */
package com.privenex.tafEventControl.ruic.listDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.tafEventControl.R;
import com.privenex.tafEventControl.utils.PersistingDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the entries of its factory, each with a start icon and an end icon. An entry
 * with children opens them in the same dialog (back returns to the top level); a leaf is handed
 * to the selection listeners and closes the dialog.
 */
public class DefaultListDialog extends PersistingDialogFragment {
    public static String TAG = DefaultListDialog.class.getSimpleName();

    private String mTitle;
    private EntryFactory mFactory;
    private int mItemLayout;
    private int mTheme;
    private List<ItemSelectionListener> mListeners = new ArrayList<>();

    /**
     * Built by the factory on the first onCreateDialog and reused on later rebuilds, so
     * buildEntries is not asked again while this field holds a list.
     */
    private List<Entry> mRootEntries;
    /**
     * The entry whose children are listed, or null for the top level; onCreateDialog also reads it
     * to pick the title.
     */
    private Entry mCurrentParent;
    private EntryAdapter mAdapter;

    /**
     * Kept for the framework, which recreates fragments with no arguments.
     */
    public DefaultListDialog() {
    }

    public DefaultListDialog(String title, EntryFactory factory) {
        this(title, factory, R.layout.list_item_actions);
    }

    /**
     * itemLayout must contain views with the ids title, icon and end_icon, because getView looks
     * up all three for every row.
     */
    public DefaultListDialog(String title, EntryFactory factory, int itemLayout) {
        mTitle = title;
        mFactory = factory;
        mItemLayout = itemLayout;
    }

    /**
     * The dialog theme resource; 0 keeps the default alert dialog theme.
     */
    public void setTheme(int theme) {
        // Read only in onCreateDialog, so a change takes effect the next time the dialog is built.
        mTheme = theme;
    }

    public void addItemSelectionListener(ItemSelectionListener listener) {
        mListeners.add(listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment recreated by the framework has lost its factory; it shows the base dialog.
        if (mFactory == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);

        if (mRootEntries == null) {
            mRootEntries = mFactory.buildEntries();
        }

        // The list and adapter use the builder's context, so rows are inflated with the dialog's
        // theme.
        ListView listView = new ListView(builder.getContext());
        mAdapter = new EntryAdapter(builder.getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(mAdapter.getItem(position));
            }
        });

        // The title matches the level that showEntries lists below, so a rebuilt dialog opened on
        // a child list keeps that child's title.
        String title = (mCurrentParent == null) ? mTitle : mCurrentParent.getTitle();
        final AlertDialog dialog = builder.setTitle(title).setView(listView).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Back on a child list returns to the top level instead of closing.
                if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentParent != null) {
                    // Both the down and up events return true, so the dialog's own back handling
                    // never closes it here; acting only on the release switches the level once per
                    // press.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        showEntries(null);
                    }
                    return true;
                }
                return false;
            }
        });

        // Fills the adapter after it is attached to the list, restoring the level held in
        // mCurrentParent.
        showEntries(mCurrentParent);
        return dialog;
    }

    private void onEntryClicked(Entry entry) {
        // Any entry with at least one child counts as a folder; clicking it changes level without
        // notifying the listeners.
        if (!entry.getEntries().isEmpty()) {
            showEntries(entry);
        } else {
            for (ItemSelectionListener listener : mListeners) {
                listener.onItemSelected(entry);
            }
            // All listeners run first, in the order they were added, and the dialog closes
            // afterwards.
            dismiss();
        }
    }

    /**
     * Lists the children of parent, or the top-level entries when parent is null.
     */
    private void showEntries(Entry parent) {
        mCurrentParent = parent;
        // Cleared first so rows of two levels never mix.
        mAdapter.clear();
        if (parent == null) {
            mAdapter.addAll(mRootEntries);
        } else {
            mAdapter.addAll(parent.getEntries());
        }
        // Skipped when no dialog is attached yet; onCreateDialog sets the title itself in that
        // case.
        if (getDialog() != null) {
            getDialog().setTitle(parent == null ? mTitle : parent.getTitle());
        }
    }

    private class EntryAdapter extends ArrayAdapter<Entry> {
        private LayoutInflater mInflater;

        EntryAdapter(android.content.Context context) {
            super(context, mItemLayout);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row still holds the previous entry's icons and visibility, so every field
            // is set again below.
            if (view == null) {
                view = mInflater.inflate(mItemLayout, parent, false);
            }
            Entry entry = getItem(position);

            ((TextView) view.findViewById(R.id.title)).setText(entry.getTitle());

            // The factory is asked each time a row is bound; a null icon hides its view with GONE
            // so the row takes no space for it.
            Drawable icon = mFactory.buildIcon(entry);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageDrawable(icon);
            iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);

            Drawable endIcon = mFactory.buildEndIcon(entry);
            ImageView endIconView = (ImageView) view.findViewById(R.id.end_icon);
            endIconView.setImageDrawable(endIcon);
            endIconView.setVisibility(endIcon != null ? View.VISIBLE : View.GONE);

            return view;
        }
    }

    /**
     * buildEntries returns a raw List whose elements must be Entry objects, since the adapter and
     * onEntryClicked use them as entries.
     */
    public interface EntryFactory {
        Drawable buildIcon(Entry entry);

        Drawable buildEndIcon(Entry entry);

        List buildEntries();
    }

    public interface ItemSelectionListener {
        void onItemSelected(Entry entry);
    }

    public interface ActivityListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
