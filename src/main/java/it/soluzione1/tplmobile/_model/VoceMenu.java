/*
 * Describes a menu entry that can hold child entries in array, forming a tree that moves between
 * Android components as a Parcel. writeToParcel and readFromParcel handle the same eight fields in
 * the same order, and CREATOR calls the Parcel constructor to rebuild each node.
 */
package it.soluzione1.tplmobile._model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VoceMenu implements Parcelable {
    public String titolo="";
    public String titoloLoggedIn="";
    public String icona="";
    public ArrayList<VoceMenu> array = new ArrayList<>();
    public String destinazione="";
    public long x=-1;
    public long y=-1;
    public String bgColor;


    public VoceMenu(){ }


    public VoceMenu(Parcel src){
        readFromParcel(src);
    }


    public void readFromParcel(Parcel src){
        titolo = src.readString();
        titoloLoggedIn = src.readString();
        icona = src.readString();
        // readArrayList needs a class loader that knows VoceMenu, so that the nested entries
        // written by writeList come back as VoceMenu objects, recursively down the tree.
        array = src.readArrayList(VoceMenu.class.getClassLoader());
        destinazione = src.readString();
        x = src.readLong();
        y = src.readLong();
        bgColor = src.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titolo);
        dest.writeString(titoloLoggedIn);
        dest.writeString(icona);
        dest.writeList(array);
        dest.writeString(destinazione);
        dest.writeLong(x);
        dest.writeLong(y);
        dest.writeString(bgColor);
    }


    public static final Parcelable.Creator<VoceMenu> CREATOR =
            new Parcelable.Creator<VoceMenu>() {
                public VoceMenu createFromParcel(Parcel in) {
                    return new VoceMenu(in);
                }

                public VoceMenu[] newArray(int size) {
                    return new VoceMenu[size];
                }
            };
}
