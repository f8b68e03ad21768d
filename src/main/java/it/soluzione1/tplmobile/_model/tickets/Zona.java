/*
 * Holds one Zona as a boxed id and two strings, built from a JSONObject, from explicit values or
 * from a Parcel. Tariffa nests it and uses getTariffa and getDescrizione for its own toString. On
 * Parcel transfer a null id travels as -1 and is turned back into null on reading.
 */
package it.soluzione1.tplmobile._model.tickets;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Zona implements Parcelable {
	private Long id;
	private String descrizione;
	private String tariffa;
	
	public Zona() {
		
	}
	
	/**
	 * Only keys that Utils.existFieldInJson accepts are read; the others stay null.
	 */
	public Zona(JSONObject jsonObject) throws JSONException {
		super();
		
		if(Utils.existFieldInJson(jsonObject, "descrizione"))
			this.descrizione = jsonObject.getString("descrizione");
		if(Utils.existFieldInJson(jsonObject, "id"))
			this.id = jsonObject.getLong("id");
		if(Utils.existFieldInJson(jsonObject, "tariffa"))
			this.tariffa = jsonObject.getString("tariffa");
		
	}
	
	/**
	 * The primitive long parameter is boxed, so this constructor never leaves id null.
	 */
	public Zona(long id, String descrizione, String tariffa) {
		this.id = id;
		this.descrizione = descrizione;
		this.tariffa = tariffa;
	}
	
	/**
	 * Reads in writeToParcel's order, id then descrizione then tariffa, before the negative check.
	 */
	public Zona(Parcel in) {
		this.id = in.readLong();
		this.descrizione = in.readString();
		this.tariffa = in.readString();
		
		correctNumericParcelableFields();
	}
	
	/**
	 * An id of -1, or any other negative, becomes null.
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

	public String getTariffa() {
		return tariffa;
	}

	public void setTariffa(String tariffa) {
		this.tariffa = tariffa;
	}

	@Override
	public void writeToParcel(Parcel pc, int arg1) {
		// Writes -1 for a null id so writeLong can be used; the Parcel constructor reverses this.
		pc.writeLong(this.id != null ? this.id : -1);
		pc.writeString(this.descrizione);
		pc.writeString(this.tariffa);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Zona createFromParcel(Parcel in) {
			return new Zona(in);
		}

		public Zona[] newArray(int size) {
			return new Zona[size];
		}
	};
}
