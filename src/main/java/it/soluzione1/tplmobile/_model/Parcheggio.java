/*
 * Models one parking facility that is built from a server JSON object, passed between Android
 * components as a Parcelable and drawn as a Google Maps marker. The JSON constructor fills each
 * field through Utils.getField with a fallback value, turns the type key into a ParkTypeEnum and
 * then computes the distance from the user position held in Globals. compareTo sorts by that
 * distance, so distanzaMetri must be set or computed before a list is sorted. The parcel
 * constructor and writeToParcel share one fixed field order. The map marker is built lazily,
 * cached, and never parceled.
 */
package it.soluzione1.tplmobile._model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "StringConcatenationMissingWhitespace"})
public class Parcheggio implements Parcelable, GeoObject<Parcheggio> {

    // Rebuilds instances from a parcel through the protected Parcel constructor, so the object
    // round-trips with its writeToParcel output.
    public static final Creator<Parcheggio> CREATOR = new Creator<Parcheggio>() {
        @Override
        public Parcheggio createFromParcel(Parcel in) {
            return new Parcheggio(in);
        }

        @Override
        public Parcheggio[] newArray(int size) {
            return new Parcheggio[size];
        }
    };
    private int id;

    private String codice;

    private int capienza;

    private int capienzaInvalidi;

    private Comune comune;

    private String comuneNome;

    private String sostaMax;

    private String tariffaOraria;

    // Declared as Object, but the only setter stores a String.
    private Object tariffaAbbonamenti;

    private String stato;

    private String gestore;

    private String orario;

    private String note;

    private String denominazione;

    private String telefono;

    private String fax;

    // Holds the resolved enum, not the raw server key; getMarkerOptions and getTipologiaAsString
    // read its icon and string resources.
    private ParkTypeEnum tipologia;

    private String indirizzo;

    private TariffaZonaParcometro tariffaZonaParcometro;

    // Stays at -1 when the JSON lacks it and no user location is known, so -1 means unknown
    // distance.
    private int distanzaMetri;

    // Stays at -1 when the JSON has no value.
    private int postiLiberi;

    // Stays at -1L when the JSON has no value.
    private long ultimoAggiornamento;

    private double lat;

    private double lon;

    // Transient, so it is not serialized; it is rebuilt on first use after unparceling.
    private transient MarkerOptions markerOptions;

    public Parcheggio() {
    }

    public Parcheggio(JSONObject jo) throws JSONException {
        // A null object leaves every field at its Java default: null strings, zero numbers and no
        // type.
        if (jo != null) {
            setId(Utils.getField(jo, "id", -1));
            setCodice(Utils.getField(jo, "codice", ""));
            // Missing keys become "", which matches no type key and so falls back to GRATUITO in
            // detectParkType.
            setTipologia(Utils.getField(jo, "tipologia", ""));
            setIndirizzo(Utils.getField(jo, "indirizzo", ""));
            // A Comune is always built, with Utils.JSON_OBJECT_NULL as the fallback when the key
            // is absent, so comune is never null after this constructor.
            setComune(new Comune(Utils.getField(jo, "comune", Utils.JSON_OBJECT_NULL)));
            setComuneNome(Utils.getField(jo, "nomeComune", ""));
            setCapienza(Utils.getField(jo, "capienzaMax", 0));
            setCapienzaInvalidi(Utils.getField(jo, "capienzaInvalidiMax", 0));
            setSostaMax(Utils.getField(jo, "sostaMax", ""));
            setTariffaOraria(Utils.getField(jo, "tariffaOraria", ""));
            setTariffaAbbonamenti(Utils.getField(jo, "tariffaAbbonamenti", ""));
            setStato(Utils.getField(jo, "stato", ""));
            setGestore(Utils.getField(jo, "gestore", ""));
            setOrario(Utils.getField(jo, "orario", ""));
            setNote(Utils.getField(jo, "note", ""));
            setDenominazione(Utils.getField(jo, "denominazione", ""));
            setTelefono(Utils.getField(jo, "telefono", ""));
            setFax(Utils.getField(jo, "fax", ""));
            setDistanzaMetri(Utils.getField(jo, "distanzaMetri", -1));
            setPostiLiberi(Utils.getField(jo, "postiLiberi", -1));
            setUltimoAggiornamento(Utils.getField(jo, "ultimoAggiornamento", -1L));
            setLat(Utils.getField(jo, "latitudine", 0.0));
            setLon(Utils.getField(jo, "longitudine", 0.0));
            // The JSON key is plural while the field is singular; when the key is absent the field
            // stays null.
            JSONObject tariffaZonaParcometro = Utils.getField(jo, "tariffaZonaParcometri", (JSONObject) null);
            if (tariffaZonaParcometro != null) {
                setTariffaZonaParcometro(new TariffaZonaParcometro(tariffaZonaParcometro));
            }
            // Runs after lat and lon are set, so any server distance read above is replaced
            // whenever a user location is available.
            computeDistanceToMe();
        }
    }

