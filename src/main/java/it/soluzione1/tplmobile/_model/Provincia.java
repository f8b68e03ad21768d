package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A province of the province list: read from its JSON object ("nome"), or from the element's
 * text, which is either that object's JSON text or the bare name.
 */
public class Provincia {

    private String nomeProvincia;

    public Provincia(JSONObject json) throws JSONException {
        if (Utils.existFieldInJson(json, "nome"))
            this.nomeProvincia = json.getString("nome");
    }

    public Provincia(String testo) throws JSONException {
        if (testo.trim().startsWith("{"))
            this.nomeProvincia = new Provincia(new JSONObject(testo)).getNomeProvincia();
        else
            this.nomeProvincia = testo;
    }

    public String getNomeProvincia() {
        return nomeProvincia;
    }
}
