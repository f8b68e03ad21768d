/*
 * Holds a card's data read from a JSON object into public fields. Numeric and boolean fields take
 * defaults when keys are missing, while string fields stay null unless the JSON gives a non-empty
 * value.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONObject;

public class BCard {
    public long id;
    public String codiceTessera;
    public String nomeUtente;
    public String cognomeUtente;
    public long dataEmissione;
    public long dataScadenza;
    public boolean pagata;
    public boolean valida;
    public boolean bloccata;
    public String descrizioneBlocco;
    public String dataBlocco;
    public String stato;
    public String nomeCognomeUtente;

    /**
     * Creo una nuova istanza di BCard leggendo i dati dall'oggetto JSON passato per parametro
     *
     * @param jo JSON contenente i campi da inserire all'interno della tessera
     */
    public BCard(final JSONObject jo) {

        // -1 marks an id absent from the JSON.
        id = Utils.getField(jo, "nome", -1);
        // Each string field is read twice and assigned only when non-empty, so a missing or empty
        // key leaves the field null rather than "".
        if (!Utils.getField(jo, "codiceTessera", "").equals("") ) {
            codiceTessera = Utils.getField(jo, "codiceTessera", "");
        }
        if (!Utils.getField(jo, "nomeUtente", "").equals("") ) {
            nomeUtente = Utils.getField(jo, "nomeUtente", "");
        }
        if (!Utils.getField(jo, "cognomeUtente", "").equals("") ) {
            cognomeUtente = Utils.getField(jo, "cognomeUtente", "");
        }
        // Both dates are read as longs, with -1 when the key is missing.
        dataEmissione = Utils.getField(jo, "dataEmissione", -1L);
        dataScadenza = Utils.getField(jo, "dataScadenza", -1L);
        // Missing flags default to false, so a card without these keys counts as unpaid, not valid
        // and not blocked.
        pagata = Utils.getField(jo,"pagata",false);
        valida = Utils.getField(jo, "valida",false);
        bloccata = Utils.getField(jo, "bloccata",false);
        if (!Utils.getField(jo, "descrizioneBlocco", "").equals("") ) {
            descrizioneBlocco = Utils.getField(jo, "descrizioneBlocco", "");
        }
        if (!Utils.getField(jo, "dataBlocco", "").equals("") ) {
            dataBlocco = Utils.getField(jo, "dataBlocco", "");
        }
        if (!Utils.getField(jo, "stato", "").equals("") ) {
            stato = Utils.getField(jo, "stato", "");
        }
        if (!Utils.getField(jo, "nomeCognomeUtente", "").equals("") ) {
            nomeCognomeUtente = Utils.getField(jo, "nomeCognomeUtente", "");
        }

    }
}
