package com.altario.beacon.access;

/**
 * Error detail handed to ResponseCallback; set once at construction and read-only after.
 */
public class ApiResult {
    /**
     * HTTP status code, or -1 when the error carried no network response.
     */
    private int status;
    private String message;

    public  ApiResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

}
