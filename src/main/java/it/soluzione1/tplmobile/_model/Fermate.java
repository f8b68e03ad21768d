/*
 * Holds a stop id and name read from JSON. A null object leaves both null; otherwise each field
 * gets the "" default passed to Utils.getField.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Fermate {
    public String stopId;
    public String stopName;

    public Fermate(JSONObject jo) throws JSONException {
        if (jo != null) {
            this.stopId = Utils.getField(jo, "stopId", "");
            this.stopName = Utils.getField(jo, "stopName", "");
        }
    }
}
