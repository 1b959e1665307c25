/*
 * Shows a page of the current account's collection records, fetched from the server's /mine
 * endpoint ten at a time, with a text search, four kind filters, paging and a per-record edit
 * sheet. Search and filter actions copy the inputs into appliedQuery and appliedKind and call
 * load, which runs the request on one background thread and posts the result back to the main
 * thread. There, a generation counter drops any response that a newer load or close has
 * superseded. Tapping an editable record fetches its detail and the server options, then opens a
 * dialog whose save sends the edited fields and reloads the list. The owner must call close when
 * the page goes away, to stop pending posts, dismiss the editor and end the worker.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A vertical LinearLayout that owns a worker thread, so it implements AutoCloseable to let the
 * owner end that work.
 */
final class CollectionRecordsPage extends LinearLayout implements AutoCloseable {
    private final String server;
    /**
     * Every result from the worker reaches the views through this handler, so all view and field
     * updates run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs requests one at a time in submission order, so a list load queued
     * behind an edit fetch waits for that fetch to finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final EditText search;
    private final Spinner kind;
    private final LinearLayout list;
    private final TextView state;
    private final TextView pageLabel;
    private final Button previous;
    private final Button next;
    private final Button find;
    /**
     * Each chip's index matches a position in the hidden kind spinner and in the kind-code array
     * used by query.
     */
    private final Button[] filters = new Button[4];
    /**
     * Zero-based page index; it is shown to the user as page + 1.
     */
    private int page;
    /**
     * Bumped by each load and by close; callbacks capture it and ignore their result if it has
     * changed since.
     */
    private int generation;
    /**
     * Set once by close; every entry point and callback checks it, so nothing touches views after
     * shutdown.
     */
    private boolean closed;
    /**
     * True while a load or an edit fetch is in flight; edit refuses to start while it is set.
     */
    private boolean busy;
    /**
     * load reads only these applied values, and only query updates them, so text typed but not
     * submitted is ignored by paging and refresh.
     */
    private String appliedQuery = "";
    private String appliedKind = "";
    /**
     * The current edit dialog, if any, kept so that edit can refuse to open a second one and close
     * can dismiss it.
     */
    private AlertDialog editor;

    /**
     * Every user-visible label on this page passes through SdkUiText.text with this view's context
     * before it is shown.
     */
    private String tr(String source) {
        return SdkUiText.text(getContext(), source);
    }

    private int dp(int value) {
        return CollectionUi.dp(getContext(), value);
    }

