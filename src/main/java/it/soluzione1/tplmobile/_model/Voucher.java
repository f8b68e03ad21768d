/*
 * Holds one voucher read from a JSON object: codes, amounts and dates, each taken through
 * Utils.getField with -1, an empty string or 0.0 as the fallback. The fields are public and set
 * only here; a null object leaves the numbers at 0 and the strings null.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher {
    public long id;
    public String operatore;
    public String codiceTessera;
    public String codiceVoucher;
    public double importo;
    public double importoDisponibile;
    public String dataRiscatto;
    public String dataValidita;
    public double importoUsato;

    public Voucher(JSONObject jo) throws JSONException {
        if (jo != null) {
            id = Utils.getField(jo, "id", -1);
            operatore = Utils.getField(jo, "operatore", "");
            codiceTessera = Utils.getField(jo, "codiceTessera", "");
            codiceVoucher = Utils.getField(jo, "codiceVoucher", "");
            importo = Utils.getField(jo, "importo", 0.0);
            importoDisponibile = Utils.getField(jo, "importoDisponibile", 0.0);
            dataRiscatto = Utils.getField(jo, "dataRiscatto", "");
            dataValidita = Utils.getField(jo, "dataValidita", "");
            importoUsato = Utils.getField(jo, "importoUsato", 0.0);
        }
    }
}
