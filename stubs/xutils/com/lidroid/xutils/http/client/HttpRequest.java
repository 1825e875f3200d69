// Replacement of xUtils 2's HttpRequest (xUtils 2 is served by no registry here): the members
// this app calls, written from its callers.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        POST
    }
}
