/*
 * Tests PosterDiskCache against a counting loader. A stored successful copy is served without
 * loading, also by a second instance on the same folder. Failed or empty results are not stored,
 * and a copy older than the expiry is loaded again.
 */
package ru.melnora.tvprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PosterDiskCacheTest {
    private static final String URL = "https://image.tmdb.org/t/p/w500/poster.jpg";
    private static final byte[] IMAGE = {1, 2, 3};
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Counts loader calls; each test checks this count to tell whether the disk or the loader
     * answered.
     */
    private final AtomicInteger loads = new AtomicInteger();

    private PosterDiskCache.Loader answering(int status, byte[] body) {
        return () -> {
            loads.incrementAndGet();
            return new PosterImageClient.Result(status, "image/png", body);
        };
    }

    @Test
    public void storedCopyIsServedWithoutLoading() throws Exception {
        PosterDiskCache cache = new PosterDiskCache(folder.getRoot());
        cache.get(URL, answering(200, IMAGE));
        // A new instance on the same folder still finds the first copy, so the copy lives on disk,
        // not in memory. Its loader's byte 9 is never used.
        PosterImageClient.Result stored = new PosterDiskCache(folder.getRoot()).get(URL, answering(200, new byte[] {9}));
        assertEquals(1, loads.get());
        assertEquals(200, stored.status);
        assertEquals("image/png", stored.mime);
        assertArrayEquals(IMAGE, stored.body);
    }

    @Test
    public void failedOrEmptyResultsAreNotStored() throws Exception {
        PosterDiskCache cache = new PosterDiskCache(folder.getRoot());
        assertEquals(404, cache.get(URL, answering(404, new byte[0])).status);
        cache.get(URL, answering(200, new byte[0]));
        cache.get(URL, answering(200, IMAGE));
        // Neither the 404 nor the empty 200 was stored, so each of the three calls reached the
        // loader.
        assertEquals(3, loads.get());
    }

    @Test
    public void expiredCopyLoadsAgain() throws Exception {
        PosterDiskCache cache = new PosterDiskCache(folder.getRoot());
        cache.get(URL, answering(200, IMAGE));
        for (File file : folder.getRoot().listFiles()) {
            // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, which backdates every stored file by eight
            // days.
            file.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        }
        cache.get(URL, answering(200, IMAGE));
        assertEquals(2, loads.get());
    }
}
