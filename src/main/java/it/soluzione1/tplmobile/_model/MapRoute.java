/*
 * Parses one route option from a JSON object into its map bounds, a single MapLeg, an overview
 * polyline string and an optional TariffaBiglietto. Routes sort by the leg's departure time and
 * then by its distance.
 */
package it.soluzione1.tplmobile._model;

import com.google.android.gms.maps.model.LatLng;

import it.soluzione1.tplmobile._model.maps.MapLeg;
import it.soluzione1.tplmobile._model.tickets.TariffaBiglietto;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MapRoute implements Comparable<MapRoute> {

    private String polyline;
    private LatLng boundSouthWest;
    private LatLng boundNorthEast;
    public TariffaBiglietto tariffaBiglietto;
    private MapLeg mapLeg;

    public MapRoute() {
    }

    public MapRoute(JSONObject jo) throws JSONException {

        JSONObject boundsObject = Utils.getField(jo, "bounds", Utils.JSON_OBJECT_NULL);
        JSONObject boundsNE = Utils.getField(boundsObject, "northeast", Utils.JSON_OBJECT_NULL);
        JSONObject boundsSW = Utils.getField(boundsObject, "southwest", Utils.JSON_OBJECT_NULL);

        // A missing lat or lng becomes 0.0, so absent bounds produce the point (0,0) rather than
        // null.
        boundNorthEast = new LatLng(Utils.getField(boundsNE, "lat", 0d),
                Utils.getField(boundsNE, "lng", 0d));
        boundSouthWest = new LatLng(Utils.getField(boundsSW, "lat", 0d),
                Utils.getField(boundsSW, "lng", 0d));

        JSONObject legObject = Utils.getField(jo, "leg", Utils.JSON_OBJECT_NULL);
        // Only one leg is kept, and getDistance, getDuration and compareTo all read from it.
        mapLeg = legObject != null ? new MapLeg(legObject) : null;

        JSONObject polylineObject = Utils.getField(jo, "overviewPolyline", Utils.JSON_OBJECT_NULL);
        polyline = polylineObject != null ? Utils.getField(polylineObject, "points", (String) null) : null;

        // The fare key is looked up twice: once to test for it and once to build the fare.
        if (Utils.getField(jo, "tariffaBiglietto", Utils.JSON_OBJECT_NULL) != null)
            tariffaBiglietto = new TariffaBiglietto(Utils.getField(jo, "tariffaBiglietto", Utils.JSON_OBJECT_NULL));
    }

    /**
     * Requires mapLeg to be set on both routes. For example, two routes with the same departure
     * time and distances of 1200 and 900 are compared by distance, so the 900 one sorts first.
     */
    @Override
    public int compareTo(MapRoute another) {
        int result = mapLeg.getTimeDeparture().compareTo(another.mapLeg.getTimeDeparture());
        if (result == 0)
            result = mapLeg.getDistance().compareTo(another.mapLeg.getDistance());
        return result;
    }

    public LatLng getBoundNorthEast() {
        return boundNorthEast;
    }

    public void setBoundNorthEast(LatLng boundNorthEast) {
        this.boundNorthEast = boundNorthEast;
    }

    public LatLng getBoundSouthWest() {
        return boundSouthWest;
    }

    public void setBoundSouthWest(LatLng boundSouthWest) {
        this.boundSouthWest = boundSouthWest;
    }

    /**
     * Returns -1 when there is no leg, which callers can tell apart from a real distance of 0.
     */
    public int getDistance() {
        return mapLeg != null ? mapLeg.getDistance().intValue() : -1;
    }

    public int getDuration() {
        return mapLeg != null ? mapLeg.getDuration().intValue() : -1;
    }

    public MapLeg getMapLeg() {
        return mapLeg;
    }

    public void setMapLeg(MapLeg mapLeg) {
        this.mapLeg = mapLeg;
    }

    public String getPolyline() {
        return polyline;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }
}
