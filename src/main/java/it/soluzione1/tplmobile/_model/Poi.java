/*
 * Holds one point of interest: id, name and coordinates read from JSON, with defaults for missing
 * fields. Being Parcelable, it can travel in an Intent or Bundle.
 */
package it.soluzione1.tplmobile._model;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONObject;

/**
 * A point of interest of a CategoriaPoi, returned to the journey planner as a Parcelable.
 */
public class Poi implements Parcelable {
    public long id;
    public String nome;
    public double lat;
    public double lng;

    public Poi(JSONObject poi) {
        // Missing fields give 0, "" and 0.0 coordinates.
        this.id = Utils.getField(poi, "id", 0L);
        this.nome = Utils.getField(poi, "nome", "");
        this.lat = Utils.getField(poi, "lat", 0.0);
        this.lng = Utils.getField(poi, "lng", 0.0);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them (long, string, double,
     * double). Changing one order without the other corrupts the values.
     */
    protected Poi(Parcel in) {
        id = in.readLong();
        nome = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(nome);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Shown by any list or view that renders items with toString.
        return nome;
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        public Poi createFromParcel(Parcel in) {
            return new Poi(in);
        }

        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };
}
