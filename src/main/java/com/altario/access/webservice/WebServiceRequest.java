package com.altario.access.webservice;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * A queued legacy request: the HTTP request, its handler and body, and the answer once it came.
 */
public class WebServiceRequest {

    private HttpUriRequest httpRequest;
    private WSHandler handler;
    private int statusCode = -1;
    private byte[] response;

    public WebServiceRequest(HttpUriRequest httpRequest, WSHandler handler, String message) {
        this.httpRequest = httpRequest;
        this.handler = handler;
    }

    public HttpUriRequest getHttpRequest() {
        return httpRequest;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * No status means the request never got an answer: the handler hears of no connection.
     */
    public String handle() {
        if (statusCode < 0) {
            handler.onError();
            return null;
        }
        HttpResponse httpResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1, statusCode, null);
        httpResponse.setEntity(new ByteArrayEntity(response == null ? new byte[0] : response));
        return handler.handleResponse(httpResponse);
    }
}
