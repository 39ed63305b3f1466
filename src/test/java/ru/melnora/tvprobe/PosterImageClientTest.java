/*
 * Tests PosterImageClient through CatalogApiClient.ConnectionFactory stubs that return fixed
 * HttpsURLConnection answers and record each opened URL. The tests cover host and path filtering
 * before any connection, redirects checked again and bounded, status passing and mapping, and the
 * mime and size rules for the body.
 */
package ru.melnora.tvprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

public class PosterImageClientTest {
    private static final String POSTER = "https://image.tmdb.org/t/p/w500/poster.jpg";
    private final List<String> opened = new ArrayList<>();

    /** A connection that gives the status, type, Location and body the test chose. */
    private CatalogApiClient.ConnectionFactory answering(int status, String type, String location, byte[] body) {
        return url -> {
            opened.add(url.toString());
            return new HttpsURLConnection(url) {
                @Override public int getResponseCode() { return status; }
                @Override public String getContentType() { return type; }
                @Override public String getHeaderField(String name) { return "Location".equals(name) ? location : null; }
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
                // connect and disconnect do nothing, so the stub never touches the network.
                @Override public void connect() { }
                @Override public void disconnect() { }
                @Override public boolean usingProxy() { return false; }
                @Override public String getCipherSuite() { return null; }
                @Override public Certificate[] getLocalCertificates() { return null; }
                @Override public Certificate[] getServerCertificates() { return null; }
            };
        };
    }

    @Test
    public void onlyAllowedHostsAndPathsAreHandled() {
        assertTrue(PosterImageClient.handles("GET", POSTER));
        assertTrue(PosterImageClient.handles("GET", "https://cinema-site.example/img/a.webp"));
        assertTrue(PosterImageClient.handles("GET", "https://x.svc.cdn.yandex.net/get-kinopoisk-image/1/2"));
        // Besides the method, the scheme, an explicit port, a dot-dot path segment, a page file
        // type and an unlisted path are each refused.
        assertFalse(PosterImageClient.handles("POST", POSTER));
        assertFalse(PosterImageClient.handles("GET", "http://image.tmdb.org/t/p/w500/poster.jpg"));
        assertFalse(PosterImageClient.handles("GET", "https://image.tmdb.org:8443/t/p/w500/poster.jpg"));
        assertFalse(PosterImageClient.handles("GET", "https://image.tmdb.org/t/p/../secret.jpg"));
        assertFalse(PosterImageClient.handles("GET", "https://cinema-site.example/img/page.html"));
        assertFalse(PosterImageClient.handles("GET", "https://avatars.mds.yandex.net/other/1"));
    }

    @Test
    public void refusedUrlIsNeverOpened() {
        IOException refused = assertThrows(IOException.class, () -> PosterImageClient.get(
                "https://streaming.example/poster.jpg", answering(200, "image/jpeg", null, new byte[1])));
        assertEquals("Unsupported poster URL", refused.getMessage());
        // The URL is refused before the factory is called, so nothing was opened.
        assertTrue(opened.isEmpty());
    }

    @Test
    public void redirectsAreCheckedAgainAndBounded() throws Exception {
        // The relative Location is resolved against the poster's host, and the result is allowed,
        // so the second open answers 200.
        assertEquals(200, PosterImageClient.get(POSTER, url -> (url.getPath().endsWith("moved.jpg")
                ? answering(200, "image/jpeg", null, new byte[1])
                : answering(302, null, "/t/p/w500/moved.jpg", new byte[0])).open(url)).status);
        assertEquals(List.of(POSTER, "https://image.tmdb.org/t/p/w500/moved.jpg"), opened);

        IOException leaving = assertThrows(IOException.class, () -> PosterImageClient.get(POSTER,
                answering(302, null, "https://elsewhere.example/t/p/x.jpg", new byte[0])));
        // A redirect to another host is refused with the same message as a refused first URL.
        assertEquals("Unsupported poster URL", leaving.getMessage());

        opened.clear();
        IOException looping = assertThrows(IOException.class,
                () -> PosterImageClient.get(POSTER, answering(301, null, POSTER, new byte[0])));
        assertEquals("Too many poster redirects", looping.getMessage());
        // The poster URL is opened four times, once at first and after each of three redirects.
        // The fourth 301 then raises the error instead of a fifth open.
        assertEquals(4, opened.size());
    }

    @Test
    public void errorStatusesPassOnAndOthersBecomeBadGateway() throws Exception {
        assertEquals(404, PosterImageClient.get(POSTER, answering(404, "text/html", null, new byte[5])).status);
        // 404 and 503 are passed on with their own status.
        assertEquals(503, PosterImageClient.get(POSTER, answering(503, "text/html", null, new byte[5])).status);
        PosterImageClient.Result noContent = PosterImageClient.get(POSTER, answering(204, null, null, new byte[0]));
        // A 204 becomes 502 with an empty body.
        assertEquals(502, noContent.status);
        assertEquals(0, noContent.body.length);
    }

    @Test
    public void typesAreNormalisedAndUntypedBodiesMustBeWebp() throws Exception {
        // The type is lower-cased and its parameters are dropped: image/PNG; q=1 becomes
        // image/png.
        assertEquals("image/png", PosterImageClient.get(POSTER, answering(200, "image/PNG; q=1", null, new byte[1])).mime);
        byte[] webp = "RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.US_ASCII);
        // Under a generic binary type, a body that starts with the WEBP signature is accepted and
        // relabelled image/webp.
        PosterImageClient.Result untyped = PosterImageClient.get(POSTER,
                answering(200, "application/octet-stream", null, webp));
        assertEquals("image/webp", untyped.mime);
        assertArrayEquals(webp, untyped.body);

        assertEquals("Unexpected binary poster", assertThrows(IOException.class, () -> PosterImageClient.get(
                POSTER, answering(200, "application/octet-stream", null, new byte[16]))).getMessage());
        assertEquals("Unexpected poster type", assertThrows(IOException.class, () -> PosterImageClient.get(
                POSTER, answering(200, "text/html", null, new byte[16]))).getMessage());
        assertEquals("Poster limit exceeded", assertThrows(IOException.class, () -> PosterImageClient.get(
                POSTER, answering(200, "image/jpeg", null, new byte[(8 << 20) + 1]))).getMessage());
    }
}
