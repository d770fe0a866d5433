/*
 * Replaces Robolectric's receiver registration. Both registerReceiver overloads hand the real
 * registration to register as a Runnable. register first looks for the same receiver already
 * registered with the same actions. It then lifts the matching sticky intents out of the
 * instrumentation's sticky map, runs the registration while they are absent, puts them back and
 * posts their delivery to the main looper. The sticky map is reached live by reflection, so
 * removeStickyBroadcast and the posted check both see its current contents.
 */
package com.altario;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Receivers registered as Android registers them (robolectric.properties names this shadow), where Robolectric differs:
 * a receiver registered again with an equal filter is registered once, not twice; a matching sticky intent reaches a new
 * receiver later, from the main looper, not inside registerReceiver before the caller has set up what the receiver
 * reads; and removeStickyBroadcast takes the intent away.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStickyContextImpl extends ShadowContextImpl {

    /**
     * The Context being shadowed; it is passed to onReceive.
     */
    @RealObject
    private Context context;

    @Override
    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The lambda defers super's registration until register has taken the sticky intents out.
        return register(receiver, filter, () -> super.registerReceiver(receiver, filter));
    }

    @Override
    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return register(receiver, filter, () -> super.registerReceiver(receiver, filter, flags));
    }

    @Implementation
    protected void removeStickyBroadcast(Intent intent) {
        // The map is keyed by action, so this drops the sticky intent for that action whatever its
        // extras.
        stickyIntents().remove(intent.getAction());
    }

    private Intent register(final BroadcastReceiver receiver, IntentFilter filter, Runnable registration) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Same receiver object and the same set of actions; categories, data and priority are
            // not compared.
            if (w.broadcastReceiver == receiver && sameActions(w.intentFilter, filter)) {
                // A repeated registration adds nothing and gets no sticky intent, neither
                // delivered nor returned.
                return null;
            }
        }
        final Map<String, Intent> sticky = stickyIntents();
        List<Intent> matching = new ArrayList<Intent>();
        for (Intent intent : sticky.values()) {
            if (filter.matchAction(intent.getAction())) {
                matching.add(intent);
            }
        }
        // Taken out so that super.registerReceiver finds none to deliver on the spot.
        sticky.values().removeAll(matching);
        registration.run();
        for (final Intent intent : matching) {
            // Put back so that later registrations and queries still see it.
            sticky.put(intent.getAction(), intent);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Delivers only if, when the main looper runs this, the intent is still the sticky
                // one for its action and the receiver is still registered.
                if (sticky.get(intent.getAction()) == intent
                        && shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent).contains(receiver)) {
                    receiver.onReceive(context, intent);
                }
            });
        }
        // As on Android, the call returns a matching sticky intent, here the first in map order,
        // or null.
        return matching.isEmpty() ? null : matching.get(0);
    }

    private static boolean sameActions(IntentFilter a, IntentFilter b) {
        if (a.countActions() != b.countActions()) {
            return false;
        }
        // Equal counts and every action of a also found in b make the sets equal.
        for (int i = 0; i < a.countActions(); i++) {
            if (!b.hasAction(a.getAction(i))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Intent> stickyIntents() {
        try {
            // The instrumentation's shadow holds the sticky broadcasts in a private field; the map
            // returned is the live one, so changes to it change what Robolectric delivers.
            Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Field f = instrumentation.getClass().getDeclaredField("stickyIntents");
            f.setAccessible(true);
            return (Map<String, Intent>) f.get(instrumentation);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once instead of silently skipping the sticky
            // handling.
            throw new IllegalStateException(e);
        }
    }
}
