// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (no jar on
// Maven Central). It answers as a device with Play services present, and posts / cancels the
// availability error notification.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class GoogleApiAvailability {
    public static final GoogleApiAvailability c = new GoogleApiAvailability();

    public static final String CHANNEL_ID = "play_services_availability";
    public static final int NOTIFICATION_ID = 39789;

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS whatever the device holds, unlike Play services, which checks the
        // installed Play services and can report it missing, outdated or disabled.
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case 0: return "SUCCESS";
            case 1: return "SERVICE_MISSING";
            case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3: return "SERVICE_DISABLED";
            case 8: return "INTERNAL_ERROR";
            case 16: return "API_UNAVAILABLE";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    public void showErrorNotification(Context context, int errorCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Play services", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Play services unavailable")
                .setContentText(getErrorString(errorCode))
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void cancelAvailabilityErrorNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
