// Replacement of xUtils 2's HttpException (xUtils 2 is served by no registry here): the members
// this app calls, written from its callers.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
