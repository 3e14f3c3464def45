package com.privenex.kineticscroll.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.kineticscroll.App;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.tafscroll.eventor.Eventor;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the TargetApp table through App.getDbHelper(). Every public operation is
 * synchronized on this class, so calls from different threads in the process run one at a time.
 */
public class TargetAppDB {
    public static String TAG = TargetAppDB.class.getSimpleName();

    public static final String TABLE_NAME = "TargetApp";

    private static final String COL_ID = "id";
    private static final String COL_PACKAGE = "package";
    private static final String COL_ENABLED = "enabled";
    private static final String COL_EXCLUDED = "excluded";
    private static final String COL_LIST_TYPE = "listType";
    private static final String COL_USE_CUSTOM_SETTINGS = "useCustomSettings";

    private static final String COL_SPEED_MODE = "speedMode";
    private static final String COL_SCROLL_ORIENTATION = "scrollOrientation";
    private static final String COL_SCROLL_SPEED = "scrollSpeed";
    private static final String COL_PAGING_MODE = "pagingMode";
    private static final String COL_PAGING_DELAY = "pagingDelay";
    private static final String COL_SCROLL_TYPE = "scrollType";
    private static final String COL_INFINITE_PAGING = "infinitePaging";
    private static final String COL_SCROLL_TIMEOUT = "scrollTimeout";

    private SQLiteDatabase mDB;
    private Context mContext;

    public void setContext(Context context){
        mContext = context;
    }

    private static class Loader {
        private static final TargetAppDB INSTANCE = new TargetAppDB();
    }

    /**
     * Returns the single holder-created instance. Each call replaces its stored context with the
     * one passed in.
     */
    public static TargetAppDB i(Context context) {
        TargetAppDB db = Loader.INSTANCE;

        db.setContext(context);
        return db;
    }

    public static String getTableName(){
        return TABLE_NAME;
    }

    /**
     * Lists every column in the same order as the create query.
     */
    public static String [] getColumns(){
        final String[] allColumns = { COL_ID,
                COL_PACKAGE,
                COL_ENABLED,
                COL_EXCLUDED,
                COL_LIST_TYPE,
                COL_USE_CUSTOM_SETTINGS,
                COL_SPEED_MODE,
                COL_SCROLL_ORIENTATION,
                COL_SCROLL_SPEED,
                COL_PAGING_MODE,
                TargetAppDB.COL_PAGING_DELAY,
                TargetAppDB.COL_SCROLL_TYPE,
                TargetAppDB.COL_INFINITE_PAGING,
                TargetAppDB.COL_SCROLL_TIMEOUT,  };
        return allColumns;
    }

    
    /**
     * Builds the current (version 2) layout, scrollTimeout included, so a fresh database never
     * goes through onUpgrade.
     */
    public static String getCreateQuery(){
        StringBuffer createQueryString = new StringBuffer();

        createQueryString.append("CREATE TABLE ");
        createQueryString.append(TABLE_NAME);
        createQueryString.append("(");

        createQueryString.append(COL_ID);
        createQueryString.append(" INTEGER PRIMARY KEY,");

        createQueryString.append(COL_PACKAGE);
        createQueryString.append(" TEXT,");

        createQueryString.append(COL_ENABLED);
        createQueryString.append(" INTEGER,");

        createQueryString.append(COL_EXCLUDED);
        createQueryString.append(" INTEGER,");

        createQueryString.append(COL_LIST_TYPE);
        createQueryString.append(" INTEGER,");

        createQueryString.append(COL_USE_CUSTOM_SETTINGS);
        createQueryString.append(" INTEGER,");

        createQueryString.append(COL_SPEED_MODE);
        createQueryString.append(" TEXT,");

        createQueryString.append(COL_SCROLL_ORIENTATION);
        createQueryString.append(" TEXT,");

        createQueryString.append(COL_SCROLL_SPEED);
        createQueryString.append(" INTEGER,");

        createQueryString.append(COL_PAGING_MODE);
        createQueryString.append(" TEXT,");

        createQueryString.append(COL_PAGING_DELAY);
        createQueryString.append(" INTEGER,");

        createQueryString.append(COL_SCROLL_TYPE);
        createQueryString.append(" TEXT,");

        // Declared TEXT although an int is written. SQLite stores it as text, and Cursor.getInt
        // converts it back when read.
        createQueryString.append(COL_INFINITE_PAGING);
        createQueryString.append(" TEXT,");

        createQueryString.append(COL_SCROLL_TIMEOUT);
        createQueryString.append(" INTEGER");


        createQueryString.append(")");

        return createQueryString.toString();
    }

