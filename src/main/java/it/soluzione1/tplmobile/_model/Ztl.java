/*
 * Models a limited-traffic zone read from a JSON object, including its municipality, status,
 * schedule and coordinates. The constructor maps the status text to ZtlStatusEnum and builds a
 * nested Comune. It then computes the distance from the user location held in Globals. compareTo
 * sorts zones nearest first and by name on ties, and the map marker is created once from
 * denominazione and the coordinates, then cached.
 */
package it.soluzione1.tplmobile._model;

import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Ztl implements GeoObject<Ztl> {
    private int id;
    private String codice;
    private ZtlStatusEnum stato;
    private String indirizzo;
    private Comune comune;
    private String orario;
    private String note;
    private String denominazione;
    private double lat;
    private double lon;

    private transient MarkerOptions markerOptions;
    /**
     * Starts at 0 and keeps that value until computeDistanceToMe finds a user location or
     * setDistanzaMetri sets it directly.
     */
    private transient int distanzaMetri;


    public Ztl() { }

    public Ztl(JSONObject jo) throws JSONException {
        // A null object leaves every field at its default and skips the distance computation.
        if (jo != null) {
            setId(Utils.getField(jo, "id", -1));
            setCodice(Utils.getField(jo, "codice", ""));
            // detectStatus gives ATTIVO only when the text matches the active header label
            // ignoring case; any other string gives DISATTIVO.
            setStato(ZtlStatusEnum.detectStatus(Utils.getField(jo, "stato", "")));
            setIndirizzo(Utils.getField(jo, "indirizzo", ""));
            // Comune is constructed unconditionally, with Utils.JSON_OBJECT_NULL as the fallback
            // given to getField, so getComune is non-null after this constructor.
            setComune(new Comune(Utils.getField(jo, "comune", Utils.JSON_OBJECT_NULL)));
            setOrario(Utils.getField(jo, "orario", ""));
            setNote(Utils.getField(jo, "note", ""));
            setDenominazione(Utils.getField(jo, "denominazione", ""));
            // The coordinates come from the keys latitudine and longitudine, and they must be set
            // before computeDistanceToMe runs below.
            setLat(Utils.getField(jo, "latitudine", 0.0));
            setLon(Utils.getField(jo, "longitudine", 0.0));

            computeDistanceToMe();
        }
    }


    @Override
    public int compareTo(Ztl another) {
        // Nearest first, so 120 m sorts before 300 m. Equal distances fall back to a
        // case-insensitive compare of denominazione, so two zones both at 0 m sort by name.
        return distanzaMetri == another.distanzaMetri ?
                denominazione.compareToIgnoreCase(another.denominazione) :
                (distanzaMetri < another.distanzaMetri ? -1 : 1);
    }


    @Override
    public void computeDistanceToMe() {
        if (Globals.getInstance().userLocation != null) {
            // The app name only labels the Location's provider; the float distance in metres is
            // rounded to an int.
            Location markerLocation = new Location(Globals.getInstance().appContext.getString(R.string.app_name));
            markerLocation.setLatitude(lat);
            markerLocation.setLongitude(lon);
            distanzaMetri = Math.round(Globals.getInstance().userLocation.distanceTo(markerLocation));
        }
    }


    public Comune getComune() {
        return comune;
    }


    public void setComune(Comune comune) {
        this.comune = comune;
    }


    public String getCodice() {
        return codice;
    }


    public void setCodice(String codice) {
        this.codice = codice;
    }


    public LatLng getCoords() {
        return new LatLng(lat, lon);
    }


    public String getDenominazione() {
        return denominazione;
    }


    public void setDenominazione(String denominazione) {
        this.denominazione = denominazione;
    }


    public int getDistanzaMetri() {
        return distanzaMetri;
    }


    public void setDistanzaMetri(int distanzaMetri) {
        this.distanzaMetri = distanzaMetri;
    }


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


    public double getLat() {
        return lat;
    }

    public Ztl setLat(double lat) {
        this.lat = lat;
        return this;
    }


    public double getLon() {
        return lon;
    }


    public Ztl setLon(double lon) {
        this.lon = lon;
        return this;
    }


    public MarkerOptions getMarkerOptions() {
        // Created once, so later changes to denominazione or the coordinates do not reach the
        // cached options; unlike the bike station marker, it carries no snippet.
        if (markerOptions == null) {
            markerOptions = new MarkerOptions()
                    .title(denominazione)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_ztl))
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


    public ZtlStatusEnum getStato() {
        return stato;
    }


    public void setStato(ZtlStatusEnum stato) {
        this.stato = stato;
    }

}
