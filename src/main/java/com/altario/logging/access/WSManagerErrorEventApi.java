/*
 * Posts XML log documents to the error-event service and reports the outcome to a
 * WSCompletionHandler. logInfo and logError differ only in the path suffix they pass to send. send
 * builds the URL from the ErrorEventServiceURL app setting and hands the post to
 * WebServiceManager. It wraps an ErrorEventHandler whose overrides first run the base behaviour
 * and then translate the outcome for the caller.
 */
package com.altario.logging.access;

import android.net.Uri;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.p2g.handlers.ErrorEventHandler;

import org.apache.http.HttpResponse;

/**
 * Sends log documents to the error-event service (LOG-1 info, LOG-2 error) on the legacy path.
 * ErrorEventHandler broadcasts the outcome; the completion handler hears it too.
 */
public class WSManagerErrorEventApi {

    private static WSManagerErrorEventApi instance;

    public static WSManagerErrorEventApi getInstance() {
        if (instance == null) {
            instance = new WSManagerErrorEventApi();
        }
        return instance;
    }

    public void logInfo(String xml, int eventId, String key, String sdn, WSCompletionHandler handler) {
        send("info/" + eventId, xml, key, sdn, handler);
    }

    public void logError(String xml, String key, String sdn, WSCompletionHandler handler) {
        send("error", xml, key, sdn, handler);
    }

    private void send(String path, String xml, String key, String sdn, final WSCompletionHandler handler) {
        // The path is appended directly to the setting, so the setting must end with its
        // separator; e.g. logInfo with event 7 and sdn "a b" gives the setting followed by
        // info/7?sdn=a%20b.
        String url = ConfigurationManager.getInstance().getAppSetting("ErrorEventServiceURL") + path + "?sdn=" + Uri.encode(sdn);
        WebServiceManager.getInstance().sendPost(url, key, null, "text/xml", xml, new WSHandler(new ErrorEventHandler() {
            @Override
            public void onNoConnection() {
                super.onNoConnection();
                // A missing connection reaches the handler with code -1, which no HTTP status
                // uses.
                handler.onComplete(null, new ErrorMessage(-1, "No Internet connection"));
            }

            @Override
            public void onResponse(HttpResponse response) {
                super.onResponse(response);
                int status = response.getStatusLine().getStatusCode();
                // Only 200, 201 and 204 count as accepted; any other status, such as 500, reaches
                // the handler as an ErrorMessage carrying that status and a null result.
                if (status == 200 || status == 201 || status == 204) {
                    handler.onComplete(status, null);
                } else {
                    handler.onComplete(null, new ErrorMessage(status, "Error event service answered " + status));
                }
            }
        }), false);
    }
}
