/*
 * Draws a distance scale bar in the view's lower-left corner. It projects its own baseline onto
 * the bound map, measures the ground distance across the available width and rounds that down to
 * 1, 2, 2.5 or 5 times a power of ten. It then finds the pixel width that spans the rounded
 * distance. bind must be called first; until then onDraw draws nothing. cameraMoved limits redraws
 * during panning, and onDraw reuses the last measurement when only longitude or nothing relevant
 * changed.
 */
package cn.zalleno.mapsdk.maps.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

/** Distance scale drawn from the visible viewport's ground-distance calculation. */
public final class MapScaleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] here = new int[2];
    private final int[] there = new int[2];
    private final PointF screenPoint = new PointF();
    private final Path path = new Path();
    /**
     * Root-locale symbols keep '.' as the decimal point; up to eight decimals allow values like
     * 2.5.
     */
    private final DecimalFormat number = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private MapLibreMap map;
    private MapView mapView;
    private String language = "zh-CN";
    /**
     * NaN never equals any target, so the first draw always builds the label.
     */
    private double labelledTarget = Double.NaN;
    private String labelledLanguage = "";
    private String label = "";

    // Cache the expensive viewport edge search; panning changes only the origin.
    private CameraPosition measuredCamera;
    private double measuredLatitude;
    private double[] measuredPadding;
    private float measuredX;
    private float measuredY;
    private float measuredMax;
    private float measuredWidth;
    private double measuredTarget;
    private int measuredMapWidth;
    private int measuredMapHeight;
    private long lastPanRedraw;

    public void setLanguage(String value) {
        language = SdkLanguage.normalize(value);
        invalidate();
    }

    /**
     * Instance initialisers run in textual order before the constructor body, so density is ready
     * when the constructor sizes the text.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private boolean night;
    public void setNight(boolean value) {
        night = value;
        invalidate();
    }

    public MapScaleView(Context context) {
        super(context);
        paint.setTextSize(10 * density);
        paint.setTypeface(Typeface.DEFAULT);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /** Attaches the map whose projection the scale measures. */
    public void bind(MapLibreMap bound, MapView boundView) {
        map = bound;
        mapView = boundView;
        measuredCamera = null;
        invalidate();
    }

    /** Throttles continuous pan frames while still redrawing every scale or control-layout change. */
    public void cameraMoved(CameraPosition camera) {
        // Applies only when zoom, tilt, bearing and padding match the last measurement. Then an
        // unchanged latitude means a pure east-west pan, which onDraw can serve from cache. A
        // latitude change redraws at most once per 100 ms.
        if (measuredCamera != null && camera.target != null
                && camera.zoom == measuredCamera.zoom && camera.tilt == measuredCamera.tilt
                && camera.bearing == measuredCamera.bearing
                && Arrays.equals(camera.padding, measuredPadding)) {
            if (Math.abs(camera.target.getLatitude() - measuredLatitude) < 1e-10) return;
            long now = SystemClock.uptimeMillis();
            if (now - lastPanRedraw < 100) return;
            lastPanRedraw = now;
        }
        invalidate();
    }

    /**
     * Ground distance from left to the point deltaPx to its right on the same row. It reuses
     * screenPoint, so it must not interleave with other uses of that field.
     */
    private double meters(LatLng left, float leftX, float y, float deltaPx) {
        screenPoint.set(leftX + deltaPx, y);
        return distance(left, map.getProjection().fromScreenLocation(screenPoint));
    }

    private static double distance(LatLng left, LatLng right) {
        double latitude = Math.toRadians(right.getLatitude() - left.getLatitude());
        double longitude = Math.toRadians(right.getLongitude() - left.getLongitude());
        double haversine = Math.sin(latitude / 2) * Math.sin(latitude / 2)
                + Math.cos(Math.toRadians(left.getLatitude())) * Math.cos(Math.toRadians(right.getLatitude())) * Math.sin(longitude / 2) * Math.sin(longitude / 2);
        // 12,742,000 m is twice a mean Earth radius of 6,371 km, which turns the haversine angle
        // into metres. Clamping keeps asin defined when rounding pushes the value just outside [0,
        // 1].
        return 12_742_000 * Math.asin(Math.sqrt(Math.max(0, Math.min(1, haversine))));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || mapView == null || getWidth() == 0) return;
        // Translate the scale's baseline into map view coordinates.
        getLocationOnScreen(here);
        // Subtracting the two screen locations gives this view's position in map-view coordinates,
        // which the projection expects.
        mapView.getLocationOnScreen(there);
        // A 6 dp inset on each side and a baseline 5 dp above the bottom. A 200 dp-wide view at
        // density 2 gives maxWidth 376 px.
        float margin = 6 * density;
        float y = getHeight() - 5 * density;
        float maxWidth = getWidth() - 12 * density;
        float screenX = here[0] - there[0] + margin;
        float screenY = here[1] - there[1] + y;
        float width;
        double target;
        CameraPosition camera = map.getCameraPosition();
        // Every input to the measurement except longitude must match, including this view's
        // position and the map's size.
        boolean reuseMeasurement = measuredCamera != null && camera.target != null
                && Math.abs(camera.target.getLatitude() - measuredLatitude) < 1e-10 && camera.zoom == measuredCamera.zoom
                && camera.tilt == measuredCamera.tilt && camera.bearing == measuredCamera.bearing
                && Arrays.equals(camera.padding, measuredPadding)
                && screenX == measuredX && screenY == measuredY && maxWidth == measuredMax
                && mapView.getWidth() == measuredMapWidth && mapView.getHeight() == measuredMapHeight;
        if (reuseMeasurement) {
            target = measuredTarget;
            width = measuredWidth;
        } else {
            // Pick a round 1/2/2.5/5 target distance and find the on-screen width that spans it.
            screenPoint.set(screenX, screenY);
            LatLng left = map.getProjection().fromScreenLocation(screenPoint);
            screenPoint.set(screenX + maxWidth, screenY);
            LatLng rightPoint = map.getProjection().fromScreenLocation(screenPoint);
            double totalMeters = distance(left, rightPoint);
            // Returns without drawing when the projection yields no usable distance.
            if (!Double.isFinite(totalMeters) || totalMeters <= 0) return;
            // For example, 3,700 m across gives magnitude 1,000 and leading digit 3.7, so the
            // target is 2,500 m. The first width guess is maxWidth × 2500 / 3700.
            double magnitude = Math.pow(10, Math.floor(Math.log10(totalMeters)));
            double leadingDigit = totalMeters / magnitude;
            target = magnitude * (leadingDigit >= 5 ? 5 : leadingDigit >= 2.5 ? 2.5
                    : leadingDigit >= 2 ? 2 : 1);
            float low = 0;
            float high = maxWidth;
            width = (float) (maxWidth * target / totalMeters);
            double lowMeters = 0;
            double highMeters = totalMeters;
            double longitudeSpan = Math.abs(Math.toRadians(rightPoint.getLongitude() - left.getLongitude()));
            // With no bearing and both ends on the same latitude, the span lies along a parallel,
            // and longitude is taken as linear in x. The great-circle chord d on latitude φ
            // satisfies sin(d/2R) = cos φ · sin(Δλ/2). Solving for Δλ and scaling by the measured
            // longitude span gives the width directly.
            if (camera.bearing == 0 && Math.abs(rightPoint.getLatitude() - left.getLatitude()) < 1e-10
                    && longitudeSpan > 0 && longitudeSpan < Math.PI) {
                double angular = Math.sin(target / 12_742_000.0) / Math.cos(Math.toRadians(left.getLatitude()));
                width = (float) (maxWidth * 2 * Math.asin(Math.min(1, angular)) / longitudeSpan);
            } else {
                // Otherwise it runs up to 14 rounds of bracketed interpolation between a short and
                // a long width. It stops when the probe is within 0.005 px worth of metres or the
                // bracket is narrower than 0.01 px. It falls back to the midpoint when the
                // interpolation is not finite or leaves the bracket, for example when both bracket
                // distances are equal.
                for (int iteration = 0; iteration < 14; iteration++) {
                    double probe = meters(left, screenX, screenY, width);
                    if (Math.abs(probe - target) <= totalMeters / maxWidth * .005) break;
                    if (probe < target) { low = width; lowMeters = probe; } else { high = width; highMeters = probe; }
                    if (high - low < .01f) {
                        width = (low + high) / 2;
                        break;
                    }
                    float interpolated = (float) (low + (high - low) * (target - lowMeters) / (highMeters - lowMeters));
                    width = Float.isFinite(interpolated) && interpolated > low && interpolated < high
                            ? interpolated : (low + high) / 2;
                }
            }
            // Cache only fully completed measurements.
            measuredCamera = camera;
            measuredLatitude = camera.target == null ? Double.NaN : camera.target.getLatitude();
            // The padding array is cloned so that later changes to the camera's array cannot make
            // a stale cache appear valid.
            measuredPadding = camera.padding == null ? null : camera.padding.clone();
            measuredX = screenX;
            measuredY = screenY;
            measuredMax = maxWidth;
            measuredWidth = width;
            measuredTarget = target;
            measuredMapWidth = mapView.getWidth();
            measuredMapHeight = mapView.getHeight();
        }
        // The label and its accessibility text are rebuilt only when the target or language
        // changes. Targets of 1,000 m or more are shown in kilometres, so 2,500 becomes 2.5.
        if (target != labelledTarget || !language.equals(labelledLanguage)) {
            label = target >= 1000 ? String.format(Locale.ROOT, SdkLanguage.text(language, "%s 公里"),
                    number.format(target / 1000))
                    : String.format(Locale.ROOT, SdkLanguage.text(language, "%.0f 米").replace("%.0f", "%s"),
                    number.format(target));
            labelledTarget = target;
            labelledLanguage = language;
            setContentDescription(label);
        }
        // A bracket shape: a baseline with 4 dp ticks rising at both ends.
        path.rewind();
        path.moveTo(margin, y - 4 * density);
        path.lineTo(margin, y);
        path.lineTo(margin + width, y);
        path.lineTo(margin + width, y - 4 * density);
        // A wide translucent stroke of the bar and label outline is drawn first. The thin stroke
        // and filled text go on top as a halo that stays readable over any map.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * density);
        paint.setColor(night ? 0xcc101f2d : 0xccffffff);
        canvas.drawPath(path, paint);
        canvas.drawText(label, margin, y - 7 * density, paint);
        paint.setStrokeWidth(1 * density);
        paint.setColor(night ? 0xffc5d7e5 : 0xff617487);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(label, margin, y - 7 * density, paint);
    }
}