    /**
     * The login and journal runnables are run only by the two shortcut buttons in the top row; the
     * constructor finishes by loading page 0 straight away.
     */
    CollectionRecordsPage(Context parent, String server, Runnable login, Runnable journal) {
        super(parent);
        this.server = server;
        setOrientation(VERTICAL);
        setBackgroundColor(0xfff7f9fc);
        setPadding(dp(16), dp(6), dp(16), dp(6));
        setTag("collection-my-page");
        // A clickable root consumes touches that reach it, so taps on empty space do not fall
        // through to views underneath.
        setClickable(true);
        setElevation(dp(15));
        // With no outline provider no shadow is cast, while the elevation still lifts this page
        // above its siblings in drawing order.
        setOutlineProvider(null);
        LinearLayout actions = new LinearLayout(parent);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(shortcut("本机录制", "local", journal), new LinearLayout.LayoutParams(0, dp(38), 1));
        actions.addView(shortcut("采集账号", "account", login), new LinearLayout.LayoutParams(0, dp(38), 1));
        addView(actions);
        LinearLayout searchBox = new LinearLayout(parent);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(dp(12), 0, dp(6), 0);
        searchBox.setBackground(CollectionUi.surface(parent, 0xffffffff, 13, 0xffe5ebf3));
        ImageView searchIcon = new ImageView(parent);
        searchIcon.setImageDrawable(CollectionUi.icon(parent, "search", 0xff748398, 19));
        searchBox.addView(searchIcon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        search = new EditText(parent);
        search.setSingleLine(true);
        CollectionUi.input(search);
        search.setBackgroundColor(Color.TRANSPARENT);
        // Clears any focus listener on the field, so the search box only reacts to the IME action
        // and the search button.
        search.setOnFocusChangeListener(null);
        search.setTextSize(14);
        search.setPadding(dp(8), 0, dp(6), 0);
        search.setHint(tr("搜索名称或采集编号"));
        search.setContentDescription(tr("搜索我的采集记录"));
        // Caps the search text at 100 characters before it is URL-encoded into the request path.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.addView(search, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The search button is disabled by load and re-enabled by either load callback, so a
        // search cannot be resubmitted mid-request.
        find = button("搜索", this::query, true);
        find.setTextSize(12);
        find.setPadding(dp(6), 0, dp(6), 0);
        searchBox.addView(find, new LinearLayout.LayoutParams(dp(64), dp(34)));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        searchParams.topMargin = dp(6);
        addView(searchBox, searchParams);
        // The keyboard's search action submits the same way as the button; returning true consumes
        // only that action.
        search.setOnEditorActionListener((view, code, event) -> {
            if (code == EditorInfo.IME_ACTION_SEARCH) {
                query();
                return true;
            }
            return false;
        });
        // This spinner is hidden and zero-sized and is used only to hold the selected kind; the
        // chip row writes its selection, and query and updateFilters read it.
        kind = new Spinner(parent);
        kind.setTag("collection-record-filter");
        kind.setVisibility(View.GONE);
        String[] labels = {"全部", "地点", "建筑", "线路"};
        kind.setAdapter(new ArrayAdapter<>(parent, android.R.layout.simple_spinner_item, labels));
        addView(kind, new LinearLayout.LayoutParams(0, 0));
        HorizontalScrollView filterScroll = new HorizontalScrollView(parent);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = new LinearLayout(parent);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < filters.length; i++) {
            int index = i;
            // A chip tap selects its position, submits, then scrolls the row so the chip sits 8dp
            // from the left edge; Math.max keeps the scroll target from going negative for the
            // first chip.
            Button filter = button(labels[i], () -> {
                kind.setSelection(index);
                query();
                filterScroll.smoothScrollTo(Math.max(0, filters[index].getLeft() - dp(8)), 0);
            }, false);
            filter.setTextSize(12);
            // Turns off auto-sizing so every chip keeps the fixed 12sp text size set just above.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(filter,
                    TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            filter.setPadding(dp(12), 0, dp(12), 0);
            filter.setMinWidth(dp(64));
            filters[i] = filter;
            filter.setTag("collection-filter-" + i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
            if (i > 0) params.leftMargin = dp(6);
            filterRow.addView(filter, params);
        }
        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        filterParams.topMargin = dp(8);
        filterScroll.addView(filterRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(filterScroll, filterParams);
        LinearLayout summary = new LinearLayout(parent);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        state = CollectionUi.text(parent, "", 12, 0xff748398, false);
        // A polite live region makes screen readers announce the loading, count and failure
        // messages written into this view.
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        summary.addView(state, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The no-op action given here is replaced by the click listener set a few lines below.
        Button reset = button("重置", () -> {
        }, false);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(reset, 11, 12, 1,
                TypedValue.COMPLEX_UNIT_SP);
        reset.setMinWidth(dp(48));
        reset.setTextSize(12);
        reset.setTextColor(0xff748398);
        reset.setPadding(0, 0, 0, 0);
        reset.setBackgroundColor(Color.TRANSPARENT);
        // Reset clears the text and selects the first filter, then query applies both and returns
        // to page 0.
        reset.setOnClickListener(view -> {
            search.setText("");
            kind.setSelection(0);
            query();
        });
        summary.addView(reset, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        ImageButton refresh = CollectionUi.iconButton(parent, "refresh", tr("刷新"));
        // Refresh reloads the current page with the already applied search and kind, without
        // reading the search box.
        refresh.setOnClickListener(view -> load());
        summary.addView(refresh, new LinearLayout.LayoutParams(dp(38), dp(40)));
        addView(summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(40)));
        ScrollView scroller = new ScrollView(parent);
        scroller.setClipToPadding(false);
        scroller.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(parent);
        list.setOrientation(VERTICAL);
        scroller.addView(list);
        // Zero height with weight 1 gives the record list all the space left between the summary
        // row and the footer.
        addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout footer = new LinearLayout(parent);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // The page > 0 guard keeps the index from going negative even if the button is tapped
        // while enabled.
        previous = button("上一页", () -> {
            if (page > 0) {
                page--;
                load();
            }
        }, false);
        // Moves forward one page; load enables this button only when records remain after the
        // current page.
        next = button("下一页", () -> {
            page++;
            load();
        }, false);
        // The buttons show only arrow icons, so the text is cleared and the content descriptions
        // keep an accessible name.
        previous.setText("");
        next.setText("");
        previous.setContentDescription(tr("上一页"));
        next.setContentDescription(tr("下一页"));
        Drawable leading = CollectionUi.icon(parent, "left", 0xff748398, 18);
        Drawable trailing = CollectionUi.icon(parent, "right", 0xff748398, 18);
        leading.setBounds(0, 0, dp(18), dp(18));
        trailing.setBounds(0, 0, dp(18), dp(18));
        previous.setCompoundDrawables(leading, null, null, null);
        next.setCompoundDrawables(trailing, null, null, null);
        previous.setBackgroundColor(Color.TRANSPARENT);
        next.setBackgroundColor(Color.TRANSPARENT);
        footer.addView(previous, new LinearLayout.LayoutParams(dp(44), dp(44)));
        pageLabel = CollectionUi.text(parent, "1 / 1", 12, 0xff748398, false);
        pageLabel.setGravity(Gravity.CENTER);
        footer.addView(pageLabel, new LinearLayout.LayoutParams(0, dp(44), 1));
        footer.addView(next, new LinearLayout.LayoutParams(dp(44), dp(44)));
        addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(48)));
        // Highlights the first chip to match the spinner's initial position 0 before the first
        // load begins.
        updateFilters();
        load();
    }

    /**
     * Creates a styled button whose translated text comes from source and whose click runs action.
     */
    private Button button(String source, Runnable action, boolean primary) {
        Button value = new Button(getContext());
        CollectionUi.button(value, primary);
        value.setText(tr(source));
        value.setOnClickListener(view -> action.run());
        return value;
    }

    /**
     * A text-style top-row button with a 16dp leading icon, left-aligned, with text that shrinks
     * down to 11sp and ellipsizes when space is short.
     */
    private Button shortcut(String source, String icon, Runnable action) {
        Button value = button(source, action, false);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 11, 12, 1,
                TypedValue.COMPLEX_UNIT_SP);
        value.setEllipsize(TextUtils.TruncateAt.END);
        value.setTextSize(12);
        value.setTextColor(0xff748398);
        value.setBackgroundColor(Color.TRANSPARENT);
        value.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        value.setPadding(0, 0, 0, 0);
        Drawable drawable = CollectionUi.icon(getContext(), icon, 0xff748398, 16);
        drawable.setBounds(0, 0, dp(16), dp(16));
        value.setCompoundDrawables(drawable, null, null, null);
        value.setCompoundDrawablePadding(dp(7));
        return value;
    }

