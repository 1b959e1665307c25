/*
 * Keeps a durable queue of road recordings waiting to upload, with one JSON file per request id
 * under the app's files directory, and drains it from a background job. body turns a snapshot into
 * a submission, claim stores it as pending, and schedule registers the single job. drain then
 * uploads the oldest files first and records each outcome as a state string. The class monitor
 * guards every file read and write, while DRAIN_LOCK keeps two drains from running at once. claim
 * replaces an existing entry only while that entry's editable flag is true; otherwise it returns
 * the stored body.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoadUploadQueue {
  /**
   * Single JobScheduler id, shared by schedule and the disable path. Scheduling again replaces the
   * one job with this id instead of adding a second one.
   */
  private static final int JOB = 5920850;
  /**
   * Held for a whole drain. It is kept separate from the class monitor so that network requests
   * don't block enqueue, status and the other synchronized methods.
   */
  private static final Object DRAIN_LOCK = new Object();

  static boolean enabled(Context context) {
    // Uploading counts as on until a false value is stored.
    return context.getSharedPreferences("road-upload", Context.MODE_PRIVATE).getBoolean("enabled", true);
  }

  static void enabled(Context context, boolean value) {
    context.getSharedPreferences("road-upload", Context.MODE_PRIVATE).edit()
        .putBoolean("enabled", value).apply();
    // Turning uploads on registers the job again, so files left by an earlier disable get drained.
    // Turning them off cancels the job but keeps the queued files.
    if (value) {
      schedule(context);
    } else {
      context.getSystemService(JobScheduler.class).cancel(JOB);
    }
  }

  static synchronized void enqueue(Context context, String server, JSONObject snapshot)
      throws Exception {
    // When uploading is off, the snapshot is dropped rather than stored for later.
    if (!enabled(context)) return;
    claim(context, server, body(snapshot));
  }

  static synchronized JSONObject claim(Context context, String server, JSONObject submission)
      throws Exception {
    String id = submission.getString("requestId");
    // The id becomes a file name, so only 36 hex digits or hyphens are accepted, which keeps path
    // separators out of it.
    if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("线路编号无效");
    File root = new File(context.getFilesDir(), "road-upload-queue");
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法保存上传队列");
    File file = new File(root, id + ".json");
    if (file.exists()) {
      JSONObject existing = read(file);
      // Only drain sets editable to true, after a rejection that allows draft editing. A fresh
      // entry never carries the flag, so a second claim of a still pending request returns the
      // first body.
      if (!existing.optBoolean("editable")) {
        schedule(context);
        return existing.getJSONObject("body");
      }
    }
    // The collection origin and login mode are captured now, so a later drain uses the same target
    // and session as at claim time.
    write(file, new JSONObject()
        .put("server", CollectionClient.collectionOrigin(server))
        .put("commonSession", CollectionClient.usesCommonLogin())
        .put("body", submission)
        .put("state", "pending"));
    schedule(context);
    return submission;
  }

  static JSONObject body(JSONObject snapshot) throws Exception {
    if (snapshot.optJSONArray("points") == null || snapshot.getJSONArray("points").length() < 2
        || snapshot.optJSONArray("samples") == null || snapshot.getJSONArray("samples").length() < 2)
      throw new IOException("线路样本不足");
    String id = snapshot.getString("requestId");
    if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("线路编号无效");
    // A pending submission is returned unchanged as a copy.
    if (snapshot.has("pendingSubmission"))
      return new JSONObject(snapshot.getJSONObject("pendingSubmission").toString());
    JSONObject body = new JSONObject();
    // Only these keys are copied, and keys missing from the snapshot are simply absent from the
    // body.
    for (String key : new String[]{"requestId", "name", "oneWay", "isolated", "speedKph",
        "manuallyAdjusted", "points", "fixes", "samples", "provenance", "recordingGroupId",
        "publicAccessConfirmed", "travelMode"}) {
      if (snapshot.has(key)) body.put(key, snapshot.get(key));
    }
    String category = snapshot.optString("selectedCategory", "");
    // The category is checked after the copy but before roadClass, kind and confirmed are added.
    if (category.isEmpty()) throw new IOException("请选择线路类型");
    return body.put("roadClass", category).put("kind", "road").put("confirmed", true);
  }

  /**
   * Compares JSON by structure. Object key order is ignored, arrays are compared element by
   * element, and numbers are compared as doubles, so 3 and 3.0 are equal.
   */
  static boolean sameJson(Object left, Object right) throws JSONException {
    if (left instanceof JSONObject && right instanceof JSONObject) {
      JSONObject a = (JSONObject) left;
      JSONObject b = (JSONObject) right;
      if (a.length() != b.length()) return false;
      Iterator<String> keys = a.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!b.has(key) || !sameJson(a.get(key), b.get(key))) return false;
      }
      return true;
    }
    if (left instanceof JSONArray && right instanceof JSONArray) {
      JSONArray a = (JSONArray) left;
      JSONArray b = (JSONArray) right;
      if (a.length() != b.length()) return false;
      for (int i = 0; i < a.length(); i++) if (!sameJson(a.get(i), b.get(i))) return false;
      return true;
    }
    if (left instanceof Number && right instanceof Number)
      return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue()) == 0;
    return Objects.equals(left, right);
  }

  static void schedule(Context context) {
    if (!enabled(context)) return;
    try {
      // The job needs any network and is persisted across reboots. Failed runs are retried after
      // 30 s, with the wait doubling each time.
      context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB,
          new ComponentName(context, RoadUploadJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    } catch (RuntimeException unavailable) {
      // The persisted queue stays; a manual retry can still drain it.
      Log.w("RoadUpload", "Background scheduling unavailable; persisted queue remains available for manual retry",
          unavailable);
    }
  }

  static boolean drain(Context context) {
    synchronized (DRAIN_LOCK) {
    if (!enabled(context)) return true;
    File[] files = new File(context.getFilesDir(), "road-upload-queue")
        .listFiles((dir, name) -> name.endsWith(".json"));
    // A missing queue directory means there is nothing to upload.
    if (files == null) return true;
    boolean complete = true;
    int count = 0;
    // Oldest first by modification time. Every write replaces the file, so an entry that was just
    // retried sorts after untouched ones.
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    for (File file : files) {
      JSONObject entry = null;
      try {
        // The class monitor is held only to read the entry and mark it uploading. The request
        // below runs without it.
        synchronized (RoadUploadQueue.class) {
        entry = read(file);
        // Stored and rejected entries are skipped. Pending, uploading, login-required and any
        // other state are attempted again.
        if (entry.optString("state").equals("stored") || entry.optString("state").equals("rejected")) continue;
        // At most five uploads per call. For example, with seven waiting entries the sixth stops
        // the loop, and drain returns false, leaving the rest for the next run.
        if (count++ >= 5) { complete = false; break; }
        entry.put("state", "uploading");
        write(file, entry);
        }
        JSONObject receipt = CollectionClient.request(entry.getString("server"), "",
            entry.getJSONObject("body"), entry.optBoolean("commonSession"));
        // A receipt that fails validation throws here and is handled the same way as a failed
        // upload.
        validateReceipt(entry.getJSONObject("body"), receipt);
        entry.put("state", "stored").put("receipt", receipt).put("receivedAt", System.currentTimeMillis())
            .remove("error");
        synchronized (RoadUploadQueue.class) { write(file, entry); }
      } catch (Exception error) {
        // Only a rejection counts as settled. Authentication and other errors leave complete false
        // so that the job retries.
        boolean rejected = error instanceof CollectionClient.RejectedSubmission;
        if (!rejected) complete = false;
        try {
          // If read itself failed, entry is null and the file is left as it was. Otherwise the
          // state becomes rejected, login-required or pending, and editable is true only for a
          // rejection that allows draft editing.
          if (entry != null) synchronized (RoadUploadQueue.class) { write(file, entry.put("state", rejected ? "rejected"
              : error instanceof CollectionClient.AuthenticationRequired ? "login-required" : "pending")
              .put("editable", rejected && ((CollectionClient.RejectedSubmission) error).allowsDraftEditing())
              .put("error", error instanceof CollectionClient.AuthenticationRequired
                  ? "请重新登录后重试" : String.valueOf(error.getMessage()))); }
        } catch (Exception ignored) {
          // A failed status write is only logged, so the loop moves on to the next file.
          Log.w("RoadUpload", "Cannot persist upload status", ignored);
        }
      }
    }
    // True only when every examined entry ended up stored or rejected and the limit left nothing
    // behind.
    return complete;
    }
  }

  static synchronized String status(Context context, String id) {
    try {
      // A missing or unreadable entry reports local.
      return read(new File(new File(context.getFilesDir(), "road-upload-queue"), id + ".json"))
          .optString("state", "local");
    } catch (Exception ignored) { return "local"; }
  }

  static synchronized JSONObject frozen(Context context, String id) {
    try {
      JSONObject row = read(new File(new File(context.getFilesDir(), "road-upload-queue"), id + ".json"));
      // Null when no entry exists or the entry is editable.
      return row.optBoolean("editable") ? null : row.getJSONObject("body");
    } catch (Exception ignored) { return null; }
  }

  /** Accepts a road receipt with a non-null id, or a "received" receipt that echoes the body's request id. */
  static void validateReceipt(JSONObject body, JSONObject receipt) throws Exception {
    // && binds tighter than ||, so the received state and request id are checked only when id is
    // JSON null.
    if (!"road".equals(receipt.optString("kind")) || !receipt.has("id")
        || receipt.isNull("id") && !("received".equals(receipt.optString("state"))
            && body.getString("requestId").equals(receipt.optString("requestId")))) {
      throw new IOException("未收到有效采集回执");
    }
  }

  /** Applies a receipt from the direct submission path, marking the queued entry stored so drain skips it. */
  static synchronized void acknowledge(Context context, JSONObject body, JSONObject receipt) throws Exception {
    validateReceipt(body, receipt);
    File file = new File(new File(context.getFilesDir(), "road-upload-queue"),
        body.getString("requestId") + ".json");
    // With nothing queued under this id, there is no entry to mark.
    if (!file.exists()) return;
    JSONObject entry = read(file);
    // A frozen entry must hold an equal body, while an editable entry takes the acknowledged body
    // instead.
    if (!sameJson(entry.getJSONObject("body"), body) && !entry.optBoolean("editable"))
      throw new IOException("采集回执与队列内容不一致");
    entry.remove("error");
    // editable is cleared so that a later claim returns this body instead of replacing it.
    write(file, entry.put("body", body).put("state", "stored").put("receipt", receipt)
        .put("receivedAt", System.currentTimeMillis()).put("editable", false));
  }

  static synchronized String error(Context context, String id) {
    try {
      // Empty when there is no entry or no recorded error.
      return read(new File(new File(context.getFilesDir(), "road-upload-queue"), id + ".json"))
          .optString("error");
    } catch (Exception ignored) { return ""; }
  }

  static String label(Context context, String id) {
    String state = status(context, id);
    // Any state not named here, including local, falls through to the last text.
    return SdkUiText.text(context, state.equals("stored") ? "已接收，待道路审核"
        : state.equals("rejected") ? "上传未通过，请检查线路" : state.equals("uploading") ? "上传中"
        : state.equals("login-required") ? "请登录后重试" : state.equals("pending") ? "待上传" : "仅保存在手机");
  }

  private static JSONObject read(File file) throws Exception {
    AtomicFile atomic = new AtomicFile(file);
    // AtomicFile.readFully falls back to the backup left by an interrupted write.
    return new JSONObject(new String(atomic.readFully(), StandardCharsets.UTF_8));
  }

  private static void write(File file, JSONObject data) throws Exception {
    AtomicFile atomic = new AtomicFile(file);
    FileOutputStream output = null;
    try {
      output = atomic.startWrite();
      output.write(data.toString().getBytes(StandardCharsets.UTF_8));
      // The file is replaced only after every byte is written. failWrite discards the partial
      // copy, so the old content stays.
      atomic.finishWrite(output);
    } catch (Exception e) {
      if (output != null) atomic.failWrite(output);
      throw e;
    }
  }
}
