/*
 * Represents a municipality with name, postal code and id, all kept as strings. It can be built
 * from JSON, moved through a Parcel and sorted by name. The Parcel constructor reads the three
 * strings in the order writeToParcel writes them.
 */
package it.soluzione1.tplmobile._model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Comuni implements  Parcelable, Comparable<Comuni>{

    /**
     * Android looks up this static CREATOR to rebuild instances; createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public final static Creator<Comuni> CREATOR = new Creator<Comuni>() {
        public Comuni createFromParcel(Parcel in) {
            return new Comuni(in);
        }

        public Comuni[] newArray(int size) {
            return (new Comuni[size]);
        }
    };
    private String nomeComune;
    private String cap;
    private String id;



    /**
     * Leaves all three fields null, so compareTo on such an object throws until setNomeComune is
     * called.
     */
    public Comuni() {
    }

    /**
     * A field is set only when its key exists, so absent keys leave it null. The JSON key "nome"
     * feeds nomeComune.
     */
    public Comuni(JSONObject json) throws JSONException {

        if (Utils.existFieldInJson(json, "nome"))
            this.nomeComune = json.getString("nome");

        if (Utils.existFieldInJson(json, "cap"))
            this.cap = json.getString("cap");

        if (Utils.existFieldInJson(json, "id"))
            this.id = json.getString("id");


    }
    public String getNomeComune() {
        return nomeComune;
    }

    public void setNomeComune(String nomeComune) {
        this.nomeComune = nomeComune;
    }

    public String getCap() {
        return cap;
    }

    public void setCap(String nomeCap) {
        this.cap = nomeCap;
    }

    public String getId() {
        return id;
    }

    public void setId(String idComune) {
        this.id = idComune;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.nomeComune);
        parcel.writeString(this.cap);
        parcel.writeString(this.id);


    }

    protected Comuni(Parcel in) {

        this.nomeComune = in.readString();
        this.cap = in.readString();
        this.id = in.readString();

    }

    /**
     * Orders by name ignoring case. It throws NullPointerException
     * when this object's name is null.
     */
    @Override
    public int compareTo(@NonNull Comuni othercomune) {
        return this.nomeComune.compareToIgnoreCase(othercomune.nomeComune);
    }
}
