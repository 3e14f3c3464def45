package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed access to the SharedPreferences file a subclass names. Every put is written at once and
 * reported to the PrefsListeners with its key (on the putting thread). Keys registered with
 * setPrefType can be exchanged with a preference screen's file (importPref, exportPrefs).
 */
public abstract class BasePrefsHelper {

    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_STRING = 3;

    /**
     * Told the key of every value put through this helper.
     */
    public static abstract class PrefsListener {
        public abstract void onPrefChanged(String key);
    }

    protected Context mContext;
    private final Map<String, Integer> mPrefTypes = new HashMap<>();
    private final List<PrefsListener> mListeners = new CopyOnWriteArrayList<>();

    public BasePrefsHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected abstract String getSharedPreferencesName();

    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    public void setPrefType(String key, int type) {
        mPrefTypes.put(key, type);
    }

    public void addPrefsListener(PrefsListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    // ---- reads

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    /**
     * A flag kept per id under the key (stored as "key_id").
     */
    public boolean getBoolean(String id, String key, boolean defValue) {
        return getBoolean(key + "_" + id, defValue);
    }

    // ---- writes

    public void put(String key, boolean value) {
        write(key, value);
    }

    public void put(String key, int value) {
        write(key, value);
    }

    public void put(String key, String value) {
        write(key, value);
    }

    public void put(String id, String key, boolean value) {
        write(key + "_" + id, value);
    }

    public void putBoolean(String key, boolean value) {
        write(key, value);
    }

    public void putInt(String key, int value) {
        write(key, value);
    }

    public void putString(String key, String value) {
        write(key, value);
    }

    private void write(String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        onPut(key, editor);
    }

    /**
     * Saves the edit and tells the listeners.
     */
    protected void onPut(String key, SharedPreferences.Editor editor) {
        editor.apply();
        notifyPrefChanged(key);
    }

    protected void notifyPrefChanged(String key) {
        for (PrefsListener listener : mListeners) {
            listener.onPrefChanged(key);
        }
    }

    // ---- preference screens

    /**
     * Copies one registered key from a preference screen's file into this helper (a put, so
     * listeners hear of it). The value is converted to the registered type, so a ListPreference's
     * string can feed an int key. Unregistered or absent keys are skipped.
     */
    public void importPref(String key, SharedPreferences from) {
        Integer type = mPrefTypes.get(key);
        Object value = from.getAll().get(key);
        if (type == null || value == null) return;
        write(key, convert(value, type));
    }

    /**
     * Writes every registered key this helper holds into the given file, in the registered type.
     */
    public void exportPrefs(SharedPreferences to) {
        Map<String, ?> all = getSharedPreferences().getAll();
        SharedPreferences.Editor editor = to.edit();
        for (Map.Entry<String, Integer> entry : mPrefTypes.entrySet()) {
            Object value = all.get(entry.getKey());
            if (value == null) continue;
            value = convert(value, entry.getValue());
            if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else editor.putString(entry.getKey(), (String) value);
        }
        editor.commit();
    }

    private static Object convert(Object value, int type) {
        switch (type) {
            case TYPE_BOOLEAN:
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case TYPE_INT:
                return value instanceof Number ? ((Number) value).intValue() : LangHelper.toInt(value.toString());
            default:
                return value.toString();
        }
    }

    /**
     * Shows the stored value of the key as the preference's summary: a ListPreference shows the
     * entry matching the value, other preferences the value itself. A null preference (not on
     * the screen) or an unset key is skipped.
     */
    public void updatePreferenceSummary(Context context, Preference pref, String key) {
        if (pref == null) return;
        Object value = getSharedPreferences().getAll().get(key);
        if (value == null) return;
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            int index = listPref.findIndexOfValue(value.toString());
            if (index >= 0) listPref.setSummary(listPref.getEntries()[index]);
        } else {
            pref.setSummary(value.toString());
        }
    }
}