    /**
     * Steps a version 1 table up by adding scrollTimeout with default '0', so existing rows read a
     * timeout of 0. Upgraded tables declare this column TEXT, and readCursor's getInt converts the
     * stored text back to a number. The string holds one statement, so a further version step
     * would overwrite it unless executed on its own.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        String upgradeQueries = "";

        if(oldVersion < 2) {
            upgradeQueries = "ALTER TABLE TargetApp ADD COLUMN scrollTimeout TEXT DEFAULT '0'";
        }


        // Nothing runs when the stored version is already 2 or higher.
        if(!upgradeQueries.isEmpty())
            db.execSQL(upgradeQueries);
    }


    /**
     * SQLiteDatabase.insert returns -1 on failure, so the entity then gets id -1. Any thrown
     * exception is only logged, and the entity keeps its previous id.
     */
    public synchronized static void add(TargetAppEntity entity) {
        try {
            SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
            // The long row id is narrowed to int.
            int id = (int) db.insert(TABLE_NAME, null, TargetAppDB.getContentValues(entity));
            entity.setId(id);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public synchronized static TargetAppEntity getOne(int id) {
        String selection = COL_ID + "=?";
        String[] selectionArgs = new String[]{id+""};

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        TargetAppEntity entity = null;
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            entity = new TargetAppEntity();
            TargetAppDB.readCursor(cursor, entity);
        }
        cursor.close();
        return entity;
    }
    /**
     * package is not declared unique. If several rows share it, the first row the query yields is
     * returned.
     */
    public synchronized static TargetAppEntity getOneByPackage(String packageName) {
        return getOne(COL_PACKAGE, packageName);
    }

    /**
     * column is concatenated into the SQL and must name a column of this table. Only value is
     * bound as an argument. Returns null when nothing matches.
     */
    public synchronized static TargetAppEntity getOne(String column, String value) {
        String selection = column + "=?";
        String[] selectionArgs = new String[]{value};

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        TargetAppEntity entity = null;
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            entity = new TargetAppEntity();
            TargetAppDB.readCursor(cursor, entity);
        }
        cursor.close();
        return entity;
    }


