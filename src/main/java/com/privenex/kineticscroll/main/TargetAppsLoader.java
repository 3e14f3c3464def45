package com.privenex.kineticscroll.main;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.model.TargetAppEntry;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every target app of the database, with its label, off the UI thread. The last result is
 * kept and delivered again when the loader restarts.
 */
public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {
    public static String TAG = TargetAppsLoader.class.getSimpleName();

    private List<TargetAppEntry> mData;

    public TargetAppsLoader(Context context) {
        // The application context, so the loader does not hold the activity.
        super(context.getApplicationContext());
    }

    @Override
    public List<TargetAppEntry> loadInBackground() {
        List<TargetAppEntry> entries = new ArrayList<>();
        for (TargetAppEntity entity : TargetAppDB.getAll()) {
            entries.add(new TargetAppEntry(getContext(), entity));
        }
        LogHelper.log(TAG, "loaded " + entries.size());
        return entries;
    }

    @Override
    public void deliverResult(List<TargetAppEntry> data) {
        if (isReset()) return;
        mData = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) deliverResult(mData);
        if (takeContentChanged() || mData == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
    }
}
