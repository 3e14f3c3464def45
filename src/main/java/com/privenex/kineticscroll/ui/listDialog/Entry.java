package com.privenex.kineticscroll.ui.listDialog;

/**
 * One row of a DefaultListDialog: an item with an id and a title, or a header with a title only.
 */
public class Entry {
    private final String mId;
    private final String mTitle;
    private boolean mSelected;

    /** A header row. */
    public Entry(String title) {
        this(null, title);
    }

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    /** Null for a header. */
    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isHeader() {
        return mId == null;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
