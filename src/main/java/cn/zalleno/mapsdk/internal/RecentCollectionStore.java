/*
 * Reads and writes one UTF-8 string per scope, holding the application context and a fixed file
 * under the app's files directory. read() returns null while the file does not exist.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;

import cn.zalleno.mapsdk.navi.services.NavigationCacheFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Persists collection receipts through NavigationCacheFiles, in a file named after a
 * SHA-256 hash of the scope.
 */
public final class RecentCollectionStore {
    private final Context context;
    private final File file;
    public RecentCollectionStore(Context context, String scope) {
        this.context = context.getApplicationContext();
        try {
            // The 32-byte digest becomes 64 lowercase hex characters, so equal scopes always map
            // to the same file.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(scope.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("collection-receipts-");
            for (byte b : digest) name.append(String.format(
                    Locale.ROOT, "%02x", b & 0xff));
            file = new File(context.getFilesDir(), name + ".bin");
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
    public String read() throws IOException {
        return file.exists() ? new String(NavigationCacheFiles.read(context, file), StandardCharsets.UTF_8) : null;
    }
    public void write(String value) throws IOException {
        NavigationCacheFiles.write(context, file, value.getBytes(StandardCharsets.UTF_8));
    }
}
