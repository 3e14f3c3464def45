/*
 * Stores one target app's scroll, paging, widget and timeout preferences through the get/put
 * helpers inherited from BasePrefsHelper, under the preferences name returned by
 * getSharedPreferencesName. Callers usually go through one shared instance from i(context).
 * loadSettings copies ten fields from a TargetAppEntity into the store, and storeSettings copies
 * the same ten back onto an entity. importGlobalSettings copies the seven scroll and paging fields
 * from App.settings(), and loadDefaultPrefs resets those same seven. None of these four methods
 * reads or writes the widget or scroll-timeout keys, so those keep whatever value was last stored.
 */
package com.privenex.kineticscroll.perapp;

import android.content.Context;
import android.graphics.Point;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.prefs.DefaultPrefs;
import com.privenex.kineticscroll.widget.Widget;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.types.Point2;
import com.privenex.tafscroll.eventor.Eventor;

public class PerAppSettingsHelper extends BasePrefsHelper {

	public static String TAG = PerAppSettingsHelper.class.getSimpleName();

	/**
	 * Created lazily by i(); it stays null until the first call.
	 */
	private static PerAppSettingsHelper sInstance = null;

	/**
	 * Returned by getSharedPreferencesName, so every key below lives in this one preferences file.
	 */
	public static String SHARED_PREFERENCES_NAME = "perAppPrefs";

	/**
	 * Together with the next two keys, these flags are copied by loadSettings/storeSettings but
	 * are not touched by loadDefaultPrefs or importGlobalSettings.
	 */
	public static String KEY_PREF_ENABLED = "prefEnabled";
	public static String KEY_PREF_EXCLUDED = "prefExcluded";
	public static String KEY_PREF_USE_CUSTOM_SETTINGS = "prefUseCustomSettings";

	public static String KEY_PREF_CAT_SCROLL = "prefCatScroll";
	public static String KEY_PREF_CAT_PAGING = "prefCatPaging";
	
	public static String KEY_PREF_SCROLL_MODE = "prefScrollMode";

	public static String KEY_PREF_SCROLL_ORIENTATION = "prefScrollOrientation";
	public static String KEY_PREF_SCROLL_SPEED = "prefScrollSpeed";

	/**
	 * Holds the mode's int value written as text, not as an int; see getPagingMode.
	 */
	public static String KEY_PREF_PAGING_MODE = "prefPagingMode";
	public static String KEY_PREF_PAGING_DELAY = "prefPagingDelay";

	public static String KEY_PREF_SCROLL_TYPE = "prefScrollType";
	public static String KEY_PREF_SCROLL_START_POS = "prefScrollStartPos";
	public static String KEY_PREF_SPEED_MODE = "prefSpeedMode";
	public static String KEY_PREF_INFINITE_PAGING = "prefInfinitePaging";
	
	// widget
	public static String KEY_PREF_WIDGET_POS = "prefWidgetPos";
	public static String KEY_PREF_WIDGET_TRANSPARENCY = "prefWidgetTransparency";
	
	public static String KEY_PREF_PINNED_WIDGET_TRANSPARENCY = "prefPinnedWidgetTransparency"; 
	public static String KEY_PREF_SHOW_WIDGET_BY_SHAKE = "prefShowWidgetByShake";
	public static String KEY_PREF_WIDGET_BACKGROUND_COLOR = "prefWidgetBackgroundColor";
	public static String KEY_PREF_WIDGET_ICON_COLOR = "prefWidgetIconColor";
	public static String KEY_PREF_WIDGET_SELECTION_COLOR = "prefWidgetSelectionColor";
	public static String KEY_PREF_WIDGET_BORDER_COLOR = "prefWidgetBorderColor";
	public static String KEY_PREF_WIDGET_ORIENTATION = "prefWidgetOrientation";
	
	public static String KEY_PREF_HOME_DEACTIVATION = "prefHomeDeactivation";

	/**
	 * Read with a fallback of 0 when nothing has been stored.
	 */
	public static String KEY_PREF_SCROLL_TIMEOUT = "prefScrollTimeout";
	

	@Override
	protected String getSharedPreferencesName() {
		return SHARED_PREFERENCES_NAME;
	}

	/**
	 * Synchronized so two threads making the first call at the same moment still create a single
	 * instance. Only the context from that first call is kept; contexts passed to later calls are
	 * ignored.
	 */
	public static synchronized PerAppSettingsHelper i(Context context) {
		if (sInstance == null) {
			sInstance = new PerAppSettingsHelper(context);
		}
		return sInstance;
	}

	/**
	 * Public, so callers can also build instances apart from the shared one; all of them use the
	 * same preferences name.
	 */
	public PerAppSettingsHelper(Context context) {
		super(context);
	}

