package com.privenex.tafEventControl.ruic.listDialog;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a DefaultListDialog: an id, a title, optional children and a Bundle of extra data.
 */
public class Entry {
    private String mId;
    private String mTitle;
    private Entry mParent;
    private List<Entry> mEntries = new ArrayList<>();
    private Bundle mData = new Bundle();

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Null for a top-level entry.
     */
    public Entry getParent() {
        return mParent;
    }

    public void addEntry(Entry entry) {
        entry.mParent = this;
        mEntries.add(entry);
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public Bundle data() {
        return mData;
    }
}
