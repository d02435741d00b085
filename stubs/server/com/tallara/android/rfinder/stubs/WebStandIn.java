/*
 * Stand-in for the app's web servers (they can't be had here). One small HTTP server on port 80
 * and HTTPS on 443 of a loopback address (pom.xml: stub.ip, 127.0.0.1 unless set); the app
 * reaches it by the host names in its URLs, which the hosts file given to the JVM maps to that
 * address (pom.xml: stub.hosts). TLS uses the certificate the build makes with keytool (trusted
 * through javax.net.ssl.trustStore).
 * Each part of the app's service registers the paths it answers with route(); the handlers do
 * the real work on data they hold or are sent.
 */
package com.tallara.android.rfinder.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.conscrypt.Conscrypt;

/**
 * Serves every request on both servers through one routing table keyed by path alone, so the Host
 * header is read into Request but never chooses the handler. The reply comes from the handler
 * merged for that path: no handler or a null answer gives 404, any exception gives 500 with the
 * exception text as body, and anything else gives 200. Routes may be added before or after
 * start(), since the concurrent map is read on each request.
 */
public final class WebStandIn {

    /** A request as the handlers see it. */
    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> query;
        public final String body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            path = ex.getRequestURI().getPath();
            query = parse(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** Query parameters, or the form fields of a POST body. */
        public Map<String, String> form() {
            return parse(body);
        }

        public String get(String name) {
            String v = query.get(name);
            return v == null ? form().get(name) : v;
        }
    }

    /** Answers a request with a body (HTTP 200), or null for 404. */
    public interface Handler {
        String answer(Request request) throws Exception;
    }

    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static HttpsServer https;
    private static HttpServer http;

    private WebStandIn() {
    }

    /**
     * Registers the handler of a path (the same on every host). Several parts may register one
     * path (each keeps what it is sent): all of them run, the first one answering gives the reply.
     */
    public static void route(String path, Handler handler) {
        ROUTES.merge(path, handler, (first, next) -> request -> {
            String answer = first.answer(request);
            String other = next.answer(request);
            return answer != null ? answer : other;
        });
    }

    /** Starts both servers once per JVM class loader; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.dir") + "/server.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        // a JDK (SunJSSE) server breaks under Robolectric's Conscrypt: serve TLS with Conscrypt
        SSLContext ctx = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1"));
        https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", WebStandIn::serve);
        https.start();
        http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        http.createContext("/", WebStandIn::serve);
        http.start();
    }

    private static void serve(HttpExchange ex) throws IOException {
        String answer;
        int code = 200;
        try {
            Request request = new Request(ex);
            Handler handler = ROUTES.get(request.path);
            answer = handler == null ? null : handler.answer(request);
        } catch (Exception e) {
            answer = e.toString();
            code = 500;
        }
        if (answer == null) {
            answer = "not found";
            code = 404;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
