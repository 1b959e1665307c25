package cn.zalleno.mapsdk.maps.model;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Mercator density tile provider.
 *
 * <p>Each 256 px tile rasterizes points and a surrounding padding of {@code radius}. Edge points
 * are wrapped across the 180 degree boundary. A 1/3-radius Gaussian kernel blurs the grid, and
 * values are normalized by the largest intensity seen (at least 1).</p>
 */
public final class HeatmapTileProvider implements TileProvider {
    public static final int DEFAULT_RADIUS = 20;
    public static final double DEFAULT_OPACITY = 0.6;
    public static final Gradient DEFAULT_GRADIENT = new Gradient(
            new int[]{0xFF_00_AA_FF, 0xFF_00_FF_00, 0xFF_FF_00_00},
            new float[]{0f, 0.5f, 1f});

    private volatile List<WeightedLatLng> data;
    private volatile int radius;
    private volatile double opacity;
    private volatile Gradient gradient;

    /**
     * setWeightedData rejects null elements that the builder never checks; radius, opacity and
     * gradient were already validated by the builder setters.
     */
    private HeatmapTileProvider(Builder builder) {
        setWeightedData(builder.data);
        radius = builder.radius;
        opacity = builder.opacity;
        gradient = builder.gradient;
    }

    /** Replaces all points with unit weight and safely republishes immutable data. */
    public void setData(Collection<LatLng> points) {
        List<WeightedLatLng> weighted = new ArrayList<>();
        for (LatLng point : points) weighted.add(new WeightedLatLng(point));
        setWeightedData(weighted);
    }

    /** Replaces weighted points with a defensive immutable snapshot. */
    public void setWeightedData(Collection<WeightedLatLng> points) {
        List<WeightedLatLng> copy = new ArrayList<>(Objects.requireNonNull(points));
        for (WeightedLatLng point : copy) Objects.requireNonNull(point);
        data = Collections.unmodifiableList(copy);
    }

    /** Sets blur radius in pixels; valid values are 10 up to 50 and apply to future tiles. */
    public void setRadius(int radius) {
        checkRadius(radius);
        this.radius = radius;
    }

    /** Sets opacity; valid values are finite and within 0 up to 1. */
    public void setOpacity(double opacity) {
        checkOpacity(opacity);
        this.opacity = opacity;
    }

    /** Sets the normalized color ramp used by future tiles. */
    public void setGradient(Gradient gradient) {
        this.gradient = Objects.requireNonNull(gradient);
    }

    private static void checkRadius(int radius) {
        if (radius < 10 || radius > 50) throw new IllegalArgumentException("Heatmap radius must be 10–50 pixels");
    }

    private static void checkOpacity(double opacity) {
        if (!Double.isFinite(opacity) || opacity < 0 || opacity > 1) {
            throw new IllegalArgumentException("Opacity must be 0–1");
        }
    }

