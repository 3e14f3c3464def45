/*
 * Builds its list again each time the dialog is created: onCreateDialog asks the factory for
 * entries, replaces mEntries with them, and puts a ListView of EntryAdapter rows inside an
 * AlertDialog. The adapter and the click path share mEntries and the entries' selected flags, so a
 * check toggled on a row is what the OK button later collects. Listeners are copied before each
 * notification loop, so a listener may remove itself while being called. Drawables come from the
 * factory lazily, at most once per entry while an adapter lives.
 */
package com.privenex.kineticscroll.ui.listDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.kineticscroll.R;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list dialog whose entries, icons and end icons come from an EntryFactory. Header entries are
 * section titles and cannot be picked. In single mode a tap picks an entry and closes the dialog;
 * in multiple mode taps toggle check boxes and OK reports every checked entry.
 */
public class DefaultListDialog extends DialogFragment {
    public static String TAG = DefaultListDialog.class.getSimpleName();

    /**
     * Only SELECTION_MODE_MULTIPLE changes behaviour; every other value acts as single mode.
     */
    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

    public interface EntryFactory {
        Drawable buildIcon(Entry entry);

        Drawable buildEndIcon(Entry entry);

        /** Null when no entries can be built. */
        List<Entry> buildEntries();
    }

    public interface ItemSelectionListener {
        void onItemSelected(Entry entry);

        void onItemsSelected(List<Entry> entries);
    }

    private String mTitle;
    private EntryFactory mFactory;
    private int mTheme;
    /**
     * Read when the dialog is built and on every tap, so it has to be set before the dialog is
     * shown.
     */
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    /**
     * Kept free of duplicates by addItemSelectionListener.
     */
    private final List<ItemSelectionListener> mListeners = new ArrayList<>();
    /**
     * Starts empty and is replaced, never appended to, on each onCreateDialog.
     */
    private List<Entry> mEntries = new ArrayList<>();

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    /** A dialog theme; 0 keeps the activity's alert dialog theme. */
    public void setTheme(int theme) {
        mTheme = theme;
    }

    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    /** Adding a listener that is already there does nothing. */
    public void addItemSelectionListener(ItemSelectionListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeItemSelectionListener(ItemSelectionListener listener) {
        mListeners.remove(listener);
    }

    public boolean isShowing() {
        // False until onCreateDialog has produced a dialog and while that dialog is not showing.
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Entry> entries = mFactory.buildEntries();
        // A null result from the factory becomes an empty list, so getCount and the OK loop need
        // no null checks.
        mEntries = entries != null ? entries : new ArrayList<Entry>();
        LogHelper.log(TAG, "entries " + mEntries.size());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);
        // Rows are styled by the dialog's theme.
        ListView listView = new ListView(builder.getContext());
        listView.setAdapter(new EntryAdapter(builder.getContext()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mEntries directly, matching the adapter, which adds no rows of
                // its own.
                onEntryClicked(mEntries.get(position), view);
            }
        });

        builder.setTitle(mTitle).setView(listView);
        // Only multiple mode gets an OK button; single mode reports through taps alone.
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Collected at OK time from the selected flags, in list order; it can be
                    // empty, and the listeners are still called.
                    List<Entry> selected = new ArrayList<>();
                    for (Entry entry : mEntries) {
                        if (entry.isSelected()) selected.add(entry);
                    }
                    // Iterating a copy lets a listener remove itself during the call without
                    // breaking the loop.
                    for (ItemSelectionListener listener : new ArrayList<>(mListeners)) {
                        listener.onItemsSelected(selected);
                    }
                }
            });
        }
        // Cancel notifies no listener, but flags already toggled stay set on the entries.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    void onEntryClicked(Entry entry, View row) {
        // isEnabled already blocks header clicks in the ListView; this check also covers any other
        // caller.
        if (entry.isHeader()) return;
        if (mSelectionMode == SELECTION_MODE_MULTIPLE) {
            // The entry's flag leads and the check box follows it; the box is found through
            // CHECK_TAG in the tapped row.
            entry.setSelected(!entry.isSelected());
            ((CheckBox) row.findViewWithTag(CHECK_TAG)).setChecked(entry.isSelected());
        } else {
            for (ItemSelectionListener listener : new ArrayList<>(mListeners)) {
                listener.onItemSelected(entry);
            }
            // Single mode closes the dialog after notifying, even when there are no listeners.
            dismiss();
        }
    }

    /**
     * Lets onEntryClicked find the check box in a row without relying on its child index.
     */
    static final String CHECK_TAG = "check";
    /**
     * With two view types the ListView hands a header view back only to a header position and an
     * item row only to an item position.
     */
    static final int TYPE_HEADER = 0;
    static final int TYPE_ITEM = 1;

    /**
     * Rows built in code: a header is an accented title; an item is icon, title, end icon and, in
     * multiple mode, a check box. Icons are built once per entry.
     */
    class EntryAdapter extends BaseAdapter {
        final Context mContext;
        /**
         * Entry does not override equals or hashCode, so the cache matches the same Entry object,
         * not an equal-looking one.
         */
        final Map<Entry, Drawable[]> mIcons = new HashMap<>();

        EntryAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Entry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids change whenever the entry list changes.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isHeader() ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).isHeader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = getItem(position);
            int pad = DisplayHelper.dpToPx(mContext, 16);
            if (entry.isHeader()) {
                // The cast holds because getItemViewType keeps header views apart from item rows.
                TextView header = (TextView) convertView;
                if (header == null) {
                    header = new TextView(mContext);
                    header.setPadding(pad, pad, pad, pad / 2);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    // Styling is applied only when the view is made; a recycled header keeps it
                    // and just receives new text.
                    header.setTextColor(resolveColor(mContext, R.attr.colorAccent));
                }
                header.setText(entry.getTitle());
                return header;
            }

            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(mContext);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(pad, pad / 2, pad, pad / 2);
                int iconSize = DisplayHelper.dpToPx(mContext, 40);
                ImageView icon = new ImageView(mContext);
                row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
                TextView title = new TextView(mContext);
                title.setPadding(pad, 0, pad, 0);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(new ImageView(mContext), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                CheckBox check = new CheckBox(mContext);
                check.setTag(CHECK_TAG);
                // The row takes the taps.
                check.setClickable(false);
                check.setFocusable(false);
                // The check box is added in both modes, hidden in single mode, so every item row
                // has the same four children in the same order that the lines below index.
                check.setVisibility(mSelectionMode == SELECTION_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
                row.addView(check);
            }

            // Example: an entry scrolled off and back on reuses its two cached drawables instead
            // of calling the factory again.
            Drawable[] icons = mIcons.get(entry);
            if (icons == null) {
                icons = new Drawable[]{mFactory.buildIcon(entry), mFactory.buildEndIcon(entry)};
                mIcons.put(entry, icons);
            }
            ((ImageView) row.getChildAt(0)).setImageDrawable(icons[0]);
            ((TextView) row.getChildAt(1)).setText(entry.getTitle());
            ((ImageView) row.getChildAt(2)).setImageDrawable(icons[1]);
            ((CheckBox) row.getChildAt(3)).setChecked(entry.isSelected());
            return row;
        }
    }

    /**
     * Reads an attribute from the context's theme; with references resolved, value.data holds the
     * colour for a colour attribute such as colorAccent.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
