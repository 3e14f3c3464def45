/*
 * Default values for the app's preferences, held as interface constants. Most are fixed, but some
 * are computed when the interface is first initialized. SCROLL_TYPE is smooth on KitKat and later,
 * and recycled before it. SHOW_WIDGET and USE_ROOT each come from a call to RootHelper.isRooted(),
 * with SHOW_WIDGET taking the negated result.
 */
package com.privenex.kineticscroll.prefs;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;

import com.privenex.kineticscroll.widget.Widget;
import com.privenex.tafscroll.eventor.Eventor;
import com.privenex.tafshell.helpers.RootHelper;

public interface DefaultPrefs {
    String THEME = ThemeValues.LIGHT;

    String SCROLL_TYPE =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ? ScrollTypeValues.SMOOTH
            : ScrollTypeValues.RECYCLED;
    /**
     * The settings screen holds non-pro users to the literal 33, which equals this default.
     */
    int SCROLL_SPEED = 33;

    String SCROLL_ORIENTATION = ScrollOrientationValues.VERTICAL;

    String SPEED_MODE = SpeedModeValues.CONSTANT;
    /**
     * The scroll and leaping counts start distinct (2 and 3), and the settings screen keeps them
     * distinct unless both are 0.
     */
    int SCROLL_FINGER_COUNT = 2;
    int LEAPING_FINGER_COUNT = 3;
    int SCROLL_TIMEOUT = 0;

    Eventor.PagingMode PAGING_MODE = Eventor.PagingMode.NONE;
    int PAGING_DELAY = 1;
    boolean REVERSE_DIRECTION = false;
    Point WIDGET_POS = new Point(0, 0);
    int WIDGET_TRANSPARENCY = 15;
    int PINNED_WIDGET_TRANSPARENCY = 80;
    int WIDGET_SELECTION_COLOR = 0;
    int WIDGET_BACKGROUND_COLOR = Color.parseColor("#0071C6") ;
    int WIDGET_BORDER_COLOR = 0;
    int WIDGET_ICON_COLOR = 0;
    Widget.WidgetOrientation WIDGET_ORIENTATION = Widget.WidgetOrientation.VERTICAL;
    

    boolean SHOW_WIDGET = ! RootHelper.isRooted();
    boolean USE_ROOT    = RootHelper.isRooted();
    

    boolean AUTOSTART_SERVER_ONBOOT = false;
    boolean PERSISTENT_NOTIFICATION = true;
    
    boolean SHAKE_ACTIVATION = false;
    boolean SHAKE_DEACTIVATION = false;
    int SHAKE_SENSITIVITY = 65;
    boolean GLOBAL_ACTIVATION = false;
    boolean HOME_DEACTIVATION = true; 
    boolean KEYBOARD_DEACTIVATION = false;
    boolean INFINITE_PAGING = false;   
}
