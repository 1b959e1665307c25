/*
 * A vertical layout with a label, a three-button language switcher and one text field that keeps a
 * separate name for each language code in the `values` map. The field only ever shows the active
 * language's text. Its watcher copies every user edit into `values` under `active`. `select` saves
 * the field under the old code, then reloads the field with the new code's text. `names()` writes
 * the field back first and then builds a JSON object of the trimmed, non-blank entries.
 * `primaryLanguage`, `primaryName` and `empty` all read that object, and `restore` replaces the
 * whole state from a saved object or a single legacy string.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CollectionNameInput extends LinearLayout {
  final EditText input;
  private final TextView label;
  private final Button[] segments = new Button[3];
  /**
   * Holds untrimmed text per code, in insertion order. A code with no entry reads as ""
   * everywhere.
   */
  private final Map<String, String> values = new LinkedHashMap<>();
  /**
   * Each index matches the button at the same index in `segments` and in `titles`.
   */
  private final String[] codes = {"zh-CN", "en-US", "my-MM"};
  private String active = "zh-CN";
  /**
   * Preferred language, consulted first by `primaryLanguage`. It changes only through `prefer`
   * while nothing is entered, or through `restore`.
   */
  private String preferred = "zh-CN";
  /**
   * True while code fills the field, so the watcher does not store that loaded text as a user edit
   * under `active`.
   */
  private boolean binding;

  CollectionNameInput(Context context, EditText input) {
    super(context);
    this.input = input;
    setOrientation(VERTICAL);
    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    label = CollectionUi.text(context, SdkUiText.text(context, "名称"), 13, 0xFF748398, true);
    header.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    LinearLayout switcher = new LinearLayout(context);
    switcher.setTag("collection-input-language");
    switcher.setPadding(dp(3), dp(3), dp(3), dp(3));
    switcher.setBackground(CollectionUi.surface(context, 0xFFF3F6FA, 9, 0));
    String[] titles = {"中文", "English", "\u1019\u103c\u1014\u103a\u1019\u102c"};
    for (int i = 0; i < 3; i++) {
      int index = i;
      Button segment = new Button(context);
      CollectionUi.button(segment, false);
      segment.setText(titles[i]);
      TextViewCompat.setAutoSizeTextTypeWithDefaults(segment,
          TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
      segment.setTextSize(11);
      segment.setPadding(dp(3), 0, dp(3), 0);
      segment.setTag("collection-language-" + codes[i]);
      segment.setContentDescription(SdkUiText.text(context, "录入语言") + " " + titles[i]);
      // `index` is an effectively final copy of `i`, which the lambda needs. Each button selects
      // its own code.
      segment.setOnClickListener(v -> languagesSelect(index));
      segments[i] = segment;
      switcher.addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }
    header.addView(switcher, new LayoutParams(dp(162), dp(30)));
    addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(30)));

    input.setTag("collection-name-input");
    CollectionUi.input(input);
    LayoutParams field = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
    field.topMargin = dp(4);
    addView(input, field);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
    input.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {
      }

      public void onTextChanged(CharSequence s, int a, int b, int c) {
        // Keeps the active language's entry in step with typing.
        if (!binding) values.put(active, s.toString());
      }

      public void afterTextChanged(Editable s) {
      }
    });
    // Highlights the initial `zh-CN` button.
    updateSegments();
  }

  void setLabel(String text) {
    label.setText(text);
  }

  private int dp(int value) {
    return CollectionUi.dp(getContext(), value);
  }

  private void languagesSelect(int index) {
    select(codes[index]);
  }

  private void updateSegments() {
    for (int i = 0; i < segments.length; i++) {
      boolean selected = active.equals(codes[i]);
      Button b = segments[i];
      b.setSelected(selected);
      b.setTextColor(selected ? 0xFF246FE5 : 0xFF748398);
      b.setBackground(CollectionUi.surface(getContext(), selected ? 0xFFFFFFFF : 0, 7, 0));
    }
  }

  private void select(String code) {
    // Choosing the already active code skips the swap and only redraws the highlight.
    if (!code.equals(active)) {
      // Saves the text under the outgoing code before `active` changes, so switching languages
      // loses no typing.
      values.put(active, input.getText().toString());
      active = code;
      binding = true;
      input.setText(values.getOrDefault(active, ""));
      // Puts the cursor at the end of the loaded text.
      input.setSelection(input.length());
      binding = false;
    }
    updateSegments();
  }

  boolean empty() {
    // True when every language is blank after trimming, e.g. only spaces typed.
    return names().length() == 0;
  }

  void prefer(String code) {
    // Codes outside `codes` are ignored.
    if (!Arrays.asList(codes).contains(code)) return;
    // Only acts while nothing is entered, so the switcher never jumps away from text the user has
    // typed.
    if (empty()) {
      preferred = code;
      select(code);
    }
  }

  String primaryLanguage() {
    JSONObject names = names();
    // Example: preferred `zh-CN` is blank and active `en-US` has text, so the result is `en-US`.
    // Otherwise the first code in `codes` with text wins, and `preferred` is returned when all are
    // blank.
    if (names.has(preferred)) return preferred;
    if (names.has(active)) return active;
    for (String code : codes) if (names.has(code)) return code;
    return preferred;
  }

  String primaryName() {
    // `optString` gives "" when no language has text.
    return names().optString(primaryLanguage());
  }

  JSONObject names() {
    // Flushes the field so the result includes text shown but not yet switched away from.
    values.put(active, input.getText().toString());
    JSONObject result = new JSONObject();
    try {
      for (String code : codes) {
        String text = values.getOrDefault(code, "").trim();
        if (!text.isEmpty()) result.put(code, text);
      }
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
    return result;
  }

  String activeLanguage() {
    return active;
  }

  void restore(JSONObject names, String primary, String selected, String legacy) {
    values.clear();
    // An unknown primary falls back to `zh-CN`.
    preferred = Arrays.asList(codes).contains(primary) ? primary : "zh-CN";
    if (names != null) {
      // A names object takes precedence. The legacy string is used only when names is null, and it
      // is stored under the preferred code.
      for (String code : codes) if (names.has(code)) values.put(code, names.optString(code));
    } else if (legacy != null && !legacy.isEmpty()) {
      values.put(preferred, legacy);
    }
    // An unknown selected code opens the preferred language instead.
    active = Arrays.asList(codes).contains(selected) ? selected : preferred;
    binding = true;
    input.setText(values.getOrDefault(active, ""));
    binding = false;
    updateSegments();
  }

  /**
   * Disables the field and every switcher button, and dims the buttons to half opacity.
   */
  void lock(boolean locked) {
    input.setEnabled(!locked);
    for (Button segment : segments) {
      segment.setEnabled(!locked);
      segment.setAlpha(locked ? .5f : 1);
    }
  }
}
