/*
 * A Spinner that opens the category picker sheet instead of its own dropdown and writes the chosen
 * value back as its selection. bind() supplies the catalog and the display labels, and until
 * labels match values one for one a tap does nothing; an open picker is dismissed when the view
 * leaves its window.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

final class CollectionCategorySpinner extends Spinner {
  private final String kind;
  private final List<String> values;
  /**
   * Empty until bind(), so the size check in performClick blocks the picker before then.
   */
  private List<String> labels = Collections.emptyList();
  private JSONArray catalog;
  private Dialog picker;

  CollectionCategorySpinner(Context context, String kind, List<String> values) {
    super(context);
    this.kind = kind;
    this.values = values;
    setBackgroundColor(Color.TRANSPARENT);
    setTag("collection-category-select");
  }

  void bind(JSONArray metadata, List<String> titles) {
    catalog = metadata;
    labels = new ArrayList<>(titles);
    setAdapter(CollectionUi.optionAdapter(getContext(), labels));
  }

  @Override
  public boolean performClick() {
    // Refuses to open when disabled, empty, not bound with matching labels, or when a picker is
    // already showing, which stops repeated taps from stacking dialogs.
    if (!isEnabled() || values.isEmpty() || labels.size() != values.size()
        || (picker != null && picker.isShowing()))
      return false;
    int index = getSelectedItemPosition();
    // With no valid selection the picker gets null, so no tile is marked as current.
    String current = index >= 0 && index < values.size() ? values.get(index) : null;
    picker =
        CategoryPicker.show(
            getContext(),
            kind,
            catalog,
            values,
            labels,
            current,
            value -> setSelection(values.indexOf(value)));
    return true;
  }

  @Override
  protected void onDetachedFromWindow() {
    // Dismissing here keeps the dialog from outliving the view that opened it.
    if (picker != null) picker.dismiss();
    super.onDetachedFromWindow();
  }
}
