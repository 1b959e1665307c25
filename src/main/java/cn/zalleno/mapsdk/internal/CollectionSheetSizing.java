/*
 * Keeps a dialog window's height within the space between the system bars and the on-screen
 * keyboard, capped at a given maximum, and gives focus back to the last edited text field while
 * the keyboard moves the sheet. attach walks context wrappers to find the owning Activity, records
 * the window in a weak map so each window is handled once, and installs layout listeners on both
 * the dialog's and the owner's decor views. On API 30 and later it also installs an insets
 * listener and an insets-animation callback. All of them drive one shared resize routine, and
 * cleanup removes them and drops the window from the map.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowMetrics;
import android.widget.EditText;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Weak keys let a window be collected even if cleanup never runs.
 */
final class CollectionSheetSizing {private static final WeakHashMap<Window,Boolean> ATTACHED=new WeakHashMap<>();
    static void attach(Dialog dialog, int maximum) {
        // A non-positive maximum, a dialog without a window, or a window already handled makes the
        // call a no-op.
        if (maximum <= 0 || dialog.getWindow() == null || ATTACHED.containsKey(dialog.getWindow())) return;
        // Unwraps ContextWrapper layers until an Activity is reached, stopping if a wrapper
        // returns itself as its base.
        Context context = dialog.getContext(); while (context instanceof ContextWrapper && !(context instanceof Activity)) { Context next = ((ContextWrapper) context).getBaseContext(); if (next == context) break; context = next; }
        // Without an owning Activity nothing is installed; this public path always passes true for
        // respectVisibleFrame.
        if (!(context instanceof Activity)) return; ATTACHED.put(dialog.getWindow(), Boolean.TRUE); attach((Activity) context, dialog, maximum, true);
    }
    private static void attach(Activity owner, Dialog dialog, int maximum, boolean respectVisibleFrame) {
        // One-element arrays give the lambdas below shared mutable state: the latest insets, the
        // resize routine, the last edited field, and the keyboard flags.
        Window window = dialog.getWindow(); if (window == null) return; View decor = window.getDecorView(); float density = owner.getResources().getDisplayMetrics().density; WindowInsets[] applied = new WindowInsets[1]; Runnable[] resize = new Runnable[1]; EditText[] editor = new EditText[1]; boolean[] imeVisible = new boolean[1]; boolean[] movingEditor = new boolean[1];
        // Gives focus back to the last edited field while the keyboard moves the sheet.
        Runnable restoreEditor = () -> { EditText input = editor[0]; if (!movingEditor[0] || !dialog.isShowing() || owner.isFinishing() || owner.isDestroyed() || !decor.hasWindowFocus() || input == null || !input.isAttachedToWindow() || !input.isEnabled() || !input.isFocusableInTouchMode()) return; View focus = window.getCurrentFocus(); if (focus instanceof EditText && focus != input) return; if (!input.hasFocus()) input.requestFocus(); };
        // Remembers the last EditText to gain focus; if focus moves to something else while the
        // keyboard is moving, restoring is posted for after the change settles.
        ViewTreeObserver.OnGlobalFocusChangeListener focusChange = (before, after) -> { if (after instanceof EditText) editor[0] = (EditText) after; else if (movingEditor[0]) decor.post(restoreEditor); }; decor.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChange); if (window.getCurrentFocus() instanceof EditText) editor[0] = (EditText) window.getCurrentFocus();
        // Limits the sheet height to the space left between the system bars and the keyboard.
        resize[0] = () -> { if (!dialog.isShowing() || owner.isFinishing() || owner.isDestroyed()) return; int available; if (Build.VERSION.SDK_INT >= 30) { WindowMetrics metrics = owner.getWindowManager().getCurrentWindowMetrics(); Insets bars = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()); WindowInsets current = applied[0] == null ? decor.getRootWindowInsets() : applied[0]; Rect secureVisible = new Rect(); if (respectVisibleFrame) decor.getWindowVisibleDisplayFrame(secureVisible); boolean reported = current != null && current.isVisible(WindowInsets.Type.ime()); boolean keyboard = reported || (respectVisibleFrame && secureVisible.bottom < metrics.getBounds().bottom - bars.bottom - Math.round(24 * density)); int ime = reported ? current.getInsets(WindowInsets.Type.ime()).bottom : keyboard ? Math.max(0, metrics.getBounds().bottom - secureVisible.bottom) : 0; if (keyboard && !imeVisible[0]) { movingEditor[0] = true; decor.post(restoreEditor); } else if (!keyboard) movingEditor[0] = false; imeVisible[0] = keyboard; available = metrics.getBounds().height() - bars.top - Math.max(bars.bottom, ime); if (keyboard || respectVisibleFrame) { Rect visible = new Rect(); decor.getWindowVisibleDisplayFrame(visible); available = Math.min(available, visible.bottom - metrics.getBounds().top - bars.top); } } else { Rect visible = new Rect(); Rect ownerVisible = new Rect(); decor.getWindowVisibleDisplayFrame(visible); owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(ownerVisible); available = Math.min(visible.bottom, ownerVisible.bottom) - ownerVisible.top; }
            // On API 30+ a keyboard counts as shown when the insets report it, or when the visible
            // frame ends more than 24 dp above the bottom bar. The height keeps a 4 dp margin and
            // at least 1 px: with available 1500 px at density 2.5 the margin is 10 px giving
            // 1490, capped to 1360 if that is the maximum. The layout is set only when the height
            // changes, so the layout it triggers does not resize again.
            int height = Math.min(maximum, Math.max(1, available - Math.round(4 * density))); if (window.getAttributes().height != height) { window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height); if (movingEditor[0]) decor.post(restoreEditor); } };
        // Listening on the owner's decor too means changes in the Activity window, such as its own
        // keyboard resize, also reach the sheet.
        View ownerDecor = owner.getWindow().getDecorView(); ViewTreeObserver.OnGlobalLayoutListener layout = resize[0]::run; decor.getViewTreeObserver().addOnGlobalLayoutListener(layout); ownerDecor.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        // The latest insets are stored for resize, which is posted to run after dispatch; default
        // inset handling still runs through onApplyWindowInsets.
        if (Build.VERSION.SDK_INT >= 30) { decor.setOnApplyWindowInsetsListener((view, insets) -> { applied[0] = insets; view.post(resize[0]); return view.onApplyWindowInsets(insets); });
           // During a keyboard animation each frame updates the insets and resizes; when an
           // animation touching the keyboard ends, focus is restored once more and then the moving
           // flag is cleared. requestApplyInsets forces a first dispatch so applied is filled
           // early.
           decor.setWindowInsetsAnimationCallback(new android.view.WindowInsetsAnimation.Callback (android.view.WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) { @Override public WindowInsets onProgress(WindowInsets insets, List<android.view.WindowInsetsAnimation> animations) { applied[0] = insets; decor.post(resize[0]); return insets; } @Override public void onEnd(android.view.WindowInsetsAnimation animation) { decor.post(resize[0]); if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) decor.post(() -> { restoreEditor.run(); movingEditor[0] = false; }); } }); decor.requestApplyInsets(); }
        // Observers are checked with isAlive first because removing a listener from a dead
        // ViewTreeObserver throws.
        Runnable cleanup = () -> { ATTACHED.remove(window); movingEditor[0] = false; editor[0] = null; if (decor.getViewTreeObserver().isAlive()) { decor.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChange); decor.getViewTreeObserver().removeOnGlobalLayoutListener(layout); } if (ownerDecor.getViewTreeObserver().isAlive()) ownerDecor.getViewTreeObserver().removeOnGlobalLayoutListener(layout); if (Build.VERSION.SDK_INT >= 30) { decor.setOnApplyWindowInsetsListener(null); decor.setWindowInsetsAnimationCallback(null); } };
        // When respectVisibleFrame is true, the only case reached from attach, cleanup runs when
        // the decor detaches, and the attach-state listener removes itself.
        if (respectVisibleFrame) decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener () { @Override public void onViewAttachedToWindow(View view) {} @Override public void onViewDetachedFromWindow(View view) { cleanup.run(); view.removeOnAttachStateChangeListener(this); } }); else dialog.setOnDismissListener(d -> cleanup.run());
        // The first resize is posted so it runs after the window's initial layout.
        decor.post(resize[0]);
    }
    /**
     * Only static helpers; no instances.
     */
    private CollectionSheetSizing() {}
}
