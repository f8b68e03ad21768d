/*
 * Models a bike-sharing station parsed from one semicolon-separated record. It derives bike counts
 * from a per-slot status string and measures the distance from the user's last known location. The
 * constructor fills the fields through the setters, and setStatus resets and recomputes all four
 * counters, so the counts always follow the current status. computeDistanceToMe reads the shared
 * Globals location, and compareTo then orders stations nearest first. The map marker is built on
 * first request from the name and coordinates, then cached.
 */
package it.soluzione1.tplmobile._model;

import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

@SuppressWarnings("JavadocBlankLines")
public class StazioneBike implements GeoObject<StazioneBike> {

    private int codiceStazione;
    private String indirizzo;
    private double lat;
    private double lon;
    private String nome;
    private String status;


    // Parametri calcolati
    private transient int bikeDisponibili = 0;
    private transient int bikeError = 0;
    private transient int bikePresenti = 0;
    private transient int bikeTotali = 0;


    // Parametri calcolati (solo GPS)
    private transient int distanzaMetri = -1;


    // Metadati
    private transient MarkerOptions markerOptions;



    public StazioneBike() { }


    /**
     * Expects exactly seven fields: code, name, two address parts, latitude, longitude and status.
     * String.split drops trailing empty fields, so a record whose status field is empty yields six
     * fragments and is rejected with IllegalArgumentException.
     */
    public StazioneBike(String data) {
        String[] frags = data.split(";");
        if (frags.length != 7) throw new IllegalArgumentException();

        setCodiceStazione(Utils.parseNumber(frags[0], -1));
        setNome(frags[1]);
        // The two address parts are joined with a space and then trimmed, so "Via Roma" followed
        // by an empty part becomes "Via Roma" with no trailing space.
        setIndirizzo(((frags[2]!=null ? frags[2] : "") + " " + (frags[3]!=null ? frags[3] : "")).trim());
        setLat(Utils.parseNumber(frags[4], 0.0));
        setLon(Utils.parseNumber(frags[5], 0.0));
        // Besides storing the string, setStatus recomputes every bike counter, so the counts are
        // never read from the record directly.
        setStatus(frags[6]);

        // Runs last because it needs lat and lon already set; if Globals has no user location,
        // distanzaMetri stays -1.
        computeDistanceToMe();
    }


    @Override
    public int compareTo(StazioneBike another) {
        // Orders by distance ascending, then by name ignoring case. With no user location, every
        // station keeps -1, so the list sorts by name alone.
        return distanzaMetri == another.distanzaMetri ?
                nome.compareToIgnoreCase(another.nome) :
                (distanzaMetri < another.distanzaMetri ? -1 : 1);
    }


    @Override
    public void computeDistanceToMe() {
        if (Globals.getInstance().userLocation != null) {
            // A Location needs a provider name, and the app name serves only as that label.
            // distanceTo returns metres as a float, which Math.round turns into an int, e.g. 152.6
            // becomes 153.
            Location markerLocation = new Location(Globals.getInstance().appContext.getString(R.string.app_name));
            markerLocation.setLatitude(lat);
            markerLocation.setLongitude(lon);
            distanzaMetri = Math.round(Globals.getInstance().userLocation.distanceTo(markerLocation));
        }
    }


    public int getBikeDisponibili() {
        return bikeDisponibili;
    }


    public void setBikeDisponibili(int bdisp) {
        this.bikeDisponibili = bdisp;
    }


    public int getBikeError() {
        return bikeError;
    }


    public void setBikeError(int berr) {
        this.bikeError = berr;
    }


    public int getBikePresenti() {
        return bikePresenti;
    }


    public void setBikePresenti(int bprese) {
        this.bikePresenti = bprese;
    }


    public int getBikeTotali() {
        return bikeTotali;
    }


    public void setBikeTotali(int btot) {
        this.bikeTotali = btot;
    }


    public int getCodiceStazione() {
        return codiceStazione;
    }


    public void setCodiceStazione(int codiceStazione) {
        this.codiceStazione = codiceStazione;
    }


    public LatLng getCoords() {
        return new LatLng(lat, lon);
    }


    public int getDistanzaMetri() {
        return distanzaMetri;
    }


    @Override
    public int getId() {
        return codiceStazione;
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


    public StazioneBike setLat(double lat) {
        this.lat = lat;
        return this;
    }


    public double getLon() {
        return lon;
    }


    public StazioneBike setLon(double lon) {
        this.lon = lon;
        return this;
    }


    public MarkerOptions getMarkerOptions() {
        // Built once and cached, so later changes to nome, lat or lon do not reach the returned
        // options.
        if (markerOptions == null) {
            markerOptions = new MarkerOptions()
                    .title(nome)
                    .snippet(Globals.getInstance().appContext.getString(R.string.snippet_bike))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_bikesharing))
                    .position(getCoords());
        }
        return markerOptions;
    }


    public String getNome() {
        return nome;
    }


    public void setNome(String nome) {
        this.nome = nome;
    }


    public String getStatus() {
        return status;
    }


    public void setStatus(String status) {
        this.status = status;

        // Ogni carattere diverso da 'x' conta come slot:
        // '0' = disponibile, '4' = presente, '5' = errore
        bikeDisponibili = 0;
        bikeError = 0;
        bikePresenti = 0;
        bikeTotali = 0;
        // For "00x45", the 'x' is skipped and the other four characters raise bikeTotali to 4.
        // That gives 2 available, 1 present and 1 in error. Characters other than 0, 4, 5 and x
        // count only toward the total.
        for (char s : status.toCharArray()) {
            if (s != 'x') {
                bikeTotali++;
                switch (s) {
                    case '0':
                        bikeDisponibili++;
                        break;
                    case '4':
                        bikePresenti++;
                        break;
                    case '5':
                        bikeError++;
                        break;
                }
            }
        }
    }


}
