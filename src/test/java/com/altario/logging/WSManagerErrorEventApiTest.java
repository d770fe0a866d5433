/*
 * Checks that the logger sends info events to the error-event service on the local port 18080, and
 * that it writes a refused event to a file under the app's logs/info directory. setUp resets the
 * configuration and web-service singletons and reads the API key from the web-service settings.
 * startLogging hands the logger its context, key and chain parameters, and events() reads back
 * what the service recorded, sending that same key as Authorization. Each test calls startLogging
 * before logEvent.
 */
package com.altario.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSManagerErrorEventApiTest {

    private String key;

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WebServiceManager.class);
        // The key comes from the freshly reset configuration, so the good-key test and events()
        // both use whatever the settings hold.
        key = ConfigurationManager.getInstance().getWsSetting("ErrorEventApiKey");
    }

    private void startLogging(String apiKey) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("KeyLoggingContext", RuntimeEnvironment.getApplication());
        parameters.put("ErrorEventApiKey", apiKey);
        parameters.put("ChainSDN", "teststore");
        Logger.getInstance().sendInBackground(parameters);
        // Waits a fixed 300 ms so the start begun by sendInBackground can take effect before a
        // test logs its first event.
        Thread.sleep(300);
    }

    private String events() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/errorevent/").openConnection();
        c.setRequestProperty("Authorization", key);
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // would make next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** An info event reaches the error-event service with its number and message. */
    @Test
    public void infoEventIsLoggedAtTheService() throws Exception {
        startLogging(key);
        Logger.getInstance().logEvent(LoggerEventId.APPLICATION_LOAD, "<Screen>Splash</Screen>");
        // Polls until the service's listing holds the event text, then reads the listing once more
        // for the asserts.
        WsTestSupport.idleUntil(() -> events().contains("Application load"));
        String events = events();
        assertTrue(events, events.contains("<EventId>" + LoggerEventId.APPLICATION_LOAD.getId() + "</EventId>"));
        assertTrue(events, events.contains("<Sdn>teststore</Sdn>"));
    }

    /** A refused info event is kept on disk for a later send. */
    @Test
    public void refusedInfoEventIsStored() throws Exception {
        // The wrong key makes the service refuse the send, and that refusal is what should put the
        // event on disk.
        startLogging("wrong-key");
        Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>Refused</Name>");
        File info = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/info");
        // list() returns null until the directory exists, so it is checked before its length is
        // read.
        WsTestSupport.idleUntil(() -> info.list() != null && info.list().length > 0);
        assertEquals(1, info.list().length);
    }
}
