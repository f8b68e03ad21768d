/*
 * Holds a stop time read from JSON as three ints, hour, minute and minutes, each getting the
 * default 0 passed to Utils.getField.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONObject;

public class OrarioFermata {
    public int hour;
    public int minute;
    public int minutes;

    public OrarioFermata(JSONObject jo) {
        this.hour = Utils.getField(jo, "hour", 0);
        this.minute = Utils.getField(jo, "minute", 0);
        this.minutes = Utils.getField(jo, "minutes", 0);
    }
}
