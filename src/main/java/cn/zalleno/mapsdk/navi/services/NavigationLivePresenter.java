/*
 * A foreground service owns one presenter, and ensureChannel must run before anything is posted on
 * CHANNEL. The service posts what notification or fallbackNotification builds. remember and posted
 * let the caller skip an unchanged card. syncOverlay creates the floating TextView on first need
 * and updates its text, while hide removes it; overlay is non-null exactly while a view is
 * attached.
 */
package cn.zalleno.mapsdk.navi.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

/**
 * The live surfaces of a navigation journey that NavigationLiveSurfaces describes: the ongoing
 * notification (public on the lock screen from Android 14) with a stop action, and a floating card
 * over other apps while the host is hidden and the overlay permission is granted.
 */
final class NavigationLivePresenter {
    static final String CHANNEL = "zalleno-navigation";
    private final Service service;
    /**
     * Used as the request code of both pending intents.
     */
    private final int id;
    private TextView overlay;
    /**
     * Signature of the last card the caller recorded; it stays null until remember is first
     * called.
     */
    private String posted;

    NavigationLivePresenter(Service service, int id) {
        this.service = service;
        this.id = id;
    }

    void ensureChannel(String language) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Low importance posts without sound. Creating the channel again with the same id updates
        // its name, so a change of language takes effect.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                SdkLanguage.text(language, "导航"), NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    String posted() {
        return posted;
    }

    void remember(NavigationLiveCard card) {
        posted = card.signature;
    }

    Notification notification(String language, NavigationLiveCard card) {
        // Targets the running service's own class, so the stop action comes back to that service
        // as ACTION_STOP.
        Intent stop = new Intent(service, service.getClass())
                .setAction(NavigationForegroundService.ACTION_STOP);
        // setOnlyAlertOnce keeps frequent progress updates silent. FLAG_UPDATE_CURRENT refreshes
        // an existing pending intent that has the same request code.
        Notification.Builder builder = builder(card)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .addAction(new Notification.Action.Builder(null, SdkLanguage.text(language, "结束导航"),
                        PendingIntent.getService(service, id, stop,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        // A host without a launcher activity gets null here, and the notification then has no tap
        // action.
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(service, id, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (Build.VERSION.SDK_INT >= 34) builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        return builder.build();
    }

    /** A plain notification for when the full one cannot be built; startForeground needs one. */
    Notification fallbackNotification(String language, NavigationLiveCard card) {
        // Keeps only the icon, title and text, with no actions, category or tap intent.
        return builder(card).setOngoing(true).build();
    }

    void syncOverlay(NavigationLiveCard card, boolean hostVisible) {
        // Leaving through hide also removes an overlay shown earlier, for example once the host is
        // visible again or the permission is withdrawn.
        if (hostVisible || !Settings.canDrawOverlays(service)) {
            hide();
            return;
        }
        if (overlay == null) {
            overlay = new TextView(service);
            overlay.setBackgroundColor(Color.argb(230, 33, 33, 33));
            overlay.setTextColor(Color.WHITE);
            // 12 dp in pixels, so a density of 2.75 gives 33.
            int padding = Math.round(12 * service.getResources().getDisplayMetrics().density);
            overlay.setPadding(padding, padding, padding, padding);
            // TYPE_APPLICATION_OVERLAY is why canDrawOverlays is checked first. FLAG_NOT_FOCUSABLE
            // leaves key input with the app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            service.getSystemService(WindowManager.class).addView(overlay, params);
        }
        // Shows the title alone when the text is empty, otherwise title and text on two lines.
        overlay.setText(card.text.isEmpty() ? card.title : card.title + "\n" + card.text);
    }

    void hide() {
        // Does nothing when no overlay is attached, so it may be called repeatedly.
        if (overlay == null) return;
        service.getSystemService(WindowManager.class).removeView(overlay);
        overlay = null;
    }

    private Notification.Builder builder(NavigationLiveCard card) {
        return new Notification.Builder(service, CHANNEL)
                .setSmallIcon(17301575)
                .setContentTitle(card.title)
                .setContentText(card.text);
    }
}
