/*
 * Exception for a non-200 HTTP status that carries the code. The one-argument form gives a message
 * like "HttpCode: 404" with no cause.
 */
package com.valvanix.http;

public class HttpStatusException extends Exception {

    public final int code;

    public HttpStatusException(int code) {
        this("HttpCode: " + code, null, code);

    }

    public HttpStatusException(String detailMessage, Throwable throwable, int code) {
        super(detailMessage, throwable);
        this.code = code;
    }

}
