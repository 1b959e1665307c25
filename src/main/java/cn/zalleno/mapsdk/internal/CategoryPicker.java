/*
 * Builds and shows a bottom-sheet dialog for choosing one category value of a given kind, with a
 * search box, a row of group chips and a two-column grid of icon tiles. Catalog JSON entries are
 * indexed by their "value" field and used for group names, labels, aliases and icons, while the
 * caller's parallel values and labels lists decide which options exist. One render routine, re-run
 * on every query change and chip tap, rebuilds the results list from shared state: the active
 * group, the query text and the recently used list kept in SharedPreferences per kind. Tapping a
 * tile records it as recent, reports it through the Selected callback and dismisses the sheet.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalleno.mapsdk.maps.UiIconStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CategoryPicker {
  /**
   * Returns the dialog already shown; values and labels must be the same length, because a tile's
   * label is read at the value's index, and the first render runs only after the window is sized.
   */
  static Dialog show(
    Context context,
    String kind,
    JSONArray catalog,
    List<String> values,
    List<String> labels,
    String current,
    Selected selected
  ) {
    Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setTag("collection-category-sheet");
    root.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
    root.setBackground(CollectionUi.sheetSurface(context, -1));
    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView title =
        text(
            context,
            SdkUiText.text(
                context,
                kind.equals("POI")
                    ? "选择地点分类"
                    : kind.equals("BUILDING") ? "选择建筑分类" : "选择道路分类"),
            17,
            -14469813);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    header.addView(title, new LinearLayout.LayoutParams(0, dp(context, 44), 1));
    ImageButton close = CollectionUi.iconButton(context, "close", SdkUiText.text(context, "关闭"));
    close.setOnClickListener(v -> dialog.dismiss());
    header.addView(close, new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));
    root.addView(header);
    EditText query = new EditText(context);
    query.setTag("collection-category-query");
    query.setSingleLine(true);
    query.setTextSize(15);
    query.setHint(
        SdkUiText.text(
            context,
            kind.equals("POI")
                ? "搜索分类，如餐厅、药房、奶茶"
                : kind.equals("BUILDING")
                    ? "搜索用途，如住宅、办公、仓库"
                    : "搜索类型，如主干道、内部道路"));
    query.setTextColor(-14469813);
    query.setPadding(dp(context, 14), 0, dp(context, 12), 0);
    query.setBackground(bg(-920070, 12));
    root.addView(query, new LinearLayout.LayoutParams(-1, dp(context, 44)));
    TextView hint =
        text(
            context,
            kind.equals("BUILDING") ? "按建筑主要用途选择，不按楼内商家分类" : "支持名称和常用叫法，点选即可回填",
            12,
            -8286043);
    hint.setPadding(0, dp(context, 6), 0, dp(context, 4));
    root.addView(hint);
    HorizontalScrollView groupScroll = new HorizontalScrollView(context);
    groupScroll.setHorizontalScrollBarEnabled(false);
    LinearLayout groups = new LinearLayout(context);
    groupScroll.addView(groups);
    root.addView(groupScroll, new LinearLayout.LayoutParams(-1, dp(context, 42)));
    ScrollView scroll = new ScrollView(context);
    LinearLayout results = new LinearLayout(context);
    results.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(results);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView footer =
        text(context, "输入关键词可跨分组查找，无需逐项翻找", 12, -8286043);
    footer.setPadding(0, dp(context, 8), 0, 0);
    root.addView(footer);

    // Later catalog entries with the same value replace earlier ones, and an entry without a
    // "value" field is stored under the key "".
    Map<String, JSONObject> metadata = new LinkedHashMap<>();
    if (catalog != null) {
      for (int i = 0; i < catalog.length(); i++) {
        JSONObject item = catalog.optJSONObject(i);
        if (item != null) metadata.put(item.optString("value"), item);
      }
    }
    String categoryKind = kind.toLowerCase(Locale.ROOT);
    boolean road = categoryKind.equals("road");
    CategoryDisplayRules artwork = new CategoryDisplayRules(categoryKind, catalog);
    Map<String, Bitmap> categoryIcons = new HashMap<>();
    float density = context.getResources().getDisplayMetrics().density;
    // Groups hold indices into values in order of first appearance; empty values are skipped,
    // values without metadata go to "全部分类", and metadata without a group field falls into "其他".
    LinkedHashMap<String, List<Integer>> grouped = new LinkedHashMap<>();
    for (int i = 0; i < values.size(); i++) {
      if (values.get(i).isEmpty()) continue;
      JSONObject item = metadata.get(values.get(i));
      String group = item == null ? "全部分类" : item.optString("group", "其他");
      grouped.computeIfAbsent(group, k -> new ArrayList<>()).add(i);
    }
    // Keep the catch-all group last.
    if (grouped.containsKey("其他")) {
      // Removing and re-inserting moves the key to the end of the LinkedHashMap's iteration order.
      List<Integer> other = grouped.remove("其他");
      grouped.put("其他", other);
    }
    SharedPreferences prefs =
        context.getSharedPreferences("collection-category-recents", Context.MODE_PRIVATE);
    List<String> recents = new ArrayList<>();
    try {
      // Saved recents that are no longer among the values are dropped; if the stored JSON fails to
      // parse, recents keeps whatever was read before the failure.
      JSONArray saved = new JSONArray(prefs.getString(kind, "[]"));
      for (int i = 0; i < saved.length(); i++)
        if (values.contains(saved.getString(i))) recents.add(saved.getString(i));
    } catch (Exception ignored) {
    }
    // Single-element arrays let the lambdas below change the active group and call render, which
    // is assigned only after the chip and tile code that uses it.
    String[] active = {"全部"};
    Runnable[] render = new Runnable[1];
    // Lays the given indices out two per row, so 3 indices give one full row and a second row
    // holding one tile plus a spacer.
    Consumer<List<Integer>> grid =
        indices -> {
          LinearLayout row = null;
          for (int n = 0; n < indices.size(); n++) {
            int index = indices.get(n);
            // Even positions start a new row, so row is never null when a tile is added.
            if (n % 2 == 0) {
              row = new LinearLayout(context);
              results.addView(row);
            }
            String value = values.get(index);
            TextView tile =
                literalText(
                    context,
                    CategoryMetadata.label(context, metadata.get(value), labels.get(index))
                        + (value.equals(current) ? "  ✓" : ""),
                    14,
                    value.equals(current) ? -15570715 : -13351331);
            final Drawable symbol;
            // Road tiles take the catalog's icon key, or one derived from the value when it is
            // empty; other kinds use marker artwork from CategoryDisplayRules.
            if (road) {
              String icon = metadata.get(value) == null ? "" : metadata.get(value).optString("icon");
              symbol = roadIcon(context, icon.isEmpty() ? PoiCategoryIcon.key(value) : icon);
            } else {
              CategoryDisplayRules.Marker marker = artwork.marker(context, categoryKind, value);
              // Bitmaps are cached by marker key for the life of this dialog, so re-renders and
              // values that share a marker reuse one bitmap.
              Bitmap image =
                  categoryIcons.computeIfAbsent(marker.key, key -> marker.bitmap(density));
              symbol = new BitmapDrawable(context.getResources(), image);
            }
            symbol.setBounds(0, 0, dp(context, 28), dp(context, 28));
            tile.setCompoundDrawables(null, symbol, null, null);
            tile.setCompoundDrawablePadding(dp(context, 4));
            tile.setGravity(Gravity.CENTER);
            tile.setMinHeight(dp(context, 60));
            tile.setMaxLines(3);
            tile.setPadding(dp(context, 6), dp(context, 6), dp(context, 6), dp(context, 6));
            tile.setBackground(
                bg(value.equals(current) ? -1576705 : -657413, 12));
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(dp(context, 3), dp(context, 4), dp(context, 3), dp(context, 4));
            row.addView(tile, lp);
            tile.setTag("collection-category-option-" + value);
            tile.setOnClickListener(
                v -> {
                  // Moves the chosen value to the front without duplicating it and keeps at most 6
                  // recents before saving them under this kind.
                  recents.remove(value);
                  recents.add(0, value);
                  while (recents.size() > 6) recents.remove(recents.size() - 1);
                  prefs.edit().putString(kind, new JSONArray(recents).toString()).apply();
                  selected.select(value);
                  dialog.dismiss();
                });
            // Pad an odd last tile so it keeps half the row width.
            if (n == indices.size() - 1 && n % 2 == 0)
              row.addView(new View(context), new LinearLayout.LayoutParams(0, -2, 1));
          }
        };
    Consumer<String> heading =
        label -> {
          TextView h = literalText(context, label, 13, -9929579);
          h.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
          h.setPadding(dp(context, 4), dp(context, 14), 0, dp(context, 4));
          results.addView(h);
        };
    // Clears and rebuilds the whole results list; a non-empty query searches every group and
    // ignores the active chip.
    render[0] =
        () -> {
          results.removeAllViews();
          String q = query.getText().toString().trim().toLowerCase(Locale.ROOT);
          for (int i = 0; i < groups.getChildCount(); i++) {
            TextView t = (TextView) groups.getChildAt(i);
            // A chip is highlighted only while the query is empty, because typing switches the
            // list to search results from all groups.
            boolean on = active[0].equals(t.getTag()) && q.isEmpty();
            t.setTextColor(on ? Color.WHITE : -10324852);
            t.setBackground(bg(on ? -15570715 : -854535, 16));
          }
          if (!q.isEmpty()) {
            List<Integer> hits = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) {
              String value = values.get(i);
              if (!value.isEmpty()) {
                JSONObject meta = metadata.get(value);
                // The text searched joins the localized label and group, the raw label, the value,
                // the raw group and the aliases array in its JSON text form, lowercased so the
                // match ignores case.
                String hay =
                    (CategoryMetadata.label(context, meta, labels.get(i)) + " "
                            + CategoryMetadata.group(context, meta, "")
                            + " "
                            + labels.get(i)
                            + " "
                            + value
                            + " "
                            + (meta == null
                                ? ""
                                : meta.optString("group") + " " + meta.optJSONArray("aliases")))
                        .toLowerCase(Locale.ROOT);
                if (hay.contains(q)) hits.add(i);
              }
            }
            heading.accept(
                hits.isEmpty()
                    ? SdkUiText.text(context, "没有匹配分类，试试更短的名称或常用叫法")
                    : String.format(
                        Locale.ROOT, SdkUiText.text(context, "搜索结果 · %d 项"), hits.size()));
            grid.accept(hits);
          } else {
            // The recents section appears only in the all-groups view; each recent is in values,
            // so indexOf finds a valid index.
            if (active[0].equals("全部") && !recents.isEmpty()) {
              heading.accept(SdkUiText.text(context, "最近使用"));
              List<Integer> indices = new ArrayList<>();
              for (String v : recents) indices.add(values.indexOf(v));
              grid.accept(indices);
            }
            for (Map.Entry<String, List<Integer>> entry : grouped.entrySet())
              if (active[0].equals("全部") || active[0].equals(entry.getKey())) {
                // A group's heading is looked up from the metadata of its first item, with the
                // group key as the fallback.
                heading.accept(
                    CategoryMetadata.group(
                        context,
                        metadata.get(values.get(entry.getValue().get(0))),
                        entry.getKey()));
                grid.accept(entry.getValue());
              }
          }
          // Each rebuild returns to the top so new results are not hidden below the old scroll
          // position.
          scroll.scrollTo(0, 0);
        };
    // The "全部" chip comes first, and each chip's tag is the group key that render compares with
    // the active group.
    List<String> groupNames = new ArrayList<>();
    groupNames.add("全部");
    groupNames.addAll(grouped.keySet());
    for (String group : groupNames) {
      TextView chip =
          literalText(
              context,
              grouped.containsKey(group)
                  ? CategoryMetadata.group(
                      context, metadata.get(values.get(grouped.get(group).get(0))), group)
                  : SdkUiText.text(context, group),
              13,
              -10324852);
      chip.setTag(group);
      chip.setGravity(Gravity.CENTER);
      chip.setPadding(dp(context, 13), 0, dp(context, 13), 0);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(context, 34));
      lp.setMargins(0, dp(context, 6), dp(context, 6), 0);
      groups.addView(chip, lp);
      chip.setOnClickListener(
          v -> {
            active[0] = group;
            // The query must be emptied, because render applies the active group only when there
            // is no query text.
            query.setText("");
            render[0].run();
          });
    }
    // Every text change rebuilds the list, so results follow each keystroke.
    query.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          public void onTextChanged(CharSequence s, int start, int before, int count) {
            render[0].run();
          }

          public void afterTextChanged(Editable s) {}
        });
    dialog.setContentView(root);
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets the root's own sheet surface define the visible
      // shape.
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
              | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    // Estimate the sheet height from the number of tile rows and headings.
    int rows = 0;
    for (List<Integer> items : grouped.values()) rows += (items.size() + 1) / 2;
    int headings = grouped.size();
    if (!recents.isEmpty()) {
      rows += (recents.size() + 1) / 2;
      headings++;
    }
    int height =
        Math.min(
            (int) (context.getResources().getDisplayMetrics().heightPixels * 0.76),
            dp(context, 220 + rows * 78 + headings * 32));
    // Giving the root focus keeps the search field from taking focus and opening the keyboard when
    // the sheet appears.
    root.setFocusableInTouchMode(true);
    root.requestFocus();
    dialog.show();
    // The window is sized after show(), and only when the dialog has a window.
    if (window != null) CollectionUi.bottomSheet(dialog, height);
    render[0].run();
    return dialog;
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, 16 dp becomes 44 px.
   */
  private static int dp(Context c, int n) {
    return Math.round(n * c.getResources().getDisplayMetrics().density);
  }

  /**
   * Uses the shared icon style for the "poi:" key when it has one; otherwise draws a filled
   * circle, 0.46 of the width in radius, in the key's colour, then the key's vector shape on top.
   */
  private static Drawable roadIcon(Context context, String key) {
    Drawable icon = UiIconStyle.create(context, "poi:" + key, 28);
    if (icon != null) return icon;
    return new Drawable() {
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

      @Override
      public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(PoiIconVectors.color(key)));
        canvas.drawCircle(
            bounds.width() / 2f, bounds.height() / 2f, bounds.width() * 0.46f, paint);
        PoiIconVectors.draw(canvas, paint, key, bounds.width());
        canvas.restore();
      }

      @Override
      public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
      }

      @Override
      public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
      }

      @Override
      public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
      }
    };
  }

  private static TextView text(Context c, String s, int size, int color) {
    return literalText(c, SdkUiText.text(c, s), size, color);
  }

  private static TextView literalText(Context c, String s, int size, int color) {
    TextView v = new TextView(c);
    v.setText(s);
    v.setTextSize(size);
    v.setTextColor(color);
    v.setGravity(Gravity.CENTER_VERTICAL);
    return v;
  }

  /**
   * Corner radius is scaled with the system display density, not the context's.
   */
  private static GradientDrawable bg(int color, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density);
    return d;
  }

  /**
   * Receives the chosen value just before the picker dismisses itself.
   */
  interface Selected {
    void select(String value);
  }
}
