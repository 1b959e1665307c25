/*
 * Shows a bottom-sheet dialog for checking one building record against a collection server. It
 * signs in if needed, loads the building and its inspection state on a single worker thread, fills
 * the editable fields on the main thread, and posts the edited record back. The one positive
 * button runs login, load, save or a post-conflict reload, chosen from the login panel's
 * visibility, whether version is set, and the conflict flag. Worker results reach the UI only
 * through posts to the main looper, and each post checks closed, so anything finishing after
 * dismissal is dropped.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BuildingEditDialog {
    /**
     * The order must match the labels array built in the constructor, because the spinner position
     * indexes this array: picking the third label, the demolished one, sends "DEMOLISHED".
     */
    private static final String[] ISSUE_CODES = {"OUTLINE", "POSITION", "DEMOLISHED", "DUPLICATE", "OTHER"};
    private final android.content.Context localizedContext;
    private String tr(String value) { return SdkUiText.text(localizedContext, value); }
    private final String server; private final long id; private final Runnable onSaved;
    private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AlertDialog dialog; private final LinearLayout login, fields; private final EditText account, password, name, levels, note;
    private final CheckBox hasIssue; private final Spinner issue; private final CollectionCategorySpinner category; private final TextView status;
    /**
     * categories holds server values parallel to the category spinner's labels. revision and
     * version are read by load and sent back by save; a null version means no record has been
     * shown yet.
     */
    private final List<String> categories = new ArrayList<>(); private long revision; private String version;
    /**
     * closed is set once on dismissal; busy blocks the positive button and custom action while a
     * request runs; conflict is set after a 409 rejection.
     */
    private boolean closed, busy; private boolean conflict;

    public static AlertDialog show(Context c, String s, long id, Runnable saved) { return new BuildingEditDialog(c, s, id, saved, null, null).dialog; }

    static AlertDialog show(Context c, String s, long id, Runnable saved, String actionLabel,
                            Runnable action) {
        return new BuildingEditDialog(c, s, id, saved, actionLabel, action).dialog;
    }

    private BuildingEditDialog(Context c, String s, long id, Runnable saved, String actionLabel,
                               Runnable action) {
        this.localizedContext = c;
        server = s; this.id = id; onSaved = saved; CollectionClient.initialize(c);
        LinearLayout content = new LinearLayout(c); content.setOrientation(LinearLayout.VERTICAL); int p = CollectionUi.dp(c, 16); content.setPadding(p, 0, p, p);
        status = new TextView(c); content.addView(status); login = new LinearLayout(c); login.setOrientation(LinearLayout.VERTICAL); content.addView(login);
        account = input(c, login, tr("采集账号"), InputType.TYPE_CLASS_TEXT); password = input(c, login, tr("登录密码"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fields = new LinearLayout(c); fields.setOrientation(LinearLayout.VERTICAL); content.addView(fields);
        // The custom button is added only when both label and action are given, and it sits inside
        // fields, so it stays hidden until a load succeeds.
        if (actionLabel != null && action != null) {
            Button primary = new Button(c);
            primary.setText(actionLabel);
            primary.setOnClickListener(view -> runCustomAction(action));
            fields.addView(primary);
        }
        name = input(c, fields, tr("建筑名称"), InputType.TYPE_CLASS_TEXT);
        category = new CollectionCategorySpinner(c, "BUILDING", categories); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CollectionUi.dp(c, 44)); cp.topMargin = CollectionUi.dp(c, 8);
        fields.addView(CollectionUi.fieldRow(c, tr("建筑类型"), category), cp);
        levels = input(c, fields, tr("楼层（可留空）"), InputType.TYPE_CLASS_NUMBER); hasIssue = new CheckBox(c); hasIssue.setText(tr("有错误，需要后台处理／重绘")); fields.addView(hasIssue);
        issue = CollectionUi.choiceSpinner(c); issue.setContentDescription(tr("其他问题")); String[] labels = {tr("轮廓不符"), tr("位置偏移"), tr("建筑不存在／已拆除"), tr("重复建筑"), tr("其他问题")};
        ArrayAdapter<String> issueAdapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, labels); issueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); issue.setAdapter(issueAdapter);
        fields.addView(issue); note = input(c, fields, tr("现场说明（可留空，最多1000字）"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); note.setSingleLine(false);
        note.setMaxLines(4); note.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(1000)});
        // Same rule as busy(): the issue spinner is usable only when the box is checked and no
        // request is running.
        hasIssue.setOnCheckedChangeListener((button, checked) -> issue.setEnabled(checked && !busy)); ScrollView scroll = new ScrollView(c); scroll.addView(content);
        dialog = CollectionUi.sheetBuilder(c).setTitle(tr("现场核实建筑") + " #" + id).setView(scroll).setNegativeButton(tr("取消"), null).setPositiveButton(tr("加载"), null).create();
        // shutdownNow stops queued work, and the closed flag makes any result already posted to
        // the main thread return early.
        dialog.setOnDismissListener(ignored -> { closed = true; worker.shutdownNow(); }); dialog.show();
        if (dialog.getWindow() != null) { dialog.getWindow().setGravity(android.view.Gravity.BOTTOM); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
        // The listener is set after show() because AlertDialog buttons exist only once shown, and
        // overriding it keeps the dialog open on click. The conflict check comes first; confirming
        // the reload clears conflict and version so load refills every field from the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { if (!busy) { if (conflict) { CollectionUi.sheetBuilder(c).setMessage(tr("重新读取最新资料？当前未保存的输入会被替换。")).setPositiveButton(tr("重新读取"), (ignoredDialog, choice) -> { conflict = false; version = null; load(); }).setNegativeButton(tr("取消"), null).show(); } else if (login.getVisibility() == View.VISIBLE) authenticate(); else if (version == null) load(); else save(); } });
        // With a stored session the login panel is skipped and loading starts at once; fields stay
        // hidden until a load succeeds.
        fields.setVisibility(View.GONE); if (CollectionClient.hasSession(server)) { login.setVisibility(View.GONE); load(); } else requireLogin();
    }

    private void runCustomAction(Runnable action) {
        // Ignored while a load or save runs; otherwise the dialog is dismissed first, which also
        // shuts down the worker, and then the action runs.
        if (busy) {
            return;
        }
        dialog.dismiss();
        action.run();
    }
    /**
     * The label and the hint use the same text; each field is added to the given parent at a fixed
     * 44dp height.
     */
    private EditText input(Context c, LinearLayout p, String hint, int type) { TextView label = new TextView(c); label.setText(hint); p.addView(label); EditText e = new EditText(c); e.setHint(hint); e.setSingleLine(true); e.setInputType(type); CollectionUi.input(e); p.addView(e, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CollectionUi.dp(c, 44))); return e; }
    /**
     * The issue spinner also requires the checkbox to be ticked, so ending busy does not re-enable
     * it when unchecked.
     */
    private void busy(boolean value) { busy = value; dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!value); name.setEnabled(!value); levels.setEnabled(!value); category.setEnabled(!value); hasIssue.setEnabled(!value); issue.setEnabled(!value && hasIssue.isChecked()); note.setEnabled(!value); }
    /**
     * Under common login every child of the login panel is hidden, leaving just the status text
     * and a "login" button that hands off to the shared login screen.
     */
    private void requireLogin() { login.setVisibility(View.VISIBLE); status.setText(tr("请使用已获批维护权限的账号登录后核实建筑")); if (CollectionClient.usesCommonLogin()) { for (int index = 0; index < login.getChildCount(); index++) { login.getChildAt(index).setVisibility(View.GONE); } } dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(tr("登录")); }
    private void authenticate() {
        if (CollectionClient.usesCommonLogin()) {
            CollectionClient.openCommonLogin(localizedContext);
            dialog.dismiss();
            return;
        }
        // The account is trimmed but the password is not; an empty password or blank account only
        // shows a prompt.
        if (account.getText().toString().trim().isEmpty() || password.length() == 0) { status.setText(tr("请输入采集账号和密码")); return; }
        // load follows straight away; if its request raises AuthenticationRequired, failed brings
        // the login panel back.
        CollectionClient.authenticate(server, account.getText().toString().trim(), password.getText().toString()); load();
    }
    /**
     * Both the options and the inspection request run on the worker; the session is remembered
     * only after both succeed and the building and inspection objects are present.
     */
    private void load() { busy(true); status.setText(tr("正在读取建筑资料…")); worker.execute(() -> { try {
        JSONObject options = CollectionClient.options(localizedContext, server); JSONObject body = CollectionClient.request(server, "/buildings/" + id + "/inspection", null);
        JSONObject building = body.getJSONObject("building"); JSONObject inspection = body.getJSONObject("inspection"); CollectionClient.remember(server);
        // Fields are filled only while version is null. After re-login following a failed save,
        // version is already set, so the user's edits stay. An unknown or empty issue gives index
        // -1, which Math.max turns into 0, the outline choice.
        main.post(() -> { if (closed) return; try { if (version == null) { version = building.getString("updatedAt"); name.setText(building.getString("name")); levels.setText(building.isNull("levels") ? "" : building.getString("levels")); revision = inspection.optLong("revision"); hasIssue.setChecked("OPEN".equals(inspection.optString("state"))); note.setText(inspection.optString("note", "")); int selected = Arrays.asList(ISSUE_CODES).indexOf(inspection.optString("issue")); issue.setSelection(Math.max(0, selected));
        // If the building's current class is not among the offered types it is appended with its
        // raw value as label, so the selection index is never -1: types [A, B] with current C give
        // categories [A, B, C] and selection 2.
        List<String> labels = new ArrayList<>(); categories.clear(); JSONArray array = options.getJSONArray("buildingTypes"); for (int i = 0; i < array.length(); i++) { JSONObject item = array.getJSONObject(i); categories.add(item.getString("value")); labels.add(CategoryMetadata.label(localizedContext, CategoryMetadata.find(options.optJSONObject("categoryCatalog") == null ? null : options.optJSONObject("categoryCatalog").optJSONArray("building"), item.getString("value")), item.getString("label"))); } String current = building.getString("buildingClass"); if (!categories.contains(current)) { categories.add(current); labels.add(current); } category.bind(options.optJSONObject("categoryCatalog") == null ? null : options.optJSONObject("categoryCatalog").optJSONArray("building"), labels); category.setSelection(categories.indexOf(current)); } login.setVisibility(View.GONE); password.setText(""); fields.setVisibility(View.VISIBLE); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(tr("保存核实结果")); status.setText(tr("可修改名称、用途、楼层；勾选有错后显示红色 !，由后台处理轮廓。已有问题只能由后台关闭。")); busy(false); } catch (Exception exception) { failed(exception); } }); } catch (Exception exception) { main.post(() -> failed(exception)); } }); }
    /**
     * The name must be 1 to 255 characters after trimming; levels may be empty or 1 to 200. A
     * number too large for an int makes Integer.valueOf throw, and the outer catch shows that
     * through failed.
     */
    private void save() { try { String buildingName = name.getText().toString().trim(); String levelsText = levels.getText().toString().trim(); if (buildingName.isEmpty() || buildingName.length() > 255) throw new IllegalArgumentException(tr("请输入 1 至 255 字的建筑名称")); Integer levelValue = levelsText.isEmpty() ? null : Integer.valueOf(levelsText); if (levelValue != null && (levelValue.intValue() < 1 || levelValue.intValue() > 200)) throw new IllegalArgumentException(tr("楼层应为 1 至 200，或留空"));
        // The version and revision read at load are sent back unchanged; state is OPEN with an
        // issue code when the box is ticked, otherwise VERIFIED with an empty issue.
        JSONObject request = new JSONObject().put("name", buildingName).put("buildingClass", categories.get(category.getSelectedItemPosition())).put("levels", levelValue == null ? JSONObject.NULL : levelValue).put("updatedAt", version).put("revision", revision).put("state", hasIssue.isChecked() ? "OPEN" : "VERIFIED").put("issue", hasIssue.isChecked() ? ISSUE_CODES[issue.getSelectedItemPosition()] : "").put("note", note.getText().toString().trim()); busy(true); status.setText(tr("正在保存…")); worker.execute(() -> { try { CollectionClient.request(server, "/buildings/" + id + "/inspection", request); main.post(() -> { if (closed) return; dialog.dismiss(); onSaved.run(); }); } catch (Exception exception) { main.post(() -> failed(exception)); } }); } catch (Exception exception) { failed(exception); } }
    /**
     * A missing error text falls back to a retry prompt. A 409 rejection sets conflict and
     * relabels the button, so the next click asks before reloading instead of saving again.
     */
    private void failed(Exception exception) { if (closed) return; busy(false); if (exception instanceof CollectionClient.AuthenticationRequired) requireLogin(); else status.setText(tr("未完成：") + (SdkUiText.error(localizedContext, exception) == null ? tr("请稍后重试") : SdkUiText.error(localizedContext, exception))); if (exception instanceof CollectionClient.RejectedSubmission && ((CollectionClient.RejectedSubmission)exception).status == 409) { conflict = true; dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(tr("重新核对")); } }
}
