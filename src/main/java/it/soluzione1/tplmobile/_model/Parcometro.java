/*
 * Models a parking meter read from the server's JSON, together with its paid-parking time window
 * and its distance from the user. The JSON constructor fills the fields and gives defaults to the
 * payment window, while computeDistanceToMe sets distanzaMetri from the shared user location in
 * Globals. compareTo then sorts meters by that distance. isToPay and canIPay both turn a timestamp
 * into an HHmm integer with the shared sdf and compare it against the window strings.
 * writeToParcel and the Parcel constructor must read and write the same fields in the same order,
 * or every later field is misread.
 */
package it.soluzione1.tplmobile._model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Parcometro implements Parcelable, Comparable<Parcometro>{

    private String codice;
    private String denominazione;
    /**
     * Stays -1 until computeDistanceToMe runs, and compareTo reads it directly, so meters that
     * were never measured sort ahead of measured ones.
     */
    public int distanzaMetri = -1;
    private long id;
    private String indirizzo;
    private Double latitudine;
    private Double longitudine;
    /**
     * transient only affects Java serialization; the value is still written to and read from the
     * Parcel.
     */
    private transient String markerId;
    private Integer sostaMassima;
    private Integer sostaMinima;
    private Double tariffaOraria;

    private String inizioOraPagamentoAttivo;
    private String fineOraPagamentoAttivo;
    private boolean pagamentoFestivi;

    /**
     * Lower bound for canIPay, in the same HHmm form as the window fields, so "0000" parses to 0.
     */
    private static String oraDaCuiPossoPagare = "0000";    // si parte dalle 00:00
    /**
     * Shared by isToPay and canIPay; a time of 14:05 formats as "1405", which Integer.parseInt
     * turns into 1405 for a plain numeric comparison.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HHmm");  // per il confronto dell'ora con gli orari di pagamento

    public Parcometro(){

    }

    /**
     * Field order here must match writeToParcel exactly, since a Parcel is read positionally.
     */
    protected Parcometro(Parcel in) {
        codice = in.readString();
        denominazione = in.readString();
        distanzaMetri = in.readInt();
        id = in.readLong();
        indirizzo = in.readString();
        // readValue restores a null Double, so a missing coordinate survives the round trip.
        latitudine = (Double) in.readValue(Double.class.getClassLoader());
        longitudine = (Double) in.readValue(Double.class.getClassLoader());
        sostaMassima = (Integer) in.readValue(Integer.class.getClassLoader());
        sostaMinima = (Integer) in.readValue(Integer.class.getClassLoader());
        // Read with readDouble because writeToParcel writes tariffaOraria unboxed; the JSON
        // constructor guarantees it is set.
        tariffaOraria = in.readDouble();
        markerId = in.readString();
        inizioOraPagamentoAttivo = in.readString();
        fineOraPagamentoAttivo = in.readString();
        pagamentoFestivi = in.readByte() != 0;
    }

    public static final Creator<Parcometro> CREATOR = new Creator<Parcometro>() {
        @Override
        public Parcometro createFromParcel(Parcel in) {
            return new Parcometro(in);
        }

        @Override
        public Parcometro[] newArray(int size) {
            return new Parcometro[size];
        }
    };

    /**
     * Fields missing from the JSON keep their default (null or 0). tariffaOraria is the only field
     * whose absence makes construction fail.
     */
    public Parcometro(JSONObject json) throws JSONException {

        if(Utils.existFieldInJson(json, "codice")) {
            this.codice = json.getString("codice");
        }
        if(Utils.existFieldInJson(json, "denominazione")) {
            this.denominazione = json.getString("denominazione");
        }

        // The defaults 0000–2359 cover the whole day, so a meter without explicit hours counts as
        // paid at every minute.
        this.inizioOraPagamentoAttivo = Utils.getField(json, "inizioOraPagamentoAttivo", "0000");
        this.fineOraPagamentoAttivo = Utils.getField(json, "fineOraPagamentoAttivo", "2359");
        this.pagamentoFestivi = Utils.getField(json, "pagamentoFestivi", false);

        if(Utils.existFieldInJson(json, "id")) {
            this.id = json.getLong("id");
        }
        if(Utils.existFieldInJson(json, "indirizzo")){
            this.indirizzo = json.getString("indirizzo");
        }
        if(Utils.existFieldInJson(json, "latitudine")){
            this.latitudine = json.getDouble("latitudine");
        }
        if(Utils.existFieldInJson(json, "longitudine")) {
            this.longitudine = json.getDouble("longitudine");
        }
        if(Utils.existFieldInJson(json, "sostaMassima")) {
            this.sostaMassima = json.getInt("sostaMassima");
        }
        if(Utils.existFieldInJson(json, "sostaMinima")){
            this.sostaMinima = json.getInt("sostaMinima");
        }
        if(Utils.existFieldInJson(json, "tariffaOraria")){
            this.tariffaOraria = json.getDouble("tariffaOraria");
        }
        else{ //la tariffa oraria è obbligatoria
            // Callers can rely on any Parcometro built from JSON having a non-null tariff, which
            // toString and writeToParcel need.
            throw new JSONException("Mandatory field: Tariffa oraria");
        }
    }

    // ordinamento per distanzaMetri, a parità per denominazione
    @Override
    public int compareTo(Parcometro another) {
        // If the distances are equal, the names are compared case-insensitively, so denominazione
        // must not be null in that case. Otherwise the nearer meter comes first: 120 vs 300 gives
        // -1.
        return (this.distanzaMetri == another.distanzaMetri)? this.denominazione.compareToIgnoreCase(another.denominazione) :  (this.distanzaMetri < another.distanzaMetri ? -1 : 1);
    }

    /**
     * latitudine and longitudine are auto-unboxed into the Location, so both must be set before
     * this is called. The distance comes from the user location, rounded to whole meters.
     */
    public void computeDistanceToMe(){
        if(Globals.getInstance().userLocation != null) {
            // calcola la distanza dal parcometro
            Location marker = new Location(Globals.getInstance().appContext.getString(R.string.app_name));
            marker.setLatitude(latitudine);
            marker.setLongitude(longitudine);
            // Math.round on a float returns an int, e.g. 152.6 m becomes 153.
            distanzaMetri = Math.round(Globals.getInstance().userLocation.distanceTo(marker));
        }
        else {
            // With no user location every meter gets 0, so compareTo falls back to sorting by name
            // alone.
            distanzaMetri = 0;
        }
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getDenominazione() {
        return denominazione;
    }

    public void setDenominazione(String denominazione) {
        this.denominazione = denominazione;
    }

    /**
     * The primitive id is boxed on return, and setId unboxes it, so passing null throws.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getInizioOraPagamentoAttivo(){
        return this.inizioOraPagamentoAttivo;
    }

    public String getFineOraPagamentoAttivo(){
        return this.fineOraPagamentoAttivo;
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

    public String getMarkerId() {
        return markerId;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    public Integer getSostaMassima() {
        return sostaMassima;
    }

    public void setSostaMassima(Integer sostaMassima) {
        this.sostaMassima = sostaMassima;
    }

    public Integer getSostaMinima() {
        return sostaMinima;
    }

    public void setSostaMinima(Integer sostaMinima) {
        this.sostaMinima = sostaMinima;
    }

    public Double getTariffaOraria() {
        return tariffaOraria;
    }

    public void setTariffaOraria(Double tariffaOraria) {
        this.tariffaOraria = tariffaOraria;
    }

    @Override
    public String toString(){
        String result = null;

        // Builds a label such as name, tariff per hour, and on a second line the parking limits
        // when at least one of them is known.
        result = denominazione + " ("+ Utils.formatCurrency(tariffaOraria) +"/h)";

        if(sostaMinima != null || sostaMassima != null){
            result += "\n";

            if(sostaMinima != null && sostaMassima != null){
                result += "Sosta min. "+ sostaMinima +" - max. "+ sostaMassima;
            }
            else{
                // Only one limit is set here, so only that one is shown, e.g. "Sosta max. 120".
                result += sostaMassima != null ? "Sosta max. "+ sostaMassima : "Sosta min. "+ sostaMinima;
            }
        }

        if(result == null){
            result = "Parcometro non disponbile";
        }

        return (result);
    }

    /**
     * Returns whether payment is required at expectedTimestamp. On holidays it is required only if
     * pagamentoFestivi is set; otherwise the time must fall inside the window, both ends
     * inclusive.
     */
    public boolean isToPay(boolean isFestivo, long expectedTimestamp){

        // Equivalent to !isFestivo || pagamentoFestivi.
        boolean inQuestoGiornoDevoPagare = !(isFestivo) || (isFestivo && pagamentoFestivi);

        // controlli la fascia oraria prevista per il versamento effettivo
        if(inQuestoGiornoDevoPagare){

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(expectedTimestamp);

            // With a window of 0800–2000, 19:30 gives 1930 and returns true, while 20:01 gives
            // 2001 and returns false. Times are formatted in the device's default time zone.
            inQuestoGiornoDevoPagare = Integer.parseInt(inizioOraPagamentoAttivo) <= Integer.parseInt(sdf.format(c.getTime())) && Integer.parseInt(sdf.format(c.getTime())) <= Integer.parseInt(fineOraPagamentoAttivo);
        }

        return inQuestoGiornoDevoPagare;
    }

    /**
     * True when the time is at or after oraDaCuiPossoPagare and strictly before the paid window
     * starts. With inizio 0800, 07:59 (759) returns true and 08:00 (800) returns false. This
     * method ignores holidays and the window's end.
     */
    public boolean canIPay(long expectedTimestamp){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(expectedTimestamp);

        // l'ora indicata deve essere tra l'ora da cui si può pagare e l'inizio della fascia di pagamento
        return (Integer.parseInt(sdf.format(c.getTime())) >= Integer.parseInt(oraDaCuiPossoPagare)) && (Integer.parseInt(sdf.format(c.getTime())) < Integer.parseInt(inizioOraPagamentoAttivo));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them. writeDouble unboxes
     * tariffaOraria, so a null tariff set through the setter would throw here.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(codice);
        parcel.writeString(denominazione);
        parcel.writeInt(distanzaMetri);
        parcel.writeLong(id);
        parcel.writeString(indirizzo);
        parcel.writeValue(latitudine);
        parcel.writeValue(longitudine);
        parcel.writeValue(sostaMassima);
        parcel.writeValue(sostaMinima);
        parcel.writeDouble(tariffaOraria);
        parcel.writeString(markerId);
        parcel.writeString(inizioOraPagamentoAttivo);
        parcel.writeString(fineOraPagamentoAttivo);
        // The boolean is stored as a byte, and the constructor reads any non-zero value as true.
        parcel.writeByte((byte) (pagamentoFestivi ? 1 : 0));
    }
}
