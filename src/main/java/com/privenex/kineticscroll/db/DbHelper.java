package com.privenex.kineticscroll.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the "swipescroll" database and creates or upgrades the TargetApp table through
 * TargetAppDB.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static String TAG = DbHelper.class.getSimpleName();
    private static DbHelper sInstance;

    // Database data
    public static final String DATABASE_NAME = "swipescroll";
    public static final int DATABASE_VERSION = 2;

    private Context mContext;

    /**
     * Lazily creates one helper under the class lock. Later calls ignore their context argument
     * and return the first instance.
     */
    public static synchronized DbHelper i(Context context){
        if(sInstance == null)
            sInstance = new DbHelper(context);
        return sInstance;
    }

    private DbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        //Create tables
        db.execSQL(TargetAppDB.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int
            newVersion) {
        // Same-version or lower-version calls leave the schema untouched.
        if(newVersion <= oldVersion)
            return;
        TargetAppDB.onUpgrade(db, oldVersion, newVersion);
    }
}
