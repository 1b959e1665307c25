package cn.zalleno.mapsdk.maps.model;

import android.view.View;

/**
 * Builder-style configuration for a map marker.
 */
public final class MarkerOptions {
    /**
     * Unlike label and angle, the plain setters below store what they are given, including null,
     * without checks.
     */
    private LatLng position;
    private String title = "";
    private BitmapDescriptor icon;
    private String snippet = "";
    private boolean draggable;
    private View content;
    private MarkerLabelOptions label;
    private float angle;
    private boolean visible = true;
    private boolean infoWindowEnabled = true;

    /**
     * Stores rotation degrees normalized to [0, 360).
     *
     * @return this builder
     */
    public MarkerOptions rotateAngle(float angle) {
        // NaN and infinities are rejected because the normalization below would turn them into
        // NaN.
        if (!Float.isFinite(angle)) throw new IllegalArgumentException("Finite angle required");
        // Java's % keeps the dividend's sign, so -30 becomes 330 and 720 becomes 0.
        this.angle = ((angle % 360) + 360) % 360;
        return this;
    }

    public float getRotateAngle() {
        return angle;
    }

    /**
     * Sets the initial visibility.
     *
     * @return this builder
     */
    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Enables or suppresses this marker's information placard.
     *
     * @return this builder for chaining
     */
    public MarkerOptions infoWindowEnable(boolean enabled) {
        this.infoWindowEnabled = enabled;
        return this;
    }

    public boolean isInfoWindowEnable() {
        return infoWindowEnabled;
    }

    /** Stores an independent label snapshot, or removes the label when null. */
    public MarkerOptions label(MarkerLabelOptions label) {
        // Copying on set and on get keeps later edits to either object out of this marker; View
        // content is still shared.
        this.label = label == null ? null : new MarkerLabelOptions(label);
        return this;
    }

    public MarkerLabelOptions getLabel() {
        // Each call returns a fresh copy, so edits take effect only when passed back through
        // label().
        return label == null ? null : new MarkerLabelOptions(label);
    }

    public MarkerOptions content(View content) {
        // Stored by reference; getContent() returns this same View.
        this.content = content;
        return this;
    }

    public View getContent() {
        return content;
    }

    /**
     * Sets the icon.
     *
     * @return this builder for chaining
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Sets the snippet shown in the information placard.
     *
     * @return this builder for chaining
     */
    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * Allows or prevents dragging.
     *
     * @return this builder for chaining
     */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Sets the position by latitude/longitude coordinate.
     *
     * @return this builder for chaining
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Sets the title shown in the information placard.
     *
     * @return this builder for chaining
     */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
