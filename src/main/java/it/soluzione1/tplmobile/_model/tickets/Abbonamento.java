/*
 * Holds one Abbonamento's data in public fields, with getters and setters, and builds it either
 * from a JSONObject or from an Android Parcel. The JSON constructor fills only the keys it finds,
 * and writeToParcel and the Parcel constructor must move the same fields in the same order so the
 * object survives transfer between components. getQrCodeImage renders the codifica string as a QR
 * code bitmap. It shares the Abbonamento_Class base, and its primoElementoDellaCategoria flag,
 * with Abbonamento_Testata.
 */
package it.soluzione1.tplmobile._model.tickets;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import it.soluzione1.tplmobile._model.enums.SubscriptionStatus;
import it.soluzione1.tplmobile._utils.QRCodeEncoder;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Abbonamento extends Abbonamento_Class implements Parcelable {
	
	/**
	 * Read from the "id" key and written first to the Parcel; toString shows only this value.
	 */
	public long id;
	
	public String codiceTessera;
	
	public String daStazione;
	public String aStazione;
	public String tipoAbbonamento;
	public String zone;
	public double importo;
	public int validita;
	
	public String tsy1;
	public String tsy2;
	public String tsy3;
	
	public String tsy4;
	public String tsy5;
	
	public String annoMeseInizioValidita;
	public long dataRinnovo;
	
	public String codifica;
	
	
	/**
	 * Filled from JSON and carried through the Parcel, but no other method here reads it.
	 */
	public long idRelazione;
	public String zoneAttraversate;
	

	/**
	 * Stored as a long, like dataRinnovo, and stays 0 when the JSON has no "dataScadenza" key.
	 */
	public long dataScadenza;
	
	/**
	 * Neither constructor sets this and writeToParcel does not write it, so it is only ever set
	 * from outside and is null after a Parcel round trip.
	 */
	public SubscriptionStatus status;
	
	public boolean sincronizzato;
	
	/**
	 * Never read from JSON, so it stays false unless set directly or restored from a Parcel.
	 */
	public boolean daRinnovare = false;
	
	/**
	 * Leaves every field at its Java default: 0 for numbers, null for strings and status, false
	 * for the booleans.
	 */
	public Abbonamento() {
		
	}
	
	/**
	 * Each key is checked with Utils.existFieldInJson before the typed getter runs, so a missing
	 * key leaves the field at its default. A present key whose value cannot be converted, for
	 * example "importo":"abc", makes the org.json getter throw JSONException out of this
	 * constructor.
	 */
	public Abbonamento(JSONObject jsonObject) throws JSONException {
		super();
		
		if(Utils.existFieldInJson(jsonObject, "id"))
			this.id = jsonObject.getLong("id");
		
		if(Utils.existFieldInJson(jsonObject, "sincronizzato"))
			this.sincronizzato = jsonObject.getBoolean("sincronizzato");
		
		if(Utils.existFieldInJson(jsonObject, "idRelazione"))
			this.idRelazione = jsonObject.getLong("idRelazione");
		if(Utils.existFieldInJson(jsonObject, "zoneAttraversate"))
			this.zoneAttraversate = jsonObject.getString("zoneAttraversate");
		if(Utils.existFieldInJson(jsonObject, "dataScadenza"))
			this.dataScadenza = jsonObject.getLong("dataScadenza");
		
		
		if(Utils.existFieldInJson(jsonObject, "codiceTessera"))
			this.codiceTessera = jsonObject.getString("codiceTessera");
		
		if(Utils.existFieldInJson(jsonObject, "daStazione"))
			this.daStazione = jsonObject.getString("daStazione");
		if(Utils.existFieldInJson(jsonObject, "aStazione"))
			this.aStazione = jsonObject.getString("aStazione");
		if(Utils.existFieldInJson(jsonObject, "tipoAbbonamento"))
			this.tipoAbbonamento = jsonObject.getString("tipoAbbonamento");
		if(Utils.existFieldInJson(jsonObject, "zone"))
			this.zone = jsonObject.getString("zone");
		if(Utils.existFieldInJson(jsonObject, "importo"))
			this.importo = jsonObject.getDouble("importo");
		if(Utils.existFieldInJson(jsonObject, "validita"))
			this.validita = jsonObject.getInt("validita");
		
		if(Utils.existFieldInJson(jsonObject, "tsy1"))
			this.tsy1 = jsonObject.getString("tsy1");
		if(Utils.existFieldInJson(jsonObject, "tsy2"))
			this.tsy2 = jsonObject.getString("tsy2");
		if(Utils.existFieldInJson(jsonObject, "tsy3"))
			this.tsy3 = jsonObject.getString("tsy3");
		if(Utils.existFieldInJson(jsonObject, "tsy4"))
			this.tsy4 = jsonObject.getString("tsy4");
		if(Utils.existFieldInJson(jsonObject, "tsy5"))
			this.tsy5 = jsonObject.getString("tsy5");
		
		if(Utils.existFieldInJson(jsonObject, "annoMeseInizioValidita"))
			this.annoMeseInizioValidita = jsonObject.getString("annoMeseInizioValidita");
		if(Utils.existFieldInJson(jsonObject, "dataRinnovo"))
			this.dataRinnovo = jsonObject.getLong("dataRinnovo");
		
		if(Utils.existFieldInJson(jsonObject, "codifica"))
			this.codifica = jsonObject.getString("codifica");
	}

	public long getId() {
		return id;
	}
	
	/**
	 * The encoder gets the codifica text with the "TEXT_TYPE" format, the QR_CODE format name and
	 * the requested side length in pixels. A WriterException is printed and swallowed, so callers
	 * get null rather than an exception and must check the result.
	 */
	public Bitmap getQrCodeImage(int dimension) {
		String qrData = this.codifica;
    	String qrCodeData = qrData;
        String qrCodeImageFormat = "TEXT_TYPE";

	    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrCodeData, null, qrCodeImageFormat, BarcodeFormat.QR_CODE.toString(), dimension);
	    Bitmap bitmap = null;
	    try {
	        bitmap = qrCodeEncoder.encodeAsBitmap();
	    } catch (WriterException e) {
	        e.printStackTrace();
	    }
	    
	    return bitmap;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pc, int arg1) {
		// The write order here is a contract with the Parcel constructor: id, 15 value fields,
		// idRelazione, zoneAttraversate, dataScadenza, then the two flags. Strings go through
		// writeString, so null strings survive the round trip. primoElementoDellaCategoria and
		// status are not written and come back as defaults.
		pc.writeLong(this.id);
		
		pc.writeString(this.codiceTessera);
		pc.writeString(this.daStazione);
		pc.writeString(this.aStazione);
		pc.writeString(this.tipoAbbonamento);
		pc.writeString(this.zone);
		pc.writeDouble(this.importo);
		pc.writeInt(this.validita);
		pc.writeString(this.tsy1);
		pc.writeString(this.tsy2);
		pc.writeString(this.tsy3);
		pc.writeString(this.tsy4);
		pc.writeString(this.tsy5);
		pc.writeString(this.annoMeseInizioValidita);
		
		pc.writeLong(this.dataRinnovo);
		
		pc.writeString(this.codifica);
		
		pc.writeLong(this.idRelazione);
		pc.writeString(this.zoneAttraversate);
		
		pc.writeLong(this.dataScadenza);
		
		pc.writeByte((byte) (sincronizzato ? 1 : 0));     //if myBoolean == true, byte == 1
		pc.writeByte((byte) (daRinnovare ? 1 : 0));     //if myBoolean == true, byte == 1
	}

	/**
	 * Android looks up this static field by name to rebuild the object; createFromParcel hands the
	 * Parcel to the matching constructor, and newArray allocates a typed array of the given size.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Abbonamento createFromParcel(Parcel in) {
			return new Abbonamento(in);
		}

		public Abbonamento[] newArray(int size) {
			return new Abbonamento[size];
		}
	};
	
	/**
	 * Reads strictly in writeToParcel's order; inserting or moving one read without the matching
	 * write shifts every later field and can misread a string as a number. The booleans are
	 * restored from single bytes, where any non-zero byte means true.
	 */
	public Abbonamento(Parcel in) {
		this.id = in.readLong();
		
		this.codiceTessera = in.readString();
		this.daStazione = in.readString();
		this.aStazione = in.readString();
		this.tipoAbbonamento = in.readString();
		this.zone = in.readString();
		this.importo = in.readDouble();
		this.validita = in.readInt();
		this.tsy1 = in.readString();
		this.tsy2 = in.readString();
		this.tsy3 = in.readString();
		this.tsy4 = in.readString();
		this.tsy5 = in.readString();
		this.annoMeseInizioValidita = in.readString();
		
		this.dataRinnovo = in.readLong();
		
		this.codifica = in.readString();
		
		this.idRelazione = in.readLong();
		this.zoneAttraversate = in.readString();

		this.dataScadenza = in.readLong();
		this.sincronizzato = in.readByte() != 0;     //myBoolean == true if byte != 0
		this.daRinnovare = in.readByte() != 0;     //myBoolean == true if byte != 0
	}

	@Override
	public String toString() {
		// Only the id appears, so an object with id 42 prints as "Abbonamento:42" whatever its
		// other fields hold.
		return "Abbonamento:" + this.id;
	}

	// Getter e Setter
	//================

	public String getCodiceTessera() {
		return codiceTessera;
	}

	public void setCodiceTessera(String codiceTessera) {
		this.codiceTessera = codiceTessera;
	}

	public String getDaStazione() {
		return daStazione;
	}

	public void setDaStazione(String daStazione) {
		this.daStazione = daStazione;
	}

	public String getaStazione() {
		return aStazione;
	}

	public void setaStazione(String aStazione) {
		this.aStazione = aStazione;
	}

	public String getTipoAbbonamento() {
		return tipoAbbonamento;
	}

	public void setTipoAbbonamento(String tipoAbbonamento) {
		this.tipoAbbonamento = tipoAbbonamento;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public double getImporto() {
		return importo;
	}

	public void setImporto(double importo) {
		this.importo = importo;
	}

	public int getValidita() {
		return validita;
	}

	public void setValidita(int validita) {
		this.validita = validita;
	}

	public String getTsy1() {
		return tsy1;
	}

	public void setTsy1(String tsy1) {
		this.tsy1 = tsy1;
	}

	public String getTsy2() {
		return tsy2;
	}

	public void setTsy2(String tsy2) {
		this.tsy2 = tsy2;
	}

	public String getTsy3() {
		return tsy3;
	}

	public void setTsy3(String tsy3) {
		this.tsy3 = tsy3;
	}

	public String getTsy4() {
		return tsy4;
	}

	public void setTsy4(String tsy4) {
		this.tsy4 = tsy4;
	}

	public String getTsy5() {
		return tsy5;
	}

	public void setTsy5(String tsy5) {
		this.tsy5 = tsy5;
	}

	public String getAnnoMeseInizioValidita() {
		return annoMeseInizioValidita;
	}

	public void setAnnoMeseInizioValidita(String annoMeseInizioValidita) {
		this.annoMeseInizioValidita = annoMeseInizioValidita;
	}

	public long getDataRinnovo() {
		return dataRinnovo;
	}

	public void setDataRinnovo(long dataRinnovo) {
		this.dataRinnovo = dataRinnovo;
	}

	public long getDataScadenza() {
		return dataScadenza;
	}

	public void setDataScadenza(long dataScadenza) {
		this.dataScadenza = dataScadenza;
	}

	public String getCodifica() {
		return codifica;
	}

	public void setCodifica(String codifica) {
		this.codifica = codifica;
	}

	public boolean isSincronizzato() {
		return sincronizzato;
	}

	public void setSincronizzato(boolean sincronizzato) {
		this.sincronizzato = sincronizzato;
	}

	public long getIdRelazione() {
		return idRelazione;
	}

	public void setIdRelazione(long idRelazione) {
		this.idRelazione = idRelazione;
	}

	public String getZoneAttraversate() {
		return zoneAttraversate;
	}

	public void setZoneAttraversate(String zoneAttraversate) {
		this.zoneAttraversate = zoneAttraversate;
	}

	public void setId(long id) {
		this.id = id;
	}
}
