/*
 * Holds one voucher transaction read from a JSON object, using -1, 0.0 or empty-string fallbacks
 * with Utils.getField; a null object leaves every field at its Java default.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class TransazioniVoucher {
    private long id;
    private double importo;
    private String dataEsecuzione;
    private String esito;
    private String messaggio;
    private String tipoAcquisto;

    public TransazioniVoucher(JSONObject jo) throws JSONException {
        if (jo != null) {
            id = Utils.getField(jo, "id", -1);
            importo = Utils.getField(jo, "importo", 0.0);
            dataEsecuzione = Utils.getField(jo, "dataEsecuzione", "");
            esito = Utils.getField(jo, "esito", "");
            messaggio = Utils.getField(jo, "messaggio", "");
            tipoAcquisto = Utils.getField(jo, "tipoAcquisto", "");
        }
    }

    public double getImporto(){ return importo; }
    /**
     * Parses the stored text on every call, so dataEsecuzione must hold a decimal long.
     * Long.parseLong throws NumberFormatException on any other text, such as empty or null.
     */
    public long getDataEsecuzione(){ return Long.parseLong(dataEsecuzione); }
    public String getEsito(){ return esito; }
    public String getMessaggio(){ return messaggio; }
    public String getTipoAcquisto(){ return tipoAcquisto; }
}
