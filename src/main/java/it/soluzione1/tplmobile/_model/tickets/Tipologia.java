/*
 * Holds one Tipologia as three strings and a boxed id, built from a JSONObject or a Parcel.
 * Tariffa nests it and parcels it through writeParcelable. A null id is written as -1 and turned
 * back into null on reading.
 */
package it.soluzione1.tplmobile._model.tickets;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tipologia implements Parcelable {
	private String descrizione;
	private Long id;
	private String note;
	private String tipo;
	
	public Tipologia() {
		
	}
	
	public Tipologia(JSONObject jsonObject) throws JSONException {
	    // Each field is set explicitly to null when Utils.existFieldInJson rejects its key, so no
	    // value is left over.
	    this.descrizione = Utils.existFieldInJson(jsonObject, "descrizione") ? jsonObject.getString("descrizione") : null;
		this.id = Utils.existFieldInJson(jsonObject, "id") ?  jsonObject.getLong("id") : null;
		this.note = Utils.existFieldInJson(jsonObject, "note") ? jsonObject.getString("note") : null;
		this.tipo = Utils.existFieldInJson(jsonObject, "tipo") ? jsonObject.getString("tipo") : null;
	}
	
	/**
	 * Reads id first, then the three strings, matching writeToParcel; the negative check runs
	 * after the read.
	 */
	public Tipologia(Parcel in) {
		this.id = in.readLong();
		this.descrizione = in.readString();
		this.note = in.readString();
		this.tipo = in.readString();
		
		correctNumericParcelableFields();
	}
	
	/**
	 * Any negative id, not only the -1 placeholder, becomes null after a Parcel read.
	 */
	private void correctNumericParcelableFields() {
		if (this.id < 0) {
			this.id = null;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}


	public String getNote() {
		return note;
	}


	public void setNote(String note) {
		this.note = note;
	}


	public String getTipo() {
		return tipo;
	}


	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	

	@Override
	public void writeToParcel(Parcel pc, int arg1) {
		// A null id goes out as -1, which the Parcel constructor maps back to null.
		pc.writeLong(this.id != null ? this.id : -1);
		pc.writeString(this.descrizione);
		pc.writeString(this.note);
		pc.writeString(this.tipo);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Tipologia createFromParcel(Parcel in) {
			return new Tipologia(in);
		}

		public Tipologia[] newArray(int size) {
			return new Tipologia[size];
		}
	};
}
