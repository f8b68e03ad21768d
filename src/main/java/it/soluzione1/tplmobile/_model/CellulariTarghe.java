/*
 * Builds a phone-number record from JSON with its association and removal dates and the plates
 * still linked to it. When the JSON is null, every field keeps its default and listaTarghe stays
 * null.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellulariTarghe {

	public long id;
	public String numeroCellulare;
	public String dataAssociazione;
	public String dataRimozione;
	public ArrayList<Targhe> listaTarghe;

	public CellulariTarghe(JSONObject cellularetarghe) throws JSONException {

		if (cellularetarghe != null) {

			this.id = (long) Utils.getField(cellularetarghe, "id", -1);
			this.numeroCellulare = (String) Utils.getField(cellularetarghe, "numeroCellulare", "");
			this.dataAssociazione = (String) Utils.getField(cellularetarghe, "dataAssociazione", "");
			this.dataRimozione = (String) Utils.getField(cellularetarghe, "dataRimozione", "");

			this.listaTarghe = new ArrayList<Targhe>();

			JSONObject targhe;

			// getJSONArray throws JSONException when "listaTarghe" is missing or not an array, and
			// that exception leaves the constructor.
			JSONArray jsonArray = cellularetarghe.getJSONArray("listaTarghe");
			for (int i = 0; i < jsonArray.length(); i++) {
				targhe = (JSONObject) jsonArray.get(i);
				Targhe targa = new Targhe(targhe);

				// Only plates whose removal date is empty are kept, so removed plates never enter
				// listaTarghe.
				if (targa.getDataRimozione().equalsIgnoreCase("")) {
					this.listaTarghe.add(targa);
				}
			}

		}

	}

	public String getDataRimozione() {
		return dataRimozione;
	}

	public String getDataAssociazione() {
		return dataAssociazione;
	}

}
