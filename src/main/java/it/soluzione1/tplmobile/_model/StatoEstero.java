package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A foreign state of the states list, shown and sent by its name ("denominazione").
 */
public class StatoEstero {

    private String denominazione;

    public StatoEstero(JSONObject json) throws JSONException {
        if (Utils.existFieldInJson(json, "denominazione"))
            this.denominazione = json.getString("denominazione");
    }

    public String getDenominazione() {
        return denominazione;
    }
}
