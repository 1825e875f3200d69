/*
 * Carries one map point between a position or KML tuple, storage and the map page. Gson writes its
 * fields by name, so the JSON keys are id, parent_id, lat, lng, time and type.
 */
package com.brilenor.bean;

/**
 * One point of a track, all fields kept as strings as the line table stores them.
 */
public class LatLng {
    private String id;
    private String parent_id;
    private String lat;
    private String lng;
    private String time;
    private String type;

    /**
     * id has no getter, but Gson still writes it into the JSON when it is set.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
