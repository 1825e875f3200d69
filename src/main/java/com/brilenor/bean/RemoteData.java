/*
 * Holds six string fields of one record, each read and written through its own plain getter and
 * setter with no checks or conversion, so any field not set stays null.
 */
package com.brilenor.bean;

public class RemoteData{
    private String  file_addr;;
    private String  file_name;
    private String  true_name;
    /**
     * upload_time is kept as text; nothing here parses it or checks its format, so whatever string
     * is set comes back unchanged.
     */
    private String  upload_time;
    private String  username;
    private String id;

    public String  getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFile_addr() {
        return file_addr;
    }

    public void setFile_addr(String file_addr) {
        this.file_addr = file_addr;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getTrue_name() {
        return true_name;
    }

    public void setTrue_name(String true_name) {
        this.true_name = true_name;
    }

    public String getUpload_time() {
        return upload_time;
    }

    public void setUpload_time(String upload_time) {
        this.upload_time = upload_time;
    }
}
