/*
 * Keeps credentials for a collection backend and sends JSON and photo requests to it, in one of
 * two modes. Once a common login activity is set, requests carry the WebView cookies for the
 * origin plus an X-Life-Request header, and the configured map origin is rewritten to the business
 * origin. Otherwise a Basic authorization value is attached, held in memory per origin with
 * trailing slashes stripped; remember can also persist it, encrypted with an Android Keystore
 * AES-GCM key. A 401 forgets that origin's credential and raises AuthenticationRequired, and other
 * 4xx responses raise RejectedSubmission.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class CollectionClient {
    /**
     * A non-null value switches every request to cookie mode; the two origins are set only by the
     * three-argument useCommonLogin.
     */
    private static Class<? extends Activity> commonLogin;
    private static String commonMapOrigin;
    private static String commonBusinessOrigin;
    private CollectionClient() {}

    /**
     * Any call, including one with null to leave common login, wipes both origins, all in-memory
     * sessions and expiries, and persisted credentials.
     */
    public static void useCommonLogin(Class<? extends Activity> activity) {
        commonLogin = activity;
        commonMapOrigin = commonBusinessOrigin = null;
        sessions.clear();
        expires.clear();
        if (credentials != null) credentials.edit().clear().apply();
    }

    public static void useCommonLogin(
            Class<? extends Activity> activity,
            String mapOrigin,
            String businessOrigin) {
        // The reset runs first, so when an origin is refused below, common login stays on with no
        // origins, and collectionOrigin then returns every base unchanged.
        useCommonLogin(activity);
        URI map = URI.create(mapOrigin), business = URI.create(businessOrigin);
        if (!"https".equals(map.getScheme()) || !"https".equals(business.getScheme())
                || map.getHost() == null || business.getHost() == null
                || map.getUserInfo() != null || business.getUserInfo() != null) {
            throw new IllegalArgumentException("Common login requires trusted HTTPS service origins");
        }
        // Trailing slashes are stripped so that collectionOrigin matches a base given with or
        // without them.
        commonMapOrigin = mapOrigin.replaceAll("/+$", "");
        commonBusinessOrigin = businessOrigin.replaceAll("/+$", "");
    }

    /**
     * Only while common login is on is the configured map origin swapped for the business origin;
     * any other base, including null, comes back as given, slashes kept.
     */
    static String collectionOrigin(String base) {
        return usesCommonLogin()
                && base != null
                && base.replaceAll("/+$", "").equals(commonMapOrigin)
                        ? commonBusinessOrigin
                        : base;
    }

    public static boolean usesCommonLogin() { return commonLogin != null; }

    public static void openCommonLogin(android.content.Context context) {
        if (commonLogin != null) context.startActivity(
                new android.content.Intent(context, commonLogin));
    }

    /**
     * STORE names the preferences file and KEY the keystore alias.
     */
    private static final String STORE = "collection-login-v1", KEY = "zalleno-collection-login";
    /**
     * Ten days: 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms, counted from each remember call.
     */
    private static final long SESSION_TTL_MS = 10L * 24 * 60 * 60 * 1000;

    /**
     * Epoch-ms expiry per stripped origin, set by remember or when a persisted entry is decrypted;
     * a session without an entry here never expires in memory.
     */
    private static final Map<String, Long> expires = new ConcurrentHashMap<>();
    private static SharedPreferences credentials;

    public static synchronized void initialize(Context context) {
        credentials = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // In common login mode, anything already persisted is cleared at startup.
        if (usesCommonLogin()) credentials.edit().clear().apply();
    }

    /**
     * On first use this creates an AES key under the alias for GCM with no padding, and on later
     * calls it reloads the same key from AndroidKeyStore.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    /**
     * Persists only a session that authenticate already put in memory; an unknown origin or a
     * missing initialize returns silently. The stored value is base64(IV) + ":" +
     * base64(ciphertext of "<expiry>\n<authorization>"), and the origin is bound as associated
     * data.
     */
    public static synchronized void remember(String base) throws Exception {
        base = base.replaceAll("/+$", "");
        if (credentials == null || !sessions.containsKey(base)) return;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore cipher makes a fresh one, which getIV reads back below.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(base.getBytes(StandardCharsets.UTF_8));
        long expiry = System.currentTimeMillis() + SESSION_TTL_MS;
        byte[] encrypted = cipher.doFinal((expiry + "\n" + sessions.get(base))
                .getBytes(StandardCharsets.UTF_8));
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // commit writes synchronously, so a failed save raises IOException and the expiry is not
        // recorded.
        if (!credentials.edit().putString(base, value).commit()) {
            throw new IOException("无法保存登录状态");
        }
        expires.put(base, expiry);
    }

    /**
     * Order: a passed in-memory expiry forgets everything; otherwise the in-memory value wins;
     * otherwise the persisted entry is decrypted, checked against its embedded expiry and cached.
     * Any failure to split, decrypt or parse deletes the entry and returns null.
     */
    private static synchronized String authorization(String base) {
        if (expires.containsKey(base) && System.currentTimeMillis() >= expires.get(base)) {
            forget(base);
            return null;
        }
        if (sessions.containsKey(base)) return sessions.get(base);
        if (credentials == null) return null;
        String value = credentials.getString(base, null);
        if (value == null) return null;
        try {
            // The limit of 2 keeps everything after the first colon as ciphertext; a value with no
            // colon fails on parts[1] and lands in the catch.
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            // The associated data must equal the origin used in remember, or doFinal fails the
            // 128-bit tag check and the entry is forgotten.
            cipher.updateAAD(base.getBytes(StandardCharsets.UTF_8));
            String[] loaded = new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8).split("\n", 2);
            long expiry = Long.parseLong(loaded[0]);
            if (System.currentTimeMillis() >= expiry) { forget(base); return null; }
            sessions.put(base, loaded[1]);
            expires.put(base, expiry);
            return loaded[1];
        } catch (Exception e) {
            forget(base);
            return null;
        }
    }

    /**
     * Clears memory and disk for one stripped origin; the commit blocks until the file is written.
     */
    private static synchronized void forget(String base) {
        sessions.remove(base);
        expires.remove(base);
        if (credentials != null) credentials.edit().remove(base).commit();
    }

    private static final Map<String, String> sessions = new ConcurrentHashMap<>();

    /**
     * In common login mode any WebView cookie for the mapped origin counts as a session; otherwise
     * an unexpired Basic value in memory or on disk does.
     */
    public static boolean hasSession(String base) {
        base = collectionOrigin(base);
        return base != null && (usesCommonLogin()
                ? CookieManager.getInstance().getCookie(base) != null
                : authorization(base.replaceAll("/+$", "")) != null);
    }

    public static final class AuthenticationRequired extends IOException {}

    /**
     * Replaces any earlier credential with an in-memory Basic value that has no expiry and is not
     * persisted until remember; user "a" with password "b" gives "Basic YTpi".
     */
    public static void authenticate(String base, String username, String password) {
        forget(base.replaceAll("/+$", ""));
        sessions.put(base.replaceAll("/+$", ""), "Basic " + Base64.encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Raised for 4xx statuses other than 401, keeping the status for callers.
     */
    public static final class RejectedSubmission extends IOException {
        public final int status;

        RejectedSubmission(int status, String message) {
            super(message);
            this.status = status;
        }

        /** Return whether the rejection calls for editing the draft before resubmitting. */
        public boolean allowsDraftEditing() {
            return status == 400 || status == 413 || status == 422;
        }
    }

    /**
     * Fetches /options and caches the JSON per mapped origin; when the request fails with a plain
     * IOException, the cached copy is returned if one exists.
     */
    public static JSONObject options(Context context, String base) throws Exception {
        SharedPreferences cache = context.getApplicationContext()
                .getSharedPreferences("collection-options-v1", Context.MODE_PRIVATE);
        String key = collectionOrigin(base);
        try {
            JSONObject result = request(base, "/options", null);
            cache.edit().putString(key, result.toString()).apply();
            return result;
        } catch (AuthenticationRequired | RejectedSubmission denied) {
            throw denied;
        } catch (IOException unavailable) {
            String saved = cache.getString(key, null);
            if (saved != null) return new JSONObject(saved);
            throw unavailable;
        }
    }

    public static JSONObject request(String base, String suffix, JSONObject body) throws Exception {
        return request(base, suffix, body, false);
    }

    /** Read a collection photo from the backend. */
    public static byte[] photo(String base, String id) throws Exception {
        // The id must be exactly 64 lowercase hex characters, which keeps path characters out of
        // the URL.
        if (id == null || !id.matches("[a-f0-9]{64}")) throw new IOException("照片编号无效");
        base = collectionOrigin(base);
        if (base == null || base.trim().isEmpty()) throw new IOException("未配置采集后台");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base.replaceAll("/+$", "") + "/api/collections/photos/" + id).openConnection();
        // Redirects are not followed, so credentials stay with this origin.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(30000);
        // Unlike request, this refuses plain http outright instead of just leaving out the
        // credentials.
        boolean trusted = "https".equalsIgnoreCase(connection.getURL().getProtocol());
        if (!trusted) throw new IOException("照片读取需要安全连接");
        try {
            if (usesCommonLogin()) {
                String cookie = CookieManager.getInstance().getCookie(base);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("X-Life-Request", "1");
            } else {
                String auth = authorization(base.replaceAll("/+$", ""));
                if (auth != null) connection.setRequestProperty("Authorization", auth);
            }
            int status = connection.getResponseCode();
            if (status == 401) { forget(base.replaceAll("/+$", "")); throw new AuthenticationRequired(); }
            if (status != 200) throw new IOException("照片加载失败，请重试");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192]; int count;
                while ((count = in.read(buffer)) != -1) {
                    // Limit 4 MiB = 4,194,304 bytes, checked before each write so the buffer never
                    // grows past it.
                    if (bytes.size() + count > 4 * 1024 * 1024) throw new IOException("照片过大");
                    bytes.write(buffer, 0, count);
                }
            }
            return bytes.toByteArray();
        } finally { connection.disconnect(); }
    }

    /**
     * commonSession forces cookie mode for this call even when common login is off. A 2xx body is
     * parsed and returned; 401 forgets the credential, other 4xx raise RejectedSubmission, and any
     * other status raises a plain IOException.
     */
    static JSONObject request(String base, String suffix, JSONObject body, boolean commonSession)
            throws Exception {
        base = collectionOrigin(base);
        if (base == null || base.trim().isEmpty()) throw new IOException("未配置采集后台，请先设置后台地址");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base.replaceAll("/+$", "") + "/api/collections" + suffix).openConnection();
        // Redirects are not followed, so cookies and credentials stay with this origin.
        connection.setInstanceFollowRedirects(false);
        boolean common = commonSession || usesCommonLogin();
        // The stored credential belongs to the entered API origin. Never let a
        // backend-provided redirect choose that header's destination.
        String authorization = common
                ? null
                : authorization(base.replaceAll("/+$", ""));
        if (common) {
            String cookie = CookieManager.getInstance().getCookie(base);
            // Cookies, and the Authorization header below, are attached only over https; over http
            // the request goes out without them.
            if (cookie != null
                    && "https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.setRequestProperty("X-Life-Request", "1");
        }
        if (authorization != null
                && "https".equalsIgnoreCase(connection.getURL().getProtocol())) {
            connection.setRequestProperty("Authorization", authorization);
        }
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // A body turns the request into a POST; a null body leaves the default GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == 401) { forget(base.replaceAll("/+$", "")); throw new AuthenticationRequired(); }
            // For status 400 and above the error stream is read, which may be null and then leaves
            // the text empty.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream in = input) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                }
            }
            String text = bytes.toString("UTF-8");
            if (status >= 400 && status < 500) {
                String reason = "请检查数据后重试";
                try {
                    JSONObject problem = new JSONObject(text);
                    // message wins over detail, and the default is kept when neither exists or the
                    // body isn't JSON; {"detail":"x"} gives the reason x.
                    reason = problem.optString("message", problem.optString("detail", reason));
                } catch (Exception ignored) {}
                throw new RejectedSubmission(status, "请求未通过（HTTP " + status + "）：" + reason);
            }
            // Because redirects are not followed, a 3xx also ends here.
            if (status < 200 || status >= 300) {
                throw new IOException("暂时无法确认后台保存结果（HTTP " + status + "）");
            }
            return new JSONObject(text);
        } finally { connection.disconnect(); }
    }
}
