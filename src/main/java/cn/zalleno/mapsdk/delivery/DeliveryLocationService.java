/*
 * Keeps a location-typed foreground service running while at least one lease is open. acquire
 * registers a Lease in a static set and starts the service, and onStartCommand posts an ongoing
 * notification with a stop action and enters the foreground. The service then ends every lease if
 * the intent is null or carries the stop action, and stops itself when no leases remain. Closing
 * the last lease stops the service, and onDestroy closes whatever leases remain and runs their
 * stop callbacks. The static set is shared by acquire, each Lease and the running instance.
 */
package cn.zalleno.mapsdk.delivery;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** Short foreground service used only while delivery location work is active. */
public final class DeliveryLocationService extends Service {
    private static final int ID = 4821;
    private static final String CHANNEL = "zalleno-delivery-location";
    private static final String STOP = "zalleno.delivery.STOP_TRACKING";
    /**
     * Insertion order fixes the order in which stopAll notifies leases; acquire caps the set at 16
     * entries.
     */
    private static final Set<Lease> leases = new LinkedHashSet<>();

    static DeliveryRequest acquire(Activity activity, Runnable stopped) {
        DeliveryLocationHub.main();
        // With 16 leases open, the 17th acquire throws before anything is added.
        if (leases.size() >= 16) {
            throw new IllegalStateException("Too many tracking clients");
        }
        Context context = activity.getApplicationContext();
        Lease lease = new Lease(context, stopped);
        leases.add(lease);
        // The lease is registered before the start call so onStartCommand finds a non-empty set;
        // if starting throws, it is removed again so no lease is left without a service.
        try {
            Intent service = new Intent(context, DeliveryLocationService.class);
            // After startForegroundService the service must call startForeground, which
            // onStartCommand does on every delivery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
        } catch (RuntimeException error) {
            leases.remove(lease);
            throw error;
        }
        return lease;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(new NotificationChannel(
                            CHANNEL, "配送位置", NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the action redelivers an intent with the STOP action to this service, which is
        // handled below.
        PendingIntent stop = PendingIntent.getService(this, ID,
                new Intent(this, DeliveryLocationService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        n.setSmallIcon(17301575)
                .setContentTitle("配送位置更新中")
                .setContentText("正在为配送平台提供位置")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(17301539,
                        "停止位置上报", stop).build());
        // If entering the foreground throws, every lease is ended and the service stops without
        // going further.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, n.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(ID, n.build());
            }
        } catch (RuntimeException startFailure) {
            stopAll();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent is handled the same way as the stop action.
        if (intent == null || STOP.equals(intent.getAction())) {
            stopAll();
        }
        // This also covers the case where every lease was closed before this start command
        // arrived.
        if (leases.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void stopAll() {
        // The loop iterates over a copy because close removes each lease from the shared set; a
        // failing callback is logged so the remaining leases are still stopped.
        for (Lease lease : new ArrayList<>(leases)) {
            lease.close();
            try {
                lease.stopped.run();
            } catch (RuntimeException error) {
                Log.w("ZallenoDelivery", "Stop callback failed", error);
            }
        }
    }

    @Override public void onDestroy() {
        stopAll();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Handle returned to callers. close works only once, and the last close stops the service.
     */
    private static final class Lease implements DeliveryRequest {
        final Context context;
        final Runnable stopped;
        boolean closed;

        Lease(Context c, Runnable stopped) { context = c; this.stopped = stopped; }

        @Override public void close() {
            DeliveryLocationHub.main();
            if (closed) return;
            closed = true;
            leases.remove(this);
            if (leases.isEmpty()) context.stopService(new Intent(context, DeliveryLocationService.class));
        }
    }
}
