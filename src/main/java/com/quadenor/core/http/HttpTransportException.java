/*
 * Checked wrapper for I/O failures in an HTTP exchange, keeping the cause.
 */
package com.quadenor.core.http;

public class HttpTransportException extends Exception {

    public HttpTransportException(Throwable cause) {
        super(cause);
    }
}
