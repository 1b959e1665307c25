/*
 * Draws a marker's label as an Android view in the owner's label layer and keeps it next to the
 * marker on screen. The constructor builds either an ImageView showing a bitmap snapshot of View
 * content, or a small white, rounded, bordered TextView for text content. It adds the view to the
 * layer at the top-left corner and places it by translation. update hides the view when the marker
 * is removed or hidden. Otherwise it projects the marker position to screen pixels, takes the size
 * of the marker's current icon, and lets position compute where the label goes. remove detaches
 * the view and recycles the snapshot bitmap.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalleno.mapsdk.maps.model.BitmapDescriptorFactory;
import cn.zalleno.mapsdk.maps.model.MarkerLabelOptions;

import org.maplibre.android.annotations.Icon;

final class MarkerLabel {

    private final Marker marker;
    private final MarkerLabelOptions options;
    private final View view;
    /**
     * Set only for View content. This snapshot is owned here and recycled by remove.
     */
    private final Bitmap bitmap;

    MarkerLabel(Marker marker, MarkerLabelOptions options) {
        this.marker = marker;
        this.options = options;
        FrameLayout layer = marker.owner.markerLabelLayer();
        if (options.getContent() instanceof View) {
            bitmap = BitmapDescriptorFactory.fromView((View) options.getContent()).getBitmap();
            ImageView image = new ImageView(layer.getContext());
            image.setImageBitmap(bitmap);
            view = image;
        } else {
            bitmap = null;
            TextView text = new TextView(layer.getContext());
            // Any content that is not a View is cast to String.
            text.setText((String) options.getContent());
            text.setTextSize(12);
            text.setTextColor(Color.rgb(36, 60, 80));
            // Padding, corner radius and stroke are given in dp and scaled by the display density.
            // For example, density 2 gives 10 px by 4 px padding and a 6 px radius. The stroke is
            // at least 1 px.
            float scale = layer.getResources().getDisplayMetrics().density;
            text.setPadding(Math.round(5 * scale), Math.round(2 * scale),
                    Math.round(5 * scale), Math.round(2 * scale));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(3 * scale);
            background.setStroke(Math.max(1, Math.round(scale)), Color.rgb(212, 224, 236));
            text.setBackground(background);
            view = text;
        }
        // The label takes no clicks or focus of its own.
        view.setClickable(false);
        view.setFocusable(false);
        layer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        // Runs update again after each layout change, so a change in the label's size moves it
        // again.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> update());
        update();
    }

    void update() {
        if (marker.removed || !marker.visible) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        Point point = marker.owner.getProjection().toScreenLocation(marker.getPosition());
        Icon icon = marker.nativeMarker.getIcon();
        // Falls back to the owner's default, unrotated icon when the native marker has none, so
        // the label still has an icon size to offset from.
        if (icon == null) icon = marker.owner.markerIcon(null, 0);
        Bitmap markerBitmap = icon.getBitmap();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Bitmap sizes are scaled to the display density, so icon and label sizes are in the same
        // pixel units.
        float markerWidth = markerBitmap.getScaledWidth(metrics);
        float markerHeight = markerBitmap.getScaledHeight(metrics);
        // Unspecified measure specs give the label its natural size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float[] position = position(point.x, point.y, markerWidth, markerHeight,
                view.getMeasuredWidth(), view.getMeasuredHeight(), options);
        view.setTranslationX(position[0]);
        view.setTranslationY(position[1]);
    }

    /**
     * Treats (markerX, markerY) as the centre of the marker icon. The label starts centred on that
     * point, and a direction moves it to that side of the icon. Example: marker at (100, 200),
     * icon 40 by 40, label 60 by 20, direction "top": x = 100 - 30 = 70 and y = 200 - 20 - 20 =
     * 160. Any other direction keeps the label centred. Offsets are added last.
     */
    static float[] position(float markerX, float markerY, float markerWidth, float markerHeight,
                            float labelWidth, float labelHeight, MarkerLabelOptions options) {
        float x = markerX - labelWidth / 2f;
        float y = markerY - labelHeight / 2f;
        switch (options.getDirection()) {
            case "top":
                y = markerY - markerHeight / 2f - labelHeight;
                break;
            case "bottom":
                y = markerY + markerHeight / 2f;
                break;
            case "left":
                x = markerX - markerWidth / 2f - labelWidth;
                break;
            case "right":
                x = markerX + markerWidth / 2f;
                break;
            default:
                break;
        }
        return new float[] {x + options.getOffsetX(), y + options.getOffsetY()};
    }

    void remove() {
        marker.owner.markerLabelLayer().removeView(view);
        if (bitmap != null) bitmap.recycle();
    }
}
