/*
 * Serializable value pairing a numeric status code with a message; toString joins them as "code -
 * message", giving "404 - null" when no message was passed.
 */
package com.altario.scan.access;

import java.io.Serializable;

public class WebServiceError implements Serializable {

    private int code;
    private String message;

    public WebServiceError(int code, String message){
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + " - " + message;
    }
}
