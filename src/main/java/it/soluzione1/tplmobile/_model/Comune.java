package it.soluzione1.tplmobile._model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The town of a park or ZTL: the same entry as Comuni, shown by its name.
 */
public class Comune extends Comuni {

    public Comune(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String toString() {
        return getNomeComune() != null ? getNomeComune() : "";
    }
}
