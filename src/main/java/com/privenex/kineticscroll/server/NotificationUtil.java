/*
 * Builds and posts the app's status notification. buildNotification creates a silent
 * minimum-importance channel on Android O and later. It points a tap at targetClass without
 * stacking a new activity. When buttons is true it adds action buttons whose PendingIntents
 * deliver ACTION_ constants either to listenerClass or to Server. Button icons switch between dark
 * and light sets according to how light the status bar background is. updateNotification posts
 * under the per-process NOTIFICATION_ID, and cancelAll clears every notification the app has
 * posted.
 */
package com.privenex.kineticscroll.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.utils.NotifyUtil;
import com.privenex.taflib.helpers.LogHelper;

public class NotificationUtil {
    public static String TAG = NotificationUtil.class.getSimpleName();

    // Base for the pending intent request codes
    static int REQUEST_CODE_BASE = 1000;

    /**
     * Fixed once per process from the clock, in 1..10000 (startForeground refuses 0), e.g. a time
     * ending in 12345 gives 2346.
     * After a restart the id differs, so updateNotification will not replace a notification posted
     * earlier. cancelAll still removes it.
     */
    public static final int NOTIFICATION_ID = (int)(System.currentTimeMillis() % 10000) + 1;
    /**
     * The id is fixed, so each build reuses one channel rather than adding new ones.
     */
    private static final String CHANNEL_ID = "my_channel_01";

    /**
     * Runs on every build on O and later. Creating a channel with an existing id does not change
     * the importance the user already has.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel() {
        Context context = App.getContext();
        // Create the NotificationChannel
        String appName = context.getResources().getString(R.string.app_name);
        // Minimum importance, with badge, lights and vibration turned off, keeps the notification
        // unobtrusive.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName, importance);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns null if building throws, so callers must handle null. Below O the priority argument
     * applies; on O and later the channel importance governs.
     */
    public static Notification buildNotification(Context context, Server server, int iconId, String message, Class targetClass, Class listenerClass, int priority
            , int color, boolean buttons) {

        Intent notificationIntent = new Intent(context, targetClass);

        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1001 keeps the tap intent apart from the button intents, which use 1003 to
        // 1006. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
        PendingIntent intent =
                PendingIntent.getActivity(context, REQUEST_CODE_BASE + 1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notification=null;

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel();
            }


            // The builder uses the application context from App, not the context argument.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), CHANNEL_ID)
                    .setDefaults(0)
                    .setSmallIcon(iconId)
                    .setPriority(priority)
                    .setContentIntent(intent)
                    .setContentTitle(message)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setColor(color);


            if(buttons)
                setupListeners(context, server, builder, listenerClass);

            notification = builder.build();
            // Clears the ongoing bit on the built object itself, whatever the builder set.
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        }catch(Exception e){
            LogHelper.logx(e);
        }


        return notification;
    }

    public static void updateNotification(Context context,  Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing the same id replaces the previous notification from this process instead of
        // adding another one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public static void cancelAll(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes every notification of the app, including ones posted under an id from an earlier
        // process.
        notificationManager.cancelAll();
    }

    private static void setupListeners(Context context, Server server,  NotificationCompat.Builder builder, Class listenerClass ) {
        int iconActivate;
        int iconDeactivate;
        int iconSettings;
        int iconExit;
        // Starts at 1002 and is pre-incremented before each use. The four button intents therefore
        // get codes 1003, 1004, 1005 and 1006.
        int requestcode = REQUEST_CODE_BASE + 2;
        PendingIntent exitIntent;
        PendingIntent settingsIntent;

        PendingIntent startStickyIntent;
        PendingIntent stopStickyIntent;

        // Dark icons are used when the status bar background is light.
        if(useDarkThemeNotification(context)){
            iconExit = R.drawable.ic_notif_exit_dark;
            iconActivate = R.drawable.ic_notif_activate_dark;
            iconDeactivate = R.drawable.ic_notif_deactivate_dark;
            iconSettings = R.drawable.ic_notif_settings_dark;
        }else{
            iconExit = R.drawable.ic_notif_exit_light;
            iconActivate = R.drawable.ic_notif_activate_light;
            iconDeactivate = R.drawable.ic_notif_deactivate_light;
            iconSettings = R.drawable.ic_notif_settings_white;
        }

        Intent exitIn = new Intent(context, listenerClass);

        exitIn.setAction(Server.ACTION_UNLOAD);
        exitIn.putExtra(Server.KEY_FROM_NOTIFICATION, true);

        // On O and later, getForegroundService lets the button start the service from the
        // background; the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With FLAG_CANCEL_CURRENT also set, any existing PendingIntent with this code is
            // cancelled and a new one is created.
            exitIntent = PendingIntent.getForegroundService(context, ++requestcode, exitIn, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            exitIntent = PendingIntent.getService(context, ++requestcode, exitIn, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }


        Intent settingsIn = new Intent(context, listenerClass);
        settingsIn.setAction(Server.ACTION_SETTINGS);
        settingsIn.putExtra(Server.KEY_FROM_NOTIFICATION, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsIntent = PendingIntent.getForegroundService(context, ++requestcode, settingsIn, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            settingsIntent = PendingIntent.getService(context, ++requestcode, settingsIn, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The sticky start and stop buttons target Server directly, while exit and settings go to
        // listenerClass.
        Intent startSticky = new Intent (context, Server.class);
        startSticky.setAction(Server.ACTION_START_STICKY_ACTIVATION);
        startSticky.putExtra(Server.KEY_FROM_NOTIFICATION, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startStickyIntent = PendingIntent.getForegroundService(context, ++requestcode, startSticky, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            startStickyIntent = PendingIntent.getService(context, ++requestcode, startSticky, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


        Intent stopSticky = new Intent(context , Server.class);
        stopSticky.setAction(Server.ACTION_STOP_STICKY_ACTIVATION);
        stopSticky.putExtra(Server.KEY_FROM_NOTIFICATION, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopStickyIntent = PendingIntent.getForegroundService(context, ++requestcode, stopSticky, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            stopStickyIntent = PendingIntent.getService(context, ++requestcode, stopSticky, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


        // Exit and settings are always added, so the notification carries three buttons in all.
        builder.addAction(iconExit, context.getResources().getString(R.string.notif_exit), exitIntent);
        builder.addAction(iconSettings, context.getResources().getString(R.string.notif_settings), settingsIntent);

        // The third button reflects the current state: resumed shows deactivate, otherwise it
        // shows activate.
        if(server.flags().isResumed()){
            builder.addAction(iconDeactivate,context.getResources().getString(R.string.notif_deactivate),  stopStickyIntent);
        }else{
            builder.addAction(iconActivate, context.getResources().getString(R.string.notif_activate),  startStickyIntent);

        }
    }

    /**
     * Returns true when the status bar light value is above 125, for example 200 gives true and
     * 100 gives false. If reading it throws, the result is true only before Lollipop.
     */
    private static boolean useDarkThemeNotification(Context context)
    {
        boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        try{
            int lightValue = NotifyUtil.getStatusBarBackgroundLightValue(context);

            return lightValue > 125;
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return preLollipop;
    }

}
