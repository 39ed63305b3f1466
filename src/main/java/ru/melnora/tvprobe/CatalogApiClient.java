/*
 * Holds how the catalog's HTTPS connections are opened, so callers such as PosterImageClient can be
 * handed another way of opening them.
 */
package ru.melnora.tvprobe;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class CatalogApiClient {
    interface ConnectionFactory {
        HttpsURLConnection open(URL url) throws IOException;
    }
}