    // Read order must match writeToParcel field by field. Only the fields written there are
    // restored; comune, tariffaAbbonamenti and markerOptions are not in the parcel.
    protected Parcheggio(Parcel in) {
        capienza = in.readInt();
        capienzaInvalidi = in.readInt();
        codice = in.readString();
        comuneNome = in.readString();
        denominazione = in.readString();
        distanzaMetri = in.readInt();
        fax = in.readString();
        gestore = in.readString();
        id = in.readInt();
        indirizzo = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        note = in.readString();
        orario = in.readString();
        postiLiberi = in.readInt();
        sostaMax = in.readString();
        stato = in.readString();
        tariffaOraria = in.readString();
        telefono = in.readString();
        ultimoAggiornamento = in.readLong();
        tariffaZonaParcometro = in.readParcelable(TariffaZonaParcometro.class.getClassLoader());
        String tipologiaName = in.readString();
        // Restores the enum by its constant name, as written by writeToParcel; a name that is not
        // a constant makes valueOf throw IllegalArgumentException.
        tipologia = tipologiaName != null ? ParkTypeEnum.valueOf(tipologiaName) : null;
    }

    // Looks for the first constant whose key equals typeKey ignoring case, e.g. "gratuito" or
    // "GRATUITO" both match a key "Gratuito"; any other key returns GRATUITO.
    public static ParkTypeEnum detectParkType(String typeKey) {
        ParkTypeEnum p = ParkTypeEnum.GRATUITO;
        for (ParkTypeEnum pt : ParkTypeEnum.values()) {
            if (pt.getKey().equalsIgnoreCase(typeKey)) {
                p = pt;
                break;
            }
        }
        return p;
    }

    @Override
    public int compareTo(Parcheggio another) {
        // Orders by ascending distance and breaks ties by name ignoring case, e.g. 120 m sorts
        // before 300 m. It compares with < instead of subtracting, so extreme values cannot
        // overflow the int result.
        return distanzaMetri == another.distanzaMetri ?
                denominazione.compareToIgnoreCase(another.denominazione) :
                distanzaMetri < another.distanzaMetri ? -1 : 1;
    }

    @Override
    public void computeDistanceToMe() {
        // Without a known user location the current distanzaMetri is kept unchanged.
        if (Globals.getInstance().userLocation != null) {
            // The provider string given to Location is only a label; distanceTo reads just the
            // coordinates.
            Location marker = new Location(Globals.getInstance().appContext.getString(R.string.app_name));
            marker.setLatitude(lat);
            marker.setLongitude(lon);
            // distanceTo returns metres as a float, and Math.round turns it into an int, e.g.
            // 1234.6 becomes 1235.
            distanzaMetri = Math.round(Globals.getInstance().userLocation.distanceTo(marker));
        }
    }

    public int getCapienza() {
        return capienza;
    }

    public void setCapienza(int capienza) {
        this.capienza = capienza;
    }

    public int getCapienzaInvalidi() {
        return capienzaInvalidi;
    }

    public void setCapienzaInvalidi(int capienzaInvalidi) {
        this.capienzaInvalidi = capienzaInvalidi;
    }

    public Object getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public Comune getComune() {
        return comune;
    }

    public void setComune(Comune comune) {
        this.comune = comune;
    }

    public String getComuneNome() {
        return comuneNome;
    }

    public void setComuneNome(String comuneNome) {
        this.comuneNome = comuneNome;
    }

    // Builds a new LatLng on each call from the current coordinates.
    @Override
    public LatLng getCoords() {
        return new LatLng(lat, lon);
    }

    public String getDenominazione() {
        return denominazione;
    }

    public void setDenominazione(String denominazione) {
        this.denominazione = denominazione;
    }

    @Override
    public int getDistanzaMetri() {
        return distanzaMetri;
    }

