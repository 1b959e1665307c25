/*
 * Runs authenticated JSON calls against a map service over HTTPS, limiting live work to 32
 * requests through a semaphore and three executors. execute hands an Operation to a four-thread
 * worker, arms a 30-second deadline and posts one outcome to the main thread through finish; the
 * two callBlocking variants run an Operation on the caller's thread or on a two-thread blocking
 * worker instead. Operations call request(), which converts coordinates, gets a cached bearer
 * token, builds the URL, may add proof headers and reads a size-limited body. Each Request carries
 * cancellation state that the checks between steps observe, and datasetVersion caches a bootstrap
 * result guarded by a revision counter.
 */
package cn.zalleno.mapsdk.services.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Stable response/cancellation client; transport is HttpURLConnection only. */
public final class SdkClient implements AutoCloseable {
    /**
     * Latency lines are written only when Log.isLoggable reports DEBUG for this tag.
     */
    private static final String LATENCY_TAG = "ZallenoMapLatency";

    /**
     * Converts query parameters, bodies and responses, and rejects paths that its mode does not
     * support; its system is also part of mapCacheIdentity.
     */
    private final CoordinateMode coordinates;
    public CoordinateMode getCoordinateMode() { return coordinates; }
    public String getLanguage() { return language; }

    /**
     * Normalized by SdkLanguage in the constructor and sent both as the language query parameter
     * and as the X-Zalleno-Language header.
     */
    private final String language;
    /**
     * Base URL with all trailing slashes removed, so a base ending in two slashes loses both
     * before paths are appended.
     */
    private final String base;
    private final String datasetId;
    private final TokenProvider tokens;
    /**
     * Core and maximum size are both four, and the queue holds 32 tasks, so a submit past that
     * throws RejectedExecutionException, which execute reports as a full queue.
     */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));
    /**
     * Only the timed callBlocking uses this pool, so timed blocking calls take no threads or queue
     * slots from the asynchronous worker.
     */
    private final ThreadPoolExecutor blockingWorker =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));
    /**
     * A single thread runs the 30-second request deadlines and the expiry that disconnects proof
     * connections.
     */
    private final ScheduledThreadPoolExecutor deadlines = createDeadlines();

    /** Cancelled deadlines are removed from the queue so they do not keep their requests alive. */
    private static ScheduledThreadPoolExecutor createDeadlines() {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }
    /**
     * The 32 permits are shared by execute and both callBlocking variants; execute returns its
     * permit through release, and callBlocking returns it in its finally block.
     */
    private final Semaphore capacity = new Semaphore(32);
    /**
     * Results are posted with the Request as the token, so removeCallbacksAndMessages(request) can
     * drop a result that is not yet delivered.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * close cancels every member, and release returns a permit only when it actually removes the
     * request, so calling release again returns nothing more.
     */
    private final Set<Request> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean closed;
    /**
     * Written under the instance lock in accessToken and invalidate, read without the lock by
     * authorizationExpiresAtMillis, and cleared by close.
     */
    private volatile AccessToken token;
    /**
     * Volatile, so datasetVersion can return a set value without taking either lock.
     */
    private volatile String version;
    /**
     * versionFetch lets only one thread run the bootstrap fetch at a time; versionState guards
     * version and versionRevision and is never held across the network call.
     */
    private final Object versionFetch = new Object();
    private final Object versionState = new Object();
    /**
     * Increased by resetDatasetVersion and pinDatasetVersion so that a fetch started before either
     * call does not store its result.
     */
    private long versionRevision;
    private volatile long knownCategoryVersion = -1;
    /**
     * Used only for GET requests to navigation/offline-graph; request reads it once per attempt.
     */
    private volatile ClientProof clientProof;

    public void setClientProof(ClientProof proof) {
        clientProof = proof;
    }

    /**
     * Defaults to HTTPS only, the language SdkLanguage derives from null, and WGS84 coordinates.
     */
    public SdkClient(String baseUrl, String datasetId, TokenProvider tokenProvider) {
        this(baseUrl, datasetId, tokenProvider, false);
    }

    public SdkClient(String baseUrl, String datasetId, TokenProvider tokenProvider,
                     boolean allowPrivateHttpForTests) {
        this(baseUrl, datasetId, tokenProvider, allowPrivateHttpForTests, null);
    }

    public SdkClient(String baseUrl, String datasetId, TokenProvider tokenProvider, String language) {
        this(baseUrl, datasetId, tokenProvider, false, language);
    }

    public SdkClient(String baseUrl, String datasetId, TokenProvider tokenProvider,
                     boolean allowPrivateHttpForTests, String language) {
        this(baseUrl, datasetId, tokenProvider, allowPrivateHttpForTests, language, CoordinateMode.System.WGS84);
    }

    public SdkClient(String baseUrl, String datasetId, TokenProvider tokenProvider,
                     boolean allowPrivateHttpForTests, String language,
                     CoordinateMode.System coordinateSystem) {
        this.coordinates = new CoordinateMode(coordinateSystem);
        this.language = SdkLanguage.normalize(language);
        // URI.create throws IllegalArgumentException on a malformed string, before any other check
        // runs.
        URI parsed = URI.create(baseUrl);
        boolean loopback = allowPrivateHttpForTests
                && "http".equals(parsed.getScheme())
                && Arrays.asList("localhost", "127.0.0.1").contains(parsed.getHost());
        if (!"https".equals(parsed.getScheme()) && !loopback)
            throw new IllegalArgumentException("HTTPS required");
        // The base must have a host and no user info, query or fragment, because paths and query
        // strings are appended to it later.
        if (parsed.getHost() == null || parsed.getUserInfo() != null
                || parsed.getQuery() != null || parsed.getFragment() != null)
            throw new IllegalArgumentException("Invalid service base URL");
        // The ID is 1 to 64 letters, digits, underscores or hyphens; it is placed into request
        // URLs and into mapCacheIdentity.
        if (datasetId == null || !datasetId.matches("[a-zA-Z0-9_-]{1,64}"))
            throw new IllegalArgumentException("Invalid dataset ID");
        this.base = baseUrl.replaceAll("/+$", "");
        this.datasetId = datasetId;
        this.tokens = Objects.requireNonNull(tokenProvider);
    }

    /** Starts a request; callback runs once on the main thread unless it was cancelled or the client closed. */
    public <T> Request execute(Operation<T> operation, Callback<T> callback) {
        if (closed) throw new IllegalStateException("SDK client closed");
        Objects.requireNonNull(callback);
        Objects.requireNonNull(operation);
        Request request = new Request();
        // tryAcquire does not wait: the 33rd live request throws at once.
        if (!capacity.tryAcquire())
            throw new IllegalStateException("SDK client has 32 pending requests; cancel unused work before submitting more");
        // Removes any queued main-thread result and any not-yet-started worker task, then returns
        // the permit only if the request was still pending.
        request.release = () -> {
            main.removeCallbacksAndMessages(request);
            if (request.future instanceof Runnable)
                worker.remove((Runnable) request.future);
            if (pending.remove(request)) capacity.release();
        };
        pending.add(request);
        // Checked again after registration because close may have run its pending loop before this
        // request was added; cancel runs release, which returns the permit.
        if (closed) {
            request.cancel();
            throw new IllegalStateException("SDK client closed");
        }
        try {
            // The timeout calls finish first so that it claims the completed flag, then stopWork
            // disconnects the connection and interrupts the worker; if the result was already
            // claimed, finish returns and delivers nothing.
            request.deadline = deadlines.schedule(() -> {
                finish(request, callback, null,
                        new SdkException(2001, "TIMEOUT", "Request exceeded 30 seconds", ""));
                request.stopWork();
            }, 30, TimeUnit.SECONDS);
        } catch (RejectedExecutionException rejected) {
            request.cancel();
            throw new IllegalStateException("SDK client closed", rejected);
        }

        try {
            // Checks before and after the operation make a request cancelled in the meantime fail;
            // every exception, including InterruptedException from check, becomes an SdkException
            // via networkFailure.
            request.future = worker.submit(() -> {
                T value = null; SdkException failure = null;
                try { request.check(); value = operation.run(request); request.check(); }
                catch (Exception e) { failure = networkFailure(e); }
                finish(request, callback, value, failure);
            });
            // Covers a cancel or timeout that ran before future was assigned, when stopWork still
            // saw a null future.
            if (request.isCancelled() || request.completed.get()) {
                request.future.cancel(true);
                worker.remove((Runnable) request.future);
            }
            return request;
        } catch (java.util.concurrent.RejectedExecutionException full) {
            // Reached when the worker queue is full or the pool is shut down; cancel returns the
            // permit through release.
            request.cancel();
            throw new IllegalStateException(closed ? "SDK client closed" : "SDK request queue full", full);
        }
    }

    /** Runs a bounded request on the caller's background thread without a pending Handler task. */
    public <T> T callBlocking(Operation<T> operation) throws Exception {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            throw new IllegalStateException("Network operation on main thread");
        if (closed || !capacity.tryAcquire())
            throw new IllegalStateException("SDK client closed or busy");
        // Registered in pending so that close can cancel it, though release stays the no-op
        // default and the permit is returned in finally.
        Request request = new Request();
        pending.add(request);
        try {
            if (closed) throw new IllegalStateException("SDK client closed");
            // The deadline only cancels the Request, because future is never set here; the
            // operation fails at its next check or when its connection is disconnected, not by
            // interruption.
            request.deadline = deadlines.schedule(request::cancel, 30, TimeUnit.SECONDS);
            request.check();
            T value = operation.run(request);
            request.check();
            return value;
        } catch (java.net.SocketTimeoutException timeout) {
            throw networkFailure(timeout);
        } finally {
            // cancel stops the deadline and disconnects any live connection; pending and the
            // permit are handled explicitly because release does nothing for this request.
            request.cancel();
            pending.remove(request);
            capacity.release();
        }
    }

    /**
     * Runs a request on the blocking worker and waits at most timeoutMs for it. When the wait
     * ends, the request is cancelled and its capacity is released.
     */
    public <T> T callBlocking(Operation<T> operation, long timeoutMs) throws Exception {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            throw new IllegalStateException("Network operation on main thread");
        // Accepts 1 through 30,000 ms.
        if (timeoutMs < 1 || timeoutMs > 30_000)
            throw new IllegalArgumentException("Invalid request deadline");
        if (closed || !capacity.tryAcquire())
            throw new IllegalStateException("SDK client closed or busy");
        Request request = new Request();
        pending.add(request);
        try {
            if (closed) throw new IllegalStateException("SDK client closed");
            Future<T> task = blockingWorker.submit(() -> {
                request.check();
                T value = operation.run(request);
                request.check();
                return value;
            });
            request.future = task;
            // Handles a close that cancelled the request before future was assigned.
            if (request.isCancelled()) task.cancel(true);
            // When the wait times out, finally cancels the request, and stopWork's
            // future.cancel(true) interrupts the task.
            return task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException timeout) {
            throw new SdkException(2001, "TIMEOUT",
                    "Online check timed out; cached navigation remains available", "");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (java.util.concurrent.ExecutionException failed) {
            // Exceptions thrown by the operation, such as an SdkException from request, are
            // rethrown as they are; an Error is wrapped in IllegalStateException.
            Throwable cause = failed.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IllegalStateException(cause);
        } finally {
            request.cancel();
            // Drops the task from the blocking queue if it never started.
            if (request.future instanceof Runnable)
                blockingWorker.remove((Runnable) request.future);
            pending.remove(request);
            capacity.release();
        }
    }

    /**
     * Example: a SocketTimeoutException with no message becomes code 2001, TIMEOUT, "Request
     * failed"; InterruptedException("Cancelled") becomes 2001, NETWORK_ERROR, "Cancelled".
     */
    static SdkException networkFailure(Exception exception) {
        if (exception instanceof SdkException) return (SdkException) exception;
        return new SdkException(2001,
                exception instanceof java.net.SocketTimeoutException ? "TIMEOUT" : "NETWORK_ERROR",
                exception.getMessage() == null ? "Request failed" : exception.getMessage(), "");
    }

    /**
     * 401 and 403 give 2002, 422 gives 2004 and 400 gives 2003; everything else, including 404,
     * 429, 5xx and a 2xx with an unreadable body, gives 2005.
     */
    private static int httpErrorCode(int status) {
        if (status == 401 || status == 403) return 2002;
        if (status == 422) return 2004;
        if (status == 400) return 2003;
        return 2005;
    }

    private <T> void finish(Request request, Callback<T> callback, T value, SdkException failure) {
        // Only the first completion (result or timeout) is delivered.
        if (!request.completed.compareAndSet(false, true)) return;
        // cancel(false) does not interrupt a deadline task that is already running.
        Future<?> scheduledDeadline = request.deadline;
        if (scheduledDeadline != null) scheduledDeadline.cancel(false);
        // Posted with the request as token and the current uptime, so release can still remove it;
        // release runs on the main thread before the callback, and the callback is skipped if the
        // client closed or the request was cancelled meanwhile.
        main.postAtTime(() -> {
            request.release.run();
            if (!closed && !request.isCancelled()) callback.onResult(value, failure);
        }, request, android.os.SystemClock.uptimeMillis());
    }

    /**
     * Synchronized so that concurrent requests make at most one provider call at a time. A token
     * is replaced when none is cached or less than 30 s remain; for example, one expiring in 20 s
     * is refreshed, and a lease that no longer recognizes the token yields 0 and forces a refresh.
     */
    private synchronized AccessToken accessToken(Request request) throws Exception {
        request.check();
        if (token == null || authorizationExpiresAtMillis() - System.currentTimeMillis() < 30_000)
            token = tokens.getToken();
        request.check();
        // Even a freshly provided token is rejected if its expiry has already passed.
        if (token == null || token.expiresAtMillis <= System.currentTimeMillis())
            throw new SdkException(2002, "INVALID_TOKEN",
                    "Token provider returned an expired token", "");
        return token;
    }

    /** Clears a rejected credential only if it is still the credential in use. */
    private synchronized void invalidate(AccessToken rejected) {
        if (token == rejected) token = null;
        if (tokens instanceof AndroidTokenLease)
            ((AndroidTokenLease) tokens).invalidate(rejected);
    }

    public JSONObject request(String path, Map<String, String> query, JSONObject body,
                              Request request) throws Exception {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            throw new IllegalStateException("Network operation on main thread");
        if (!SdkProtocol.supportsPath(path))
            throw new IllegalArgumentException("Unsupported service path");
        boolean tracing = android.util.Log.isLoggable(LATENCY_TAG, android.util.Log.DEBUG)
                && (path.equals("places/search") || path.equals("navigation/driving")
                || path.equals("routes/walking") || path.equals("bootstrap"));
        // The query is copied before the put because the caller's map may be immutable, as the
        // empty map from getAuthorization is.
        if (path.startsWith("places/") || path.equals("geocode/regeo")
                || (path.equals("maps/region") && "details".equals(query.get("layer")))) {
            // These endpoints are requested with map schema 2.
            query = new HashMap<>(query);
            query.put("mapSchema", "2");
        }
        // A mode that cannot serve the path is reported as code 2003 before any token or network
        // work.
        try { coordinates.requirePath(path); }
        catch (IllegalArgumentException unsupported) {
            throw new SdkException(2003,
                    "UNSUPPORTED_COORDINATE_MODE", unsupported.getMessage(), "");
        }
        try {
            query = coordinates.params(query);
            body = coordinates.body(body);
        } catch (IllegalArgumentException | JSONException coordinateFailure) {
            throw new SdkException(2003, "INVALID_COORDINATE",
                    coordinateFailure.getMessage(), "");
        }
        // At most two attempts; the second happens only after a 401 on the first.
        for (int attempt = 0; attempt < 2; attempt++) {
            long start = tracing ? android.os.SystemClock.elapsedRealtime() : 0;
            request.check();
            AccessToken accessToken = accessToken(request);
            long tokenReady = tracing ? android.os.SystemClock.elapsedRealtime() : 0;
            StringBuilder url = new StringBuilder(SdkProtocol.endpoint(base, path, datasetId));
            // Every parameter after the endpoint is joined with '&'; a caller's own language entry
            // and null values are skipped.
            url.append("&language=").append(encode(language));
            for (Map.Entry<String, String> q : query.entrySet())
                if (!"language".equals(q.getKey()) && q.getValue() != null)
                    url.append('&').append(encode(q.getKey())).append('=').append(encode(q.getValue()));
            Map<String, String> proofHeaders = Collections.emptyMap();
            ClientProof proof = clientProof;
            // Proof headers are computed only for a GET to navigation/offline-graph, over the
            // endpoint path and the encoded query.
            if (proof != null && body == null && path.equals("navigation/offline-graph")) {
                URI target = URI.create(url.toString());
                ClientProof.Preparation prepared = new ClientProof.Preparation();
                try {
                    proofHeaders = proof.headers(base + "|" + datasetId,
                            "/openapi/v1/navigation/offline-graph?" + target.getRawQuery(),
                            (endpoint, input) -> proofPost(endpoint, input, accessToken, request,
                                    prepared), prepared);
                } catch (Exception optionalUnavailable) {
                    request.check();
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Stored so that stopWork on another thread can disconnect and unblock I/O.
            request.connection = conn;
            // A 3xx response is not followed; it falls into the error handling and is reported
            // with code 2005.
            conn.setInstanceFollowRedirects(false);
            // These limits apply per attempt, inside the 30-second request deadline.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken.token);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Zalleno-Language", language);
            for (Map.Entry<String, String> header : proofHeaders.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
            try {
                request.check();
                if (body != null) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                }
                // An explicit connect is made only when tracing, so that connection time can be
                // measured apart from the response.
                if (tracing) conn.connect();
                long connected = tracing ? android.os.SystemClock.elapsedRealtime() : 0;
                if (body != null) {
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                boolean roadTiming = "bootstrap".equals(path)
                        && android.util.Log.isLoggable("ZallenoRoadTiming", android.util.Log.DEBUG);
                if (roadTiming)
                    android.util.Log.d("ZallenoRoadTiming",
                            android.os.SystemClock.elapsedRealtime() + " bootstrap-http");
                // getResponseCode sends the request if it has not been sent and waits for the
                // status line.
                int code = conn.getResponseCode();
                String requestId = Objects.toString(conn.getHeaderField("X-Request-Id"), "");
                long responseHeaders = tracing ? android.os.SystemClock.elapsedRealtime() : 0;
                if (roadTiming)
                    android.util.Log.d("ZallenoRoadTiming", android.os.SystemClock.elapsedRealtime()
                            + " bootstrap-headers " + code);
                // Reported whenever a proof is set for this path, even if its headers could not be
                // prepared.
                if (proof != null && path.equals("navigation/offline-graph"))
                    proof.observed(conn.getHeaderField("X-Zalleno-Proof-Status"));
                long retryAfter = RetryAfter.parse(conn.getHeaderField("Retry-After"),
                        System.currentTimeMillis());
                // On the second attempt a 401 is not retried: its body is read and reported with
                // code 2002.
                if (code == 401) {
                    // Retry once with a fresh token.
                    invalidate(accessToken);
                    if (attempt == 0) continue;
                }
                // The error stream may be null, leaving raw empty; parsing "" then fails and the
                // status is reported as HTTP_ERROR.
                InputStream stream = code >= 200 && code < 300 ? conn.getInputStream()
                        : conn.getErrorStream();
                String raw = "";
                if (stream != null) try (InputStream in = stream; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        request.check();
                        // The cap is 8,388,608 bytes, checked before each chunk is written.
                        if (bytes.size() + count > 8 * 1024 * 1024) throw new IOException("Response exceeds 8 MiB");
                        bytes.write(buffer, 0, count);
                    }
                    // Decoded once at the end so that a multibyte UTF-8 character split across two
                    // reads stays intact.
                    raw = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                if (tracing) {
                    long end = android.os.SystemClock.elapsedRealtime();
                    // Intervals are auth (token), connect, headers and body, each measured from
                    // the previous mark.
                    android.util.Log.d(LATENCY_TAG, path + " start=" + start
                            + " status=" + code
                            + " auth-ms=" + (tokenReady - start)
                            + " connect-ms=" + (connected - tokenReady)
                            + " headers-ms=" + (responseHeaders - connected)
                            + " body-ms=" + (end - responseHeaders)
                            + " received=" + end
                            + (requestId.matches("[a-fA-F0-9-]{36}") ? " id=" + requestId : ""));
                }
                if (roadTiming)
                    android.util.Log.d("ZallenoRoadTiming", android.os.SystemClock.elapsedRealtime()
                            + " bootstrap-read " + raw.length());
                JSONObject response;
                try {
                    // Example: a 502 with an HTML body fails here and becomes code 2005,
                    // HTTP_ERROR, "Service returned HTTP 502".
                    response = new JSONObject(raw);
                } catch (JSONException malformedResponse) {
                    throw new SdkException(httpErrorCode(code),
                            code >= 200 && code < 300 ? "INVALID_RESPONSE" : "HTTP_ERROR",
                            "Service returned HTTP " + code, requestId, code, retryAfter);
                }
                // A JSON error body supplies code, message and requestId; for example, a 422 with
                // {"code":"X"} becomes 2004 with code X.
                if (code < 200 || code >= 300) throw new SdkException(httpErrorCode(code),
                        response.optString("code", "HTTP_ERROR"), response.optString("message", "HTTP " + code),
                        response.optString("requestId", requestId), code, retryAfter);
                try {
                    // Converts the response back into the client's coordinate system.
                    return coordinates.response(path, response);
                } catch (IllegalArgumentException | JSONException coordinateFailure) {
                    throw new SdkException(2005, "INVALID_RESPONSE",
                            coordinateFailure.getMessage(), requestId);
                }
            } finally { conn.disconnect(); request.connection = null; }
        }
        // Java requires a statement after the loop; each attempt otherwise returns, throws or
        // continues.
        throw new SdkException(2002, "INVALID_TOKEN", "Token rejected", "");
    }

    private JSONObject proofPost(String endpoint, JSONObject input, AccessToken accessToken,
                                 Request request, ClientProof.Preparation timing) throws Exception {
        // The return value is unused; the call is made at each stage, like the re-checks below.
        timing.remainingNanos();
        request.check();
        // The endpoint name is appended as given, while the dataset ID is form-encoded.
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/openapi/v1/client-proof/"
                + endpoint + "?datasetId=" + encode(datasetId)).openConnection();
        request.connection = conn;
        conn.setInstanceFollowRedirects(false);
        // Both timeouts come from the remaining preparation budget, not from the fixed request
        // limits.
        conn.setConnectTimeout(timing.remainingMillis());
        conn.setReadTimeout(timing.remainingMillis());
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken.token);
        conn.setRequestProperty("Content-Type", "application/json");
        // Disconnects the connection when the budget runs out, which also ends a blocking write or
        // read.
        Future<?> expiry = deadlines.schedule(conn::disconnect, timing.remainingNanos(),
                TimeUnit.NANOSECONDS);
        try {
            try (OutputStream output = conn.getOutputStream()) {
                output.write(input.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes an IOException, which request catches and ignores.
            if (conn.getResponseCode() != 200)
                throw new IOException("Optional proof handshake unavailable");
            // Re-check the preparation deadline before and while reading the body.
            timing.remainingNanos();
            try (InputStream stream = conn.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    request.check();
                    timing.remainingNanos();
                    // Proof responses are capped at 65,536 bytes.
                    if (output.size() + count > 65_536)
                        throw new IOException("Invalid proof response");
                    output.write(buffer, 0, count);
                }
                timing.remainingNanos();
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            // cancel(false) leaves an expiry that is already running to finish its disconnect.
            expiry.cancel(false);
            conn.disconnect();
            request.connection = null;
        }
    }

    /**
     * Runs the authorization call on the worker and delivers the JSON to the callback on the main
     * thread.
     */
    public Request getAuthorization(Callback<JSONObject> callback) {
        return execute(request -> request("authorization", Collections.emptyMap(), null, request),
                callback);
    }

    public String datasetVersion(Request request) throws Exception {
        // Fast path: a resolved or pinned version is returned without taking either lock.
        String current = version;
        if (current != null) return current;
        // Concurrent callers wait here and then find the version set by the first fetch.
        synchronized (versionFetch) {
            for (;;) {
                long revision;
                synchronized (versionState) {
                    if (version != null) return version;
                    // The revision is read before the network call so that a reset or pin during
                    // the fetch can be detected.
                    revision = versionRevision;
                }
                long knownVersion = knownCategoryVersion;
                Map<String, String> query = new HashMap<>();
                query.put("mapSchema", "2");
                // mapSchema is always 2, and a known category version of 0 or more is sent with
                // the request.
                if (knownVersion >= 0) query.put("categoryVersion", Long.toString(knownVersion));
                JSONObject payload = request("bootstrap", query, null, request);
                // getString throws JSONException when the field is missing, and that exception
                // reaches the caller.
                String resolved = payload.getString("datasetVersion");
                synchronized (versionState) {
                    // Keep the result only if no reset or pin happened meanwhile; otherwise use
                    // the pinned version or fetch again.
                    if (revision == versionRevision) version = resolved;
                    // Example: revision 3 is read, a reset makes it 4 and leaves version null, so
                    // the result is discarded and the loop fetches again.
                    if (version != null) return version;
                }
            }
        }
    }

    /**
     * The next datasetVersion call fetches again; a fetch already under way keeps its result only
     * if no reset or pin happened.
     */
    public void resetDatasetVersion() {
        synchronized (versionState) {
            version = null;
            versionRevision++;
        }
    }

    /**
     * Category version already known to the caller; sent with the bootstrap request when it is
     * not negative. -1 means unknown.
     */
    public void setKnownCategoryVersion(long version) {
        knownCategoryVersion = version;
    }

    /**
     * Identifies the service, dataset, language and coordinate system behind local map caches.
     * The access token is not part of it.
     */
    public String mapCacheIdentity() {
        return base + "|" + datasetId + "|" + language + "|" + coordinates.system;
    }

    /** Returns the already-discovered dataset version, without starting a network operation. */
    public String getPinnedDatasetVersion() { return version; }

    /** Pins the dataset version used by later requests. */
    public void pinDatasetVersion(String value) {
        // Null, blank or longer-than-200-character values are rejected; the revision increase
        // makes a fetch under way return the pinned value.
        if (value == null || value.isBlank() || value.length() > 200)
            throw new IllegalArgumentException("Publication required");
        synchronized (versionState) {
            version = value;
            versionRevision++;
        }
    }

    /** Absolute expiry of the cached bearer token, or zero when unavailable. */
    public long authorizationExpiresAtMillis() {
        AccessToken current = token;
        // Returns zero when a lease provider no longer recognizes the cached token.
        if (current == null
                || (tokens instanceof AndroidTokenLease
                && !((AndroidTokenLease) tokens).recognizes(current))) return 0L;
        return current.expiresAtMillis;
    }

    /**
     * Form encoding: a space becomes '+'.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Override
    public void close() { closed = true; for (Request request : pending) request.cancel();
        worker.shutdownNow(); blockingWorker.shutdownNow(); deadlines.shutdownNow(); token = null; }

    /**
     * Called from accessToken while the client's lock is held, on whichever background thread runs
     * the request.
     */
    public interface TokenProvider { AccessToken getToken() throws Exception; }
    /**
     * On failure the value is null; on success the failure is null.
     */
    public interface Callback<T> { void onResult(T value, SdkException failure); }

    public interface Operation<T> { T run(Request request) throws Exception; }

    public static final class AccessToken {
        public final String token; public final long expiresAtMillis;
        public AccessToken(String token, long expiresAtMillis) {
            // A token must start with "zxt_" and be at most 256 characters; its expiry is checked
            // later, in accessToken.
            if (token == null || !token.startsWith("zxt_") || token.length() > 256)
                throw new IllegalArgumentException("Native SDK access token required");
            this.token = token; this.expiresAtMillis = expiresAtMillis;
        }
    }

    /**
     * Holds the cancellation and completion flags and the live connection, task and deadline that
     * stopWork tears down.
     */
    public static final class Request {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicBoolean completed = new AtomicBoolean();
        private volatile HttpURLConnection connection;
        private volatile Future<?> future;
        private volatile Future<?> deadline;
        /**
         * A no-op for blocking calls; execute replaces it before the request is registered.
         */
        private Runnable release = () -> {};

        public void cancel() {
            // Setting completed too makes a later finish lose its compareAndSet and makes every
            // check throw.
            cancelled.set(true); completed.set(true);
            release.run();
            stopWork();
        }

        /**
         * The deadline is cancelled without interruption, the connection is disconnected to
         * unblock I/O, and the task is cancelled with interruption.
         */
        private void stopWork() {
            Future<?> pendingDeadline = deadline;
            if (pendingDeadline != null) pendingDeadline.cancel(false);
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
            Future<?> pending = future;
            if (pending != null) pending.cancel(true);
        }

        public boolean isCancelled() { return cancelled.get(); }
        /**
         * Also throws once the request is completed, so after a timeout the worker stops at its
         * next check.
         */
        void check() throws InterruptedException { if (cancelled.get() || completed.get() || Thread.currentThread().isInterrupted()) throw new InterruptedException("Cancelled"); }
    }
}
