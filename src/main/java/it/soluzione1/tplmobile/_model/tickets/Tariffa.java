/*
 * Holds one Tariffa, with boxed numeric fields where null means "not set" and nested Tipologia and
 * Zona objects. The JSON constructor reads flat keys and builds the nested objects from
 * sub-objects. For Parcel transfer, writeToParcel turns each null number into -1, and the Parcel
 * constructor reads the values back in the same order and then turns negatives back into null.
 * toString builds a label from the nested Zona.
 */
package it.soluzione1.tplmobile._model.tickets;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tariffa implements Parcelable {
	/**
	 * Boxed types so a missing value can be null, which the Parcel code encodes as -1.
	 */
	private Long id;
	private Long dataInizioValidita;
	private Long dataFineValidita;
	private Integer durata;
	private Double costo;
	private Tipologia tipologieBigliettiAbbonamenti;
	private Zona zone;

	public Tariffa() {
		
	}
	
	/**
	 * Keys absent per Utils.existFieldInJson leave the field null. "tipologieBigliettiAbbonamenti"
	 * and "zone" must be JSON objects, since getJSONObject throws JSONException otherwise.
	 */
	public Tariffa(JSONObject jsonObject) throws JSONException {
		super();
		
		if(Utils.existFieldInJson(jsonObject, "costo"))
			this.costo = jsonObject.getDouble("costo");
		if(Utils.existFieldInJson(jsonObject, "dataFineValidita"))
			this.dataFineValidita = jsonObject.getLong("dataFineValidita");
		if(Utils.existFieldInJson(jsonObject, "dataInizioValidita"))
			this.dataInizioValidita = jsonObject.getLong("dataInizioValidita");
		if(Utils.existFieldInJson(jsonObject, "durata"))
			this.durata = jsonObject.getInt("durata");
		if(Utils.existFieldInJson(jsonObject,"id"))
			this.id = jsonObject.getLong("id");
		if(Utils.existFieldInJson(jsonObject, "tipologieBigliettiAbbonamenti"))
			this.tipologieBigliettiAbbonamenti = new Tipologia(jsonObject.getJSONObject("tipologieBigliettiAbbonamenti"));
		if(Utils.existFieldInJson(jsonObject, "zone"))
			this.zone = new Zona(jsonObject.getJSONObject("zone"));
	}
	
	/**
	 * Reads the five numbers and then the two nested objects in writeToParcel's order. The
	 * negative check must run last, once every number is read.
	 */
	public Tariffa(Parcel in) {
		this.id = in.readLong();
		this.dataInizioValidita = in.readLong();
		this.dataFineValidita = in.readLong();
		this.durata = in.readInt();
		this.costo = in.readDouble();
		// Each nested read uses that class's own class loader so its CREATOR can be found. A null
		// nested object written by writeParcelable reads back as null.
		this.tipologieBigliettiAbbonamenti = in.readParcelable(Tipologia.class.getClassLoader());
		this.zone = in.readParcelable(Zona.class.getClassLoader());
		
		correctNumericParcelableFields();
	}
	
	// Negative values are the placeholders written for null fields
	private void correctNumericParcelableFields() {
		if (this.id < 0) {
			this.id = null;
		}
		if (this.dataInizioValidita < 0) {
			this.dataInizioValidita = null;
		}
		if (this.dataFineValidita < 0) {
			this.dataFineValidita = null;
		}
		if(this.durata < 0) {
			this.durata = null;
		}
		if(this.costo < 0) {
			this.costo = null;
		}
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public Double getCosto() {
		return costo;
	}


	public void setCosto(Double costo) {
		this.costo = costo;
	}


	public Long getDataFineValidita() {
		return dataFineValidita;
	}


	public void setDataFineValidita(Long dataFineValidita) {
		this.dataFineValidita = dataFineValidita;
	}


	public Long getDataInizioValidita() {
		return dataInizioValidita;
	}


	public void setDataInizioValidita(Long dataInizioValidita) {
		this.dataInizioValidita = dataInizioValidita;
	}


	public Integer getDurata() {
		return durata;
	}


	public void setDurata(Integer durata) {
		this.durata = durata;
	}


	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}


	public Tipologia getTipologieBigliettiAbbonamenti() {
		return tipologieBigliettiAbbonamenti;
	}


	public void setTipologieBigliettiAbbonamenti(
			Tipologia tipologieBigliettiAbbonamenti) {
		this.tipologieBigliettiAbbonamenti = tipologieBigliettiAbbonamenti;
	}


	public Zona getZone() {
		return zone;
	}


	public void setZone(Zona zone) {
		this.zone = zone;
	}
	
	/**
	 * With a Zona of tariffa "A" and descrizione "Urbana" the result is "A - Urbana"; with no Zona
	 * the fixed fallback text is returned.
	 */
	@Override
	public String toString() {
		String result = null;
		
		if(this.zone!=null) {
			result = zone.getTariffa() + " - " + zone.getDescrizione();
		} 
		
		if(result==null) {
			result = "BigliettoAcquistato senza descrizione";
		}
		
		return result;
	}
	

	@Override
	public void writeToParcel(Parcel pc, int arg1) {
		// Null numbers are written as -1 so fixed-width primitive writes can be used; the Parcel
		// constructor undoes this.
		pc.writeLong(this.id != null ? this.id : -1);
		pc.writeLong(this.dataInizioValidita != null ? this.dataInizioValidita : -1);
		pc.writeLong(this.dataFineValidita != null ? this.dataFineValidita : -1);
		pc.writeInt(this.durata != null ? this.durata : -1);
		pc.writeDouble(this.costo != null ? this.costo : -1);
		// The nested objects write themselves through their own writeToParcel, passing the same
		// flags.
		pc.writeParcelable(this.tipologieBigliettiAbbonamenti, arg1);
		pc.writeParcelable(this.zone, arg1);
	}

	/**
	 * Android finds this static field by name; it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Tariffa createFromParcel(Parcel in) {
			return new Tariffa(in);
		}

		public Tariffa[] newArray(int size) {
			return new Tariffa[size];
		}
	};
}
