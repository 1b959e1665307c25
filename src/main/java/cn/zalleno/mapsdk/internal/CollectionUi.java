/*
 * Builds the shared styling pieces for the collection sheets: dp conversion, rounded backgrounds,
 * bottom-anchored dialog windows, labelled form rows, spinner adapters, button and text-field
 * styling, and stroked line icons. Most helpers either return a newly built view or drawable or
 * restyle a view passed in, and they keep no state beyond the shared colour constants.
 * sheetBuilder ties the pieces together: its create() applies bottomSheet to the new dialog,
 * applies it again when the dialog is shown, and then restyles the dialog's buttons with button()
 * and its title and message text. choiceSpinner opens its choices through sheetBuilder, and
 * fieldRow uses text() and icon() for its label and arrow.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.List;

/** Procedural primitives shared by collection sheet surfaces. */
final class CollectionUi {
    /**
     * Shared ARGB palette. The leading 0xFF alpha byte makes each colour fully opaque.
     */
    static final int INK = 0xFF24364B, MUTED = 0xFF748398, BLUE = 0xFF246FE5, LINE = 0xFFE5EBF3, SOFT = 0xFFF3F6FA;

    /**
     * Multiplies by the display density and rounds to the nearest pixel. At density 2.75, 16 dp
     * gives round(44.0) = 44 px and 1 dp gives round(2.75) = 3 px.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * radius is in dp and border is a colour, with 0 meaning no stroke. The stroke is clamped to
     * at least one pixel, so it cannot round away to 0 on a low-density screen.
     */
    static GradientDrawable surface(Context c, int color, int radius, int border) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        if (border != 0) d.setStroke(Math.max(1, dp(c, 1)), border);
        return d;
    }

    /**
     * The radii array holds x,y pairs per corner, clockwise from top-left. Only the two top
     * corners get 16 dp, so the sheet meets the bottom edge square.
     */
    static GradientDrawable sheetSurface(Context c, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        float r = dp(c, 16);
        d.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return d;
    }

    /**
     * Makes the window a full-width panel pinned to the bottom, with a white rounded-top
     * background, the given height and a 30% dim. It returns without changes when the dialog has
     * no window yet; sheetBuilder applies it both before and after show.
     */
    static void bottomSheet(Dialog d, int height) {
        Window w = d.getWindow();
        if (w == null) return;
        w.setBackgroundDrawable(sheetSurface(d.getContext(), Color.WHITE));
        // Clearing the decor padding lets the sheet background reach the screen edges.
        w.getDecorView().setPadding(0, 0, 0, 0);
        w.setGravity(Gravity.BOTTOM);
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
        w.setDimAmount(0.30f);
        // On API 30+ the window stops fitting system windows itself and instead asks the window
        // manager, through fitInsetsTypes, to keep it clear of the system bars, the display cutout
        // and the IME.
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
            WindowManager.LayoutParams p = w.getAttributes();
            p.setFitInsetsTypes(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            w.setAttributes(p);
        }
        // Keeps the keyboard hidden when the sheet opens, and resizes the window if the keyboard
        // appears later.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        w.setWindowAnimations(16973910);
        w.setNavigationBarColor(Color.WHITE);
        // Passes the dialog and its requested height to CollectionSheetSizing once the window is
        // configured.
        CollectionSheetSizing.attach(d, height);
        // The light-navigation-bar flag, available from API 26, draws dark navigation icons on the
        // white bar colour set above.
        if (Build.VERSION.SDK_INT >= 26) {
            w.getDecorView().setSystemUiVisibility(
                    w.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * The anonymous builder remembers the view passed to setView, so that create() can install it
     * again with zero spacing on all four sides.
     */
    static AlertDialog.Builder sheetBuilder(Context c) {
        return new AlertDialog.Builder(c) {
            private View custom;

            @Override
            public AlertDialog.Builder setView(View v) {
                custom = v;
                return super.setView(v);
            }

            @Override
            public AlertDialog create() {
                AlertDialog d = super.create();
                if (custom != null) d.setView(custom, 0, 0, 0, 0);
                // Applied once here and again in the show listener, after the dialog's layout
                // exists.
                bottomSheet(d, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The buttons and the title and message views are looked up in the show listener,
                // after the dialog's layout has been built; missing ones come back null and are
                // skipped.
                d.setOnShowListener(x -> {
                    bottomSheet(d, LinearLayout.LayoutParams.WRAP_CONTENT);
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,
                            AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        Button b = d.getButton(which);
                        if (b == null) continue;
                        // Saves the theme's text colours before button() replaces them, so the
                        // neutral button gets the new background and sizing but keeps its original
                        // text colours.
                        ColorStateList disabled = b.getTextColors();
                        button(b, which == AlertDialog.BUTTON_POSITIVE);
                        if (which == AlertDialog.BUTTON_NEUTRAL) b.setTextColor(disabled);
                        // Fixes each button at 48 dp tall with an 8 dp left margin, 4 dp vertical
                        // margins and an 80 dp minimum width, overriding the zero minimums that
                        // button() sets.
                        ViewGroup.LayoutParams lp = b.getLayoutParams();
                        lp.height = dp(c, 48);
                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                            m.leftMargin = dp(c, 8);
                            m.topMargin = dp(c, 4);
                            m.bottomMargin = dp(c, 4);
                        }
                        b.setLayoutParams(lp);
                        b.setMinWidth(dp(c, 80));
                        // Without baseline alignment, buttons whose auto-sized text differs are
                        // not shifted vertically to line up their text.
                        if (b.getParent() instanceof LinearLayout)
                            ((LinearLayout) b.getParent()).setBaselineAligned(false);
                    }
                    // The title view has no public id constant, so its id is looked up by resource
                    // name. If no view matches, the null check below leaves the title as it is.
                    int titleId = c.getResources().getIdentifier("alertTitle", "id", "android");
                    TextView title = d.findViewById(titleId);
                    if (title != null) {
                        title.setTextSize(17f);
                        title.setTextColor(INK);
                        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    }
                    TextView message = d.findViewById(android.R.id.message);
                    if (message != null) {
                        message.setTextSize(14f);
                        message.setTextColor(INK);
                    }
                });
                return d;
            }
        };
    }

    /**
     * Lays out a SOFT rounded row with a fixed 68 dp label column of at most two lines, while the
     * input takes the remaining width through weight 1. A Spinner input also gets a 16 dp down
     * arrow, and a tap anywhere on the row is forwarded to the spinner only while the spinner is
     * enabled.
     */
    static LinearLayout fieldRow(Context c, String label, View input) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        row.setBackground(surface(c, SOFT, 10, 0));
        TextView name = text(c, label, 12, MUTED, false);
        name.setMaxLines(2);
        row.addView(name, new LinearLayout.LayoutParams(dp(c, 68),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(input, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (input instanceof Spinner) {
            ImageView arrow = new ImageView(c);
            arrow.setImageDrawable(icon(c, "down", MUTED, 16));
            row.addView(arrow, new LinearLayout.LayoutParams(dp(c, 16), dp(c, 16)));
            row.setOnClickListener(v -> {
                if (input.isEnabled()) input.performClick();
            });
        }
        return row;
    }

    /**
     * getView builds a new single-line TextView on every call and ignores the recycled view. It
     * strips every "›" and trims the text, so "Road ›" shows as "Road". Dropdown rows keep
     * ArrayAdapter's default.
     */
    static ArrayAdapter<String> optionAdapter(Context c, List<String> values) {
        return new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View v, ViewGroup p) {
                TextView t = text(c, getItem(position).replace("›", "").trim(), 14, INK, false);
                t.setSingleLine(true);
                t.setEllipsize(TextUtils.TruncateAt.END);
                t.setPadding(dp(c, 8), 0, dp(c, 8), 0);
                t.setMinHeight(dp(c, 44));
                return t;
            }
        };
    }

    /** Spinner that shows its choices in a bottom sheet instead of the platform popup. */
    static Spinner choiceSpinner(Context c) {
        // performClick is overridden to show the choices in a sheet. Each adapter item becomes a
        // label through String.valueOf, the current selection is pre-checked, and the content
        // description becomes the title. Picking an item sets the selection and dismisses the
        // sheet. A disabled spinner, or one without an adapter, returns false and opens nothing.
        return new Spinner(c) {
            @Override public boolean performClick() {
                if (!isEnabled() || getAdapter() == null) return false;
                String[] labels = new String[getAdapter().getCount()];
                for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(getAdapter().getItem(i));
                sheetBuilder(c).setTitle(getContentDescription())
                        .setSingleChoiceItems(labels, getSelectedItemPosition(), (dialog, which) -> {
                            setSelection(which);
                            dialog.dismiss();
                        })
                        .setNegativeButton(SdkUiText.text(c, "取消"), null)
                        .show();
                return true;
            }
        };
    }

    /**
     * size is in sp, the default unit of setTextSize. medium chooses sans-serif-medium over
     * regular sans-serif.
     */
    static TextView text(Context c, String value, int size, int color, boolean medium) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return t;
    }

    /**
     * Restyles an existing button: it removes the minimum sizes, elevation and state-list
     * animation, and sets a state-dependent background and text colour. Primary buttons are BLUE
     * with white text and other buttons SOFT with INK text; disabled buttons of both kinds get a
     * pale fill and grey text.
     */
    static void button(Button b, boolean primary) {
        Context c = b.getContext();
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setSingleLine(true);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        b.setStateListAnimator(null);
        b.setElevation(0f);
        // Clearing the tint list stops the theme's background tint from recolouring the custom
        // drawable.
        b.setBackgroundTintList(null);
        // StateListDrawable uses the first state set that matches. The disabled entry therefore
        // has to come before the empty set, which matches every state.
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{-android.R.attr.state_enabled}, surface(c, primary ? 0xFFE5EDFA : 0xFFF5F7FA, 11, 0));
        s.addState(new int[0], new RippleDrawable(ColorStateList.valueOf(0x18246FE5),
                surface(c, primary ? BLUE : SOFT, 11, 0), null));
        b.setBackground(s);
        // Auto-sizing shrinks the label from 14 sp down to 11 sp, in 1 sp steps, until it fits on
        // its single line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(b, 11, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFFA0ACBC, primary ? Color.WHITE : INK}));
    }

    /**
     * Produces an icon-only button with a centred 20 dp INK glyph, no padding, and a transparent
     * 12 dp rounded base under a blue ripple. The description goes to contentDescription.
     */
    static ImageButton iconButton(Context c, String icon, String description) {
        ImageButton b = new ImageButton(c);
        b.setImageDrawable(icon(c, icon, INK, 20));
        b.setContentDescription(description);
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setPadding(0, 0, 0, 0);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18246FE5),
                surface(c, Color.TRANSPARENT, 12, 0), null));
        return b;
    }

    /**
     * Gives the field a SOFT rounded fill that changes to white with a blue border while focused
     * and changes back on blur. Setting the focus listener replaces any listener the field already
     * had.
     */
    static void input(EditText t) {
        Context c = t.getContext();
        t.setTextSize(15);
        t.setTextColor(INK);
        t.setHintTextColor(0xFFA0ACBC);
        t.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        t.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        t.setBackgroundTintList(null);
        t.setBackground(surface(c, SOFT, 12, 0));
        t.setOnFocusChangeListener((v, focused) -> t.setBackground(surface(c, focused ? Color.WHITE : SOFT, 12,
                focused ? 0xFF7CA9EF : 0)));
    }

    /**
     * Converts the dp size to pixels once here; the glyph reports that value as its intrinsic
     * width and height.
     */
    static Drawable icon(Context c, String name, int color, int size) {
        return new Glyph(name, color, dp(c, size));
    }

    /**
     * Strokes a named icon on a 24×24 grid that is scaled to the drawable's bounds. A name with no
     * matching case draws nothing.
     */
    private static final class Glyph extends Drawable {
        private final String name; private final Paint paint; private final int size;
        Glyph(String name, int color, int size) {
            this.name = name; this.size = size; paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        }
        /**
         * Reads its arguments as x,y pairs and strokes one open polyline through them; for example
         * (7,10,12,15,17,10) draws the two arms of a chevron.
         */
        private void line(Canvas canvas, float... v) {
            Path p = new Path(); p.moveTo(v[0], v[1]);
            for (int i = 2; i < v.length; i += 2) p.lineTo(v[i], v[i+1]);
            canvas.drawPath(p, paint);
        }
        @Override public void draw(Canvas canvas) {
            // save and restore enclose the translate and scale, so the caller's canvas state is
            // unchanged afterwards.
            Rect b = getBounds(); canvas.save(); canvas.translate(b.left, b.top);
            // The stroke width is scaled with the grid. For 40 px bounds the factor is 40/24 ≈
            // 1.667, so grid point 12 maps to 20 px and the 1.7 stroke to about 2.8 px.
            canvas.scale(b.width()/24f, b.height()/24f);
            switch (name) {
                case "pin": canvas.drawCircle(12, 9, 2.5f, paint);
                    Path p = new Path(); p.moveTo(19, 9); p.cubicTo(19, 14, 12, 21, 12, 21);
                    p.cubicTo(12, 21, 5, 14, 5, 9); p.cubicTo(5, 0, 19, 0, 19, 9); canvas.drawPath(p, paint); break;
                case "building": canvas.drawRoundRect(5, 3, 16, 21, 1.5f, 1.5f, paint);
                    line(canvas, 16,9,20,9,20,21,4,21); line(canvas,9,7,12,7); line(canvas,9,11,12,11); line(canvas,9,15,12,15); line(canvas,10,21,10,18); break;
                case "route": canvas.drawCircle(5,18,2.5f,paint); canvas.drawCircle(19,6,2.5f,paint);
                    Path r = new Path(); r.moveTo(5,15.5f); r.lineTo(5,8); r.cubicTo(5,2,14,3,14,8); r.lineTo(14,16); r.cubicTo(14,22,19,21,19,8.5f); canvas.drawPath(r,paint); break;
                case "records": canvas.drawRoundRect(5,3,19,21,3,3,paint); line(canvas,9,8,15,8); line(canvas,9,12,15,12); line(canvas,9,16,12,16); break;
                case "camera": line(canvas,3,7,7,7,9,4,15,4,17,7,21,7,21,20,3,20,3,7); canvas.drawCircle(12,13,4,paint); break;
                case "search": canvas.drawCircle(10.5f,10.5f,6.5f,paint); line(canvas,15.5f,15.5f,21,21); break;
                case "close": line(canvas,7,7,17,17); line(canvas,17,7,7,17); break;
                case "down": line(canvas,7,10,12,15,17,10); break;
                case "right": line(canvas,9,6,15,12,9,18); break;
                case "left": line(canvas,15,6,9,12,15,18); break;
                case "edit": line(canvas,14,5,18,9); line(canvas,5,19,6,14,16,4,20,8,10,18,5,19); break;
                case "refresh": Path a = new Path(); a.addArc(4,4,20,20,45,285); canvas.drawPath(a,paint); line(canvas,20,5,20,10,15,10); break;
                case "account": line(canvas,4,7,7,7); canvas.drawCircle(9,7,2,paint); line(canvas,11,7,20,7); line(canvas,4,17,13,17); canvas.drawCircle(15,17,2,paint); line(canvas,17,17,20,17); break;
                case "local": line(canvas,3,8,3,19,21,19,21,7,12,7,9,4,3,4,3,8); break;
                case "layers": line(canvas,3,8,12,3,21,8,12,13,3,8); line(canvas,3,12,12,17,21,12); line(canvas,3,16,12,21,21,16); break;
            }
            canvas.restore();
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Tinting simply recolours the paint. It does not use tint lists or tint modes.
         */
        @Override public void setTint(int color) { paint.setColor(color); invalidateSelf(); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Only strokes are drawn and the rest of the bounds stays transparent, so the drawable
         * reports itself as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
