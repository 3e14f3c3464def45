/*
 * Keeps the app's settings and one-time flags as typed key-value entries in the preferences file
 * named by getSharedPreferencesName, reading and writing through the base helper's getters and
 * put. The constructor registers every key's storage type with setPrefType, loadDefaultPrefs
 * writes a starting set of values, and each getter falls back to its own default when a key has no
 * stored value. Finger counts and paging mode are stored as decimal text and positions as point
 * strings, so accessors convert on the way in and out. The scroll start position also passes
 * through DisplayHelper's native-coordinate conversion, and one shared instance comes from i().
 */
package com.privenex.kineticscroll.prefs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.widget.Widget;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Point2;
import com.privenex.taflib.types.Size;
import com.privenex.tafscroll.eventor.Eventor;

import java.util.Arrays;

public class SettingsHelper extends BasePrefsHelperMultiProcess {
    /**
     * Tag passed to LogHelper by loadDefaultPrefs and the paging-mode accessors.
     */
    public static String TAG = SettingsHelper.class.getSimpleName();

    /**
     * File name the base class works on, returned by getSharedPreferencesName.
     */
    static public String SHARED_PREFERENCES_NAME = "prefs";

    /**
     * Each value here is the stored entry name, so renaming one leaves data saved under the old
     * name unread.
     */
    static public String KEY_PREF_FIRST_TIME = "prefFirstTime2";
    static public String KEY_PREF_APP_UPGRADED = "prefAppUpgraded";
    static public String KEY_PREF_UI_FIRST_TIME = "prefUiFirstTime";
    static public String KEY_PREF_VERSION_CODE = "prefVersionCode";
    static public String KEY_PREF_ACTION_CONSUMED = "prefActionConsumed";

    public static String KEY_PREF_FIRST_TIME_START_SERVER = "prefFirstTimeStartServer";
    public static String KEY_PREF_OVERLAY_PERMISSION_REQUESTED = "prefOverlayPermissionRequested";
    public static String KEY_PREF_INITIAL_APPS_ADDED = "prefInitialAppsAdded";
    /**
     * These four keys point at entries with speed-style names; each is registered as an int and
     * read back with 0 when absent.
     */
    public static String KEY_PREF_UPGRADED_1 = "prefVerticalSpeed";
    public static String KEY_PREF_UPGRADED_2 = "prefHorizontalSpeed";
    public static String KEY_PREF_UPGRADED_3 = "prefSpeed";
    public static String KEY_PREF_UPGRADED_4 = "prefAcceleration";
    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_AUTOSTART_SERVER_ONBOOT = "prefAutostartServerOnBoot";

    public static String KEY_PREF_THEME = "prefTheme";

    // settings
    public static String KEY_PREF_SCROLL_SPEED = "prefScrollSpeed";
    public static String KEY_PREF_REVERSE_SCROLL_DIRECTION = "prefInvertDirection";
    public static String KEY_PREF_SCROLL_TIMEOUT = "prefScrollTimeout";
    public static String KEY_PREF_SCROLLABLE_AREA = "prefScrollableArea";
    public static String KEY_PREF_PAGING_MODE = "prefPagingMode";
    public static String KEY_PREF_PAGING_DELAY = "prefPagingDelay";
    public static String KEY_PREF_SCROLL_START_POS = "prefScrollStartPos";
    public static String KEY_PREF_INFINITE_PAGING = "prefInfinitePaging";
    public static String KEY_PREF_WIDGET_POS = "prefWidgetPos";
    public static String KEY_PREF_WIDGET_TRANSPARENCY = "prefWidgetTransparency";
    public static String KEY_PREF_PINNED_WIDGET_TRANSPARENCY = "prefPinnedWidgetTransparency";
    public static String KEY_PREF_WIDGET_BACKGROUND_COLOR = "prefWidgetBackgroundColor";
    public static String KEY_PREF_WIDGET_ICON_COLOR = "prefWidgetIconColor";
    public static String KEY_PREF_WIDGET_SELECTION_COLOR = "prefWidgetSelectionColor";

    public static String KEY_PREF_WIDGET_BORDER_COLOR = "prefWidgetBorderColor";

