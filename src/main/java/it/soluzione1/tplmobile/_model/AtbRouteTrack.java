/*
 * Holds one trip: its departure time, trip id and the ordered stops it visits, each parsed into an
 * AtbRouteTrackStop from a JSON array. currentStopId is never read from JSON; it is set only
 * through its setter and is left out of equals and hashCode.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtbRouteTrack {

    /**
     * Starts as the current time so the constructor can pass a non-null Calendar to
     * Utils.parseTime; any return value of that call is ignored.
     */
    private Calendar departureTime = Calendar.getInstance();
    private ArrayList<AtbRouteTrackStop> trackStops = new ArrayList<>();
    private String tripId;
    private Long currentStopId;

    public AtbRouteTrack() {
    }

    public AtbRouteTrack(final JSONObject jo) {
        this();

        // A missing departure time hands 0 to Utils.parseTime.
        Utils.parseTime(
                departureTime,
                Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_departureTime), 0)
        );

        tripId = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_tripId), "");

        // Cerco la lista delle fermate.
        final JSONArray stopList = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_fermate), new JSONArray());
        // A missing stop array falls back to an empty one, so the loop runs zero times and the
        // track has no stops.
        final int dim = stopList.length();
        for (int i = 0; i < dim; i++) {
            // An element that cannot be read as an object is logged and skipped, so the list can
            // be shorter than the array and later stops move up one index.
            try {
                trackStops.add(new AtbRouteTrackStop(stopList.getJSONObject(i)));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AtbRouteTrack that = (AtbRouteTrack) o;

        // Two tracks are equal when departure time, trip id and the stop lists match, and the
        // lists are compared element by element with AtbRouteTrackStop.equals.
        return !(departureTime != null ? !departureTime.equals(that.departureTime) : that.departureTime != null) &&
                !(trackStops != null ? !trackStops.equals(that.trackStops) : that.trackStops != null) &&
                !(tripId != null ? !tripId.equals(that.tripId) : that.tripId != null);

    }

    public Long getCurrentStopId() {
        return currentStopId;
    }

    public void setCurrentStopId(final Long currentStopId) {
        this.currentStopId = currentStopId;
    }

    public Calendar getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(final Calendar departureTime) {
        this.departureTime = departureTime;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this track.
     */
    public List<AtbRouteTrackStop> getTrackStops() {
        return trackStops;
    }

    public void setTrackStops(final ArrayList<AtbRouteTrackStop> trackStops) {
        this.trackStops = trackStops;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(final String tripId) {
        this.tripId = tripId;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, each combined with a factor of 31 and null counted
        // as 0.
        int result = (departureTime != null ? departureTime.hashCode() : 0);
        result = 31 * result + (trackStops != null ? trackStops.hashCode() : 0);
        result = 31 * result + (tripId != null ? tripId.hashCode() : 0);
        return result;
    }
}
