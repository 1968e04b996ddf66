package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list that holds its elements weakly, so being in it does not keep a listener alive. Elements
 * that have been collected are dropped. Iteration runs over a snapshot of the live elements, so
 * the list may be changed, from any thread, while it is iterated.
 */
public class WeakArrayList<T> implements Iterable<T> {

    private final ArrayList<WeakReference<T>> mItems = new ArrayList<WeakReference<T>>();

    /**
     * Adds the element unless it is already in the list. Returns true when it was added.
     */
    public synchronized boolean addUnique(T item) {
        purge();
        for (WeakReference<T> ref : mItems) {
            if (ref.get() == item) {
                return false;
            }
        }
        return mItems.add(new WeakReference<T>(item));
    }

    /**
     * Returns true when the element was in the list.
     */
    public synchronized boolean remove(T item) {
        boolean removed = false;
        Iterator<WeakReference<T>> it = mItems.iterator();
        while (it.hasNext()) {
            T current = it.next().get();
            if (current == null || current == item) {
                removed |= current == item;
                it.remove();
            }
        }
        return removed;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        purge();
        ArrayList<T> live = new ArrayList<T>();
        for (WeakReference<T> ref : mItems) {
            T item = ref.get();
            if (item != null) {
                live.add(item);
            }
        }
        return live.iterator();
    }

    private void purge() {
        Iterator<WeakReference<T>> it = mItems.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
