package com.privenex.tafEventControl.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the action id tree: a category id with its action ids as children.
 */
public class ActionEntry {
    private String mId;
    private List mEntries = new ArrayList();

    public ActionEntry(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void addEntry(ActionEntry entry) {
        mEntries.add(entry);
    }

    public List getRootEntries() {
        return mEntries;
    }
}
