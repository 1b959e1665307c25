/*
 * Turns rotation-vector sensor events into a compass heading in degrees clockwise from true north.
 * Each new value goes to the changed callback, or NaN when the heading cannot be trusted. The
 * absolute rotation vector supplies the heading, corrected by the declination set through
 * position. A game rotation vector, when available, feeds BrowsingCompassMotion, and each absolute
 * reading then passes through that helper. start, stop and the reset paths share the running flag
 * and both filters, and heading() lets callers poll the last value.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.WindowManager;

import java.util.function.DoubleConsumer;

/**
 * Displays only headings from a current, usable sensor. Height-axis magnetometer
 * direction is not used as compass heading.
 */
public final class MapCompass implements SensorEventListener {
    private final SensorManager sensors;
    private final WindowManager window;
    private final DoubleConsumer changed;
    private final BrowsingHeadingFilter displayHeading = new BrowsingHeadingFilter();
    private final BrowsingCompassMotion physicalRotation = new BrowsingCompassMotion();
    /**
     * Row-major 3x3 rotation matrix from the latest event.
     */
    private final float[] rotation = new float[9];
    /**
     * The same matrix remapped to the display's current rotation.
     */
    private final float[] compassRotation = new float[9];
    private final float[] values = new float[3];
    private double declination;
    /**
     * NaN whenever no trusted heading exists.
     */
    private double heading = Double.NaN;
    /**
     * elapsedRealtime of the last absolute reading; heading() treats values older than 2 s as
     * stale.
     */
    private long updated;
    /**
     * Stays 0 until position is first called, so absolute readings fail the 30-second check until
     * then.
     */
    private long positionAt;
    private boolean running;
    /**
     * -1 means no rotation has been seen yet, so the first event counts as a change and resets
     * both filters.
     */
    private int displayRotation = -1;

    public MapCompass(Context context, DoubleConsumer changed) {
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.changed = changed;
    }

    /**
     * Declination is computed at sea level for the current time, and each call restarts the
     * 30-second validity window.
     */
    public void position(double latitude, double longitude) {
        declination = new GeomagneticField(
                (float) latitude,
                (float) longitude,
                0,
                System.currentTimeMillis()
        ).getDeclination();
        positionAt = SystemClock.elapsedRealtime();
    }

    /**
     * Stopping first prevents double registration. The game rotation vector is added only after an
     * absolute sensor registered, because on its own it has no north reference.
     */
    public void start() {
        stop();
        if (sensors == null) return;
        var sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null) {
            sensor = sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        }
        if (sensor != null) {
            running = sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (running) {
            var stabilizer = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (stabilizer != null) {
                sensors.registerListener(this, stabilizer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void stop() {
        running = false;
        if (sensors != null) sensors.unregisterListener(this);
        physicalRotation.reset();
        displayHeading.reset();
        displayRotation = -1;
        heading = Double.NaN;
        updated = 0;
    }

    public double heading() {
        return running && SystemClock.elapsedRealtime() - updated <= 2_000
                ? heading : Double.NaN;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops events stamped in the future or older than 0.5 s (500,000,000 ns).
        var sensorAge = SystemClock.elapsedRealtimeNanos() - event.timestamp;
        var relative = event.sensor.getType()
                == Sensor.TYPE_GAME_ROTATION_VECTOR;
        if (!running || sensorAge < 0 || sensorAge > 500_000_000L) return;
        // Absolute readings are rejected when accuracy is unreliable or the declination is more
        // than 30 s old. Relative readings skip this check.
        if (!relative && (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
                || SystemClock.elapsedRealtime() - positionAt > 30_000)) {
            physicalRotation.reset();
            displayHeading.reset();
            heading = Double.NaN;
            changed.accept(heading);
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        var currentDisplay = window == null ? android.view.Surface.ROTATION_0
                : window.getDefaultDisplay().getRotation();
        if (displayRotation != currentDisplay) {
            displayRotation = currentDisplay;
            physicalRotation.reset();
            displayHeading.reset();
        }

        var axisX = SensorManager.AXIS_X;
        var axisY = SensorManager.AXIS_Y;
        // Remaps axes so the azimuth follows the top of the screen; at ROTATION_90, for example,
        // the screen's X axis is the device Y axis.
        if (currentDisplay == android.view.Surface.ROTATION_90) {
            axisX = SensorManager.AXIS_Y;
            axisY = SensorManager.AXIS_MINUS_X;
        } else if (currentDisplay == android.view.Surface.ROTATION_180) {
            axisX = SensorManager.AXIS_MINUS_X;
            axisY = SensorManager.AXIS_MINUS_Y;
        } else if (currentDisplay == android.view.Surface.ROTATION_270) {
            axisX = SensorManager.AXIS_MINUS_Y;
            axisY = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(rotation, axisX, axisY, compassRotation);
        SensorManager.getOrientation(compassRotation, values);

        // Elements 1 and 4 are the east and north parts of the screen's Y axis. Below 0.2, that
        // axis is within about 11.5 degrees of vertical and the azimuth is meaningless. Absolute
        // readings then clear the heading, while relative ones are just ignored.
        var horizontalDirection = Math.hypot(compassRotation[1], compassRotation[4]);
        if (horizontalDirection < 0.2d) {
            if (!relative) {
                physicalRotation.reset();
                displayHeading.reset();
                heading = Double.NaN;
                changed.accept(heading);
            }
            return;
        }
        if (relative) {
            physicalRotation.rotation(Math.toDegrees(values[0]), SystemClock.elapsedRealtime());
            return;
        }
        // Example: azimuth -170 with declination -6 gives -176, and (-176+360)%360 = 184.
        var magneticHeading = Math.toDegrees(values[0]) + declination;
        magneticHeading = (magneticHeading + 360.0d) % 360.0d;
        updated = SystemClock.elapsedRealtime();
        magneticHeading = physicalRotation.accept(magneticHeading, updated);
        heading = displayHeading.update(magneticHeading, updated);
        changed.accept(heading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only an unreliable absolute sensor clears the heading; accuracy changes on the game
        // rotation vector are ignored.
        if (sensor.getType() != Sensor.TYPE_GAME_ROTATION_VECTOR
                && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            physicalRotation.reset();
            displayHeading.reset();
            heading = Double.NaN;
            changed.accept(heading);
        }
    }
}
