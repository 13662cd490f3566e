/*
 * Android service that Core starts and binds in order to keep modules running while the app is in
 * the background. onStartCommand turns it into a foreground service with a notification built from
 * the running PelveVik instance's text and icon. The binder built in the constructor lets Core
 * reach this instance later so it can leave the foreground.
 */
package net.pelvevik.android.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconLastSeen;

public final class PelveVikService extends Service {

    private final IBinder binder;

    public PelveVikService() {
        // The binder holds this service, so bound clients can fetch the instance.
        binder = new ServiceBinder(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes into the foreground only while the SDK instance exists. Otherwise it just logs,
        // since there is no text or icon to use.
        if (PelveVik.getInstance() != null) {
            Intent notificationIntent = new Intent(this, PelveVik.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification =
                    new NotificationCompat.Builder(this, BeaconLastSeen.text(""))
                            .setSmallIcon(PelveVik.getInstance().getNotificationIcon())
                            .setContentText(PelveVik.getInstance().getNotificationText())
                            .setOngoing(true)
                            .setCategory(EventTask.text(""))
                            .setContentIntent(pendingIntent)
                            .build();
            // Notification id 1 is the id the foreground notification is posted under.
            startForeground(1, notification);
        }
        else {
            Log.e(BeaconLastSeen.text(""), EventTask.text(""));
        }
        // START_STICKY asks the system to recreate the service after killing it. This method runs
        // again then and checks the instance once more.
        return START_STICKY;
    }
}
