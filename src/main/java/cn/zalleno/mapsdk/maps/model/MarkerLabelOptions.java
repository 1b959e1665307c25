package cn.zalleno.mapsdk.maps.model;

import android.graphics.Point;
import android.view.View;

import java.util.Arrays;
import java.util.Objects;

/**
 * Optional text or Android view attached to one marker.
 *
 * <p>Content may be a string or Android {@link View}. Direction is
 * "top", "right", "bottom", "left", or "center", defaulting to "top";
 * offset defaults to zero.</p>
 */
public final class MarkerLabelOptions {
    /**
     * Holds either a String or a View; each content() overload replaces the other.
     */
    private Object content = "";
    private int offsetX, offsetY;
    private String direction = "top";

    public MarkerLabelOptions() { }

    /** Creates a copy with the same content and placement. */
    public MarkerLabelOptions(MarkerLabelOptions options) {
        // Shallow copy: View content is the same instance in both objects.
        content = options.content;
        offsetX = options.offsetX;
        offsetY = options.offsetY;
        direction = options.direction;
    }

    /** Sets, replacing any previous text or view, short label text. */
    public MarkerLabelOptions content(String text) {
        this.content = Objects.requireNonNull(text);
        return this;
    }

    /** Sets, replacing any previous text or view, a custom Android view. */
    public MarkerLabelOptions content(View view) {
        this.content = Objects.requireNonNull(view);
        return this;
    }

    public Object getContent() {
        return content;
    }

    /** Offsets relative to the marker. Values may be negative. */
    public MarkerLabelOptions offset(int x, int y) {
        offsetX = x;
        offsetY = y;
        return this;
    }

    public MarkerLabelOptions offset(Point offset) {
        // Null throws NullPointerException rather than clearing the offset.
        Objects.requireNonNull(offset);
        return offset(offset.x, offset.y);
    }

    public Point getOffset() {
        // Returns a new Point on each call, so changing it does not change the stored offset.
        return new Point(offsetX, offsetY);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /** Sets placement relationship to the marker icon, defaulting to "top". */
    public MarkerLabelOptions direction(String direction) {
        // Matching is exact and case-sensitive; null is not in the list, so it also throws
        // IllegalArgumentException.
        if (!Arrays.asList("top", "right", "bottom", "left", "center").contains(direction)) {
            throw new IllegalArgumentException("Invalid label direction");
        }
        this.direction = direction;
        return this;
    }

    public String getDirection() {
        return direction;
    }
}
