/*
 * Contract for objects placed on a map: coordinates, an int id, a marker, a distance via
 * computeDistanceToMe and getDistanzaMetri, and an ordering. setLat and setLon return T, so calls
 * can be chained.
 */
package it.soluzione1.tplmobile._model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public interface GeoObject<T> extends Comparable<T> {

    public LatLng getCoords();

    public int getId();

    double getLat();

    public T setLat(double lat);

    double getLon();

    public T setLon(double lon);

    public void computeDistanceToMe();

    int getDistanzaMetri();

    MarkerOptions getMarkerOptions();
}
