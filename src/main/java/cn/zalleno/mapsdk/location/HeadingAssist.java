/*
 * Derives a heading from the game rotation vector sensor. Samples feed yaw, pitch and roll into a
 * RelativeHeadingFilter, and accept anchors it with recent fixes that carry bearing and speed.
 * start registers a listener on its own background handler thread. The sensor callback, accept,
 * heading and stop all lock on the filter, and active marks the one listener whose samples count.
 * stop resets the filter, so heading stays NaN until new anchors agree.
 */
package cn.zalleno.mapsdk.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

final class HeadingAssist {
    private final SensorManager manager;
    private final RelativeHeadingFilter filter = new RelativeHeadingFilter();
    private HandlerThread worker;
    private SensorEventListener active;

    HeadingAssist(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    void start() {
        // A restart first tears down the previous listener and thread, so this object holds at
        // most one registration.
        stop();
        if (manager == null) return;
        final Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor == null) return;
        worker = new HandlerThread("ZallenoLocation-heading",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        worker.start();
        final SensorEventListener listener = new SensorEventListener() {
            private final float[] matrix = new float[9];
            private final float[] angles = new float[3];

            @Override
            public void onSensorChanged(SensorEvent event) {
                final long age = SystemClock.elapsedRealtimeNanos() - event.timestamp;
                // Drops samples more than 250 ms old or stamped in the future, matching the
                // filter's own 250 ms sensor freshness window.
                if (age < 0 || age > 250_000_000L) return;
                SensorManager.getRotationMatrixFromVector(matrix, event.values);
                SensorManager.getOrientation(matrix, angles);
                synchronized (filter) {
                    // A callback delivered after stop or a restart belongs to a replaced listener
                    // and must not touch the filter.
                    if (active != this) return;
                    filter.rotation(Math.toDegrees(angles[0]),
                            Math.toDegrees(angles[1]),
                            Math.toDegrees(angles[2]),
                            SystemClock.elapsedRealtime());
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        synchronized (filter) {
            active = listener;
        }
        try {
            // Asks for a sample every 50,000 µs (20 Hz). A refused registration or a runtime error
            // undoes the setup through stop.
            if (!manager.registerListener(listener, sensor, 50_000,
                    new Handler(worker.getLooper()))) stop();
        } catch (RuntimeException unavailable) {
            stop();
        }
    }

    void stop() {
        final SensorEventListener listener;
        synchronized (filter) {
            listener = active;
            active = null;
            filter.reset();
        }
        if (manager != null && listener != null) manager.unregisterListener(listener);
        if (worker != null) {
            worker.quitSafely();
            worker = null;
        }
    }

    void accept(ZallenoLocation fix) {
        synchronized (filter) {
            if (active == null) return;
            // A fix more than 2 s away from the wall clock cannot be matched to current yaw, so
            // the anchor streak restarts instead.
            if (Math.abs(System.currentTimeMillis() - fix.getTime()) > 2_000) {
                filter.reset();
                return;
            }
            filter.anchor(fix.hasBearing() ? fix.getBearing() : Double.NaN,
                    fix.hasSpeed() ? fix.getSpeed() : 0d,
                    fix.getAccuracy(),
                    fix.getBearingAccuracy(),
                    SystemClock.elapsedRealtime());
        }
    }

    double heading() {
        synchronized (filter) {
            return active == null ? Double.NaN : filter.heading(SystemClock.elapsedRealtime());
        }
    }
}