    public static String KEY_PREF_WIDGET_ORIENTATION = "prefWidgetOrientation";
    public static String KEY_PREF_HOME_DEACTIVATION = "prefHomeDeactivation";
    public static String KEY_PREF_USE_ROOT = "prefUseRoot";
    public static String KEY_PREF_SCROLL_ORIENTATION = "prefScrollOrientation";
    public static String KEY_PREF_SCROLL_TYPE = "prefScrollType";
    public static String KEY_PREF_SCROLL_FINGER_COUNT = "prefScrollFingerCount";
    public static String KEY_PREF_LEAPING_FINGER_COUNT = "prefLeapingFingerCount";
    public static String KEY_PREF_SPEED_MODE = "prefSpeedMode";

    public static String KEY_PREF_SHOW_WIDGET = "prefShowWidget";
    public static String KEY_PREF_KEYBOARD_DEACTIVATION = "prefKeyboardDeactivation";

    /**
     * Created on the first i() call and reused after that.
     */
    private static SettingsHelper sInstance = null;

    /**
     * Synchronized so that two threads making the first call together still create only one
     * instance; the context of that first call is kept, and later contexts are ignored.
     */
    public static synchronized SettingsHelper i(Context context)
    {
        if(sInstance == null)
            sInstance = new SettingsHelper(context);

        return sInstance;
    }

