/*
 * Stores photo drafts in an app-private folder named by the SHA-256 of the server and request id.
 * Files are keyed by a random UUID token, and `file` checks each token before any path is built.
 * `importPhoto` copies the picked content to a temporary file and checks its size and dimensions.
 * It then decodes a downsampled bitmap, applies EXIF orientation, re-encodes it as a JPEG of at
 * most 2 MiB, and writes it atomically as `<token>.jpg`. `upload` sends each draft over https and
 * records the returned id in a `.remote` receipt, so a retried upload reuses ids already obtained.
 * `remove` deletes a draft and its receipt, while `forgetUploads` deletes only receipts so the
 * next upload sends the photos again.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CollectionPhotoDraft {
  private static File folder(Context context, String server, String requestId) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest((server + "\n" + requestId).getBytes(StandardCharsets.UTF_8));
    StringBuilder name = new StringBuilder();
    // Masking gives 0–255, so each of the 32 hash bytes becomes exactly two lowercase hex digits,
    // giving a 64-character folder name.
    for (byte item : hash) name.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    File parent = new File(context.getFilesDir(), "collection-photos");
    File result = new File(parent, name.toString());
    // An existing folder is reused, and a folder that cannot be created is an error.
    if (!result.isDirectory() && !result.mkdirs()) {
      throw new IOException("无法保存照片草稿");
    }
    return result;
  }

  static File file(Context context, String server, String requestId, String token) throws Exception {
    // The token must be 36 characters of lowercase hex and hyphens, the length of
    // `UUID.toString()`. Hyphen positions are not checked.
    if (token == null || !token.matches("[a-f0-9-]{36}")) {
      throw new IOException("照片草稿无效");
    }
    File parent = folder(context, server, requestId).getCanonicalFile();
    File result = new File(parent, token + ".jpg").getCanonicalFile();
    // Rejects any name whose canonical path does not resolve directly inside the draft folder.
    if (!parent.equals(result.getParentFile())) throw new IOException("照片草稿路径无效");
    return result;
  }

  static String importPhoto(Context context, String server, String requestId, Uri source)
      throws Exception {
    String token = UUID.randomUUID().toString();
    File result = file(context, server, requestId, token);
    // The raw copy goes beside the result in the same folder, and the finally block deletes it on
    // every path.
    File temp = new File(result.getParentFile(), token + ".input");
    Bitmap bitmap = null;
    try {
      try (InputStream input = context.getContentResolver().openInputStream(source);
          OutputStream output = new FileOutputStream(temp)) {
        if (input == null) throw new IOException("无法读取照片，请重新选择");
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
          total += count;
          // The 25 MiB limit is checked while copying, so an oversized source stops early.
          if (total > 25L * 1024 * 1024) throw new IOException("照片过大，请选择较小照片");
          output.write(buffer, 0, count);
        }
      }

      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // Reads only the dimensions, without allocating pixels.
      BitmapFactory.decodeFile(temp.getPath(), bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
          (long) bounds.outWidth * bounds.outHeight > 60_000_000L) {
        throw new IOException("无法读取照片，请重新选择");
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      // Example: for a 4000×3000 image, 4000 > 1600 gives a sample of 2, then 2000 > 1600 gives 4,
      // and 1000 stops the loop, so the decode is 1000×750.
      while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) {
        options.inSampleSize *= 2;
      }
      bitmap = BitmapFactory.decodeFile(temp.getPath(), options);
      if (bitmap == null) throw new IOException("无法读取照片，请重新选择");

      int orientation = ExifInterface.ORIENTATION_NORMAL;
      try {
        // An unreadable EXIF block leaves the orientation as normal.
        orientation = new ExifInterface(temp.getPath()).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      } catch (IOException ignored) {
      }
      Matrix matrix = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
        // Transpose and transverse are a quarter turn followed by a horizontal mirror.
        case ExifInterface.ORIENTATION_TRANSPOSE -> {
          matrix.setRotate(90);
          matrix.postScale(-1, 1);
        }
        case ExifInterface.ORIENTATION_TRANSVERSE -> {
          matrix.setRotate(-90);
          matrix.postScale(-1, 1);
        }
      }
      if (!matrix.isIdentity()) {
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
            matrix, true);
        // Recycles the original only when a distinct bitmap came back, so the bitmap still in use
        // is never recycled.
        if (rotated != bitmap) {
          bitmap.recycle();
          bitmap = rotated;
        }
      }

      ByteArrayOutputStream encoded = new ByteArrayOutputStream();
      // Tries qualities 84, 70, 56 and 42, stopping at the first result of at most 2 MiB or after
      // 42. The line after the loop rejects a result that is still too large.
      for (int quality = 84; ; quality -= 14) {
        encoded.reset();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, encoded)) {
          throw new IOException("无法处理照片");
        }
        if (encoded.size() <= 2 * 1024 * 1024 || quality <= 42) break;
      }
      if (encoded.size() > 2 * 1024 * 1024) throw new IOException("照片过大，请选择较小照片");
      // `AtomicFile` commits on `finishWrite`, and `failWrite` discards the attempt, so a failed
      // write leaves no partial `.jpg`.
      AtomicFile export = new AtomicFile(result);
      FileOutputStream output = export.startWrite();
      try {
        output.write(encoded.toByteArray());
        export.finishWrite(output);
      } catch (Exception failure) {
        export.failWrite(output);
        throw failure;
      }
      return token;
    } finally {
      if (bitmap != null) bitmap.recycle();
      temp.delete();
    }
  }

  /**
   * Example: with pixels 100 and a 1000-pixel side, the sample goes 1→2→4→8, stopping at 125 ≤
   * 200. The last decode returns null for an unreadable file.
   */
  static Bitmap thumbnail(File file, int pixels) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    options.inSampleSize = 1;
    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > pixels * 2) {
      options.inSampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(file.getPath(), options);
  }

  static JSONArray upload(Context context, String server, String requestId, JSONArray tokens)
      throws Exception {
    // The scheme is checked before any draft is read.
    if (!"https".equalsIgnoreCase(URI.create(server).getScheme())) {
      throw new IOException("照片上传需要安全连接");
    }
    JSONArray result = new JSONArray();
    for (int index = 0; index < tokens.length(); index++) {
      File file = file(context, server, requestId, tokens.getString(index));
      File receipt = new File(file.getPath() + ".remote");
      String remoteId = null;
      if (receipt.isFile()) {
        try {
          remoteId = new String(new AtomicFile(receipt).readFully(),
              StandardCharsets.UTF_8);
          // A malformed or unreadable receipt counts as missing, so that photo is uploaded again.
          if (!remoteId.matches("[a-f0-9]{64}")) remoteId = null;
        } catch (IOException ignored) {
          remoteId = null;
        }
      }
      if (remoteId == null) {
        if (!file.isFile()) throw new IOException("照片草稿不可用，请移除后重新选择");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) {
            // The cap matches the 2 MiB limit that `importPhoto` enforces.
            if (bytes.size() + count > 2 * 1024 * 1024) throw new IOException("照片草稿过大");
            bytes.write(buffer, 0, count);
          }
        }
        JSONObject payload = new JSONObject()
            .put("requestId", requestId)
            .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        JSONObject response = CollectionClient.request(server, "/photos", payload);
        remoteId = response.getString("id");
        // An id that is not 64 lowercase hex characters is rejected before any receipt is written.
        if (!remoteId.matches("[a-f0-9]{64}")) throw new IOException("照片回执无效");
        // The receipt is written only after a valid id arrives. If a later token fails, receipts
        // for earlier tokens remain, and a retry skips those photos.
        AtomicFile export = new AtomicFile(receipt);
        FileOutputStream output = export.startWrite();
        try {
          output.write(remoteId.getBytes(StandardCharsets.UTF_8));
          export.finishWrite(output);
        } catch (Exception failure) {
          export.failWrite(output);
          throw failure;
        }
      }
      // Ids come back in the same order as the tokens.
      result.put(remoteId);
    }
    return result;
  }

  /**
   * Every failure is ignored, including an invalid token, so removing a missing draft does
   * nothing.
   */
  static void remove(Context context, String server, String requestId, String token) {
    try {
      File file = file(context, server, requestId, token);
      new AtomicFile(file).delete();
      new AtomicFile(new File(file.getPath() + ".remote")).delete();
    } catch (Exception ignored) {
    }
  }

  /**
   * Keeps the `.jpg` files and drops only the receipts. Tokens that fail validation are skipped
   * silently.
   */
  static void forgetUploads(Context context, String server, String requestId, JSONArray tokens) {
    for (int index = 0; index < tokens.length(); index++) {
      try {
        File file = file(context, server, requestId, tokens.getString(index));
        new AtomicFile(new File(file.getPath() + ".remote")).delete();
      } catch (Exception ignored) {
      }
    }
  }
}
