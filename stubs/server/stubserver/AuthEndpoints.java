package stubserver;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the token service (AUTH-1..4): anonymous and signed-in session tokens, signing a user in on an existing
 * token. Tokens go stale after stubserver.tokenTtlSeconds (default 1800) or through expireTokens; a stale token gets 401.
 */
public final class AuthEndpoints {
    private AuthEndpoints() {}

    /** Issue time of each token this server handed out, per server. */
    private static final Map<StubServer, Map<String, Long>> ISSUED =
            Collections.synchronizedMap(new IdentityHashMap<StubServer, Map<String, Long>>());

    static long ttlMillis() { return Long.getLong("stubserver.tokenTtlSeconds", 1800L) * 1000L; }

    public static void register(HttpServer server, final StubServer s) {
        ISSUED.put(s, new HashMap<String, Long>());
        Http.handle(server, "/auth/", new Http.Handler() {
            public void handle(HttpExchange ex) throws Exception {
                String[] p = Http.path(ex, "/auth/");
                String what = p.length == 0 ? "" : p[0];
                if ("token".equals(what) && "POST".equals(Http.method(ex))) token(ex, s);
                else if ("usertoken".equals(what) && "POST".equals(Http.method(ex))) userToken(ex, s);
                else if ("existing".equals(what) && "PUT".equals(Http.method(ex))) existing(ex, s, p.length > 1 ? p[1] : null);
                else error(ex, 404, "No such resource.");
            }
        });
    }

    /** Makes every token handed out so far stale: its next use answers 401 (tests of the token refresh). */
    public static void expireTokens(StubServer s) {
        Map<String, Long> m = ISSUED.get(s);
        synchronized (m) {
            for (Map.Entry<String, Long> e : m.entrySet()) e.setValue(0L);
        }
    }

    /** The live session whose token is the Authorization header; otherwise answers 401 and returns null. */
    static State.Session session(HttpExchange ex, StubServer s) throws IOException {
        String token = Http.header(ex, "Authorization");
        State.Session se = token == null ? null : s.state().session(token);
        if (se != null && live(s, token)) return se;
        error(ex, 401, "The session has expired. Please try again.");
        return null;
    }

    private static boolean live(StubServer s, String token) {
        Map<String, Long> m = ISSUED.get(s);
        synchronized (m) {
            Long t = m.get(token);
            return t == null || System.currentTimeMillis() - t < ttlMillis();
        }
    }

    static void error(HttpExchange ex, int status, String text) throws IOException {
        Http.json(ex, status, Json.str(Json.obj("Text", text, "RequestID", 0, "ErrorMessage", text, "ErrorCode", status)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bodyObject(HttpExchange ex) throws IOException {
        try {
            Object o = Json.parse(Http.body(ex));
            return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
        } catch (RuntimeException e) {
            return new HashMap<String, Object>();
        }
    }

    private static void issue(HttpExchange ex, StubServer s, String userGuid) throws IOException {
        State.Session se = s.state().newSession(userGuid);
        Map<String, Long> m = ISSUED.get(s);
        synchronized (m) {
            m.put(se.token, System.currentTimeMillis());
        }
        Http.json(ex, 201, Json.str(Json.obj("Token", se.token, "Secret", se.secret)));
    }

    /** AUTH-1/AUTH-4: a session for the user id given, anonymous when it is empty. */
    private static void token(HttpExchange ex, StubServer s) throws IOException {
        if (!Http.requireKey(ex, "AuthorizationApiKey")) return;
        String guid = (String) bodyObject(ex).get("UserId");
        if (guid != null && !guid.isEmpty() && s.state().userByGuid(guid) == null) {
            error(ex, 404, "Unknown user.");
            return;
        }
        issue(ex, s, guid == null || guid.isEmpty() ? null : guid);
    }

    /** AUTH-2: a signed-in session from e-mail and password, or from an external (social) token. */
    private static void userToken(HttpExchange ex, StubServer s) throws IOException {
        if (!Http.requireKey(ex, "AuthorizationApiKey")) return;
        Map<String, Object> b = bodyObject(ex);
        State.User u;
        if (b.containsKey("ExternalAuthenticationProvider")) {
            u = s.state().findByExternal((String) b.get("ExternalAuthenticationProvider"), (String) b.get("ExternalAuthenticationToken"));
        } else {
            u = s.state().findUser((String) b.get("Email"));
            if (u != null && !s.state().checkPassword(u, (String) b.get("Password"))) u = null;
        }
        if (u == null) {
            Http.json(ex, 400, Json.str(Collections.singletonList(Json.obj("Text", "The e-mail address or password is incorrect."))));
            return;
        }
        issue(ex, s, u.guid);
    }

    /** AUTH-3: signs the user in on the session named by the URL (or by the secret sent as Authorization); its cart joins the user's. */
    private static void existing(HttpExchange ex, StubServer s, String token) throws IOException {
        String secret = Http.header(ex, "Authorization");
        State.Session se = token != null ? s.state().session(token) : secret == null ? null : s.state().sessionBySecret(secret);
        if (se == null || !se.secret.equals(secret) || !live(s, se.token)) {
            Http.json(ex, 401, Json.str(Collections.singletonList(Json.obj("Text", "The session has expired."))));
            return;
        }
        Map<String, Object> b = bodyObject(ex);
        State.User u = s.state().findUser((String) b.get("Email"));
        if (u == null || !s.state().checkPassword(u, (String) b.get("Password"))) {
            Http.json(ex, 400, Json.str(Collections.singletonList(Json.obj("Text", "The e-mail address or password is incorrect."))));
            return;
        }
        if (se.userGuid == null || se.userGuid.isEmpty()) S2gEndpoints.signedIn(s, se.token, u.guid);
        se.userGuid = u.guid;
        Http.send(ex, 204, null, null);
    }
}
