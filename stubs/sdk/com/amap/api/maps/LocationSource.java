/*
 * Stand-in for the map SDK's LocationSource: the interface MainActivity implements. No map here
 * registers a source, so nothing calls it.
 */
package com.amap.api.maps;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** The listener a source would feed; the app never hands it a location. */
    interface OnLocationChangedListener {
    }
}
