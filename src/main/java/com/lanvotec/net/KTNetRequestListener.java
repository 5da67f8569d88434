/*
 * Receives the outcome of a request on the main thread unless the request turned that off, and is
 * never called for a request cancelled before delivery.
 */
package com.lanvotec.net;

/**
 * Told once when a request ends. On success, result is the success model; on failure, error is
 * what the request's model parser made of the answer.
 */
public interface KTNetRequestListener {
    void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error);
}
