package com.altario.access.webservice.s2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.AuthorizationDelegate;
import com.altario.access.webservice.s2g.callback.ProductDelegate;
import com.altario.access.webservice.s2g.callback.ServicesApiEntryDelegate;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the replacement server once and records what the s2g API classes report to their delegates. */
public final class S2gTestSupport {

    public static final String BASE = "http://localhost:18080/";
    public static StubServer server;

    /** Points the app at this test's context, forgets the request queue of the last test, starts the server. */
    public static synchronized void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataUtils.setContext(app);
        // an installed package is always signed (DataUtils.hasDebugSignature reads it)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1})};
        for (Class c : new Class[]{WebServiceManager.class, VolleyWebServiceManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = StubServer.start(18080);
    }

    /** A delegate of any interface that records each call as {method name, args...}. */
    public static final class Rec implements InvocationHandler {
        private final List<Object[]> calls = new ArrayList<Object[]>();

        @SuppressWarnings("unchecked")
        public <T> T as(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, this);
        }

        @Override
        public synchronized Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : (Object) System.identityHashCode(proxy);
            }
            Object[] call = new Object[(args == null ? 0 : args.length) + 1];
            call[0] = method.getName();
            if (args != null) System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
            return null;
        }

        /** Runs the main looper until a call arrives, then returns it. */
        public Object[] next() throws InterruptedException {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (this) {
                    if (!calls.isEmpty()) return calls.remove(0);
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no callback within 10 s");
        }
    }

    /** Asserts the next callback's name and returns it as {name, args...}. */
    public static Object[] expect(Rec rec, String method) throws Exception {
        Object[] call = rec.next();
        assertEquals(Arrays.toString(call), method, call[0]);
        return call;
    }

    /** An anonymous session token (AUTH-1 through the legacy path). */
    public static String token() throws Exception {
        Rec rec = new Rec();
        WSManagerAuthorizationApi.getInstance().authorizeUser(rec.as(AuthorizationDelegate.class), BASE + "auth/token", "",
                server.state().key("AuthorizationApiKey"), "vnd.acmeshop.session+json", "application/json");
        Object[] call = expect(rec, "onAuthorized");
        assertEquals(201, call[6]);
        return (String) ((Map) call[1]).get("authorization_token");
    }

    /** The services entry links (S2G-1), rel to URL. */
    public static HashMap links(String token) throws Exception {
        Rec rec = new Rec();
        WSManagerServicesEntryApi.getInstance().fetchServicesEntry(rec.as(ServicesApiEntryDelegate.class), BASE + "s2g/", token,
                "application/json");
        Object[] call = expect(rec, "onServicesEntry");
        assertNotNull(Arrays.toString(call), call[1]);
        return (HashMap) call[1];
    }

    /** The first product a search lists (S2G-3). */
    public static Product product(HashMap links, String token, String query) throws Exception {
        Rec rec = new Rec();
        WSManagerProductApi.getInstance().fetchProductGroups(rec.as(ProductDelegate.class), links.get("products.search") + "?q=" + query,
                token, "application/vnd.acmeshop.grocery-list+json");
        return (Product) ((List) expect(rec, "onProductGroups")[1]).get(0);
    }
}
