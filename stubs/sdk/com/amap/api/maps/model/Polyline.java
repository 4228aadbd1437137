/*
 * Stand-in for the map SDK's Polyline: a line the map holds until remove() (which may be called
 * again).
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {

    private final List<Polyline> holder;
    private final PolylineOptions options;

    public Polyline(PolylineOptions options, List<Polyline> holder) {
        this.options = options;
        this.holder = holder;
    }

    public void remove() {
        holder.remove(this);
    }
}
