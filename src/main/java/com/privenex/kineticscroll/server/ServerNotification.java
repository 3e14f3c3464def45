/*
 * Builds and posts the server's status notification. buildNotification creates a dismissible
 * notification whose tap opens the given activity. Its action buttons send intents to services:
 * exit and settings go to the given service class, and either activate or deactivate goes to
 * Server, depending on server.isGlobalActivation(). Icons are chosen by the lightness of the
 * status bar background. updateNotification posts under one fixed id, so each call replaces the
 * previous notification; cancelAll and cancelNotification both remove all of the app's
 * notifications.
 */
package com.privenex.kineticscroll.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.privenex.kineticscroll.R;
import com.privenex.kineticscroll.utils.NotifyUtil;
import com.privenex.taflib.helpers.LogHelper;

public class ServerNotification {
  public static String TAG = ServerNotification.class.getSimpleName();
  /**
   * Offsets from this base give each PendingIntent its own request code: 1001 for the tap, and
   * 1003 to 1006 for the four actions.
   */
  static int REQUEST_CODE_BASE = 1000;

  public static final int NOTIFICATION_ID = 123;

  public static void updateNotification(Context context, Notification notification) {
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(NOTIFICATION_ID, notification);
  }


  public static void cancelAll(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.cancelAll();
  }

  public static Notification buildNotification(Context context, Server server, int iconId, String title,
                                               Class notifActivity, Class service, int notifPriority, int notifColor) {
    // -------Notification-------
    Intent notifIntent = new Intent(context, notifActivity);
    // These flags reuse an existing instance of the target activity on top of the task instead of
    // stacking a new one.
    notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingNotifIntent =
        PendingIntent.getActivity(context, REQUEST_CODE_BASE + 1, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)

        .setDefaults(0)
        .setSmallIcon(iconId)
        .setPriority(notifPriority)
        .setContentIntent(pendingNotifIntent)
        .setContentTitle(title)
        .setOngoing(false)
        .setAutoCancel(true)
        .setColor(notifColor);

    setupListeners(context, server, mBuilder, service);

    Notification notification = mBuilder.build();
    // The lights flag is cleared after build, so the notification never blinks the LED.
    notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;

    return notification;
  }

  public static void cancelNotification(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }


  private static void setupListeners(Context context, Server server, NotificationCompat.Builder mBuilder, Class service) {

    int iconExit = R.drawable.ic_notif_exit_light;
    int iconActivate = R.drawable.ic_notif_activate_light;
    int iconDeactivate = R.drawable.ic_notif_deactivate_light;
    int iconSettings = R.drawable.ic_notif_settings_white;


    if (useDarkThemeNotification(context)) {
      iconExit = R.drawable.ic_notif_exit_dark;
      iconActivate = R.drawable.ic_notif_activate_dark;
      iconDeactivate = R.drawable.ic_notif_deactivate_dark;
      iconSettings = R.drawable.ic_notif_settings_dark;
    }


    // Exit and settings target the service class passed in, while the activate and deactivate
    // intents below always target Server.
    Intent exitIntent = new Intent(context, service);
    exitIntent.setAction(Server.ACTION_UNLOAD);
    exitIntent.putExtra(Server.KEY_FROM_NOTIFICATION, true);
    PendingIntent pendingExitIntent =
        PendingIntent.getService(context, REQUEST_CODE_BASE + 3, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


    Intent configIntent = new Intent(context, service);
    configIntent.setAction(Server.ACTION_SETTINGS);
    configIntent.putExtra(Server.KEY_FROM_NOTIFICATION, true);
    PendingIntent pendingConfigIntent =
        PendingIntent.getService(context, REQUEST_CODE_BASE + 4, configIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


    Intent activationIntent = new Intent(context, Server.class);
    activationIntent.setAction(Server.ACTION_START_STICKY_ACTIVATION);
    activationIntent.putExtra(Server.KEY_FROM_NOTIFICATION, true);
    PendingIntent pendingActivateIntent =
        PendingIntent.getService(context, REQUEST_CODE_BASE + 5, activationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

    Intent deactivateIntent = new Intent(context, Server.class);
    deactivateIntent.setAction(Server.ACTION_STOP_STICKY_ACTIVATION);
    deactivateIntent.putExtra(Server.KEY_FROM_NOTIFICATION, true);
    PendingIntent pendingDeactivateIntent =
        PendingIntent.getService(context, REQUEST_CODE_BASE + 6, deactivateIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


    mBuilder.addAction(iconExit,
        context.getResources().getString(R.string.notif_exit),
        pendingExitIntent);

    mBuilder.addAction(iconSettings,
        context.getResources().getString(R.string.notif_settings),
        pendingConfigIntent);

    // Only one toggle button is added: deactivate while global activation is on, otherwise
    // activate.
    if (server.isGlobalActivation()) {
      mBuilder.addAction(iconDeactivate,
          context.getResources().getString(R.string.notif_deactivate),
          pendingDeactivateIntent);
    } else {
      mBuilder.addAction(iconActivate,
          context.getResources().getString(R.string.notif_activate),
          pendingActivateIntent);
    }


  }

  private static boolean useDarkThemeNotification(Context context) {
    // This is the fallback when the lightness lookup throws: dark icons before Lollipop, light
    // icons from Lollipop on.
    boolean useDark = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    try {
      int value = NotifyUtil.getStatusBarBackgroundLightValue(context);
      // Example: a lightness of 200 selects dark icons for a light bar, and 80 selects light
      // icons.
      useDark = (value > 125);
    } catch (Exception e) {
      LogHelper.logx(e);
    }
    return useDark;
  }
}
