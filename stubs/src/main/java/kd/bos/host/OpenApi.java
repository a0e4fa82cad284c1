/*
 * Stand-in for the host platform: the open API. An app's controllers are registered in
 * host/registrations.properties (openapi.<app>=classes); a call goes to the method whose @ApiPostMapping is
 * the path, with the request body's paramMap as its map argument. serve() answers over HTTP (the
 * JDK's server) at /kapi/v2/{app}{mapping}. It is also the host's sign-in: POST
 * /kapi/oauth2/getToken hands an access token out to any account, and an API call must carry one
 * that it handed out in its accesstoken header (401 otherwise). Unknown paths answer 404, a method
 * that throws 500. Every call is printed to stderr.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public final class OpenApi {

    public static final String TOKEN_PATH = "/kapi/oauth2/getToken";
    private static final String API_ROOT = "/kapi/v2/";
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    private OpenApi() {
    }

    /** Calls the open-API method of an app mapped to the path, with the given map. */
    public static Object call(String app, String mapping, Map<String, Object> paramMap) throws Exception {
        String classes = Host.registration("openapi." + app);
        for (String name : classes == null ? new String[0] : classes.split(",")) {
            Class<?> type = Class.forName(name.trim());
            for (Method method : type.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null && post.value().equals(mapping)) {
                    try {
                        return method.invoke(type.getDeclaredConstructor().newInstance(), paramMap);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new NoSuchElementException("no open API " + API_ROOT + app + mapping);
    }

    /** Serves the open API and the token endpoint on the port until the process ends. */
    public static HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/kapi/", OpenApi::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (TOKEN_PATH.equals(path)) {
                String token = UUID.randomUUID().toString();
                TOKENS.add(token);
                answer = Map.of("status", true, "data", Map.of("access_token", token));
            } else if (!TOKENS.contains(String.valueOf(exchange.getRequestHeaders().getFirst("accesstoken")))) {
                code = 401;
                answer = Map.of("status", false, "message", "no valid access token");
            } else if (!path.startsWith(API_ROOT) || path.indexOf('/', API_ROOT.length()) < 0) {
                throw new NoSuchElementException("no open API " + path);
            } else {
                String appAndMapping = path.substring(API_ROOT.length());
                int slash = appAndMapping.indexOf('/');
                JSONObject json = body.isBlank() ? null : JSON.parseObject(body);
                answer = call(appAndMapping.substring(0, slash), appAndMapping.substring(slash),
                        json == null ? null : json.getJSONObject("paramMap"));
            }
        } catch (NoSuchElementException e) {
            code = 404;
            answer = Map.of("status", false, "message", e.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = Map.of("status", false, "message", String.valueOf(e));
        }
        String json = JSON.toJSONString(answer);
        System.err.println("openapi " + path + ": " + code + " " + json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