    /**
     * Arguments are bound as strings. The INTEGER affinity of enabled makes the text form of
     * boolToInt(true) compare equal to the stored number.
     */
    public synchronized static List<TargetAppEntity> getEnabledApps() {
        String selection = COL_ENABLED + "=?";
        String[] selectionArgs = new String[]{LangHelper.boolToInt(true)+""};
        List<TargetAppEntity>targetApps = new ArrayList<TargetAppEntity>();

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity targetApp = new TargetAppEntity();
                TargetAppDB.readCursor(cursor, targetApp);
                targetApps.add(targetApp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return targetApps;
    }

    /**
     * Rows whose enabled is NULL match neither this query nor getEnabledApps.
     */
    public synchronized static List<TargetAppEntity> getDisabledApps() {
        String selection = COL_ENABLED + "=?";
        String[] selectionArgs = new String[]{LangHelper.boolToInt(false)+""};
        List<TargetAppEntity>targetApps = new ArrayList<TargetAppEntity>();

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity targetApp = new TargetAppEntity();
                TargetAppDB.readCursor(cursor, targetApp);
                targetApps.add(targetApp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return targetApps;
    }

    /**
     * Same matching rule as getEnabledApps, applied to excluded.
     */
    public synchronized static List<TargetAppEntity> getExcludedApps() {
        String selection = COL_EXCLUDED + "=?";
        String[] selectionArgs = new String[]{LangHelper.boolToInt(true)+""};
        List<TargetAppEntity>targetApps = new ArrayList<TargetAppEntity>();

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity targetApp = new TargetAppEntity();
                TargetAppDB.readCursor(cursor, targetApp);
                targetApps.add(targetApp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return targetApps;
    }

    public synchronized static List<TargetAppEntity> getIncludedApps() {
        String selection = COL_EXCLUDED + "=?";
        String[] selectionArgs = new String[]{LangHelper.boolToInt(false)+""};
        List<TargetAppEntity>targetApps = new ArrayList<TargetAppEntity>();

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity targetApp = new TargetAppEntity();
                TargetAppDB.readCursor(cursor, targetApp);
                targetApps.add(targetApp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return targetApps;
    }

    /**
     * listType is LIST_TYPE_ACTIVATION (0) or LIST_TYPE_EXCEPTION (1) in TargetAppEntity.
     */
    public synchronized static List<TargetAppEntity> getByListType(int listType) {
        String selection = COL_LIST_TYPE + "=?";
        String[] selectionArgs = new String[]{listType+""};
        List<TargetAppEntity>targetApps = new ArrayList<TargetAppEntity>();

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity targetApp = new TargetAppEntity();
                TargetAppDB.readCursor(cursor, targetApp);
                targetApps.add(targetApp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return targetApps;
    }

    /**
     * An empty table yields an empty list, never null.
     */
    public synchronized static List<TargetAppEntity> getAll() {
        List<TargetAppEntity>targetApps = new ArrayList<TargetAppEntity>();

        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity targetApp = new TargetAppEntity();
                TargetAppDB.readCursor(cursor, targetApp);
                targetApps.add(targetApp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return targetApps;
    }

    /**
     * Counts by loading every row into a cursor and returning the cursor's size.
     */
    public synchronized static int getCount() {

        int result;
        String sql = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
         Cursor cursor = db.rawQuery(sql, null);
        result =  cursor.getCount();
        cursor.close();
        return  result;
    }

    /**
     * Matches on id only. An entity that was never added still has id 0, which auto-assigned row
     * ids do not take, so nothing is updated. Exceptions are logged and swallowed.
     */
    public synchronized static void update(TargetAppEntity entity) {
        try {
            SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
            db.update(TABLE_NAME, TargetAppDB.getContentValues(entity),
                    COL_ID + " = ?",
                    new String[] { String.valueOf(entity.getId()) });
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Deletes by id alone. The entity's package and list type are not consulted.
     */
    public synchronized static void delete(TargetAppEntity entity) {
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();

        db.delete(TABLE_NAME, COL_ID + " = ?",
                new String[] { String.valueOf(entity.getId()) });
    }

    public synchronized static void delete(int id) {
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();

        db.delete(TABLE_NAME, COL_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Removes every row and keeps the table.
     */
    public synchronized static void deleteAll() {
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();

        db.delete(TABLE_NAME, null, null);
    }


    /**
     * True for a package in either list, whatever its list type.
     */
    public synchronized static boolean exists(String packageName) {

        return TargetAppDB.colExists(TargetAppDB.COL_PACKAGE, packageName);
    }


    public synchronized static boolean colExists(String column, String value) {
        String selection = column + "=?";
        String[] selectionArgs = new String[]{value};


        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }


    /**
     * A package may have rows in both lists, so this checks one list type only.
     */
    public synchronized static boolean exists(int listType, String packageName) {
        String selection = COL_LIST_TYPE + "=? and "+COL_PACKAGE+"=?";
        String[] selectionArgs = new String[]{listType+"", packageName};

        boolean exists = false;
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        exists = (cursor.getCount() > 0);

        cursor.close();
        return exists;
    }


    /**
     * Columns are found by name, so this works for both the "*" raw query and the null projection,
     * whatever the column order.
     */
    private static void readCursor(Cursor cursor, TargetAppEntity entity) {
        entity.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        entity.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));
        entity.setEnabled(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_ENABLED))));
        entity.setExcluded(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_EXCLUDED))));
        entity.setListType(cursor.getInt(cursor.getColumnIndex(COL_LIST_TYPE)));
        entity.setSpeedMode(cursor.getString(cursor.getColumnIndex(COL_SPEED_MODE)));
        entity.setScrollOrientation(cursor.getString(cursor.getColumnIndex(COL_SCROLL_ORIENTATION)));
        // pagingMode is stored as the decimal text of PagingMode.getValue(). It is read back as an
        // int and then parsed.
        entity.setPagingMode(Eventor.PagingMode.parse(LangHelper.toInt(cursor.getString(cursor.getColumnIndex(COL_PAGING_MODE)))));
        entity.setScrollType(cursor.getString(cursor.getColumnIndex(COL_SCROLL_TYPE)));


        entity.setUseCustomSettings(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_USE_CUSTOM_SETTINGS))));

        entity.setScrollSpeed(cursor.getInt(cursor.getColumnIndex(COL_SCROLL_SPEED)));
        entity.setPagingDelay(cursor.getInt(cursor.getColumnIndex(COL_PAGING_DELAY)));
        entity.setInfinitePaging(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_INFINITE_PAGING))));
        entity.setScrollTimeout(cursor.getInt(cursor.getColumnIndex(COL_SCROLL_TIMEOUT)));
    }

    /**
     * id is left out, so insert lets SQLite assign it and update never changes the key.
     */
    private static ContentValues getContentValues(TargetAppEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, entity.getPackage());
        values.put(COL_ENABLED, LangHelper.boolToInt(entity.getEnabled()));
        values.put(COL_EXCLUDED, LangHelper.boolToInt(entity.getExcluded()));

        values.put(COL_LIST_TYPE, entity.getListType());

        values.put(COL_SPEED_MODE, entity.getSpeedMode());
        values.put(COL_SCROLL_ORIENTATION, entity.getScrollOrientation());
        // getPagingMode() must be non-null here.
        values.put(COL_PAGING_MODE, entity.getPagingMode().getValue()+"");
        values.put(COL_SCROLL_TYPE, entity.getScrollType());
        values.put(COL_USE_CUSTOM_SETTINGS, LangHelper.boolToInt(entity.getUseCustomSettings()));

        values.put(COL_SCROLL_SPEED, entity.getScrollSpeed());
        values.put(COL_PAGING_DELAY, entity.getPagingDelay());
        values.put(COL_INFINITE_PAGING, LangHelper.boolToInt(entity.getInfinitePaging()));
        values.put(COL_SCROLL_TIMEOUT, entity.getScrollTimeout());
        return values;
    }


}
