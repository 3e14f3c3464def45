/*
 * Builds a grid of round swatches from PALETTE inside an AlertDialog that has only a cancel
 * button. Each swatch's click listener captures its own colour, reports it together with getTag(),
 * so one listener can serve several pickers told apart by their fragment tags, and then dismisses
 * the dialog. The default colour has to be set before the dialog is created, because it is read
 * only in onCreateDialog; the listener is read at tap time.
 */
package com.privenex.kineticscroll.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridLayout;

import com.privenex.kineticscroll.R;
import com.privenex.taflib.helpers.DisplayHelper;

/**
 * A palette of colour swatches. A tap returns the colour, with this dialog's tag, to the
 * OnColorSelectedListener and closes the dialog. The default colour is ringed.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(String tag, int color);
    }

    /**
     * 16 colours in 4 columns give 4 rows.
     */
    static final int COLUMNS = 4;
    static final int[] PALETTE = {
            0xFF0071C6, 0xFF2196F3, 0xFF00BCD4, 0xFF009688,
            0xFF4CAF50, 0xFF8BC34A, 0xFFFFC107, 0xFFFF6F00,
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
            0xFF795548, 0xFF607D8B, 0xFF9E9E9E, 0xFF000000,
    };

    private OnColorSelectedListener mListener;
    /**
     * Compared with each palette value as an exact int, alpha included; a colour that is not in
     * PALETTE rings no swatch.
     */
    private int mDefaultColor;

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 48 dp swatches with 8 dp margins; the default ring is margin / 2 wide, about 4 dp.
        int size = DisplayHelper.dpToPx(getActivity(), 48);
        int margin = DisplayHelper.dpToPx(getActivity(), 8);

        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(COLUMNS);
        grid.setPadding(margin * 2, margin * 2, margin * 2, 0);
        for (final int color : PALETTE) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            if (color == mDefaultColor) swatch.setStroke(margin / 2, Color.GRAY);

            View view = new View(getActivity());
            view.setBackground(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the tap still closes the dialog.
                    if (mListener != null) mListener.onColorSelected(getTag(), color);
                    dismiss();
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(view, lp);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.uiColorPicker_title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