    /**
     * Public, so callers may also build separate instances besides the one from i().
     */
    public SettingsHelper(Context context)
    {
        super(context);

        // Every key that an accessor reads or writes is given its type here, before any get or put
        // on it.
        setPrefType(KEY_PREF_FIRST_TIME, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_APP_UPGRADED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_UI_FIRST_TIME, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_VERSION_CODE  , TYPE_INT);
        setPrefType(KEY_PREF_ACTION_CONSUMED, TYPE_BOOLEAN);

        setPrefType(KEY_PREF_LANGUAGE  , TYPE_STRING);
        setPrefType(KEY_PREF_AUTOSTART_SERVER_ONBOOT , TYPE_BOOLEAN);
        setPrefType(KEY_PREF_THEME, TYPE_STRING);
        setPrefType(KEY_PREF_FIRST_TIME_START_SERVER  , TYPE_BOOLEAN);
        setPrefType(KEY_PREF_OVERLAY_PERMISSION_REQUESTED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_INITIAL_APPS_ADDED , TYPE_BOOLEAN);

        setPrefType(KEY_PREF_UPGRADED_1, TYPE_INT);
        setPrefType(KEY_PREF_UPGRADED_2, TYPE_INT);

        setPrefType(KEY_PREF_UPGRADED_3, TYPE_INT);

        setPrefType(KEY_PREF_UPGRADED_4, TYPE_INT);

        setPrefType(KEY_PREF_SCROLL_SPEED, TYPE_INT);
        setPrefType(KEY_PREF_REVERSE_SCROLL_DIRECTION, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SCROLL_TIMEOUT, TYPE_INT);

        // Paging mode, start position, finger counts and speed mode are strings even where the
        // accessors expose ints or enums, so those accessors convert between text and values.
        setPrefType(KEY_PREF_PAGING_MODE, TYPE_STRING);
        setPrefType(KEY_PREF_PAGING_DELAY, TYPE_INT);
        setPrefType(KEY_PREF_SCROLL_START_POS, TYPE_STRING);
        setPrefType(KEY_PREF_INFINITE_PAGING, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_WIDGET_POS, TYPE_STRING);
        setPrefType(KEY_PREF_WIDGET_TRANSPARENCY, TYPE_INT);
        setPrefType(KEY_PREF_PINNED_WIDGET_TRANSPARENCY, TYPE_INT);
        setPrefType(KEY_PREF_WIDGET_BACKGROUND_COLOR, TYPE_INT);
        setPrefType(KEY_PREF_WIDGET_ICON_COLOR, TYPE_INT);
        setPrefType(KEY_PREF_WIDGET_SELECTION_COLOR, TYPE_INT);
        setPrefType(KEY_PREF_WIDGET_BORDER_COLOR, TYPE_INT);
        setPrefType(KEY_PREF_WIDGET_ORIENTATION, TYPE_INT);
        setPrefType(KEY_PREF_HOME_DEACTIVATION, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_USE_ROOT, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SHOW_WIDGET, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SCROLL_ORIENTATION, TYPE_STRING);
        setPrefType(KEY_PREF_SCROLL_TYPE, TYPE_STRING);
        setPrefType(KEY_PREF_SCROLL_FINGER_COUNT, TYPE_STRING);
        setPrefType(KEY_PREF_LEAPING_FINGER_COUNT, TYPE_STRING);
        setPrefType(KEY_PREF_SPEED_MODE, TYPE_STRING);
        setPrefType(KEY_PREF_KEYBOARD_DEACTIVATION, TYPE_BOOLEAN);
    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Overwrites stored settings with starting values and marks the first run as done. Keys it
     * does not touch, such as home and keyboard deactivation, the border, icon and selection
     * colours, and the upgrade values, keep what was stored or fall back to their getter defaults.
     */
    public   void loadDefaultPrefs()
    {
        LogHelper.log(TAG, "loadDefaultPrefs");
        // Screen size is read once here and used for both default positions.
        Size size = DisplayHelper.getScreenSize(mContext);

        setFirstTime(false);
        // Records the running build's version code, which getVersionCode returns after this
        // instead of 0.
        setVersionCode(AppHelper.getVersionCode(mContext));
        // Uses the supported-language check rather than the raw system language.
        setLanguage(getDefaultLanguage());

        setTheme(ThemeValues.LIGHT);

        setAutostartServerOnBoot(false);

        setPagingDelay(DefaultPrefs.PAGING_DELAY);
        setPagingMode(DefaultPrefs.PAGING_MODE);

        setReverseScrollDirection(false);
        setScrollSpeed(DefaultPrefs.SCROLL_SPEED);


        setInfinitePaging(false);
        setScrollTimeout(DefaultPrefs.SCROLL_TIMEOUT);
        setWidgetTransparency(DefaultPrefs.WIDGET_TRANSPARENCY);
        setPinnedWidgetTransparency(DefaultPrefs.PINNED_WIDGET_TRANSPARENCY);
        // Widget starts two thirds across and halfway down; on a 1080x1920 screen this is (720,
        // 960), stored without coordinate conversion.
        setWidgetPos(new Point(size.width*2/3, size.height/2));

        setWidgetBackgroundColor(DefaultPrefs.WIDGET_BACKGROUND_COLOR);
        setWidgetOrientation(DefaultPrefs.WIDGET_ORIENTATION);
        // Scroll gestures start at the screen centre, (540, 960) on a 1080x1920 screen;
        // setScrollStartPos converts it to native coordinates before saving.
        setScrollStartPos(new Point(size.width/2, size.height/2));

        setScrollOrientation(DefaultPrefs.SCROLL_ORIENTATION);
        setScrollType(DefaultPrefs.SCROLL_TYPE);
        setScrollFingerCount(DefaultPrefs.SCROLL_FINGER_COUNT);
        setLeapingFingerCount(DefaultPrefs.LEAPING_FINGER_COUNT);
        setUseRoot(DefaultPrefs.USE_ROOT);
        setSpeedMode(SpeedModeValues.CONSTANT);
        setShowWidget(DefaultPrefs.SHOW_WIDGET);

    }

    /**
     * Returns the system language when it appears in the prefLanguageValues array, otherwise "en";
     * for example, a language missing from that array gives "en".
     */
    public String getDefaultLanguage(){
        String language = AppHelper.getLanguage();
        // fall back to English when the system language isn't supported
        if(! Arrays.asList(mContext.getResources().getStringArray(R.array.prefLanguageValues)).contains(language)){
                language = "en";
        }
        return language;
    }

    public boolean getKeyboardDeactivation()
    {
        return getBoolean(KEY_PREF_KEYBOARD_DEACTIVATION, false);
    }

    public  void setKeyboardDeactivation(boolean deactivate)
    {
        put(KEY_PREF_KEYBOARD_DEACTIVATION, deactivate);
    }


    public  String getSpeedMode()
    {
        // Falls back to the constant mode when nothing is stored; values are the strings in
        // SpeedModeValues.
        return getString(KEY_PREF_SPEED_MODE, SpeedModeValues.CONSTANT);
    }

    public  void setSpeedMode(String mode)
    {
        put(KEY_PREF_SPEED_MODE, mode);
    }

    public  String getScrollOrientation()
    {
        return getString(KEY_PREF_SCROLL_ORIENTATION, DefaultPrefs.SCROLL_ORIENTATION);
    }

    public  void setScrollOrientation(String mode)
    {
        put(KEY_PREF_SCROLL_ORIENTATION, mode);
    }

    public  String getScrollType()
    {
        return getString(KEY_PREF_SCROLL_TYPE, DefaultPrefs.SCROLL_TYPE);
    }

    public  void setScrollType(String mode)
    {
        put(KEY_PREF_SCROLL_TYPE, mode);
    }

    public  int getLeapingFingerCount()
    {
        // Stored as text and parsed with LangHelper.toInt, so an absent entry yields 3.
        return LangHelper.toInt(getString(KEY_PREF_LEAPING_FINGER_COUNT, "3"));
    }

    public  void setLeapingFingerCount(int count)
    {
        // Written as decimal text, so 3 becomes "3", matching the string type registered for this
        // key.
        put(KEY_PREF_LEAPING_FINGER_COUNT, ""+ count);
    }


    public  int getScrollFingerCount()
    {
        // Same text storage as the leaping count; an absent entry yields 2.
        return LangHelper.toInt(getString(KEY_PREF_SCROLL_FINGER_COUNT, "2"));
    }

    public  void setScrollFingerCount(int count)
    {
        put(KEY_PREF_SCROLL_FINGER_COUNT, ""+ count);
    }


    public  boolean getShowWidget()
    {
        return getBoolean(KEY_PREF_SHOW_WIDGET, DefaultPrefs.SHOW_WIDGET);
    }

    public  void setShowWidget(boolean show)
    {
        put(KEY_PREF_SHOW_WIDGET, show);
    }


    public  boolean getUseRoot()
    {
        return getBoolean(KEY_PREF_USE_ROOT, DefaultPrefs.USE_ROOT);
    }

    public  void setUseRoot(boolean useRoot)
    {
        put(KEY_PREF_USE_ROOT, useRoot);
    }





    /**
     * Returns the saved start position in the coordinates the caller uses, undoing the native
     * conversion applied by setScrollStartPos.
     */
    public Point getScrollStartPos()
    {
        Size size = DisplayHelper.getScreenSize(mContext);

        // Default text is the screen centre formatted by android.graphics.Point, used when nothing
        // has been saved.
        String defaultPosStr = new  Point(size.width/2, size.height/2).toString();
        String savedPosStr = getString(KEY_PREF_SCROLL_START_POS, defaultPosStr);
        Point2 point = Point2.fromString(savedPosStr);

        // When Point2.fromString returns null for the saved or default text, the screen centre is
        // used instead, so a point always comes back.
        if(point==null)
            point = new Point2(size.width/2, size.height/2);

        return DisplayHelper.fromNativePos(mContext, new Point(point.x,point.y));
    }

    public void setScrollStartPos(Point pos)
    {
        // Converted to native coordinates before storing, so get and set round-trip through
        // DisplayHelper.
        pos = DisplayHelper.toNativePos(mContext, pos);
        String posStr = new Point2(pos).toString();
        put(KEY_PREF_SCROLL_START_POS, posStr);
    }


    public  boolean getHomeDeactivation()
    {
        // Defaults to true, unlike keyboard deactivation, which defaults to false.
        return getBoolean(KEY_PREF_HOME_DEACTIVATION, true);
    }

    public  void  setHomeDeactivation(boolean deactivated)
    {
        put(KEY_PREF_HOME_DEACTIVATION, deactivated);
    }


    public Widget.WidgetOrientation getWidgetOrientation()
    {
        // Stored as the orientation's int value and turned back into the enum by
        // WidgetOrientation.parse.
        return Widget.WidgetOrientation.parse(getInt(KEY_PREF_WIDGET_ORIENTATION,
                DefaultPrefs.WIDGET_ORIENTATION.getValue()));
    }

    public void setWidgetOrientation(Widget.WidgetOrientation orientation)
    {
        put(KEY_PREF_WIDGET_ORIENTATION, orientation.getValue());
    }

    public int getWidgetBorderColor()
    {
        // Falls back to Color.TRANSPARENT (0) when unset; loadDefaultPrefs does not write this
        // colour, nor the selection or icon colour.
        return getInt(KEY_PREF_WIDGET_BORDER_COLOR, Color.TRANSPARENT);
    }

    public void setWidgetBorderColor(int color)
    {
        put(KEY_PREF_WIDGET_BORDER_COLOR, color);
    }


    public int getWidgetSelectionColor()
    {
        return getInt(KEY_PREF_WIDGET_SELECTION_COLOR, Color.TRANSPARENT);
    }

    public void setWidgetSelectionColor(int color)
    {
        put(KEY_PREF_WIDGET_SELECTION_COLOR, color);
    }


    public int getPinnedWidgetTransparency()
    {
        // Int transparency for the pinned widget, separate from the normal widget's value.
        return getInt(KEY_PREF_PINNED_WIDGET_TRANSPARENCY, DefaultPrefs.PINNED_WIDGET_TRANSPARENCY);
    }

    public void setPinnedWidgetTransparency(int transparency)
    {
        put(KEY_PREF_PINNED_WIDGET_TRANSPARENCY, transparency);
    }

    public int getWidgetIconColor()
    {
        return getInt(KEY_PREF_WIDGET_ICON_COLOR, Color.TRANSPARENT);
    }

    public void setWidgetIconColor(int color)
    {
        put(KEY_PREF_WIDGET_ICON_COLOR, color);
    }


    public int getWidgetBackgroundColor()
    {
        // Unlike the other widget colours, this one gets a DefaultPrefs value in loadDefaultPrefs
        // and as its fallback.
        return getInt(KEY_PREF_WIDGET_BACKGROUND_COLOR, DefaultPrefs.WIDGET_BACKGROUND_COLOR);
    }

    public void setWidgetBackgroundColor(int color)
    {
        put(KEY_PREF_WIDGET_BACKGROUND_COLOR, color);
    }


    public int getWidgetTransparency()
    {
        return getInt(KEY_PREF_WIDGET_TRANSPARENCY, DefaultPrefs.WIDGET_TRANSPARENCY);
    }

    public void setWidgetTransparency(int transparency)
    {
        put(KEY_PREF_WIDGET_TRANSPARENCY, transparency);
    }


    /**
     * Widget position is kept in raw screen coordinates, with no native-coordinate conversion.
     */
    public Point getWidgetPos()
    {
        String defaultPosStr = new Point(DefaultPrefs.WIDGET_POS).toString();
                String savedPosStr = getString(KEY_PREF_WIDGET_POS, defaultPosStr);
        Point2 point = Point2.fromString(savedPosStr);

        // If neither the saved nor the default text parses, the widget falls back to (0, 0).
        if(point==null)
            point = new Point2(0,0);

        return new Point(point.x,point.y);
    }

    public void setWidgetPos(Point pos)
    {
        // Stored through Point2's text form, the same form getWidgetPos parses.
        String posStr = new Point2(pos).toString();
        put(KEY_PREF_WIDGET_POS, posStr);
    }




    public int getScrollTimeout()
    {
        return getInt(KEY_PREF_SCROLL_TIMEOUT, DefaultPrefs.SCROLL_TIMEOUT);
    }

    public   void setScrollTimeout(int timeout )
    {
        put(KEY_PREF_SCROLL_TIMEOUT, timeout);
    }




    /**
     * Each upgrade value reads 0 when absent; loadDefaultPrefs never writes them.
     */
    public int getUpgraded1()
    {
        return getInt(KEY_PREF_UPGRADED_1, 0);
    }

    public   void setUpgraded1(int value)
    {
        put(KEY_PREF_UPGRADED_1, value);
    }

    public int getUpgraded2()
    {
        return getInt(KEY_PREF_UPGRADED_2, 0);
    }

    public   void setUpgraded2(int value)
    {
        put(KEY_PREF_UPGRADED_2, value);
    }

    public int getUpgraded3()
    {
        return getInt(KEY_PREF_UPGRADED_3, 0);
    }

    public  void setUpgraded3(int value)
    {
        put(KEY_PREF_UPGRADED_3, value);
    }

    public int getUpgraded4()
    {
        return getInt(KEY_PREF_UPGRADED_4, 0);
    }

    public   void setUpgraded4(int value)
    {
        put(KEY_PREF_UPGRADED_4, value);
    }

    public boolean getInfinitePaging()
    {
        // Defaults to false, the same value loadDefaultPrefs writes.
        return getBoolean(KEY_PREF_INFINITE_PAGING, false);
    }

    public   void setInfinitePaging(boolean inf )
    {
        put(KEY_PREF_INFINITE_PAGING, inf);
    }


    public boolean getInitialAppsAdded()
    {
        return getBoolean(KEY_PREF_INITIAL_APPS_ADDED, false);
    }

    public   void setInitialAppsAdded(boolean value )
    {
        put(KEY_PREF_INITIAL_APPS_ADDED, value);
    }



    public int getPagingDelay()
    {
        return getInt(KEY_PREF_PAGING_DELAY, DefaultPrefs.PAGING_DELAY);
    }

    public   void setPagingDelay(int delay )
    {
        put(KEY_PREF_PAGING_DELAY, delay);
    }

    /**
     * Reads the mode's int value stored as text, parses it with LangHelper.toInt, then maps it
     * through PagingMode.parse; each read is logged.
     */
    public Eventor.PagingMode getPagingMode()
    {
        String mode = getString(KEY_PREF_PAGING_MODE,"" + DefaultPrefs.PAGING_MODE.getValue());
        LogHelper.log(TAG, "getPagingMode " + mode);
        return Eventor.PagingMode.parse(LangHelper.toInt(mode));
    }

    public   void setPagingMode(Eventor.PagingMode mode)
    {
        LogHelper.log(TAG, "setPagingMode " + mode.getValue());
        // Stored as decimal text of the mode value, so a mode with value 1 is saved as "1".
        put(KEY_PREF_PAGING_MODE, "" +  mode.getValue());
    }





    public   boolean getReverseScrollDirection(  )
    {
        // Defaults to false, the same value loadDefaultPrefs writes.
        return getBoolean(KEY_PREF_REVERSE_SCROLL_DIRECTION, false);
    }
    public   void setReverseScrollDirection( boolean inverse)
    {
        put(KEY_PREF_REVERSE_SCROLL_DIRECTION, inverse);
    }

    public   int getScrollSpeed( )
    {
        // Absent values fall back to DefaultPrefs.SCROLL_SPEED, the value loadDefaultPrefs writes.
        return getInt(KEY_PREF_SCROLL_SPEED, DefaultPrefs.SCROLL_SPEED);
    }

    public   void setScrollSpeed( int speed)
    {
        put(KEY_PREF_SCROLL_SPEED, speed);
    }



    public boolean getOverlayPermissionRequested()
    {
        return getBoolean(KEY_PREF_OVERLAY_PERMISSION_REQUESTED, false);
    }

    public  void setOverlayPermissionRequested( boolean requested)
    {
        put(KEY_PREF_OVERLAY_PERMISSION_REQUESTED, requested);
    }


    public boolean getFirstTimeStart()
    {
        // Reads true until something stores false.
        return getBoolean(KEY_PREF_FIRST_TIME_START_SERVER, true);
    }

    public   void setFirstTimeStart( boolean start)
    {
        put(KEY_PREF_FIRST_TIME_START_SERVER, start);
    }


    public boolean getAutostartServerOnBoot()
    {
        // Defaults to false; loadDefaultPrefs also writes false.
        return getBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT, false);
    }

