// Replacement of xUtils 2's ResponseInfo (xUtils 2 is served by no registry here): the members
// this app calls, written from its callers.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
