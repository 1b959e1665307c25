/*
 * Holds an EC key pair from the Android Keystore and turns it into three proof headers for one
 * request target. headers works inside a two-second budget under a lock. For each base URL it
 * enrolls once, through a REGISTER challenge and a register call sent via the supplied Transport,
 * and caches the returned key id; it then signs a REQUEST challenge for the target. A failure
 * forgets the enrollment and, unless it was an interruption, blocks that base URL for 30 seconds,
 * during which headers returns no headers. status holds the latest outcome and can also be set by
 * observed.
 */
package cn.zalleno.mapsdk.services.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 可选的设备证明：以 Android Keystore 中的 EC 密钥注册公钥并为请求签名，由服务端验证。
 */
public final class ClientProof {
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    /**
     * Both maps are keyed by base URL and are touched only while preparationLock is held.
     */
    private final Map<String, String> enrolled = new HashMap<>();
    private final Map<String, Long> retryAfter = new HashMap<>();
    private final ReentrantLock preparationLock = new ReentrantLock();
    private volatile String status = "NOT_ENROLLED";

    static final class Preparation {
        /**
         * The budget starts when the Preparation is created, so every checkpoint in one headers
         * call draws on the same two seconds.
         */
        private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);

        /**
         * Called between steps. An interrupted thread raises InterruptedException, and an
         * exhausted budget raises SocketTimeoutException.
         */
        long remainingNanos() throws IOException, InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Optional proof cancelled");
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new SocketTimeoutException("Optional proof preparation timed out");
            }
            return remaining;
        }

        int remainingMillis() throws IOException, InterruptedException {
            // Never returns 0: with 400,000 ns left it gives 1 ms rather than 0.
            return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remainingNanos()));
        }
    }

    /**
     * Performs one named protocol call, such as challenge or register, and returns its JSON reply;
     * the caller decides how it is sent.
     */
    interface Transport {
        JSONObject post(String operation, JSONObject body) throws Exception;
    }

    private ClientProof(PrivateKey privateKey, PublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * The alias must be 1 to 128 characters. The class-wide lock stops two threads from both
     * generating a key for the same absent alias, and a later call with the same alias reuses the
     * stored P-256 key.
     */
    public static ClientProof installation(String alias)
            throws GeneralSecurityException, IOException {
        if (alias == null || alias.isEmpty() || alias.length() > 128) {
            throw new IllegalArgumentException("Stable key alias required");
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        synchronized (ClientProof.class) {
            if (!store.containsAlias(alias)) {
                KeyPairGenerator generator =
                        KeyPairGenerator.getInstance(
                                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                generator.initialize(
                        new KeyGenParameterSpec.Builder(
                                        alias,
                                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .build());
                generator.generateKeyPair();
            }
            return new ClientProof((PrivateKey) store.getKey(alias, null), store.getCertificate(alias).getPublicKey());
        }
    }

    public String getStatus() {
        return status;
    }

    /**
     * URL-safe Base64 with no padding or line breaks, used for both the public key and the
     * signatures.
     */
    private static String b64(byte[] value) {
        return Base64.encodeToString(
                value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private String sign(String message) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return b64(signature.sign());
    }

    Map<String, String> headers(String baseUrl, String target, Transport post) throws Exception {
        return headers(baseUrl, target, post, new Preparation());
    }

    Map<String, String> headers(
            String baseUrl, String target, Transport post, Preparation preparation) throws Exception {
        // Waits for the lock only as long as the budget allows. This timeout is thrown before the
        // try block, so it neither forgets the enrollment nor starts the 30-second backoff.
        if (!preparationLock.tryLock(preparation.remainingNanos(), TimeUnit.NANOSECONDS)) {
            status = "PROOF_UNAVAILABLE";
            throw new SocketTimeoutException("Optional proof busy");
        }
        try {
            preparation.remainingNanos();
            Long blockedUntil = retryAfter.get(baseUrl);
            // Subtracting before comparing keeps the check correct if nanoTime wraps. While the
            // base URL is blocked, the call succeeds with an empty map instead of failing.
            if (blockedUntil != null && blockedUntil - System.nanoTime() > 0) {
                status = "PROOF_UNAVAILABLE";
                return Collections.emptyMap();
            }
            String keyId = enrolled.get(baseUrl);
            if (keyId == null) {
                JSONObject challenge =
                        post.post(
                                "challenge",
                                new JSONObject()
                                        .put("purpose", "REGISTER")
                                        .put("publicKey", b64(publicKey.getEncoded())));
                preparation.remainingNanos();
                JSONObject response =
                        post.post(
                                "register",
                                new JSONObject()
                                        .put("nonce", challenge.getString("nonce"))
                                        .put("signature", sign(challenge.getString("message"))));
                preparation.remainingNanos();
                // Enrollment counts only if the server answers with the KEY_POSSESSION status. The
                // key id is then taken from the challenge reply and cached for this base URL.
                if (!"KEY_POSSESSION".equals(response.optString("status"))) {
                    throw new GeneralSecurityException("Enrollment not verified");
                }
                keyId = challenge.getString("keyId");
                enrolled.put(baseUrl, keyId);
            }
            // A fresh challenge on each call binds the signature to this target, and its nonce
            // travels with the signature in the headers.
            JSONObject challenge =
                    post.post(
                            "challenge",
                            new JSONObject()
                                    .put("purpose", "REQUEST")
                                    .put("keyId", keyId)
                                    .put("target", target));
            preparation.remainingNanos();
            String signature = sign(challenge.getString("message"));
            preparation.remainingNanos();
            status = "SIGNED_PENDING_VERIFICATION";
            // Success clears any earlier backoff for this base URL.
            retryAfter.remove(baseUrl);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Zalleno-Proof-Key", keyId);
            headers.put("X-Zalleno-Proof-Nonce", challenge.getString("nonce"));
            headers.put("X-Zalleno-Proof-Signature", signature);
            return Collections.unmodifiableMap(headers);
        } catch (Exception error) {
            // Any failure, including a failed enrollment check, a missing JSON field or a budget
            // timeout, makes the next call enroll again. An interruption is rethrown without
            // backoff and with the thread's interrupt flag set.
            enrolled.remove(baseUrl);
            if (!(error instanceof InterruptedException)) {
                retryAfter.put(baseUrl, System.nanoTime() + TimeUnit.SECONDS.toNanos(30));
            }
            status = "PROOF_UNAVAILABLE";
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw error;
        } finally {
            preparationLock.unlock();
        }
    }

    void observed(String proofStatus) {
        status = proofStatus == null ? "PROOF_UNAVAILABLE" : proofStatus;
    }
}
