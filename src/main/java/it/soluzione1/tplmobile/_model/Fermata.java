/*
 * Builds one departure entry for a stop from a JSON object. Each plain field is read with a
 * fallback default, and orario is derived from departureMillis. The nested scheduled and real-time
 * times are parsed into OrarioFermata, and a failure on either one leaves that field null instead
 * of stopping construction.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Fermata {

    public String fermata;
    public String nomeCorsa;
    public String destinazione;
    public long departureMillis;
    public String routeShortName;
    public boolean andata;
    public Date orario;
    public OrarioFermata orarioFermata;
    public Boolean realTime;
    public OrarioFermata orarioRealTime;
    public int availableSeats;

    public Fermata(JSONObject jo) {
        this.fermata = Utils.getField(jo, "fermata", "");
        this.nomeCorsa = Utils.getField(jo, "nomeCorsa", "");
        this.destinazione = Utils.getField(jo, "destinazione", "");
        this.departureMillis = Utils.getField(jo, "departureMillis", 0);
        this.routeShortName = Utils.getField(jo, "routeShortName", "");

        this.andata = Utils.getField(jo, "andata", false);
        // When departureMillis takes its fallback of 0, orario becomes the epoch instant rather
        // than null.
        this.orario = new Date(departureMillis);

        try {
            this.orarioFermata = new OrarioFermata(jo.getJSONObject("orario"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        realTime = Utils.getField(jo, "realTime", false);

        try {
            // has() is checked first, so a stop without real-time data skips the nested parse.
            if (jo.has("orarioRealTime") && jo.getJSONObject("orarioRealTime") != null)
                this.orarioRealTime = new OrarioFermata(jo.getJSONObject("orarioRealTime"));
        } catch (JSONException e) {
            this.orarioRealTime = null;
            e.printStackTrace();
        }
        // -1 is the fallback seat count, which keeps it distinct from a real count of 0.
        availableSeats = Utils.getField(jo, "availableSeats", -1);
    }
}
