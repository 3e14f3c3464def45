/*
 * Shows a filled grey-outlined circle of the current colour in the preference row's widget frame,
 * built in code on each bind. setColor stores the colour and asks the list to rebind, so the new
 * swatch appears on the next bind.
 */
package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * A preference that shows a colour swatch in its widget frame. The colour is not persisted here:
 * the owner stores it and calls setColor.
 */
public class ColorPreference extends Preference {

    private static final int SWATCH_DP = 32;

    private int mColor = Color.TRANSPARENT;

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreference(Context context) {
        super(context);
    }

    public void setColor(int color) {
        mColor = color;
        // Without this the shown swatch keeps the old colour until the row is bound again for
        // another reason.
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup frame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (frame == null) return;

        // Converts 32 dp to pixels for the screen density, for example 64 px at density 2.0, which
        // gives a 4 px outline; the max keeps the outline at least 1 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWATCH_DP,
                getContext().getResources().getDisplayMetrics());
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(mColor);
        swatch.setStroke(Math.max(1, size / 16), Color.GRAY);

        View view = new View(getContext());
        view.setBackground(swatch);
        // A recycled holder may already carry a swatch from an earlier bind, so clearing keeps
        // exactly one.
        frame.removeAllViews();
        frame.addView(view, new ViewGroup.LayoutParams(size, size));
        frame.setVisibility(View.VISIBLE);
    }
}
