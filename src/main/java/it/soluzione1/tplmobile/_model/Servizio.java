/*
 * Describes a server service entry with a name, a path, a description, a cache flag and an update
 * timestamp, filled from JSON with org.json's has check.
 */
package it.soluzione1.tplmobile._model;

import org.json.JSONException;
import org.json.JSONObject;

public class Servizio {

    public String servizio;
    public String percorso;
    public String descrizione;
    /**
     * Boxed, so it is null when the JSON has no "cache" key.
     */
    public Boolean cache;
    /**
     * Stays 0 when the key is absent.
     */
    public long dataAggiornamento;


    public Servizio(JSONObject json) throws JSONException {

        if(json.has("servizio")) {
            this.servizio = json.getString("servizio");
        }

        if(json.has("percorso")) {
            this.percorso = json.getString("percorso");
        }

        if(json.has("descrizione")) {
            this.descrizione = json.getString("descrizione");
        }

        if(json.has("cache")) {
            this.cache = json.getBoolean("cache");
        }

        if(json.has("dataAggiornamento")) {
            this.dataAggiornamento = json.getLong("dataAggiornamento");
        }

    }

}
