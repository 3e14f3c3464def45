/*
 * Shows target-app entries in a RecyclerView whose rows are built in code rather than inflated
 * from a layout. setData copies the given entries into the adapter's own list and redraws every
 * row, so later changes to the caller's list do not show until setData is called again. Binding
 * fills each row with the entry's icon and its label, or the package name when the label is empty,
 * and attaches a click listener that starts PerAppSettingsActivity with that package.
 */
package com.privenex.kineticscroll.main;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.model.TargetAppEntry;
import com.privenex.kineticscroll.perapp.PerAppSettingsActivity;
import com.privenex.taflib.helpers.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The target-app list of the main screen. A row shows the app's icon and label; a tap opens the
 * app's per-app settings.
 */
public class TargetAppsAdapter extends RecyclerView.Adapter<TargetAppsAdapter.ViewHolder> {
    public static String TAG = TargetAppsAdapter.class.getSimpleName();

    /**
     * The context that row taps start PerAppSettingsActivity from.
     */
    private final Context mContext;
    /**
     * Owned by the adapter; only setData changes its contents.
     */
    private final List<TargetAppEntry> mData = new ArrayList<>();

    public TargetAppsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the rows; null empties the list.
     */
    public void setData(List<TargetAppEntry> data) {
        mData.clear();
        if (data != null) mData.addAll(data);
        // Rebinds every row, because no per-row change is tracked.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // 16 dp padding and a 40 dp icon, converted to pixels for the screen density; rows use
        // half the padding vertically, 8 dp.
        int pad = DisplayHelper.dpToPx(context, 16);
        int iconSize = DisplayHelper.dpToPx(context, 40);

        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        // Resolves selectableItemBackground from the current theme so a tapped row shows the
        // theme's press feedback.
        TypedValue bg = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, bg, true);
        row.setBackgroundResource(bg.resourceId);

        ImageView icon = new ImageView(context);
        row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView label = new TextView(context);
        label.setPadding(pad, 0, 0, 0);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Width 0 with weight 1 gives the label all the space to the right of the icon.
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return new ViewHolder(row, icon, label);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TargetAppEntry entry = mData.get(position);
        holder.icon.setImageDrawable(entry.getAppIcon());
        // An app without a label shows its package name.
        String title = entry.getAppTitle();
        holder.label.setText(title.isEmpty() ? entry.getEntity().getPackage() : title);
        // The listener is set on every bind because a recycled row may have shown another entry;
        // entry is final so the anonymous listener can capture it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PerAppSettingsActivity.class);
                // Only the package name travels in the intent, under KEY_TARGET_APP.
                intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, entry.getEntity().getPackage());
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Keeps the two child views so binding needs no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        ViewHolder(View row, ImageView icon, TextView label) {
            super(row);
            this.icon = icon;
            this.label = label;
        }
    }
}
