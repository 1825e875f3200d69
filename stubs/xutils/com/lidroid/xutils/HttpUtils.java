// Replacement of xUtils 2's HttpUtils (xUtils 2 is served by no registry here): the members this
// app calls, written from its callers. Real HTTP with HttpURLConnection on a background thread;
// the callbacks run on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {

    private interface Call {
        Object run() throws Exception;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<?> callBack) {
        start(callBack, new Call() {
            public Object run() throws Exception {
                HttpURLConnection conn = open(url);
                conn.setRequestMethod(method.name());
                String boundary = "----xutils" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                for (Map.Entry<String, Object> param : params.bodyParams.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"").getBytes("utf-8"));
                    if (param.getValue() instanceof File) {
                        File file = (File) param.getValue();
                        out.write(("; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
                        copy(new FileInputStream(file), out);
                    } else {
                        out.write(("\r\n\r\n" + param.getValue()).getBytes("utf-8"));
                    }
                    out.write("\r\n".getBytes("utf-8"));
                }
                out.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
                out.close();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(response(conn), body);
                return body.toString("utf-8");
            }
        });
    }

    public void download(final String url, final String target, final RequestCallBack<File> callBack) {
        start(callBack, new Call() {
            public Object run() throws Exception {
                HttpURLConnection conn = open(url);
                File file = new File(target);
                OutputStream out = new FileOutputStream(file);
                copy(response(conn), out);
                out.close();
                return file;
            }
        });
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn;
    }

    private static InputStream response(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new java.io.IOException("HTTP " + code + " " + conn.getResponseMessage());
        }
        return conn.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.flush();
    }

    private <T> void start(final RequestCallBack<T> callBack, final Call call) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final T result = (T) call.run();
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<T>(result));
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            callBack.onFailure(new HttpException(e.getMessage(), e), e.toString());
                        }
                    });
                }
            }
        }.start();
    }
}
