/*
 * Stand-in for the map SDK's Marker: a marker the map holds until remove() (which may be called
 * again). isClickable() is read by AMap.clickMarker, the tests' tap.
 */
package com.amap.api.maps.model;

import java.util.List;

/**
 * Setters only store values and showInfoWindow only sets a flag. Nothing is drawn, and no info
 * window adapter is asked for a view.
 */
public final class Marker {

    private final List<Marker> holder;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean clickable = true;
    private float zIndex;
    private float rotateAngle;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> holder) {
        this.holder = holder;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void remove() {
        holder.remove(this);
    }
}
