/*
 * Built by the dispatcher once the body has been read; data is null when an error status came with
 * no body.
 */
package com.lanvotec.net;

/**
 * The HTTP answer to a request: status code and body.
 */
public class KTNetResponse {
    private final int statusCode;
    final byte[] data;

    KTNetResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
