package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the proximity (beacon/geofence) API, BCN-1..4, at https://api.proximity.example:8243/proximity/1.0/.
 * TLS key: PKCS12 keystore named by -Dstubserver.keystore (password -Dstubserver.keystorePassword, default "changeit");
 * port -Dstubserver.proximityPort (default 8243). Store places come from the shared State, the proximity extras
 * (fence radius, beacon, notifications) from stubs/data/proximity-stores.json.
 */
public final class ProximityEndpoints {
    private ProximityEndpoints() {}

    private static final Map<StubServer, HttpsServer> SERVERS = Collections.synchronizedMap(new IdentityHashMap<StubServer, HttpsServer>());

    public static void start(final StubServer s) {
        String ks = System.getProperty("stubserver.keystore");
        if (ks == null || !new File(ks).isFile()) {
            System.out.println("ProximityEndpoints: no keystore (-Dstubserver.keystore=" + ks + "), the TLS proximity API on 8243 is not started");
            return;
        }
        try {
            char[] pw = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
            KeyStore k = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(ks);
            try {
                k.load(in, pw);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(k, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            int port = Integer.getInteger("stubserver.proximityPort", 8243);
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            } catch (java.net.BindException e) {
                System.out.println("ProximityEndpoints: port " + port + " is taken (a server not stopped?), the TLS proximity API is not started");
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            final Map<String, Object> extras = extras(s.state().dataDir());
            Http.handle(https, "/proximity/1.0/", new Http.Handler() {
                public void handle(HttpExchange ex) throws Exception {
                    serve(ex, s, extras);
                }
            });
            s.attach(https);
            https.start();
            SERVERS.put(s, https);
        } catch (Exception e) {
            throw new RuntimeException("proximity TLS server: " + e, e);
        }
    }

    public static void stop(StubServer s) {
        HttpsServer h = SERVERS.remove(s);
        if (h != null) h.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> extras(File dir) throws Exception {
        return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dir, "proximity-stores.json").toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> of(Map<String, Object> extras, String storeId) {
        Map<String, Object> m = new HashMap<String, Object>((Map<String, Object>) extras.get("defaults"));
        Object x = ((Map<String, Object>) extras.get("stores")).get(storeId);
        if (x != null) m.putAll((Map<String, Object>) x);
        return m;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.toRadians(lat2 - lat1), g = Math.toRadians(lng2 - lng1);
        double a = Math.sin(r / 2) * Math.sin(r / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(g / 2) * Math.sin(g / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double dbl(String v, double dflt) {
        try {
            return Double.parseDouble(v);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static void serve(HttpExchange ex, StubServer s, Map<String, Object> extras) throws Exception {
        if (!Http.requireKey(ex, "ProximityApiKey")) return;
        String[] p = Http.path(ex, "/proximity/1.0/");
        Map<String, String> q = Http.query(ex);
        String what = p.length == 1 ? p[0] : "";
        State st = s.state();
        if (what.equals("stores")) {   // BCN-1
            final double lat = dbl(q.get("latitude"), Double.NaN), lng = dbl(q.get("longitude"), Double.NaN);
            double radius = dbl(q.get("radius"), 5);
            if (Double.isNaN(lat) || Double.isNaN(lng)) {
                Http.json(ex, 400, Json.str(Json.obj("message", "latitude and longitude are required")));
                return;
            }
            List<State.Store> near = new ArrayList<State.Store>();
            if (st.chainId().equals(q.get("chainId"))) {
                for (State.Store x : st.stores()) if (km(lat, lng, x.lat, x.lng) <= radius) near.add(x);
            }
            Collections.sort(near, new Comparator<State.Store>() {
                public int compare(State.Store a, State.Store b) {
                    return Double.compare(km(lat, lng, a.lat, a.lng), km(lat, lng, b.lat, b.lng));
                }
            });
            List<Object> fences = new ArrayList<Object>();
            for (State.Store x : near) {
                Map<String, Object> e = of(extras, x.id);
                fences.add(Json.obj("info", Json.obj("storeId", x.id, "chainId", st.chainId(), "geoEnabled", e.get("geoEnabled"),
                        "beaconEnabled", e.get("beaconEnabled"), "latitude", x.lat, "longitude", x.lng, "radius", e.get("radius"))));
            }
            Http.json(ex, 200, Json.str(Json.obj("storeGeofences", fences)));
        } else if (what.equals("beacon")) {   // BCN-2
            Object b = st.chainId().equals(q.get("chainId")) && st.store(String.valueOf(q.get("storeId"))) != null
                    ? of(extras, q.get("storeId")).get("beacon") : null;
            if (b == null) Http.json(ex, 404, Json.str(Json.obj("message", "no beacon for this store")));
            else Http.json(ex, 200, Json.str(Json.obj("beacon", b)));
        } else if (what.equals("notification")) {
            Object n = null;
            if (q.containsKey("storeId")) {   // BCN-3
                if (st.chainId().equals(q.get("chainId")) && st.store(q.get("storeId")) != null) n = of(extras, q.get("storeId")).get("store");
            } else {   // BCN-4: the store that owns the beacon
                for (State.Store x : st.stores()) {
                    Map<String, Object> e = of(extras, x.id);
                    Map<?, ?> b = (Map<?, ?>) e.get("beacon");
                    if (b != null && String.valueOf(b.get("uuid")).equalsIgnoreCase(q.get("uuid"))
                            && ((Number) b.get("major")).intValue() == (int) dbl(q.get("major"), -1)
                            && ((Number) b.get("minor")).intValue() == (int) dbl(q.get("minor"), -1)) {
                        n = e.get("beaconNotification") != null ? e.get("beaconNotification") : e.get("store");
                    }
                }
            }
            if (n == null) Http.json(ex, 404, Json.str(Json.obj("message", "no notification")));
            else Http.json(ex, 200, Json.str(Json.obj("notification", n)));
        } else {
            Http.json(ex, 404, Json.str(Json.obj("message", "no such resource")));
        }
    }
}
