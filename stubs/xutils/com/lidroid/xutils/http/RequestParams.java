// Replacement of xUtils 2's RequestParams (xUtils 2 is served by no registry here): the members
// this app calls, written from its callers. HttpUtils sends them as multipart/form-data.
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    public final Map<String, Object> bodyParams = new LinkedHashMap<>();

    public void addBodyParameter(String name, String value) {
        bodyParams.put(name, value);
    }

    public void addBodyParameter(String name, java.io.File file) {
        bodyParams.put(name, file);
    }
}
