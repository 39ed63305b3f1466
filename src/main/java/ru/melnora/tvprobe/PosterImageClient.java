/*
 * Downloads poster images over HTTPS, only from the fixed hosts and path prefixes that handles
 * accepts. get checks every URL, including each redirect target, before opening a connection. It
 * returns the body with a normalized image MIME type, or an empty Result carrying the error
 * status. The factory overload lets callers decide how connections are opened.
 */
package ru.melnora.tvprobe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/** Fetches poster images only from an allow-list of HTTPS hosts. */
final class PosterImageClient {
    /**
     * Plain holder of status, MIME type and body; the byte array is kept as passed in.
     */
    static final class Result {
        final int status;
        final String mime;
        final byte[] body;

        Result(int status, String mime, byte[] body) {
            this.status = status;
            this.mime = mime;
            this.body = body;
        }
    }

    static boolean handles(String method, String rawUrl) {
        if (!"GET".equals(method)) return false;
        try {
            URI uri = new URI(rawUrl);
            // Rejects anything but https, URLs with user info or a fragment, and explicit ports
            // other than 443; && binds tighter than ||, so the port test applies only when a port
            // is given.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath();
            if (path == null) return false;
            // Any . or .. segment is refused before the per-host path prefixes are compared.
            for (String segment : path.split("/")) {
                if (segment.equals(".") || segment.equals("..")) return false;
            }
            if (host.equals("img.cinema-site.example")) return true;
            if (host.equals("cinema-site.example")) {
                return path.startsWith("/img/") && path.matches(".*\\.(svg|png|jpe?g|webp)$");
            }
            if (host.equals("avatars.mds.yandex.net")
                    || host.endsWith(".svc.cdn.yandex.net")) {
                return path.startsWith("/get-kinopoisk-image/")
                        || path.startsWith("/get-kinopoisk-post-img/");
            }
            return host.equals("image.tmdb.org") && path.startsWith("/t/p/");
        } catch (Exception ignored) {
            return false;
        }
    }

    static Result get(String url) throws IOException {
        // The cast is reached only after handles has accepted the URL, which requires https.
        return get(url, target -> (HttpsURLConnection) target.openConnection());
    }

    static Result get(String url, CatalogApiClient.ConnectionFactory factory) throws IOException {
        // At most four responses are handled; four redirects in a row end in the IOException
        // below.
        for (int redirect = 0; redirect < 4; redirect++) {
            if (!handles("GET", url)) throw new IOException("Unsupported poster URL");
            HttpsURLConnection connection = factory.open(new URL(url));
            try {
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "image/*");
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing poster redirect");
                    // Relative Location values resolve against the current URL, and the next pass
                    // runs handles again, so a redirect leaving the allowed hosts throws.
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (status != 200) {
                    // 4xx and 5xx statuses pass through and any other non-200 code, such as 204,
                    // becomes 502, always with an empty body.
                    return new Result(status >= 400 && status <= 599 ? status : 502,
                            "image/jpeg", new byte[0]);
                }
                String mimeHeader = connection.getContentType();
                // Parameters and case are dropped, so "image/PNG; q=1" becomes image/png.
                String mime = mimeHeader == null ? "" : mimeHeader.split(";")[0].trim()
                        .toLowerCase(Locale.ROOT);
                boolean untypedRiff = mime.equals("application/octet-stream");
                if (!mime.startsWith("image/") && !untypedRiff) {
                    throw new IOException("Unexpected poster type");
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                long deadline = System.nanoTime() + 8_000_000_000L;
                try (InputStream in = connection.getInputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        // The 8 MiB cap and eight second deadline are checked before each chunk is
                        // kept; the deadline is seen only between reads, each of which may wait up
                        // to the 4 second read timeout.
                        if (buffer.size() + read > 8 << 20 || System.nanoTime() > deadline) {
                            throw new IOException("Poster limit exceeded");
                        }
                        buffer.write(chunk, 0, read);
                    }
                }
                byte[] body = buffer.toByteArray();
                if (untypedRiff) {
                    // Untyped bodies are accepted only as RIFF/WEBP images.
                    if (body.length < 12 || body[0] != 'R' || body[1] != 'I'
                            || body[2] != 'F' || body[3] != 'F' || body[8] != 'W'
                            || body[9] != 'E' || body[10] != 'B' || body[11] != 'P') {
                        throw new IOException("Unexpected binary poster");
                    }
                    // The image/webp label lets PosterDiskCache, which reads back only image/
                    // types, serve these bytes later.
                    mime = "image/webp";
                }
                return new Result(200, mime, body);
            } finally {
                // disconnect runs on every exit, including the continue after a redirect.
                connection.disconnect();
            }
        }
        throw new IOException("Too many poster redirects");
    }
}
