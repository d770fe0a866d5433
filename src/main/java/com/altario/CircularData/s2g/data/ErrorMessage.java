package com.altario.CircularData.s2g.data;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** An error a web service call ended with: the status or error code and a message. */
@Getter
@Setter
public class ErrorMessage implements Serializable {
    private int code;
    private String message;
    private int requestId;

    public ErrorMessage() {
    }

    public ErrorMessage(String message) {
        this.message = message;
    }

    public ErrorMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