	/**
	 * Resets only the scroll and paging subset. The enabled, excluded, custom-settings, widget and
	 * timeout keys keep their values. The values here match the getters' fallback defaults
	 * (paging delay 1, speed 33).
	 */
	public void loadDefaultPrefs() {
		setPagingDelay(DefaultPrefs.PAGING_DELAY);
		setPagingMode(DefaultPrefs.PAGING_MODE);
		setScrollSpeed(DefaultPrefs.SCROLL_SPEED);
		// These literals must stay equal to the fallbacks in getScrollOrientation and
		// getSpeedMode, or a reset would give a different value than a key that was never written.
		setScrollOrientation("vertical");
		setScrollType(DefaultPrefs.SCROLL_TYPE);
		setSpeedMode("constant");
		setInfinitePaging(false);
	}

	
	/**
	 * Calls App.settings() once per field and copies only the scroll and paging subset; enabled,
	 * excluded and custom-settings flags keep their current values.
	 */
	public void importGlobalSettings(){
		setScrollOrientation(App.settings().getScrollOrientation());
		setScrollSpeed(App.settings().getScrollSpeed());
		setPagingMode(App.settings().getPagingMode());
		setPagingDelay(App.settings().getPagingDelay());	
		setScrollType(App.settings().getScrollType());
		setSpeedMode(App.settings().getSpeedMode());
		setInfinitePaging(App.settings().getInfinitePaging());
	}
	
	
	/**
	 * The entity must be non-null, because its getters are called directly. The widget and timeout
	 * keys are not written, so they still hold whatever was stored before this call.
	 */
	public void loadSettings(TargetAppEntity entity){
		setEnabled(entity.getEnabled());
		setExcluded(entity.getExcluded());
		setUseCustomSettings(entity.getUseCustomSettings());
		
		setScrollOrientation(entity.getScrollOrientation());
		setScrollSpeed(entity.getScrollSpeed());
		setPagingMode(entity.getPagingMode());
		setPagingDelay(entity.getPagingDelay());
		
		setScrollType(entity.getScrollType());
		setSpeedMode(entity.getSpeedMode());
		
		setInfinitePaging(entity.getInfinitePaging());
	}
	
	
	/**
	 * Only sets fields on the passed entity; saving the entity afterwards is left to the caller.
	 */
	public void storeSettings(TargetAppEntity entity){
		entity.setEnabled(getEnabled());
		entity.setExcluded(getExcluded());
		entity.setUseCustomSettings(getUseCustomSettings());
		
		entity.setScrollOrientation(getScrollOrientation());
		entity.setScrollSpeed(getScrollSpeed());
		entity.setPagingMode(getPagingMode());
		entity.setPagingDelay(getPagingDelay());
		
		entity.setScrollType(getScrollType());
		entity.setSpeedMode(getSpeedMode());
		
		entity.setInfinitePaging(getInfinitePaging());
		
	}
	
	
	
	public Widget.WidgetOrientation getWidgetOrientation() {
		// Stored as the enum's int value and turned back into the enum by WidgetOrientation.parse.
		return Widget.WidgetOrientation.parse(getInt(KEY_PREF_WIDGET_ORIENTATION, DefaultPrefs.WIDGET_ORIENTATION.getValue() ) );
	}

	public void setWidgetOrientation(Widget.WidgetOrientation value) {
		// A null value throws here, because getValue is called on it.
		putInt(KEY_PREF_WIDGET_ORIENTATION, value.getValue() );
	}
	
	
	/**
	 * Falls back to 0 when unset, like the selection and icon colors, whereas background color and
	 * transparency fall back to DefaultPrefs values.
	 */
	public int getWidgetBorderColor() {
		return getInt(KEY_PREF_WIDGET_BORDER_COLOR, 0);
	}

	public void setWidgetBorderColor(int value) {
		putInt(KEY_PREF_WIDGET_BORDER_COLOR, value);
	}
	
	public int getWidgetSelectionColor() {
		return getInt(KEY_PREF_WIDGET_SELECTION_COLOR, 0);
	}

	public void setWidgetSelectionColor(int value) {
		putInt(KEY_PREF_WIDGET_SELECTION_COLOR, value);
	}
	
	public int getPinnedWidgetTransparency() {
		return getInt(KEY_PREF_PINNED_WIDGET_TRANSPARENCY, DefaultPrefs.PINNED_WIDGET_TRANSPARENCY);
	}

	public void setPinnedWidgetTransparency(int value) {
		putInt(KEY_PREF_PINNED_WIDGET_TRANSPARENCY, value);
	}
	

	public int getWidgetIconColor() {
		return getInt(KEY_PREF_WIDGET_ICON_COLOR, 0);
	}

