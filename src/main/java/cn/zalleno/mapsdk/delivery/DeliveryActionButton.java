/*
 * Centres a leading compound icon and its text inside the button. After a normal measure it adds
 * the text width, the icon width and the drawable padding, sets equal left and right padding to
 * share out the leftover width, and measures again only when that padding changed.
 */
package cn.zalleno.mapsdk.delivery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.widget.Button;

final class DeliveryActionButton extends Button {
    DeliveryActionButton(Context context) { super(context); }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        Drawable icon = getCompoundDrawablesRelative()[0];
        if (icon == null) return;
        int content = (int) Math.ceil(Layout.getDesiredWidth(getText(), getPaint()))
                + icon.getBounds().width() + getCompoundDrawablePadding();
        // Padding never drops below 6dp. For example, a 200px measured width with 120px of content
        // gives 40px on each side.
        int padding = Math.max(Math.round(6 * getResources().getDisplayMetrics().density),
                (getMeasuredWidth() - content) / 2);
        if (getPaddingLeft() != padding || getPaddingRight() != padding) {
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
