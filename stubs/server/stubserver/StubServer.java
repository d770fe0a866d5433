package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's web services: one in-memory State, seeded from stubs/data, served over plain HTTP
 * (and, through ProximityEndpoints, TLS on 8243). Start in-process with start(port), or run main [port] [dataDir].
 */
public final class StubServer {
    private static final Map<HttpServer, StubServer> SERVERS = new ConcurrentHashMap<HttpServer, StubServer>();

    private final HttpServer http;
    private final State state;
    private final int port;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** path prefix -> {status, body}: answered instead of the real endpoint (tests of the app's error paths). */
    private final Map<String, Object[]> faults = new ConcurrentHashMap<String, Object[]>();

    private StubServer(int port, File dataDir) throws IOException {
        this.state = new State(dataDir);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        this.port = http.getAddress().getPort();
        attach(http);
    }

    public static StubServer start(int port) throws IOException {
        return start(port, dataDirDefault());
    }

    /** Starts a server on the port (0 = any free port); when this class loader already runs one there, returns that one. */
    public static synchronized StubServer start(int port, File dataDir) throws IOException {
        for (StubServer running : SERVERS.values()) if (port != 0 && running.port == port) return running;
        StubServer s = new StubServer(port, dataDir);
        P2gEndpoints.register(s.http, s);
        ListEndpoints.register(s.http, s);
        UserEndpoints.register(s.http, s);
        S2gEndpoints.register(s.http, s);
        AuthEndpoints.register(s.http, s);
        s.http.setExecutor(s.pool);
        s.http.start();
        ProximityEndpoints.start(s);
        return s;
    }

    /** Same as start(port): the running server of this class loader on that port, else a new one. */
    public static StubServer shared(int port) throws IOException {
        return start(port);
    }

    static File dataDirDefault() {
        String p = System.getProperty("stubserver.data");
        if (p != null) return new File(p);
        File f = new File("stubs/data");
        return f.isDirectory() ? f : new File("../data");
    }

    public void stop() {
        ProximityEndpoints.stop(this);
        http.stop(0);
        pool.shutdownNow();
        SERVERS.values().removeAll(java.util.Collections.singleton(this));
    }

    /** Lets another server (e.g. the TLS one) use the Http helpers against this state. */
    public void attach(HttpServer other) {
        SERVERS.put(other, this);
    }

    static StubServer current(HttpExchange ex) {
        return SERVERS.get(ex.getHttpContext().getServer());
    }

    /** Until clearFaults(), requests whose path starts with pathPrefix get this status and body (e.g. 200 with an unparsable body). */
    public void fault(String pathPrefix, int status, String body) {
        faults.put(pathPrefix, new Object[] {status, body});
    }

    public void clearFaults() {
        faults.clear();
    }

    Object[] faultFor(String path) {
        for (Map.Entry<String, Object[]> e : faults.entrySet()) if (path.startsWith(e.getKey())) return e.getValue();
        return null;
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    public State state() {
        return state;
    }

    public HttpServer http() {
        return http;
    }

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 18080;
        StubServer s = a.length > 1 ? start(port, new File(a[1])) : start(port);
        System.out.println("stub server on " + s.baseUrl() + " (data " + s.state.dataDir().getAbsolutePath() + ")");
    }
}