	public void setWidgetIconColor(int value) {
		putInt(KEY_PREF_WIDGET_ICON_COLOR, value);
	}
	
	public int getWidgetBackgroundColor() {
		return getInt(KEY_PREF_WIDGET_BACKGROUND_COLOR, DefaultPrefs.WIDGET_BACKGROUND_COLOR);
	}

	public void setWidgetBackgroundColor(int value) {
		putInt(KEY_PREF_WIDGET_BACKGROUND_COLOR, value);
	}
	
	public int getWidgetTransparency() {
		return getInt(KEY_PREF_WIDGET_TRANSPARENCY, DefaultPrefs.WIDGET_TRANSPARENCY);
	}

	public void setWidgetTransparency(int value) {
		putInt(KEY_PREF_WIDGET_TRANSPARENCY, value);
	}

	public Point getWidgetPos() {
		// The fallback is formatted as text the same way setWidgetPos formats a stored position,
		// so both cases go through the same Point2.fromString parse.
		String defaultPos = new Point(DefaultPrefs.WIDGET_POS).toString();
		String posStr = getString(KEY_PREF_WIDGET_POS, defaultPos);

		Point2 pos = Point2.fromString(posStr);
		// When the stored text cannot be parsed, fromString returns null and the position becomes
		// (0, 0) instead of the default.
		if (pos == null) {
			pos = new Point2(0, 0);
		}
		return new Point(pos.x, pos.y);
	}

	public void setWidgetPos(Point pos) {
		String posStr = new Point2(pos).toString();
		putString(KEY_PREF_WIDGET_POS, posStr);
	}

	public int getScrollTimeout() {
		return getInt(KEY_PREF_SCROLL_TIMEOUT, 0);
	}

	public void setScrollTimeout(int timeout) {
		putInt(KEY_PREF_SCROLL_TIMEOUT, timeout);
	}

	public boolean getInfinitePaging() {
		return getBoolean(KEY_PREF_INFINITE_PAGING, false);
	}

	public void setInfinitePaging(boolean value) {
		putBoolean(KEY_PREF_INFINITE_PAGING, value);
	}

	public String getSpeedMode() {
		return getString(KEY_PREF_SPEED_MODE, "constant");
	}

	public void setSpeedMode(String value) {
		putString(KEY_PREF_SPEED_MODE, value);
	}

	public boolean getEnabled() {
		return getBoolean(KEY_PREF_ENABLED, false);
	}

	public void setEnabled(boolean value) {
		putBoolean(KEY_PREF_ENABLED, value);
	}

	public boolean getExcluded() {
		return getBoolean(KEY_PREF_EXCLUDED, false);
	}

	public void setExcluded(boolean value) {
		putBoolean(KEY_PREF_EXCLUDED, value);
	}

	public String getScrollType() {
		return getString(KEY_PREF_SCROLL_TYPE, DefaultPrefs.SCROLL_TYPE);
	}

	public void setScrollType(String value) {
		putString(KEY_PREF_SCROLL_TYPE, value);
	}

	public boolean getUseCustomSettings() {
		return getBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, false);
	}

	public void setUseCustomSettings(boolean value) {
		putBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, value);
	}

	public int getPagingDelay() {
		return getInt(KEY_PREF_PAGING_DELAY, DefaultPrefs.PAGING_DELAY);
	}

	public void setPagingDelay(int delay) {
		putInt(KEY_PREF_PAGING_DELAY, delay);
	}

	public Eventor.PagingMode getPagingMode() {
		// Reads the stored text, converts it with LangHelper.toInt and maps the number to a mode.
		// For example, a mode whose getValue() is 2 is stored as "2" and read back as 2. The
		// fallback is built from DefaultPrefs.PAGING_MODE in the same way.
		return Eventor.PagingMode.parse(LangHelper.toInt(getString(KEY_PREF_PAGING_MODE, ""+ DefaultPrefs.PAGING_MODE.getValue())));
	}

	public void setPagingMode(Eventor.PagingMode mode) {
		// Writes the mode as text to match getPagingMode, which reads a string. Changing only one
		// side to putInt/getInt would leave the two reading different types.
		putString(KEY_PREF_PAGING_MODE, "" + mode.getValue());
	}

	public int getScrollSpeed() {
		return getInt(KEY_PREF_SCROLL_SPEED, DefaultPrefs.SCROLL_SPEED);
	}

	public void setScrollSpeed(int speed) {
		putInt(KEY_PREF_SCROLL_SPEED, speed);
	}

	public String getScrollOrientation() {
		return getString(KEY_PREF_SCROLL_ORIENTATION, "vertical");
	}

	public void setScrollOrientation(String orientation) {
		putString(KEY_PREF_SCROLL_ORIENTATION, orientation);
	}
}
