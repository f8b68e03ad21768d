/*
 * Holds one purchased parking session: cost, start and end time, duration, plate, parking name and
 * coordinates. It is read from JSON, passed as a Parcelable and sorted with the latest end time
 * first. It shares the base ParcheggioAcquistato_Class with ParcheggioAcquistato_Testata, so a
 * collection typed by that base can hold both session rows and title rows.
 */
package it.soluzione1.tplmobile._model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ParcheggioAcquistato extends ParcheggioAcquistato_Class implements Comparable<ParcheggioAcquistato>, ElementoAcquistato, Parcelable {
    /**
     * Declared with the raw Parcelable.Creator type; it builds instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Creator<ParcheggioAcquistato>() {
        @Override
        public ParcheggioAcquistato createFromParcel(Parcel in) {
            return new ParcheggioAcquistato(in);
        }

        @Override
        public ParcheggioAcquistato[] newArray(int size) {
            return new ParcheggioAcquistato[size];
        }
    };
    /**
     * Not read from JSON nor parceled, so it is false after either constructor until the caller
     * sets it.
     */
    public boolean primoElementoDellaCategoria = false;
    private Double costo;
    private String dataOraFine;
    private String dataOraInizio;
    private Integer distanzaMetri;
    private Integer durataSosta;
    private String nomeParcheggio;
    private String targa;
    private Double latitudine;
    private Double longitudine;

    public ParcheggioAcquistato() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; the int and double reads are
     * autoboxed into the wrapper fields.
     */
    public ParcheggioAcquistato(Parcel in) {
        costo = in.readDouble();
        dataOraFine = in.readString();
        dataOraInizio = in.readString();
        distanzaMetri = in.readInt();
        durataSosta = in.readInt();
        nomeParcheggio = in.readString();
        targa = in.readString();
        latitudine = in.readDouble();
        longitudine = in.readDouble();
    }

    /**
     * Each missing key takes the fallback shown: zero cost and duration, -1 distance, empty name
     * and plate, zero coordinates, and an all-zero string for both times.
     */
    public ParcheggioAcquistato(JSONObject jo) throws JSONException {
        costo = Utils.getField(jo, "costo", 0.0);
        dataOraFine = Utils.getField(jo, "dataOraFine", "00000000000000");
        dataOraInizio = Utils.getField(jo, "dataOraInizio", "00000000000000");
        distanzaMetri = Utils.getField(jo, "distanzaMetri", -1);
        durataSosta = Utils.getField(jo, "durataSosta", 0);
        nomeParcheggio = Utils.getField(jo, "nomeParcheggio", "");
        targa = Utils.getField(jo, "targa", "");
        latitudine = Utils.getField(jo, "latitudine", 0.0);
        longitudine = Utils.getField(jo, "longitudine", 0.0);
    }

    @Override
    public int compareTo(ParcheggioAcquistato pa) {
        // Compares the end times as plain strings and negates the result, so a later end sorts
        // first. For example, "2…" sorts before "1…". The order is chronological only when every
        // value uses one fixed-width, most-significant-first format.
        return -dataOraFine.compareTo(pa.dataOraFine);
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

    public String getDataOraFine() {
        return dataOraFine;
    }

    public void setDataOraFine(String dataOraFine) {
        this.dataOraFine = dataOraFine;
    }

    public String getDataOraInizio() {
        return dataOraInizio;
    }

    public void setDataOraInizio(String dataOraInizio) {
        this.dataOraInizio = dataOraInizio;
    }

    public Integer getDistanzaMetri() {
        return distanzaMetri;
    }

    public void setDistanzaMetri(Integer distanzaMetri) {
        this.distanzaMetri = distanzaMetri;
    }

    public Integer getDurataSosta() {
        return durataSosta;
    }

    public void setDurataSosta(Integer durataSosta) {
        this.durataSosta = durataSosta;
    }

    public Double getLatitudine() {
        return latitudine;
    }

    public void setLatitudine(Double latitudine) {
        this.latitudine = latitudine;
    }

    public Double getLongitudine() {
        return longitudine;
    }

    public void setLongitudine(Double longitudine) {
        this.longitudine = longitudine;
    }

    public String getNomeParcheggio() {
        return nomeParcheggio;
    }

    public void setNomeParcheggio(String nomeParcheggio) {
        this.nomeParcheggio = nomeParcheggio;
    }

    @Override
    public Bitmap getQrCodeImage() {
        // Uses a default size of 512 and calls the sized overload, so it throws just as that one
        // does.
        return getQrCodeImage(512);
    }

    @Override
    public Bitmap getQrCodeImage(int qrCodeDimension) {
        // This type produces no QR image; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public String getTarga() {
        return targa;
    }

    public void setTarga(String targa) {
        this.targa = targa;
    }

    @Override
    public String toString() {
        // Builds localized text from the application context in Globals: the parking name in
        // quotes on the first line, then the start and end times.
        return Globals.getInstance().appContext.getString(R.string.lbl_parking_at) + " \"" + nomeParcheggio + "\"\n" +
                Globals.getInstance().appContext.getString(R.string.lbl_parking_starting) + ": " + dataOraInizio + " " +
                Globals.getInstance().appContext.getString(R.string.lbl_parking_ending) + " " + dataOraFine;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(costo);
        dest.writeString(dataOraFine);
        dest.writeString(dataOraInizio);
        dest.writeInt(distanzaMetri);
        dest.writeInt(durataSosta);
        dest.writeString(nomeParcheggio);
        dest.writeString(targa);
        dest.writeDouble(latitudine);
        dest.writeDouble(longitudine);
    }
}