    /**
     * Paints the chip whose index equals the spinner's selected position as selected, with blue
     * text and a light blue fill, and resets the others to grey on a transparent fill.
     */
    private void updateFilters() {
        for (int i = 0; i < filters.length; i++) {
            boolean selected = i == kind.getSelectedItemPosition();
            Button filter = filters[i];
            filter.setSelected(selected);
            filter.setTextColor(selected ? 0xff246fe5 : 0xff748398);
            filter.setBackground(CollectionUi.surface(getContext(),
                    selected ? 0xffeaf2ff : Color.TRANSPARENT, 10, Color.TRANSPARENT));
        }
    }

    /**
     * Applies the current search box and filter and reloads from page 0; it is the only place the
     * applied values change.
     */
    private void query() {
        if (closed) return;
        appliedQuery = search.getText().toString().trim();
        // The spinner position picks the kind code, for example position 2 gives "building";
        // position 0 sends an empty kind.
        appliedKind = new String[]{"", "poi", "building", "road"}[kind.getSelectedItemPosition()];
        // Returns to the first page, because a new search or filter can have fewer pages than the
        // current index.
        page = 0;
        updateFilters();
        InputMethodManager input = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard and drops focus from the field so the results are not covered.
        if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        load();
    }

    /**
     * Requests the current page and rebuilds the list on the main thread, showing a loading state
     * until the response arrives.
     */
    private void load() {
        if (closed) return;
        // This token identifies the request; if another load or close runs first, the generation
        // moves on and this response is ignored.
        int token = ++generation;
        busy = true;
        previous.setEnabled(false);
        next.setEnabled(false);
        previous.setAlpha(0.35f);
        next.setAlpha(0.35f);
        find.setEnabled(false);
        // Removes the old cards at once, so records from the previous page cannot be tapped while
        // the new page loads.
        list.removeAllViews();
        state.setText(tr("正在加载…"));
        // Only the query is URL-encoded, as form encoding with + for spaces; for example, "a b",
        // building, page 1 gives /mine?q=a+b&kind=building&page=1.
        String path = "/mine?q=" + URLEncoder.encode(appliedQuery, StandardCharsets.UTF_8)
                + "&kind=" + appliedKind + "&page=" + page;
        worker.execute(() -> {
            try {
                // The null third argument means this request carries no JSON body.
                JSONObject body = CollectionClient.request(server, path, null);
                main.post(() -> {
                    // Drops the result if the page was closed or a newer load started, so a slow
                    // early reply cannot overwrite a later page.
                    if (closed || token != generation) return;
                    busy = false;
                    find.setEnabled(true);
                    JSONArray items = body.optJSONArray("items");
                    // optInt yields 0 when total is missing, which gives the empty-list wording, a
                    // "1 / 1" label and both arrows disabled.
                    int total = body.optInt("total");
                    state.setText(tr("共 {count} 条").replace("{count}", String.valueOf(total)));
                    // Ten records per page, rounded up: total 23 gives (23 + 9) / 10 = 3 pages,
                    // and total 0 still shows at least 1.
                    pageLabel.setText((page + 1) + " / " + Math.max(1, (total + 9) / 10));
                    previous.setEnabled(page > 0);
                    // Next is enabled only if records remain beyond this page: with total 23, page
                    // 1 checks 20 < 23 (true) and page 2 checks 30 < 23 (false).
                    next.setEnabled((page + 1) * 10 < total);
                    previous.setAlpha(page > 0 ? 1 : .35f);
                    next.setAlpha((page + 1) * 10 < total ? 1 : .35f);
                    // A missing or empty items array shows the empty card in place of any records.
                    if (items == null || items.length() == 0) {
                        empty(tr("还没有匹配的采集记录"));
                        return;
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Entries that are not JSON objects are skipped and are not rendered.
                        if (item != null) record(item);
                    }
                });
            } catch (Exception error) {
                // On failure, previous is re-enabled when page > 0 so the user can step back,
                // while next stays disabled from the start of load.
                main.post(() -> {
                    if (closed || token != generation) return;
                    busy = false;
                    find.setEnabled(true);
                    previous.setEnabled(page > 0);
                    state.setText(tr("加载失败，请重试"));
                    // An authentication failure shows the sign-in prompt in the list area; any
                    // other error shows the generic retry text.
                    empty(error instanceof CollectionClient.AuthenticationRequired
                            ? tr("请登录Sukha 账号") : tr("加载失败，请重试"));
                });
            }
        });
    }

