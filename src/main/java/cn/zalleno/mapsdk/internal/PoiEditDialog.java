/*
 * Edits or deletes one POI by id through a modal dialog. Construction builds the form, shows the
 * dialog and loads the category options and the POI row on a single worker thread; results are
 * posted back to the main thread. The positive button's action depends on the login, conflict and
 * current fields that load and failed set. Every posted update checks closed, which dismissal sets
 * while also shutting down the worker. The saved callback gets the server's reply after a
 * successful save or delete.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PoiEditDialog {
    private final Context context;
    private final String server;
    private final long id;
    private final Consumer<JSONObject> saved;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AlertDialog dialog;
    private final EditText name;
    private final CollectionCategorySpinner category;
    private final TextView status;
    private final List<String> categories = new ArrayList<>();
    private JSONObject current;
    /**
     * busy while a request runs, conflict after a 409 rejection, login after an authentication
     * failure, closed once the dialog is dismissed.
     */
    private boolean busy, conflict, login, closed;
    /**
     * Kept so a confirmation still open is dismissed together with the main dialog.
     */
    private AlertDialog confirmation;

    private String tr(String text) {
        return SdkUiText.text(context, text);
    }

    /**
     * The returned dialog is already showing; the instance itself is reachable only through the
     * dialog's listeners.
     */
    public static AlertDialog show(Context context, String server, long id, Consumer<JSONObject> saved) {
        return new PoiEditDialog(context, server, id, saved).dialog;
    }

    private PoiEditDialog(Context c, String server, long id, Consumer<JSONObject> saved) {
        this.context = c;
        this.server = server;
        this.id = id;
        this.saved = saved;
        CollectionClient.initialize(c);
        LinearLayout form = new LinearLayout(c);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = CollectionUi.dp(c, 16);
        form.setPadding(pad, pad, pad, pad);
        status = new TextView(c);
        form.addView(status);
        TextView caption = new TextView(c);
        caption.setText(tr("地点名称"));
        form.addView(caption);
        name = new EditText(c);
        name.setSingleLine(true);
        CollectionUi.input(name);
        name.setHint(tr("地点名称"));
        // Matches the 255 limit in save, which also trims, so a name of only spaces is still
        // rejected there.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        form.addView(name, new LinearLayout.LayoutParams(-1, CollectionUi.dp(c, 44)));

        // The spinner is given the same categories list that load later clears and refills before
        // calling bind.
        category = new CollectionCategorySpinner(c, "POI", categories);
        LinearLayout.LayoutParams typeParam = new LinearLayout.LayoutParams(-1, CollectionUi.dp(c, 44));
        typeParam.topMargin = CollectionUi.dp(c, 8);
        form.addView(CollectionUi.fieldRow(c, tr("地点类型"), category), typeParam);

        ScrollView scroll = new ScrollView(c);
        scroll.addView(form);
        // Buttons get null listeners here and real ones after show(), because AlertDialog's own
        // click handling would close the dialog and getButton returns buttons only once the dialog
        // is shown.
        dialog = CollectionUi.sheetBuilder(c).setTitle(tr("编辑地点") + " #" + id).setView(scroll)
                .setPositiveButton(tr("保存"), null).setNeutralButton(tr("删除地点"), null)
                .setNegativeButton(tr("取消"), null).create();
        // Dismissal from any path marks the dialog closed and interrupts the worker, so late
        // results are ignored.
        dialog.setOnDismissListener(d -> {
            closed = true;
            if (confirmation != null) {
                confirmation.dismiss();
            }
            worker.shutdownNow();
        });
        dialog.show();
        // Order matters: login opens sign-in, conflict asks before reloading, a missing row means
        // the last load failed and is retried, otherwise the form is saved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (login) {
                CollectionClient.openCommonLogin(c);
                dialog.dismiss();
            } else if (conflict) {
                confirmation = CollectionUi.sheetBuilder(c)
                        .setMessage(tr("重新读取最新资料？当前未保存的输入会被替换。"))
                        .setPositiveButton(tr("重新读取"), (d, w) -> {
                            // Clearing current before load keeps fields and delete disabled until
                            // the fresh row arrives and replaces the typed input.
                            current = null;
                            conflict = false;
                            load();
                        }).setNegativeButton(tr("取消"), null).show();
            } else if (current == null) {
                load();
            } else {
                save(false);
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(0xffc62828);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // Delete is ignored until a row is loaded, while a request runs and after a conflict.
            if (current == null || busy || conflict) return;
            confirmation = CollectionUi.sheetBuilder(c).setTitle(tr("删除地点"))
                    .setMessage(tr("确认删除地点：") + current.optString("name") + "？\n" + tr("删除后将随下一次地图发布同步。"))
                    .setPositiveButton(tr("确认删除"), (d, w) -> save(true))
                    .setNegativeButton(tr("取消"), null).show();
        });
        load();
    }

    /**
     * The positive button is enabled whenever no request runs, so retry, login and reread stay
     * reachable; name, category and delete need a loaded row with no conflict or login pending.
     * While busy, the dialog also cannot be cancelled with back or an outside touch.
     */
    private void busy(boolean value) {
        busy = value;
        name.setEnabled(!value && current != null && !conflict && !login);
        category.setEnabled(name.isEnabled());
        dialog.setCancelable(!value);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!value);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!value && current != null && !conflict && !login);
    }

    /**
     * Options and the row are fetched one after the other on the worker; if either fails, current
     * is left unchanged and failed updates the buttons.
     */
    private void load() {
        busy(true);
        status.setText(tr("正在读取地点资料…"));
        worker.execute(() -> {
            try {
                JSONObject options = CollectionClient.options(context, server);
                JSONObject row = CollectionClient.request(server, "/pois/" + id, null);
                main.post(() -> {
                    if (closed) return;
                    try {
                        login = false;
                        current = row;
                        name.setText(row.getString("name"));
                        categories.clear();
                        List<String> labels = new ArrayList<>();
                        JSONArray values = options.getJSONArray("poiCategories");
                        JSONArray catalog = options.optJSONObject("categoryCatalog") == null ? null
                                : options.getJSONObject("categoryCatalog").optJSONArray("poi");
                        for (int i = 0; i < values.length(); i++) {
                            String value = values.getString(i);
                            categories.add(value);
                            // The option value stays in categories while a display label is looked
                            // up from the catalog, which may be absent.
                            labels.add(CategoryMetadata.label(context, CategoryMetadata.find(catalog, value), value));
                        }
                        String selected = row.getString("category");
                        // A category missing from the options is appended with its raw value as
                        // label so the selection stays valid: options [a, b] and row category c
                        // give categories [a, b, c] with index 2 selected.
                        if (!categories.contains(selected)) {
                            categories.add(selected);
                            labels.add(selected);
                        }
                        category.bind(catalog, labels);
                        category.setSelection(categories.indexOf(selected));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(tr("保存"));
                        status.setText(tr("可修改名称和分类；地图将在下一次发布时同步。"));
                        busy(false);
                    } catch (Exception e) {
                        // A row that cannot be shown counts as not loaded, so the positive button
                        // becomes a retry.
                        current = null;
                        failed(e);
                    }
                });
            } catch (Exception e) {
                main.post(() -> failed(e));
            }
        });
    }

    /**
     * Validation errors are thrown and handled like request errors, so they show up in the status
     * line.
     */
    private void save(boolean delete) {
        try {
            String title = name.getText().toString().trim();
            if (!delete && (title.isEmpty() || title.length() > 255))
                throw new IllegalArgumentException(tr("请输入 1 至 255 字的地点名称"));
            // Both callers reach here only with a loaded row. Every request carries the loaded
            // updatedAt, and a 409 rejection is turned into a conflict by failed.
            JSONObject body = new JSONObject().put("updatedAt", current.getString("updatedAt"));
            if (!delete) {
                body.put("name", title).put("category", categories.get(category.getSelectedItemPosition()));
            }
            busy(true);
            status.setText(delete ? tr("正在删除…") : tr("正在保存…"));
            worker.execute(() -> {
                try {
                    // Delete posts to the /delete path with a body holding only updatedAt.
                    JSONObject result = CollectionClient.request(server, "/pois/" + id + (delete ? "/delete" : ""), body);
                    main.post(() -> {
                        if (closed) return;
                        // Dismissing first closes the dialog and its worker before the caller
                        // reacts to the result.
                        dialog.dismiss();
                        saved.accept(result);
                    });
                } catch (Exception e) {
                    main.post(() -> failed(e));
                }
            });
        } catch (Exception e) {
            failed(e);
        }
    }

    /**
     * Sorts the error into login or conflict state, shows its text, with a fallback when the error
     * gives none, and relabels the positive button to match what it will do next.
     */
    private void failed(Exception e) {
        if (closed) return;
        login = e instanceof CollectionClient.AuthenticationRequired;
        conflict = e instanceof CollectionClient.RejectedSubmission && ((CollectionClient.RejectedSubmission) e).status == 409;
        status.setText(login ? tr("请使用已获批维护权限的账号登录") : tr("未完成：") + Objects.toString(SdkUiText.error(context, e), tr("请稍后重试")));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setText(login ? tr("登录") : conflict ? tr("重新核对") : current == null ? tr("重试") : tr("保存"));
        busy(false);
    }
}