    public void setAutostartServerOnBoot(boolean enable)
    {
        put(KEY_PREF_AUTOSTART_SERVER_ONBOOT, enable);
    }

    public  int getVersionCode(){
        // Returns 0 when no version code has been recorded, such as before loadDefaultPrefs runs.
        return getInt(KEY_PREF_VERSION_CODE, 0);
    }

    public  void setVersionCode(int versionCode){
        put(KEY_PREF_VERSION_CODE, versionCode);
    }

    public  boolean getUiFirstTime(){
        // Reads true until set otherwise.
        return getBoolean(KEY_PREF_UI_FIRST_TIME, true);
    }

    public void setUiFirstTime( boolean uiFirstTime){
        put(KEY_PREF_UI_FIRST_TIME, uiFirstTime);
    }

    public boolean getIsAppUpgraded(){
        // Defaults to false when nothing has been stored.
        return getBoolean(KEY_PREF_APP_UPGRADED, false);
    }
    public void setIsAppUpgraded( boolean appUpgraded){
        put(KEY_PREF_APP_UPGRADED, appUpgraded);
    }

    public boolean getFirstTime(){
        // Reads true until loadDefaultPrefs or a caller stores false.
        return getBoolean(KEY_PREF_FIRST_TIME, true);
    }
    public void setFirstTime( boolean firstTime){
        put(KEY_PREF_FIRST_TIME, firstTime);
    }

    public boolean getActionConsumed(int actionId){
        // Uses the base class's three-argument form, passing the action id as decimal text
        // together with the shared consumed key; absent entries read false.
        return getBoolean("" + actionId, KEY_PREF_ACTION_CONSUMED, false);
    }
    public void setActionConsumed( int actionId, boolean consumed){
        // Writes through the same id-text and key pair that getActionConsumed reads.
        put("" + actionId,KEY_PREF_ACTION_CONSUMED, consumed);
    }

    public String getTheme(){
        // Defaults to the light theme; values are the strings in ThemeValues.
        return getString(KEY_PREF_THEME, ThemeValues.LIGHT);
    }

    public void setTheme( String theme){
        put(KEY_PREF_THEME, theme);
    }

    public String getLanguage(){
        // With nothing stored, this returns the raw system language, not getDefaultLanguage, so a
        // language outside prefLanguageValues can come back.
        return getString(KEY_PREF_LANGUAGE, AppHelper.getLanguage());
    }
    public void setLanguage( String language){
        put(KEY_PREF_LANGUAGE, language);
    }

}
