package com.brilenor.bean;

import com.google.gson.Gson;

/**
 * The server's version check answer. toString gives its JSON, which Gson reads back into a
 * CheckBean, since UpDateService broadcasts it as text.
 */
public class CheckBean {
    private String version;
    private String url;
    private String content;
    private String qq_qun;
    private String qq_call;

    public CheckBean(String version, String url, String content, String qq_qun, String qq_call) {
        this.version = version;
        this.url = url;
        this.content = content;
        this.qq_qun = qq_qun;
        this.qq_call = qq_call;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getQq_qun() {
        return qq_qun;
    }

    public String getQq_call() {
        return qq_call;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
