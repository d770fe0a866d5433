/*
 * Adapts a WSParser to HttpClient's ResponseHandler. Each response, and each failed connection
 * reported through onError, is handed to the parser. A "connection_finished" broadcast follows
 * unless the parser is an ErrorEventHandler. handleResponse always returns null, so results reach
 * callers only through the parser's own callbacks.
 */
package com.altario.access.webservice;

import android.content.Intent;
import android.util.Log;

import com.altario.access.webservice.p2g.handlers.ErrorEventHandler;
import com.altario.util.DataUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class WSHandler implements ResponseHandler<String> {

    private WSParser parser;

    public WSHandler(WSParser parser){
        this.parser = parser;
    }

    @Override
    public String handleResponse(HttpResponse response) {
        return processResponse(response);
    }

    public String processResponse(final HttpResponse response) {

        // The status code is logged only when DataUtils.hasDebugSignature returns true.
        if(DataUtils.hasDebugSignature()){
            Log.d("TAG", "RESPONSE WITH CODE: " + response.getStatusLine().getStatusCode());
        }

        // The parser runs synchronously before the broadcast, so any state it stores is in place
        // when receivers handle connection_finished.
        parser.onResponse(response);

        //NO connection_finished BROADCAST FOR AN ErrorEventHandler
        if(!(parser instanceof ErrorEventHandler)) {
            Intent intent = new Intent("connection_finished");
            DataUtils.getContext().sendBroadcast(intent);
        }

        return null;
    }

    /**
     * Sends the same broadcast as processResponse, after parser.onNoConnection() returns.
     */
    public void onError(){

        // For a JSONParser this calls onFailure and then notifyFailure.
        parser.onNoConnection();

        //NO connection_finished BROADCAST FOR AN ErrorEventHandler
        if(!(parser instanceof ErrorEventHandler)) {
            Intent intent = new Intent("connection_finished");
            DataUtils.getContext().sendBroadcast(intent);
        }
    }
}
