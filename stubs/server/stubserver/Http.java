package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Request/response helpers shared by the endpoint classes. */
public final class Http {
    private Http() {}

    public interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Registers a context whose handler failures answer 500 (and are printed). */
    public static void handle(HttpServer s, String ctx, final Handler h) {
        s.createContext(ctx, ex -> {
            try {
                StubServer srv = StubServer.current(ex);
                Object[] fault = srv == null ? null : srv.faultFor(ex.getRequestURI().getPath());
                if (fault != null) send(ex, (Integer) fault[0], "text/plain", (String) fault[1]);
                else h.handle(ex);
            } catch (Throwable t) {
                boolean bad = t instanceof IllegalArgumentException || t instanceof IndexOutOfBoundsException;
                if (!bad) t.printStackTrace();
                try {
                    send(ex, bad ? 400 : 500, "text/plain", String.valueOf(t));
                } catch (Throwable ignored) {
                    // the response may already be under way
                }
            } finally {
                ex.close();
            }
        });
    }

    public static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String method(HttpExchange ex) {
        return ex.getRequestMethod().toUpperCase();
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String p : q.split("&")) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            m.put(dec(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : dec(p.substring(eq + 1)));
        }
        return m;
    }

    /** Non-empty path segments after the context prefix, decoded. */
    public static String[] path(HttpExchange ex, String prefix) {
        String raw = ex.getRequestURI().getRawPath();
        if (raw.startsWith(prefix)) raw = raw.substring(prefix.length());
        List<String> r = new ArrayList<String>();
        for (String p : raw.split("/")) if (!p.isEmpty()) r.add(dec(p));
        return r.toArray(new String[0]);
    }

    /** Path segments after the prefix, decoded, keeping empty inner segments ("a//b" gives a, "", b). */
    public static String[] segments(HttpExchange ex, String prefix) {
        String raw = ex.getRequestURI().getRawPath();
        if (raw.startsWith(prefix)) raw = raw.substring(prefix.length());
        while (raw.startsWith("/")) raw = raw.substring(1);
        while (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        String[] r = raw.isEmpty() ? new String[0] : raw.split("/", -1);
        for (int k = 0; k < r.length; k++) r[k] = dec(r[k]);
        return r;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        sendBytes(ex, status, contentType, b);
    }

    public static void sendBytes(HttpExchange ex, int status, String contentType, byte[] b) throws IOException {
        if (contentType != null && b.length > 0) ex.getResponseHeaders().set("Content-Type", contentType);
        if (b.length == 0 || status == 204) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, b.length);
        OutputStream o = ex.getResponseBody();
        o.write(b);
        o.close();
    }

    public static void json(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json);
    }

    public static void xml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", xml);
    }

    public static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** True when Authorization equals the ws key named; otherwise answers 401. */
    public static boolean requireKey(HttpExchange ex, String keyName) throws IOException {
        String want = StubServer.current(ex).state().key(keyName);
        String got = header(ex, "Authorization");
        if (want != null && want.equals(got)) return true;
        send(ex, 401, "text/plain", "Unauthorized");
        return false;
    }

    /** The live session whose token is the Authorization value; otherwise answers 401 and returns null (AuthEndpoints decides liveness). */
    public static State.Session requireToken(HttpExchange ex) throws IOException {
        return AuthEndpoints.session(ex, StubServer.current(ex));
    }
}
