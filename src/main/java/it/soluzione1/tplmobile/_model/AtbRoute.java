/*
 * Holds one route read from a JSON object: an id, a long name and a short name, plus the
 * capolineaAndata and capolineaRitorno strings. The JSON constructor fills every field, using an
 * empty string for any missing key. Sorting uses only the long name, while equality and hashing
 * use the id and both names together.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONObject;

public class AtbRoute implements Comparable<AtbRoute> {

    private String routeId;
    private String routeLongName;
    private String routeShortName;

    public String capolineaAndata;
    public String capolineaRitorno;

    public AtbRoute() {
    }

    /**
     * The keys for the three identifying fields come from string resources, read through the
     * Globals application context, so that context must be non-null before parsing; the two
     * capolinea keys are literal.
     */
    public AtbRoute(final JSONObject jo) {
        routeId = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_routeId), "");
        routeLongName = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_routeLongName), "");
        routeShortName = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_routeShortName), "");
        capolineaAndata = Utils.getField(jo, "capolineaAndata", "");
        capolineaRitorno = Utils.getField(jo, "capolineaRitorno", "");
    }

    /**
     * Compares only the long names, ignoring case, so "Linea 1" and "LINEA 1" sort as equal even
     * with different ids. Fields are null after the no-arg constructor until the setters run, and
     * a null long name here throws NullPointerException.
     */
    @Override
    public int compareTo(final AtbRoute ar) {
        return routeLongName.compareToIgnoreCase(ar.routeLongName);
    }

    /**
     * The equality betwen two AtbRoute is defined with the routeId, the routeLongName and the routeShortName.
     *
     * @param o Object to check if is equal
     * @return true if are equal
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = (this == o);
        if (!result && (o instanceof AtbRoute)) {
            final AtbRoute atbRoute = (AtbRoute) o;
            // Each field pair is equal when both are null or both hold equal strings; all three
            // pairs must match.
            result = (routeId != null ? routeId.equals(atbRoute.routeId) : atbRoute.routeId == null) &&
                    (routeLongName != null ? routeLongName.equals(atbRoute.routeLongName) : atbRoute.routeLongName == null) &&
                    (routeShortName != null ? routeShortName.equals(atbRoute.routeShortName) : atbRoute.routeShortName == null);
        }
        return result;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(final String routeId) {
        this.routeId = routeId;
    }

    public String getRouteLongName() {
        return routeLongName;
    }

    public void setRouteLongName(final String routeLongName) {
        this.routeLongName = routeLongName;
    }

    public String getRouteShortName() {
        return routeShortName;
    }

    public void setRouteShortName(final String routeShortName) {
        this.routeShortName = routeShortName;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, folding each in with a factor of 31
        // and counting null as 0. For example, three empty strings give (31*0+0)*31+0 = 0.
        int result = (routeId != null ? routeId.hashCode() : 0);
        result = 31 * result + (routeLongName != null ? routeLongName.hashCode() : 0);
        result = 31 * result + (routeShortName != null ? routeShortName.hashCode() : 0);
        return result;
    }
}
