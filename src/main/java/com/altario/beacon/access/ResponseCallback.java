/*
 * Receives a parsed result or an ApiResult error; callers pass null for the other.
 */
package com.altario.beacon.access;

public interface ResponseCallback {
    void onResult(Object response, ApiResult error);
}
