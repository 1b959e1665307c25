/*
 * Builds SdkClient instances whose token provider trades the app's binding for access tokens.
 * provider reads the API key from manifest meta-data, the SHA-1 of the single signing certificate
 * and the debuggable flag right away, so a missing key or a multi-signer APK fails when the client
 * is created, not on its first request. It then gives an HTTPS POST exchange to
 * AndroidTokenLease.forBinding, keyed by those values plus the base URL and dataset. Every client
 * built with the same binding therefore shares one cached token while that binding stays in the
 * lease registry.
 */
package cn.zalleno.mapsdk.services.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Android 客户端工厂：从 Manifest 读取 Key，仅向 HTTPS endpoint 换发并刷新 token。 */
@SuppressWarnings("PMD.LinguisticNaming")
public final class AndroidSdkClient {

    private AndroidSdkClient() {}

    /** 使用 Manifest 中的 Android Key 创建自动授权客户端。 */
    public static SdkClient create(Context context, String baseUrl, String datasetId) {
        // Each create overload builds the provider first, so manifest and certificate errors
        // surface as IllegalStateException from create before any SdkClient exists.
        return new SdkClient(baseUrl, datasetId, provider(context, baseUrl, datasetId));
    }

    /** 创建输出指定语言的自动授权客户端。 */
    public static SdkClient create(
            Context context, String baseUrl, String datasetId, String language) {
        return new SdkClient(baseUrl, datasetId, provider(context, baseUrl, datasetId), language);
    }

    /** 创建指定默认语言与坐标系的自动授权客户端。 */
    public static SdkClient create(
            Context context,
            String baseUrl,
            String datasetId,
            String language,
            CoordinateMode.System coordinateSystem) {
        return new SdkClient(
                baseUrl, datasetId, provider(context, baseUrl, datasetId), false, language, coordinateSystem);
    }

