// Stand-in for Google Play services (Google Maps Android API), a host program these machines lack;
// not the real library. Only the members the app calls, kept in memory; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a map. It belongs to its map's circle list until remove() or GoogleMap.clear(). */
public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private final double radius;

    /** Made by GoogleMap.addCircle, which passes its circle list. */
    public Circle(CircleOptions options, List<Circle> owner) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center set on CircleOptions");
        }
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        owner.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        this.center = center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
