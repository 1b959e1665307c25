/*
 * Encrypts and decrypts navigation cache files with AES-GCM under one AES-256 key held in
 * AndroidKeyStore and created on first use. A stored file is a 4-byte magic, a 12-byte nonce, then
 * the ciphertext with its 16-byte tag. The package name and the file's path relative to the files
 * directory are mixed in as associated data, so a file copied to another name or app fails to
 * decrypt. Reads and writes share the class lock, and plain JSON files from before encryption are
 * re-encrypted when first read.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM encryption for navigation cache files with a key kept in
 * AndroidKeyStore; each payload is bound to its package and file path.
 */
public final class NavigationCacheFiles {
    private static final byte[] MAGIC = {'Z', 'X', 'N', '1'};
    private static final String ALIAS = "zalleno.navigation.cache.v1";
    /**
     * The key is looked up or generated once per process and then reused; it is guarded by key()'s
     * class lock.
     */
    private static SecretKey cachedKey;

    private NavigationCacheFiles() {
    }

    private static synchronized SecretKey key()
            throws GeneralSecurityException, IOException {
        if (cachedKey != null) {
            return cachedKey;
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) {
            cachedKey = (SecretKey) existing;
            return cachedKey;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption makes the keystore choose each nonce, which write then reads back
        // from the cipher.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build());
        cachedKey = generator.generateKey();
        return cachedKey;
    }

    private static byte[] binding(Context context, File file) throws IOException {
        // Canonical paths resolve links and '..'. The trailing separator stops a sibling directory
        // whose name only begins with the files path from passing.
        String root = context.getFilesDir().getCanonicalPath() + File.separator;
        String candidate = file.getCanonicalPath();
        if (!candidate.startsWith(root)) {
            throw new IOException("Navigation cache outside private directory");
        }
        return ("ZXN1\n" + context.getPackageName() + "\n"
                + candidate.substring(root.length())).getBytes(StandardCharsets.UTF_8);
    }

    public static synchronized void write(Context context, File file, byte[] plain)
            throws IOException {
        byte[] encoded;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(binding(context, file));
            // The stored layout has a fixed 12-byte nonce slot, so any other length is refused
            // instead of being written in a form that could not be read.
            byte[] iv = cipher.getIV();
            if (iv.length != 12) {
                throw new GeneralSecurityException("Unexpected nonce length");
            }
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(MAGIC);
            payload.write(iv);
            payload.write(cipher.doFinal(plain));
            encoded = payload.toByteArray();
        } catch (GeneralSecurityException error) {
            throw new IOException("无法加密离线数据，请重试", error);
        }
        // finishWrite commits the new contents and failWrite abandons them, leaving the previous
        // file readable.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            stream.write(encoded);
            atomic.finishWrite(stream);
        } catch (IOException error) {
            if (stream != null) {
                atomic.failWrite(stream);
            }
            throw error;
        }
    }

    public static synchronized byte[] read(Context context, File file) throws IOException {
        byte[] stored = new AtomicFile(file).readFully();
        // 32 bytes is the smallest valid file: 4 bytes of magic, 12 of nonce, and a 16-byte tag
        // for empty plaintext.
        if (stored.length < 32 || !Arrays.equals(MAGIC, Arrays.copyOf(stored, 4))) {
            // Content that starts with '{' is taken as old plaintext JSON. write can be called
            // from here because the class lock is reentrant.
            if (stored.length > 0 && stored[0] == '{') {
                binding(context, file); // Rejects files outside the private directory before migrating.
                write(context, file, stored); // Re-encrypts legacy plaintext JSON in place.
                return stored;
            }
            throw new IOException("无法识别离线数据格式");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Bytes 4 to 15 are the nonce, and the 128-bit tag length matches the tag that
            // encryption appended.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Arrays.copyOfRange(stored, 4, 16)));
            cipher.updateAAD(binding(context, file));
            return cipher.doFinal(stored, 16, stored.length - 16);
        } catch (GeneralSecurityException error) {
            throw new IOException("离线数据校验失败或不属于此设备", error);
        }
    }
}