    /**
     * Adds a centred placeholder card with an icon and the given message to the otherwise empty
     * list.
     */
    private void empty(String message) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(20), dp(58), dp(20), dp(30));
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(CollectionUi.icon(getContext(), "records", 0xffaab7c9, 32));
        card.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView value = CollectionUi.text(getContext(), message, 13, 0xff748398, false);
        value.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.topMargin = dp(12);
        card.addView(value, text);
        list.addView(card);
    }

    /**
     * Formats an ISO-8601 instant as "yyyy-MM-dd HH:mm" using the SDK's UI language for the locale
     * and the device's default time zone.
     */
    private String time(String iso) {
        try {
            Instant instant = Instant.parse(iso);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.forLanguageTag(SdkUiText.language(getContext())))
                    .format(Date.from(instant));
        } catch (Exception ignored) {
            // If parsing fails, the raw text is shown with T turned into a space and Z removed; an
            // empty value makes parse throw and comes back empty.
            return iso.replace('T', ' ').replace("Z", "");
        }
    }

    /**
     * Builds one record card and appends it to the list: a kind icon, the name, the kind label
     * with creation time, language chips and an edit button.
     */
    private void record(JSONObject item) {
        Context context = getContext();
        // The request id names the record in the edit path and in the edit button's tag; optString
        // gives an empty string when it is missing.
        String identity = item.optString("requestId");
        String rawKind = item.optString("kind");
        // Any kind other than building or road, poi included, gets the place label, and the icon
        // below uses the same fallback to the pin.
        String label = tr(rawKind.equals("building") ? "建筑" : rawKind.equals("road") ? "线路" : "地点");
        boolean editable = item.optBoolean("editable");
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(8));
        card.setTag("collection-record-card");
        // The ripple draws over the white rounded surface, and clipping to the outline keeps it
        // inside the card's rounded corners.
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x10246fe5),
                CollectionUi.surface(context, 0xffffffff, 15, 0), null));
        card.setClipToOutline(true);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(10);
        list.addView(card, cardParams);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.TOP);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(CollectionUi.icon(context,
                rawKind.equals("building") ? "building" : rawKind.equals("road") ? "route" : "pin",
                0xff246fe5, 22));
        icon.setPadding(dp(9), dp(9), dp(9), dp(9));
        icon.setBackground(CollectionUi.surface(context, 0xffedf4ff, 12, 0));
        header.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout title = new LinearLayout(context);
        title.setOrientation(VERTICAL);
        TextView name = CollectionUi.text(context, item.optString("name"), 16, 0xff24364b, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(name);
        TextView meta = CollectionUi.text(context,
                label + " · " + time(item.optString("createdAt")), 11, 0xff748398, false);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        metaParams.topMargin = dp(5);
        title.addView(meta, metaParams);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(12);
        header.addView(title, titleParams);
        card.addView(header);
        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        JSONObject names = item.optJSONObject("names");
        String[] languages = {"zh-CN", "en-US", "my-MM"};
        String[] languageLabels = {"中文", "EN", "မြန်မာ"};
        // If the record has a names object, a chip is shown for each of the three languages it
        // contains; if not, only the default language (zh-CN when absent) gets a chip.
        for (int i = 0; i < languages.length; i++) {
            if ((names != null && names.has(languages[i])) || (names == null
                    && languages[i].equals(item.optString("defaultLanguage", "zh-CN")))) {
                TextView chip = CollectionUi.text(context, languageLabels[i], 10, 0xff7c8da3, false);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(dp(7), dp(3), dp(7), dp(3));
                chip.setBackground(CollectionUi.surface(context, 0xfff3f6fa, 5, 0));
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                chipParams.rightMargin = dp(5);
                footer.addView(chip, chipParams);
            }
        }
        // A zero-width view with weight 1 pushes the edit button to the right end of the footer
        // row.
        footer.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        Button edit = button("编辑", () -> edit(identity), false);
        edit.setTag("collection-record-edit-" + identity);
        edit.setTextColor(0xff246fe5);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(edit,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
        edit.setTextSize(12);
        edit.setMinWidth(dp(72));
        edit.setBackgroundColor(Color.TRANSPARENT);
        // Records that are not editable get a dimmed, disabled edit button, and their card gets no
        // click listener.
        edit.setEnabled(editable);
        edit.setAlpha(editable ? 1 : .4f);
        edit.setContentDescription(tr("编辑") + " " + item.optString("name"));
        Drawable editIcon = CollectionUi.icon(context, "edit", 0xff246fe5, 14);
        editIcon.setBounds(0, 0, dp(14), dp(14));
        edit.setCompoundDrawables(editIcon, null, null, null);
        edit.setCompoundDrawablePadding(dp(5));
        footer.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dp(9);
        card.addView(footer, footerParams);
        if (editable) card.setOnClickListener(view -> edit(identity));
    }

    /**
     * Fetches the full record and the form options in the background, then opens the editor on the
     * main thread.
     */
    private void edit(String identity) {
        // Because && binds tighter than ||, this returns when the page is closed, any load or edit
        // fetch is in flight, or an editor is already on screen.
        if (closed || busy || editor != null && editor.isShowing()) return;
        busy = true;
        // It reuses the current generation without bumping it, so a load started before the fetch
        // returns makes the editor not open.
        int token = generation;
        worker.execute(() -> {
            try {
                JSONObject record = CollectionClient.request(server, "/mine/"
                        + URLEncoder.encode(identity, StandardCharsets.UTF_8), null);
                // The options are requested on every edit, in the same background task as the
                // record, so a failure in either goes to the same catch.
                JSONObject options = CollectionClient.options(getContext(), server);
                main.post(() -> {
                    if (closed || token != generation) return;
                    busy = false;
                    openEditor(identity, record, options);
                });
            } catch (Exception error) {
                main.post(() -> {
                    // An edit fetch failure only writes the retry text into the summary line; the
                    // list stays as it is.
                    if (closed || token != generation) return;
                    busy = false;
                    state.setText(tr("加载失败，请重试"));
                });
            }
        });
    }

    /**
     * Adds a bold 26dp-high field caption, 12dp below the previous field.
     */
    private void fieldLabel(LinearLayout parent, String source) {
        TextView label = CollectionUi.text(getContext(), tr(source), 13, 0xff748398, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(26));
        params.topMargin = dp(12);
        parent.addView(label, params);
    }

    /**
     * Builds the edit sheet for one record; the category, levels and photo fields appear only when
     * the record's kind or data calls for them.
     */
    private void openEditor(String identity, JSONObject record, JSONObject options) {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setTag("collection-record-editor");
        root.setBackground(CollectionUi.sheetSurface(context, 0xffffffff));
        // A focusable root lets the requestFocus after show park focus on the container rather
        // than on the first input.
        root.setFocusableInTouchMode(true);
        LinearLayout heading = new LinearLayout(context);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(16), 0, dp(8), 0);
        heading.addView(CollectionUi.text(context, tr("编辑采集记录"), 17, 0xff24364b, true),
                new LinearLayout.LayoutParams(0, dp(44), 1));
        ImageButton close = CollectionUi.iconButton(context, "close", tr("关闭"));
        heading.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(heading);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(4), dp(16), dp(8));
        EditText nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        CollectionNameInput names = new CollectionNameInput(context, nameInput);
        // The record's default language, falling back to zh-CN, is passed twice along with the
        // single name, so the inputs can restore records without a names object.
        names.restore(record.optJSONObject("names"),
                record.optString("defaultLanguage", "zh-CN"),
                record.optString("defaultLanguage", "zh-CN"), record.optString("name"));
        content.addView(names, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(80)));
        boolean building = record.optString("kind").equals("building");
        boolean poi = record.optString("kind").equals("poi");
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The spinner shares the values list, which is filled below; values holds the codes saved
        // back, and labels holds the matching display text in the same order.
        CollectionCategorySpinner spinner = new CollectionCategorySpinner(context,
                building ? "BUILDING" : "POI", values);
        EditText levels = new EditText(context);
        levels.setSingleLine(true);
        CollectionUi.input(levels);
        levels.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        levels.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        // Only poi and building records get a category field; any other kind, such as road, edits
        // just names and photos.
        if (building || poi) {
            JSONArray source = options.optJSONArray(poi ? "poiCategories" : "buildingTypes");
            JSONObject catalog = options.optJSONObject("categoryCatalog");
            JSONArray metadata = catalog == null ? null : catalog.optJSONArray(poi ? "poi" : "building");
            if (source != null) {
                for (int i = 0; i < source.length(); i++) {
                    // POI categories arrive as plain strings used as both code and fallback label,
                    // while building types are objects with value and label fields.
                    String value = poi ? source.optString(i)
                            : source.optJSONObject(i).optString("value");
                    values.add(value);
                    String fallback = poi ? value : source.optJSONObject(i).optString("label");
                    labels.add(CategoryMetadata.label(context,
                            CategoryMetadata.find(metadata, value), fallback));
                }
            }
            // A current category missing from the options is appended with its code as label, so
            // it stays selectable: options [a, b] with current c gives values [a, b, c] and
            // selection 2.
            String current = record.optString("category");
            if (!values.contains(current)) {
                values.add(current);
                labels.add(current);
            }
            spinner.bind(metadata, labels);
            spinner.setSelection(values.indexOf(current));
            spinner.setContentDescription(tr("类型"));
            LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
            typeParams.topMargin = dp(8);
            content.addView(CollectionUi.fieldRow(context,
                    tr(building ? "建筑类型" : "地点类型"), spinner), typeParams);
        }
        if (building) {
            fieldLabel(content, "建筑楼层");
            levels.setHint(tr("选填"));
            // A JSON null levels value shows as an empty field, which save sends back as null.
            levels.setText(record.isNull("levels") ? "" : record.optString("levels"));
            content.addView(levels, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        JSONArray existingPhotos = record.optJSONArray("photos");
        // The saved-photos view is created only when the record has at least one photo, and it is
        // closed when the dialog is dismissed.
        CollectionSavedPhotosView photos = existingPhotos == null || existingPhotos.length() <= 0
                ? null : new CollectionSavedPhotosView(context, server, existingPhotos);
        if (photos != null) content.addView(photos);
        TextView error = CollectionUi.text(context, "", 12, 0xff748398, false);
        error.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorParams.topMargin = dp(12);
        content.addView(error, errorParams);
        // Caps the form's height at the smaller of 420dp and 52% of the screen height, and further
        // at the parent's size when that is bounded; for example, a 2000px-tall screen gives
        // 1040px unless 420dp is less.
        ScrollView scroller = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int max = Math.min(dp(420), (int) (getResources().getDisplayMetrics()
                        .heightPixels * 0.52f));
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    max = Math.min(max, MeasureSpec.getSize(heightMeasureSpec));
                }
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(max,
                        MeasureSpec.AT_MOST));
            }
        };
        scroller.addView(content);
        root.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout footer = new LinearLayout(context);
        footer.setPadding(dp(16), dp(8), dp(16), dp(12));
        // Both no-op actions are replaced by the click listeners set after the dialog is created.
        Button cancel = button("取消", () -> {
        }, false);
        Button save = button("保存", () -> {
        }, true);
        save.setTag("collection-editor-save");
        footer.addView(cancel, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, dp(44), 1.6f);
        saveParams.leftMargin = dp(8);
        footer.addView(save, saveParams);
        root.addView(footer);
        AlertDialog dialog = CollectionUi.sheetBuilder(context)
                .setView(root).create();
        // Recording the dialog here lets edit refuse a second editor while it shows and lets close
        // dismiss it.
        editor = dialog;
        if (photos != null) dialog.setOnDismissListener(ignored -> photos.close());
        close.setOnClickListener(view -> dialog.dismiss());
        cancel.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
        // Runs after show so the root, rather than the name input, holds focus when the sheet
        // appears.
        root.requestFocus();
        save.setOnClickListener(view -> {
            // Saving requires at least one name; the error line explains the problem and nothing
            // is sent.
            if (names.empty()) {
                error.setText(tr("请输入名称"));
                error.setVisibility(View.VISIBLE);
                return;
            }
            try {
                JSONObject body = new JSONObject().put("name", names.primaryName())
                        .put("names", names.names())
                        .put("defaultLanguage", names.primaryLanguage())
                        .put("recordVersion", record.getString("recordVersion"));
                if (poi || building) {
                    // Because the current category was appended if missing, the selected position
                    // always maps to an entry in values.
                    body.put("category", values.get(spinner.getSelectedItemPosition()));
                }
                if (building) {
                    // An empty levels field is sent as JSON null; the 3-digit length cap keeps
                    // parseInt within int range, and non-numeric text throws into the outer catch.
                    body.put("levels", levels.length() == 0 ? JSONObject.NULL
                            : Integer.valueOf(Integer.parseInt(
                                    levels.getText().toString())));
                }
                // Locks every input and the dialog's close paths so the form cannot change or be
                // dismissed while the save is in flight.
                names.lock(true);
                spinner.setEnabled(false);
                levels.setEnabled(false);
                // Makes back presses and outside touches unable to dismiss the sheet until the
                // request finishes.
                dialog.setCancelable(false);
                save.setEnabled(false);
                cancel.setEnabled(false);
                close.setEnabled(false);
                save.setText(tr("正在保存…"));
                error.setVisibility(View.GONE);
                worker.execute(() -> {
                    try {
                        CollectionClient.request(server, "/mine/"
                                + URLEncoder.encode(identity, StandardCharsets.UTF_8), body);
                        main.post(() -> {
                            // Only closed is checked, not the generation, so a save finishes and
                            // reloads the list even if the list was reloaded meanwhile.
                            if (closed) return;
                            dialog.dismiss();
                            // The reload starts a new generation, so the saved record appears with
                            // its new values on the current page.
                            load();
                            Toast.makeText(context, tr("已保存"), Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception failure) {
                        main.post(() -> {
                            if (closed) return;
                            // Unlocks everything and restores the save label, so the user can
                            // correct the form and retry.
                            names.lock(false);
                            spinner.setEnabled(true);
                            levels.setEnabled(true);
                            dialog.setCancelable(true);
                            save.setEnabled(true);
                            cancel.setEnabled(true);
                            close.setEnabled(true);
                            save.setText(tr("保存"));
                            // A server rejection shows its own message through SdkUiText.error;
                            // other failures show a fixed message, and the form keeps what was
                            // typed.
                            error.setText(failure instanceof CollectionClient.RejectedSubmission
                                    ? SdkUiText.error(getContext(), failure)
                                    : tr("保存未完成，草稿已保留。"));
                            error.setTextColor(0xffb45338);
                            error.setVisibility(View.VISIBLE);
                        });
                    }
                });
            } catch (Exception failure) {
                error.setText(SdkUiText.error(getContext(), failure));
                error.setTextColor(0xffb45338);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Can be called while requests are in flight: closed and the generation bump make every queued
     * callback return early.
     */
    @Override
    public void close() {
        closed = true;
        // The generation bump makes any callback still running after the purge below see a stale
        // token.
        generation++;
        // Drops every callback already posted to the main handler, so no view updates happen after
        // close.
        main.removeCallbacksAndMessages(null);
        if (editor != null) editor.dismiss();
        // Interrupts the running request and discards queued ones; the executor accepts no new
        // tasks after this.
        worker.shutdownNow();
    }
}
