/*
 * Stand-in for the map SDK's Polygon: an area the map holds until remove() (which may be called
 * again).
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Polygon {

    private final List<Polygon> holder;
    private final PolygonOptions options;

    public Polygon(PolygonOptions options, List<Polygon> holder) {
        this.options = options;
        this.holder = holder;
    }

    public void remove() {
        holder.remove(this);
    }
}