    /**
     * Rasterizes data into a transparent 256 px PNG tile, or {@link #NO_TILE} for invalid tile
     * coordinates, an empty tile, or an interrupted thread.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Rows outside 0 to 2^zoom - 1 have no tile, while columns wrap around the world below.
        if (zoom < 0 || zoom > 24 || y < 0 || y >= (1 << zoom)) return NO_TILE;
        // The grid extends radius pixels past each edge so points just outside this tile still
        // blur into it; radius 20 gives a 296 px grid.
        int pad = radius, size = 256 + 2 * pad, scale = 1 << zoom;
        int wrappedX = Math.floorMod(x, scale);
        double world = 256d * scale;
        // Each volatile field is read once so a setter running mid-render cannot change data, ramp
        // or opacity within one tile.
        List<WeightedLatLng> points = data;
        Gradient ramp = gradient;
        double alpha = opacity;

        double[] grid = new double[size * size];
        boolean sampled = false;
        // Starting at 1 keeps weights below 1 from being stretched to full intensity.
        double localMaximum = 1;
        for (WeightedLatLng point : points) {
            // isInterrupted leaves the flag set, so the caller can still see the interruption.
            if (Thread.currentThread().isInterrupted()) return NO_TILE;
            // Takes the maximum over every point, not only those inside this tile, so neighbouring
            // tiles share one normalization scale.
            localMaximum = Math.max(localMaximum, point.intensity);
            LatLng location = point.getLatLng();
            // At zoom 0, longitude 0 gives px = 180 / 360 * 256 = 128, the tile center.
            double basePx = (location.longitude + 180) / 360 * world - wrappedX * 256d;
            // Clamping to the Mercator limit keeps sine away from ±1 so the logarithm stays
            // finite.
            double latitude = Math.max(-85.051129, Math.min(85.051129, location.latitude));
            double sine = Math.sin(Math.toRadians(latitude));
            // Latitude 0 gives sine 0 and log 1 = 0, so py = 0.5 * world, the vertical middle.
            double py = (0.5 - Math.log((1 + sine) / (1 - sine)) / (4 * Math.PI)) * world - y * 256d;
            // Tries copies shifted by one world width either way so points across the 180 degree
            // line land in this tile's padding; at zoom 0 a point may land in both paddings.
            for (int copy = -1; copy <= 1; copy++) {
                double px = basePx + copy * world;
                // Zero-weight points are skipped; if every point is skipped, the tile is empty and
                // NO_TILE is returned.
                if (px < -pad || px >= 256 + pad || py < -pad || py >= 256 + pad || point.intensity == 0) continue;
                // px and py lie in [-pad, 256 + pad), so both indices fall in [0, size).
                int ix = (int) Math.floor(px) + pad, iy = (int) Math.floor(py) + pad;
                grid[iy * size + ix] += point.intensity;
                localMaximum = Math.max(localMaximum, point.intensity);
                sampled = true;
            }
        }
        if (!sampled) return NO_TILE;

        // Separable Gaussian blur: horizontal pass into blurred, vertical pass while colouring.
        double[] kernel = new double[2 * pad + 1];
        for (int i = -pad; i <= pad; i++) {
            // Sigma is radius / 3, so the weights are near zero at the kernel ends; the minimum
            // radius of 10 keeps sigma nonzero.
            kernel[i + pad] = Math.exp(-(i * i) / (2 * (pad / 3.0) * (pad / 3.0)));
        }
        double[] blurred = new double[size * size];
        // The horizontal pass scatters each nonzero cell along its row, clipped at the grid edges;
        // skipping zeros keeps sparse grids cheap.
        for (int row = 0; row < size; row++) for (int col = 0; col < size; col++) {
            double value = grid[row * size + col];
            if (value == 0) continue;
            for (int offset = -pad; offset <= pad; offset++) {
                if (col + offset >= 0 && col + offset < size) {
                    blurred[row * size + col + offset] += value * kernel[offset + pad];
                }
            }
        }
        int[] argb = new int[256 * 256];
        for (int row = 0; row < 256; row++) for (int col = 0; col < 256; col++) {
            double value = 0;
            for (int offset = -pad; offset <= pad; offset++) {
                // Only the central 256 columns are read; row + pad + offset stays within [0, size)
                // for every offset.
                value += blurred[(row + pad + offset) * size + col + pad] * kernel[offset + pad];
            }
            if (value > 0) {
                // Alpha is also scaled by relative intensity, so faint areas fade toward
                // transparency; color() clamps ratios above 1.
                argb[row * 256 + col] = ramp.color(
                        value / localMaximum, alpha * Math.min(1, value / localMaximum));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, 256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Recycling in finally frees the bitmap even if compress throws.
        try { bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); return new Tile(256, 256, png.toByteArray()); }
        finally { bitmap.recycle(); }
    }

    public static final class Builder {
        private Collection<WeightedLatLng> data;
        private int radius = DEFAULT_RADIUS;
        private double opacity = DEFAULT_OPACITY;
        private Gradient gradient = DEFAULT_GRADIENT;

        public Builder data(Collection<LatLng> pointList) {
            Objects.requireNonNull(pointList);
            List<WeightedLatLng> weighted = new ArrayList<>();
            for (LatLng point : pointList) weighted.add(new WeightedLatLng(point));
            data = weighted;
            return this;
        }

        public Builder weightedData(Collection<WeightedLatLng> pointList) {
            // Copies the collection; null elements are rejected only when build() constructs the
            // provider.
            data = new ArrayList<>(Objects.requireNonNull(pointList));
            return this;
        }

        public Builder radius(int radiusPixels) {
            checkRadius(radiusPixels);
            radius = radiusPixels;
            return this;
        }

        public Builder opacity(double alpha) {
            checkOpacity(alpha);
            opacity = alpha;
            return this;
        }

        public Builder gradient(Gradient ramp) {
            gradient = Objects.requireNonNull(ramp);
            return this;
        }

        public HeatmapTileProvider build() {
            // Data has no default; radius, opacity and gradient fall back to the DEFAULT
            // constants.
            if (data == null) throw new IllegalStateException("Heatmap data required");
            return new HeatmapTileProvider(this);
        }
    }
}
