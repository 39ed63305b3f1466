/*
 * Stand-in for the streaming site and the poster hosts, which cannot be reached here: one small
 * HTTPS server on 127.0.0.1:443. The test JVM's settings point the names at it (the hosts file in
 * stubs/site as jdk.net.hosts.file) and trust its self-signed certificate (stubs/site/site.p12 as
 * javax.net.ssl.trustStore), which the server also presents. On streaming.example it answers the
 * account endpoint from an accounts file (session = profile id); on the other names it serves
 * files from a folder as <folder>/<host><path>.
 */
package example.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request reaches handle, which strips any port from the Host header. On streaming.example,
 * the identity path rereads the accounts properties file and maps the session cookie's value to a
 * profile id. A missing cookie, no session pair or an unknown session gets a 302 to /login. Every
 * other streaming.example path gets a 404, as does a missing poster file. A file whose content
 * type cannot be guessed from its name is sent as application/octet-stream.
 */
public final class SiteServer implements AutoCloseable {
    private final HttpsServer server;
    private final Path accounts;
    private final Path posters;

    public SiteServer(Path accounts, Path posters) throws IOException, GeneralSecurityException {
        this.accounts = accounts;
        this.posters = posters;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("streaming.example") && path.equals("/account/app-analytics-identity")) {
                String profile = profile(exchange.getRequestHeaders().getFirst("Cookie"));
                if (profile == null) {
                    exchange.getResponseHeaders().set("Location", "/login");
                    exchange.sendResponseHeaders(302, -1);
                    return;
                }
                send(exchange, "application/json",
                        ("{\"profile_id\": \"" + profile + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = posters.resolve(host + path);
            if (host.equals("streaming.example") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            send(exchange, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        }
    }

    private String profile(String cookies) throws IOException {
        if (cookies == null) return null;
        Properties known = new Properties();
        try (Reader reader = Files.newBufferedReader(accounts)) {
            known.load(reader);
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("session")) return known.getProperty(pair[1]);
        }
        return null;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
