/*
 * Reports the outcome of a web service call as an app-wide broadcast and does not parse any body.
 * Codes 200, 201 and 204 send the success action. Any other code, and a lost connection, send the
 * error action with a message extra.
 */
package com.altario.access.webservice.p2g.handlers;

import android.content.Intent;

import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.access.webservice.WSParser;
import com.altario.util.DataUtils;

import org.apache.http.HttpResponse;

public class ErrorEventHandler implements WSParser {
    @Override
    public void onNoConnection() {
        final Intent intent = new Intent(WSConstants.ACTION_ERROR);
        // Only this no-connection error carries an Error code extra, set to -1.
        intent.putExtra("Error code", -1);
        intent.putExtra("Error event handler", "No Internet connection");

        DataUtils.getContext().sendBroadcast(intent);
    }

    @Override
    public void onResponse(HttpResponse response) {
        final int statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode) {
            case 200:
            case 201:
            case 204:
                DataUtils.getContext().sendBroadcast(new Intent(WSConstants.ACTION_SUCCESS));
                break;
            case 400: {
                final Intent intent = new Intent(WSConstants.ACTION_ERROR);
                // The message is the code followed by text, e.g. 400 Bad request.
                intent.putExtra("Error event handler", String.format("%d Bad request", statusCode));

                DataUtils.getContext().sendBroadcast(intent);
                break;
            }
            default: {
                final Intent intent = new Intent(WSConstants.ACTION_ERROR);
                // Any other code, e.g. 500, gives the message 500 Unexpected response code, and
                // the response entity is not read.
                intent.putExtra("Error event handler", String.format("%d Unexpected response code", statusCode));

                DataUtils.getContext().sendBroadcast(intent);
                break;
            }
        }
    }
}