    public void setDistanzaMetri(int distanzaMetri) {
        this.distanzaMetri = distanzaMetri;
    }

    public Object getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public Object getGestore() {
        return gestore;
    }

    public void setGestore(String gestore) {
        this.gestore = gestore;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public Parcheggio setLat(double lat) {
        this.lat = lat;
        return this;
    }

    @Override
    public double getLon() {
        return lon;
    }

    @Override
    public Parcheggio setLon(double lon) {
        this.lon = lon;
        return this;
    }

    @Override
    public MarkerOptions getMarkerOptions() {
        // Built once per instance, so later changes to name, type or coordinates do not reach the
        // cached options.
        if (markerOptions == null) {
            markerOptions = new MarkerOptions()
                    .title(denominazione)
                    .icon(BitmapDescriptorFactory.fromResource(tipologia.getTypeIcon()))
                    .position(getCoords());
        }

        return markerOptions;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOrario() {
        return orario;
    }

    public void setOrario(String orario) {
        this.orario = orario;
    }

    public int getPostiLiberi() {
        return postiLiberi;
    }

    public void setPostiLiberi(int postiLiberi) {
        this.postiLiberi = postiLiberi;
    }

    public String getSostaMax() {
        return sostaMax;
    }

    public void setSostaMax(String sostaMax) {
        this.sostaMax = sostaMax;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public Object getTariffaAbbonamenti() {
        return tariffaAbbonamenti;
    }

    public void setTariffaAbbonamenti(String tariffaAbbonamenti) {
        this.tariffaAbbonamenti = tariffaAbbonamenti;
    }

    public String getTariffaOraria() {
        return tariffaOraria;
    }

    public void setTariffaOraria(String tariffaOraria) {
        this.tariffaOraria = tariffaOraria;
    }

    public TariffaZonaParcometro getTariffaZonaParcometro() {
        return tariffaZonaParcometro;
    }

    public void setTariffaZonaParcometro(TariffaZonaParcometro tariffaZonaParcometro) {
        this.tariffaZonaParcometro = tariffaZonaParcometro;
    }

    public Object getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public ParkTypeEnum getTipologia() {
        return tipologia;
    }

    // Maps the server key through detectParkType; the ParkTypeEnum overload below stores the value
    // unchanged.
    public void setTipologia(String tipologia) {
        this.tipologia = detectParkType(tipologia);
    }

    public String getTipologiaAsString() {
        // Turns the type's string resource id into text through the application context in
        // Globals.
        return Globals.getInstance().appContext.getString(tipologia.getTypeString());
    }

    public Object getUltimoAggiornamento() {
        return ultimoAggiornamento;
    }

    public void setUltimoAggiornamento(long ultimoAggiornamento) {
        this.ultimoAggiornamento = ultimoAggiornamento;
    }

    public void setTipologia(ParkTypeEnum tipologia) {
        this.tipologia = tipologia;
    }

    @Override
    public String toString() {
        // Each non-null part is added on a new line built from the new_line resource; a null name
        // still shows up at the start as the word null.
        return "" + denominazione +
                (indirizzo != null ? Globals.getInstance().appContext.getString(R.string.new_line) + indirizzo : "") +
                (comuneNome != null ? Globals.getInstance().appContext.getString(R.string.new_line) + comuneNome : "") +
                (comune != null ? Globals.getInstance().appContext.getString(R.string.new_line) + comune.toString() : "");
    }

    public boolean isActive() {
        // Compares the state with "ATTIVO" ignoring case.
        return stato.equalsIgnoreCase("ATTIVO");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(capienza);
        parcel.writeInt(capienzaInvalidi);
        parcel.writeString(codice);
        parcel.writeString(comuneNome);
        parcel.writeString(denominazione);
        parcel.writeInt(distanzaMetri);
        parcel.writeString(fax);
        parcel.writeString(gestore);
        parcel.writeInt(id);
        parcel.writeString(indirizzo);
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeString(note);
        parcel.writeString(orario);
        parcel.writeInt(postiLiberi);
        parcel.writeString(sostaMax);
        parcel.writeString(stato);
        parcel.writeString(tariffaOraria);
        parcel.writeString(telefono);
        parcel.writeLong(ultimoAggiornamento);
        parcel.writeParcelable(tariffaZonaParcometro, i);
        // The type goes out by constant name, or null when unset, so the reader can restore it
        // with valueOf.
        parcel.writeString(tipologia != null ? tipologia.name() : null);
    }
}
