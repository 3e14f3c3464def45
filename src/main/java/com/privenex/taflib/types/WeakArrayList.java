package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its items weakly; collected items are skipped and dropped. Items are
 * compared by identity. Iteration runs over a snapshot, so the list may change meanwhile (a
 * listener may remove itself while being notified).
 */
public class WeakArrayList<T> implements Iterable<T> {

    private final List<WeakReference<T>> mItems = new ArrayList<>();

    public synchronized void add(T item) {
        mItems.add(new WeakReference<>(item));
    }

    /**
     * Adds the item unless it is already held. Returns true when added.
     */
    public synchronized boolean addUnique(T item) {
        if (contains(item)) return false;
        add(item);
        return true;
    }

    public synchronized boolean remove(T item) {
        boolean removed = false;
        Iterator<WeakReference<T>> it = mItems.iterator();
        while (it.hasNext()) {
            T t = it.next().get();
            if (t == null || t == item) {
                removed |= t != null;
                it.remove();
            }
        }
        return removed;
    }

    public synchronized boolean contains(T item) {
        for (WeakReference<T> ref : mItems) {
            if (ref.get() == item) return true;
        }
        return false;
    }

    public synchronized void clear() {
        mItems.clear();
    }

    /**
     * The number of items not yet collected.
     */
    public synchronized int size() {
        return snapshot().size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return snapshot().iterator();
    }

    private List<T> snapshot() {
        List<T> list = new ArrayList<>();
        Iterator<WeakReference<T>> it = mItems.iterator();
        while (it.hasNext()) {
            T t = it.next().get();
            if (t == null) it.remove();
            else list.add(t);
        }
        return list;
    }
}