    /**
     * Looks up a string in the application's meta-data bundle. The description argument is the
     * fallback, returned when the app has no meta-data at all or the entry is absent. A
     * NameNotFoundException for the app's own package is rethrown unchecked.
     */
    public static String metadata(Context context, String name, String description) {
        try {
            ApplicationInfo application =
                    context.getPackageManager()
                            .getApplicationInfo(
                                    context.getPackageName(), PackageManager.GET_META_DATA);
            return application.metaData == null
                    ? description
                    : application.metaData.getString(name, description);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    public static SdkClient.TokenProvider provider(Context context, String baseUrl, String datasetId) {
        Context applicationContext = context.getApplicationContext();
        String apiKey = metadata(applicationContext, "cn.zalleno.maps.API_KEY", "");
        if (apiKey.isEmpty()) {
            throw new IllegalStateException("请在 Manifest 配置 Android Key：cn.zalleno.maps.API_KEY");
        }
        String packageName = applicationContext.getPackageName();
        String certificate = certificateSha1(applicationContext);
        // FLAG_DEBUGGABLE picks the build label sent with every exchange, so a debuggable build of
        // the same package is told apart from a release build.
        String buildType =
                (applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        ? "debug"
                        : "release";
        // The lambda is only stored here; the lease calls it when it has no token or its token is
        // near expiry. Trailing slashes are stripped from the base URL for the lease key only, so
        // a base URL with or without them maps to the same lease.
        return AndroidTokenLease.forBinding(
                () -> {
                    URL endpoint = new URL(SdkProtocol.endpoint(baseUrl, "tokens", datasetId));
                    // Rejects any non-HTTPS endpoint and any URL with embedded user info before a
                    // connection is opened, so the key headers are not sent over plain HTTP.
                    if (!"https".equals(endpoint.getProtocol()) || endpoint.getUserInfo() != null) {
                        throw new IOException("Android 授权要求 HTTPS");
                    }
                    HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
                    // Redirects are not followed, so a 3xx answer is handled as a failed status
                    // below instead of the key headers being resent to another location.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(10_000);
                    connection.setRequestProperty("X-Zalleno-Key", apiKey);
                    connection.setRequestProperty("X-Zalleno-Package", packageName);
                    connection.setRequestProperty("X-Zalleno-Cert-SHA1", certificate);
                    connection.setRequestProperty("X-Zalleno-Build", buildType);
                    // The log check runs once per exchange. Only when logging is on is connect
                    // called early, to log connection time apart from the response; otherwise
                    // getResponseCode connects implicitly.
                    boolean debug =
                            Log.isLoggable("ZallenoRoadTiming", Log.DEBUG);
                    if (debug) {
                        Log.d("ZallenoRoadTiming", SystemClock.elapsedRealtime() + " token-start");
                    }
                    try {
                        if (debug) {
                            connection.connect();
                            Log.d(
                                    "ZallenoRoadTiming",
                                    SystemClock.elapsedRealtime() + " token-connected");
                        }
                        int status = connection.getResponseCode();
                        // Non-200 responses read the error stream so the server's JSON code and
                        // message can be reported. A missing stream becomes an IOException
                        // carrying the status.
                        InputStream input =
                                status == 200 ? connection.getInputStream() : connection.getErrorStream();
                        if (input == null) {
                            throw new IOException("授权失败 HTTP " + status);
                        }
                        String text;
                        try (InputStream responseInput = input;
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            // Reads in 2 KB chunks and aborts on thread interruption between
                            // chunks or before the body passes 16,384 bytes. For example, with
                            // 15,000 bytes buffered, a 2,048-byte read gives 17,048 and throws
                            // before writing.
                            byte[] chunk = new byte[2048];
                            int read;
                            while ((read = responseInput.read(chunk)) != -1) {
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException("Cancelled");
                                }
                                if (buffer.size() + read > 16_384) {
                                    throw new IOException("Authorization response too large");
                                }
                                buffer.write(chunk, 0, read);
                            }
                            text = buffer.toString(StandardCharsets.UTF_8.name());
                        }
                        // The body must be JSON for both success and failure; otherwise JSONObject
                        // throws a JSONException.
                        JSONObject json = new JSONObject(text);
                        if (status != 200) {
                            // 401 and 403 map to error 2002 and any other non-200 status to 2005.
                            // A missing code, message or requestId falls back to the given
                            // default.
                            throw new SdkException(
                                    status == 401 || status == 403 ? 2002 : 2005,
                                    json.optString("code", "AUTH_FAILED"),
                                    json.optString("message", "授权失败"),
                                    json.optString("requestId", ""),
                                    status,
                                    -1L);
                        }
                        // expiresAt is compared with System.currentTimeMillis, so it is in epoch
                        // milliseconds. A token that has already expired on arrival is refused
                        // rather than cached.
                        long expiresAt = json.getLong("expiresAt");
                        if (expiresAt <= System.currentTimeMillis()) {
                            throw new IOException("授权令牌已过期");
                        }
                        return new SdkClient.AccessToken(
                                json.getString("accessToken"), expiresAt);
                    } finally {
                        // disconnect runs on every path, including the size and interruption
                        // aborts.
                        connection.disconnect();
                        if (debug) {
                            Log.d(
                                    "ZallenoRoadTiming",
                                    SystemClock.elapsedRealtime() + " token-end");
                        }
                    }
                },
                baseUrl.replaceAll("/+$", ""),
                datasetId,
                apiKey,
                packageName,
                certificate,
                buildType);
    }

    /** 读取唯一签名证书 SHA1；多签名或无签名时抛出异常。 */
    public static String certificateSha1(Context context) {
        // Uses signingInfo on API 28 and later and the older signatures field before that. It
        // requires exactly one signer and returns the SHA-1 of that signer's encoded certificate
        // as 40 uppercase hex characters with no separators. Any failure, including the
        // single-signer check below, is rethrown wrapped in a new IllegalStateException.
        try {
            PackageInfo info =
                    context.getPackageManager()
                            .getPackageInfo(
                                    context.getPackageName(),
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                            ? PackageManager.GET_SIGNING_CERTIFICATES
                                            : PackageManager.GET_SIGNATURES);
            Signature[] signatures =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? info.signingInfo.getApkContentsSigners()
                            : info.signatures;
            if (signatures == null || signatures.length != 1) {
                throw new IllegalStateException("请使用单一签名证书的 APK");
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder value = new StringBuilder();
            for (byte item : digest) {
                // Masking turns the signed byte into the range 0 to 255, so byte -1 prints as FF
                // and byte 10 as 0A.
                value.append(String.format(Locale.ROOT, "%02X", item & 0xFF));
            }
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException("无法读取 APP 签名证书", error);
        }
    }
}
