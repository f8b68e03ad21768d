/*
 * Holds a plate record read from a JSON object, with -1 and empty strings as the fallbacks given
 * to Utils.getField; a null object leaves id at 0 and the strings null.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Targhe {
    public long id;
    public String targa;
    public String dataAssociazione;
    public String dataRimozione;

    public Targhe(JSONObject jo) throws JSONException {
        if (jo != null) {
            id = Utils.getField(jo, "id", -1);
            targa = Utils.getField(jo, "targa", "");
            dataAssociazione = Utils.getField(jo, "dataAssociazione", "");
            dataRimozione = Utils.getField(jo, "dataRimozione", "");
        }
    }

    public String getDataAssociazione(){ return dataAssociazione; }
    public String getDataRimozione(){ return dataRimozione; }
}
