/*
 * Stand-in for the host platform: HTTP posts of a JSON body through the JDK's own client. A URL
 * without a scheme gets http://. An answer other than 2xx, or a failed connection, is thrown as an
 * unchecked exception carrying the status and body.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static String postjson(String url, Map<String, String> header, String json) {
        return postjson(url, header, json, 3_000, 30_000);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectionTimeout,
                                  int readTimeout) {
        String target = url.contains("://") ? url : "http://" + url;
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectionTimeout)).build();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target))
                .timeout(Duration.ofMillis(readTimeout))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8));
        if (header != null) {
            header.forEach(request::setHeader);
        }
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("POST " + target + " answered " + response.statusCode() + ": " + response.body());
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
