package com.altario.access.webservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the replacement server once and waits for what the API classes hand their completion handlers. */
public final class WsTestSupport {

    /** Points the app at this test's context, forgets the singletons that kept the last one, starts the server. */
    public static void setUp(Class... singletons) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataUtils.setContext(app);
        // an installed package is always signed (DataUtils.hasDebugSignature reads it)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1})};
        for (Class c : singletons) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        StubServer.start(18080);
    }

    /** Runs the main looper until something answers (at most 10 s). */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer within 10 s");
    }

    /** True when the view is drawn inside the window with a size, once scrolled into view as a user would scroll to it. */
    public static boolean seen(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        return view.isShown() && view.getGlobalVisibleRect(shown) && shown.width() > 0 && shown.height() > 0;
    }

    public static final class Done implements WSCompletionHandler {
        public Object result;
        public ErrorMessage error;
        private volatile boolean done;

        @Override
        public void onComplete(Object result, ErrorMessage errorMessage) {
            this.result = result;
            this.error = errorMessage;
            done = true;
        }

        public Done await() throws Exception {
            idleUntil(() -> done);
            return this;
        }
    }
}
