/*
 * Holds one TariffaBiglietto, built from a flat JSONObject or from a Parcel, with mostly string
 * fields. Its Parcel code reads fields back in the exact order it writes them. costo is written
 * with writeValue so that null survives. idTariffa uses a -1 placeholder that is never mapped back
 * to null.
 */
package it.soluzione1.tplmobile._model.tickets;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class TariffaBiglietto implements Parcelable {
	public Long idTariffa;
	/**
	 * Primitive, so it is 0 when the JSON has no "durata" key, and it goes to the Parcel as is.
	 */
	public int durata;
	public String descrizioneBiglietto;
	public String tipoBiglietto;
	public String noteBiglietto;
	public String descrizioneZona;
	public String tariffaZona;
	public Double costo;
	
	public TariffaBiglietto() {
		
	}
	
	/**
	 * Only keys that Utils.existFieldInJson accepts are read; every other field keeps its default
	 * (null, or 0 for durata).
	 */
	public TariffaBiglietto(JSONObject jsonObject) throws JSONException {
		super();
		
		if(Utils.existFieldInJson(jsonObject, "idTariffa"))
			this.idTariffa = jsonObject.getLong("idTariffa");
		if(Utils.existFieldInJson(jsonObject, "durata"))
			this.durata = jsonObject.getInt("durata");
		if(Utils.existFieldInJson(jsonObject, "descrizioneBiglietto"))
			this.descrizioneBiglietto = jsonObject.getString("descrizioneBiglietto");
		if(Utils.existFieldInJson(jsonObject, "tipoBiglietto"))
			this.tipoBiglietto = jsonObject.getString("tipoBiglietto");
		if(Utils.existFieldInJson(jsonObject, "noteBiglietto"))
			this.noteBiglietto = jsonObject.getString("noteBiglietto");
		if(Utils.existFieldInJson(jsonObject, "descrizioneZona"))
			this.descrizioneZona = jsonObject.getString("descrizioneZona");
		if(Utils.existFieldInJson(jsonObject, "tariffaZona"))
			this.tariffaZona = jsonObject.getString("tariffaZona");
		if(Utils.existFieldInJson(jsonObject, "costo"))
			this.costo = jsonObject.getDouble("costo");
	}
	
	/**
	 * Reads in the exact order writeToParcel writes. costo comes back null if it was written null.
	 */
	public TariffaBiglietto(Parcel in) {
		// A null idTariffa was written as -1 and is read back as the Long -1, because this class
		// has no negative-to-null mapping.
		this.idTariffa = in.readLong();
		this.durata = in.readInt();
		this.descrizioneBiglietto = in.readString();
		this.tipoBiglietto = in.readString();
		this.noteBiglietto = in.readString();
		this.descrizioneZona = in.readString();
		this.tariffaZona = in.readString();
		this.costo = (Double) in.readValue(Double.class.getClassLoader());
		
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pc, int arg1) {
		// The -1 placeholder lets a null id go through the primitive writeLong.
		pc.writeLong(this.idTariffa != null ? this.idTariffa : -1);
		pc.writeInt(this.durata);
		pc.writeString(this.descrizioneBiglietto);
		pc.writeString(this.tipoBiglietto);
		pc.writeString(this.noteBiglietto);
		pc.writeString(this.descrizioneZona);
		pc.writeString(this.tariffaZona);
		// writeValue stores a type tag before the value, so a null Double is recorded as null, and
		// readValue in the constructor returns it as null.
		pc.writeValue(this.costo);
	}

	/**
	 * Android uses this static field to rebuild instances and typed arrays.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TariffaBiglietto createFromParcel(Parcel in) {
			return new TariffaBiglietto(in);
		}

		public TariffaBiglietto[] newArray(int size) {
			return new TariffaBiglietto[size];
		}
	};
}
