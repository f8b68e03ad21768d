/*
 * Holds one stop within a trip: scheduled arrival and departure, an optional real-time departure,
 * name, code, sequence, coordinates, a real-time flag and a seat count. Each value is read from
 * JSON with a default when absent. Equality and hashing use only the two scheduled times, the name
 * and the sequence, so changes to the real-time data, seats or coordinates never change equality.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class AtbRouteTrackStop {

    private Calendar arrivalTime = Calendar.getInstance();
    private Calendar departureTime = Calendar.getInstance();
    /**
     * Starts as the current time, but the JSON constructor sets it to null when the key is absent
     * or null, so callers of getDepartureTimeRealTime must handle null.
     */
    public Calendar departureTimeRealTime = Calendar.getInstance();
    private String stopName;
    public String stopCode;
    private Integer stopSequence;
    public double stopLat;
    public double stopLon;
    public Boolean realTime;
    public int availableSeats;


    public AtbRouteTrackStop() {
    }

    public AtbRouteTrackStop(final JSONObject jo) {
        this();

        // Both scheduled times are filled in place on the Calendars created by the field
        // initialisers; a missing key hands 0 to Utils.parseTime.
        Utils.parseTime(
                arrivalTime,
                Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_arrivalTime), 0));
        Utils.parseTime(
                departureTime,
                Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_departureTime), 0));

        stopName = Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.field_stopName), "");
        // These keys are literal strings, unlike the resource-based keys used for the times and
        // the name.
        stopCode = Utils.getField(jo, "stopCode", "");
        // A missing sequence becomes 0, and a missing realTime below becomes false.
        stopSequence = Utils.getField(jo, "stopSequence", 0);
        stopLat = Utils.getField(jo, "stopLat", 0.0);

        stopLon = Utils.getField(jo, "stopLon", 0.0);

        realTime = Utils.getField(jo, "realTime", false);

        // departureTimeRealTime puo' mancare o essere null nel json: in quel caso resta null
        if ((jo.has("departureTimeRealTime")) && (!jo.isNull("departureTimeRealTime"))) {
            // The presence check uses the literal key, while the value is read with the key from
            // the string resource R.string.departureTimeRealTime.
            Utils.parseTime(
                    departureTimeRealTime,
                    Utils.getField(jo, Globals.getInstance().appContext.getString(R.string.departureTimeRealTime), 0));
        } else {
            departureTimeRealTime = null;
        }

        // -1 marks a seat count absent from the JSON, which keeps it apart from a real count of 0.
        availableSeats = Utils.getField(jo, "availableSeats", -1);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AtbRouteTrackStop that = (AtbRouteTrackStop) o;

        // A field pair matches when both values are null or both are equal; all four pairs must
        // match.
        return !(arrivalTime != null ? !arrivalTime.equals(that.arrivalTime) : that.arrivalTime != null) &&
                !(departureTime != null ? !departureTime.equals(that.departureTime) : that.departureTime != null) &&
                !(stopName != null ? !stopName.equals(that.stopName) : that.stopName != null) &&
                !(stopSequence != null ? !stopSequence.equals(that.stopSequence) : that.stopSequence != null);

    }

    public Calendar getArrivalTime() {
        return arrivalTime;
    }

    public Calendar getDepartureTimeRealTime() {
        return departureTimeRealTime;
    }

    public void setArrivalTime(final Calendar arrivalTime) {
        this.arrivalTime = arrivalTime;
    }


    public Calendar getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(final Calendar departureTime) {
        this.departureTime = departureTime;
    }


    public String getStopName() {
        return stopName;
    }

    public void setStopName(final String stopName) {
        this.stopName = stopName;
    }

    public Integer getStopSequence() {
        return stopSequence;
    }

    public void setStopSequence(final Integer stopSequence) {
        this.stopSequence = stopSequence;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, with a factor of 31 and null counted as 0.
        int result = (arrivalTime != null ? arrivalTime.hashCode() : 0);
        result = 31 * result + (departureTime != null ? departureTime.hashCode() : 0);
        result = 31 * result + (stopName != null ? stopName.hashCode() : 0);
        result = 31 * result + (stopSequence != null ? stopSequence.hashCode() : 0);
        return result;
    }
}
