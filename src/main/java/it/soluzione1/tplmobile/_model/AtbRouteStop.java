/*
 * Holds one stop read from JSON: its name and latitude/longitude as boxed doubles, plus routeId
 * and stopCode. Equality uses only the name and coordinates, and every instance shares one hash
 * code.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONObject;

public class AtbRouteStop {

    private String stopName;
    private Double stopLat;
    private Double stopLon;

    public String routeId;
    public String stopCode;

    public AtbRouteStop() {
    }

    /**
     * Missing coordinates default to 0.0 and a missing name to "". The name and coordinate keys
     * come from string resources, while routeId and stopCode use literal keys.
     */
    public AtbRouteStop(final JSONObject jo) {
        stopName = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_stopName), "");
        stopLat = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_stopLat), 0.0);
        stopLon = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_stopLon), 0.0);
        routeId = Utils.getField(jo, "routeId", "");
        stopCode = Utils.getField(jo, "stopCode", "");
    }

    /**
     * The equality betwen two AtbRouteStop is defined with the stopName, the stopLat and the stopLon.
     *
     * @param o Object to check if is equal
     * @return true if are equal
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = (this == o);
        if (!result && (o instanceof AtbRouteStop)) {
            final AtbRouteStop atbRoute = (AtbRouteStop) o;
            // Double.equals compares exact values, so coordinates that differ in any decimal place
            // make two stops unequal.
            result = (stopName != null ? stopName.equals(atbRoute.stopName) : atbRoute.stopName == null) &&
                    (stopLat != null ? stopLat.equals(atbRoute.stopLat) : atbRoute.stopLat == null) &&
                    (stopLon != null ? stopLon.equals(atbRoute.stopLon) : atbRoute.stopLon == null);
        }
        return result;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(final String stopName) {
        this.stopName = stopName;
    }

    public Double getStopLat() {
        return stopLat;
    }

    public void setStopLat(final Double stopLat) {
        this.stopLat = stopLat;
    }

    public Double getStopLon() {
        return stopLon;
    }

    public void setStopLon(final Double stopLon) {
        this.stopLon = stopLon;
    }

    /**
     * A constant hash keeps equal stops hashing equally whatever their fields, but every stop
     * lands in the same bucket of a hash-based collection.
     */
    @Override
    public int hashCode() {
        return -1;
    }
}
