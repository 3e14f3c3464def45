/*
 * Robolectric tests of MainActivity as the launcher opens it, and of adding target apps through
 * its add dialog. Fake packages are registered in the shadow package manager and rows are written
 * straight into TargetAppDB. MainRig.newProcess after each test clears that state. The app list is
 * loaded off the main thread, so waitFor alternates between draining the main looper and polling a
 * condition. Dialog contents are reached by a depth-first search of the dialog window's view tree.
 */
package com.privenex.kineticscroll.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.privenex.kineticscroll.MainActivity;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.db.TargetAppDB;
import com.privenex.kineticscroll.db.TargetAppEntity;
import com.privenex.kineticscroll.perapp.PerAppSettingsActivity;
import com.privenex.kineticscroll.pro.ProHelper;
import com.privenex.kineticscroll.server.MainRig;
import com.privenex.kineticscroll.server.SavedFlags;
import com.privenex.kineticscroll.ui.listDialog.DefaultListDialog;
import com.privenex.kineticscroll.ui.listDialog.Entry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the main screen as the launcher starts it, and adding target apps through it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs after every test, so that databases, flags and singletons from one test never reach the
     * next.
     */
    @After
    public void newProcess() throws Exception {
        MainRig.newProcess();
    }

    @Test
    public void launcherShowsMainScreen() {
        // The manifest's launcher entry must resolve to MainActivity itself.
        Intent launch = MainRig.app().getPackageManager().getLaunchIntentForPackage(MainRig.app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainFragment);
        // Each of the four switches must exist and be a SwitchCompat.
        for (int id : new int[]{R.id.start_server, R.id.global_activation, R.id.use_root, R.id.show_widget})
            assertTrue(activity.findViewById(id) instanceof SwitchCompat);
        assertTrue(activity.findViewById(R.id.add).isShown());
        assertTrue(activity.findViewById(R.id.list) instanceof RecyclerView);
        // Checking both the ProHelper title and app_name proves they match in this build.
        assertEquals(ProHelper.getAppTitle(activity), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings));
    }

    @Test
    public void addButtonStoresChosenAppsAndListOpensTheirSettings() throws Exception {
        // Three user apps and one system app. "kept" is already stored as an activation row, so
        // the list starts with 1 item and kept should not be offered again.
        install("org.example.zeta", "Zeta", false);
        install("org.example.alpha", "Alpha", false);
        install("org.example.kept", "Kept", false);
        install("org.example.sys", "Sys", true);
        TargetAppDB.add(new TargetAppEntity("org.example.kept", TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Waits for the background load to fill the list with the one stored row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        AlertDialog dialog = openAddDialog(activity);
        ListView apps = findListView(dialog);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            titles.add(((Entry) apps.getAdapter().getItem(i)).getTitle());
        // Headers over their sorted groups; the app already listed is left out.
        assertEquals(Arrays.asList("User apps", "Alpha", "Zeta", "System apps", "Sys"), titles);

        // With the order asserted above, position 0 is the "User apps" header, 1 is Alpha and 2 is
        // Zeta.
        shadowOf(apps).performItemClick(1);
        shadowOf(apps).performItemClick(2);
        // Confirming adds both picks, so the list grows from 1 to 3.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        for (String pkg : new String[]{"org.example.alpha", "org.example.zeta"}) {
            TargetAppEntity row = TargetAppDB.getOneByPackage(pkg);
            assertEquals(TargetAppEntity.LIST_TYPE_ACTIVATION, row.getListType());
            assertTrue(row.getEnabled());
        }
        // Exactly three rows: no second row for kept, and neither a header nor Sys was added.
        assertEquals(3, TargetAppDB.getCount());

        // A row shows the app's label and opens its per-app settings.
        ArrayList<View> labels = new ArrayList<>();
        // The match is the label TextView, and its parent is the clickable row.
        list.findViewsWithText(labels, "Alpha", View.FIND_VIEWS_WITH_TEXT);
        ((View) labels.get(0).getParent()).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The package name travels in the KEY_TARGET_APP extra.
        assertEquals("org.example.alpha", opened.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));
    }

    /** The mode decides the list: while globally activated a pick goes to the exception list, once. */
    @Test
    public void singlePickInGlobalModeAddsOneExceptionRow() throws Exception {
        install("org.example.alpha", "Alpha", false);
        MainRig.accessibilityPath(true, true);
        // Both flags are set before the activity is built, so the fragment sees global mode from
        // the start.
        SavedFlags.i(MainRig.app()).setServerStarted(true);
        SavedFlags.i(MainRig.app()).setGlobalActivation(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);

        activity.findViewById(R.id.add).performClick();
        // Switching to single selection lets one item click finish the pick without the positive
        // button.
        fragment.mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_SINGLE);
        // Lets the dialog appear before its list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView apps = findListView((AlertDialog) fragment.mInstalledAppsDialog.getDialog());
        // Position 1 is Alpha, just below the "User apps" header.
        shadowOf(apps).performItemClick(1);
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        List<TargetAppEntity> rows = TargetAppDB.getAll();
        assertEquals(1, rows.size());
        assertEquals("org.example.alpha", rows.get(0).getPackage());
        // In global activation a pick lands on the exception list, not the activation list.
        assertEquals(TargetAppEntity.LIST_TYPE_EXCEPTION, rows.get(0).getListType());
    }

    /**
     * Clicks add, drains the looper, keeps the last DefaultListDialog among the fragments, asserts
     * it is showing and returns its dialog.
     */
    private static AlertDialog openAddDialog(MainActivity activity) {
        activity.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DefaultListDialog shown = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DefaultListDialog) shown = (DefaultListDialog) f;
        assertTrue(shown.isShowing());
        return (AlertDialog) shown.getDialog();
    }

    private static ListView findListView(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Preorder search that returns the first view of the class, or null when there is none.
     */
    private static <T> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * nonLocalizedLabel supplies the label without resources, and FLAG_SYSTEM puts the app in the
     * "System apps" group.
     */
    private static void install(String pkg, String label, boolean system) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(MainRig.app().getPackageManager()).installPackage(info);
    }

    /** The loader runs off the main thread: idle the main looper until the condition holds (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, and idle runs only tasks already due without moving the
        // looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Fails the test after 10000 ms.
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
