/*
 * Caches successful poster downloads on disk, named by the SHA-256 hex of the URL. A stored copy
 * younger than seven days is returned; otherwise the Loader runs and its result may be stored. get
 * holds one of 16 lock objects chosen by the key, so concurrent requests for one URL load once
 * while other URLs mostly proceed in parallel. Each write goes through a temporary file and a
 * rename, then prune trims the directory under the instance lock.
 */
package ru.melnora.tvprobe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/** Bounded poster image cache on disk, with striped locks per key. */
final class PosterDiskCache {
    interface Loader {
        PosterImageClient.Result load() throws IOException;
    }

    /**
     * Seven days in milliseconds, 604,800,000, compared against file modification times.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    /**
     * 48 MiB, 50,331,648 bytes, the total size prune trims cached images down to.
     */
    private static final long LIMIT = 48L << 20;

    private final File directory;
    private final Object[] locks = new Object[16];

    PosterDiskCache(File directory) {
        this.directory = directory;
        for (int i = 0; i < locks.length; i++) locks[i] = new Object();
    }

    PosterImageClient.Result get(String url, Loader loader) throws IOException {
        String key = key(url);
        // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
        // which modulo 16 is 11.
        synchronized (locks[(key.hashCode() & 0x7fffffff) % locks.length]) {
            File cached = new File(directory, key + ".image");
            PosterImageClient.Result stored = read(cached);
            if (stored != null) return stored;
            PosterImageClient.Result loaded = loader.load();
            // Only 200 responses with a body are stored, so errors and empty results are fetched
            // again on the next call.
            if (loaded.status == 200 && loaded.body.length > 0) write(cached, loaded);
            return loaded;
        }
    }

    private PosterImageClient.Result read(File file) {
        if (!file.isFile() || file.lastModified() + TTL < System.currentTimeMillis()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String mime = in.readUTF();
            int size = in.readInt();
            // The body must be 1 byte to 8 MiB, and a file more than 256 bytes longer than its
            // body is rejected as not matching its header.
            if (!mime.startsWith("image/") || size < 1 || size > 8 << 20 || file.length() > size + 256) {
                return null;
            }
            byte[] body = new byte[size];
            in.readFully(body);
            return new PosterImageClient.Result(200, mime, body);
        } catch (IOException ignored) {
            // Unreadable cache entries are treated as misses.
            return null;
        }
    }

    private void write(File file, PosterImageClient.Result image) {
        File temporary = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            temporary = File.createTempFile("poster-", ".tmp", directory);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temporary))) {
                out.writeUTF(image.mime);
                out.writeInt(image.body.length);
                out.write(image.body);
            }
            if (temporary.renameTo(file)) prune();
        } catch (IOException ignored) {
            // Write failures are non-fatal; the image is just not cached.
        } finally {
            // After a successful rename the temporary name no longer exists, so this only removes
            // leftovers from a failed write or rename.
            if (temporary != null) temporary.delete();
        }
    }

    private synchronized void prune() {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".image"));
        if (files == null) return;
        long total = 0;
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Expired files go first; if the rest still exceeds LIMIT, files are deleted oldest
            // modification time first until the total fits.
            if (file.lastModified() + TTL < now) file.delete();
            else total += file.length();
        }
        if (total <= LIMIT) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            long length = file.length();
            if (file.delete()) total -= length;
            if (total <= LIMIT) return;
        }
    }

    private static String key(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            for (byte b : digest) encoded.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return encoded.toString();
        } catch (NoSuchAlgorithmException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }
}
