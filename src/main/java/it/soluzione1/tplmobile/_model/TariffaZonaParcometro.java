/*
 * Carries a zone's parking-meter tariff: the paid time window, whether holidays are charged, the
 * minimum and maximum stay, and the hourly rate. It is built either from a JSON object or from a
 * Parcel through CREATOR. writeToParcel emits the same six fields in the same order that the
 * Parcel constructor reads them.
 */
package it.soluzione1.tplmobile._model;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONObject;

@SuppressWarnings("JavadocBlankLines")
public class TariffaZonaParcometro implements Parcelable {

    /**
     * Android calls this to rebuild single instances and arrays when the object crosses a Parcel,
     * for example as an Intent extra.
     */
    public static final Creator<TariffaZonaParcometro> CREATOR = new Creator<TariffaZonaParcometro>() {
        @Override
        public TariffaZonaParcometro createFromParcel(Parcel in) {
            return new TariffaZonaParcometro(in);
        }

        @Override
        public TariffaZonaParcometro[] newArray(int size) {
            return new TariffaZonaParcometro[size];
        }
    };

    private String fineOraPagamentoAttivo;
    private String inizioOraPagamentoAttivo;
    private boolean pagamentoFestivi;
    private int sostaMassima;
    private int sostaMinima;
    private double tariffaOraria;


    public TariffaZonaParcometro() { }


    /**
     * Absent fields take the defaults passed here: null times, no holiday payment, -1 for both
     * stay limits and 0.0 for the rate. The -1 keeps an absent stay limit apart from a stay of
     * zero.
     */
    public TariffaZonaParcometro(JSONObject jo) {
        fineOraPagamentoAttivo = Utils.getField(jo, "fineOraPagamentoAttivo", (String) null);
        inizioOraPagamentoAttivo = Utils.getField(jo, "inizioOraPagamentoAttivo", (String) null);
        pagamentoFestivi = Utils.getField(jo, "pagamentoFestivi", false);
        sostaMassima = Utils.getField(jo, "sostaMassima", -1);
        sostaMinima = Utils.getField(jo, "sostaMinima", -1);
        tariffaOraria =  Utils.getField(jo, "tariffaOraria", 0.0);
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value into the wrong field.
     */
    protected TariffaZonaParcometro(Parcel in) {
        fineOraPagamentoAttivo = in.readString();
        inizioOraPagamentoAttivo = in.readString();
        pagamentoFestivi = in.readByte() != 0;
        sostaMassima = in.readInt();
        sostaMinima = in.readInt();
        tariffaOraria = in.readDouble();
    }


    public String getFineOraPagamentoAttivo() {
        return fineOraPagamentoAttivo;
    }


    public void setFineOraPagamentoAttivo(String fineOraPagamentoAttivo) {
        this.fineOraPagamentoAttivo = fineOraPagamentoAttivo;
    }


    public String getInizioOraPagamentoAttivo() {
        return inizioOraPagamentoAttivo;
    }


    public void setInizioOraPagamentoAttivo(String inizioOraPagamentoAttivo) {
        this.inizioOraPagamentoAttivo = inizioOraPagamentoAttivo;
    }


    public boolean isPagamentoFestivi() {
        return pagamentoFestivi;
    }


    public void setPagamentoFestivi(boolean pagamentoFestivi) {
        this.pagamentoFestivi = pagamentoFestivi;
    }


    public int getSostaMassima() {
        return sostaMassima;
    }


    public void setSostaMassima(int sostaMassima) {
        this.sostaMassima = sostaMassima;
    }


    public int getSostaMinima() {
        return sostaMinima;
    }


    public void setSostaMinima(int sostaMinima) {
        this.sostaMinima = sostaMinima;
    }


    public double getTariffaOraria() {
        return tariffaOraria;
    }


    public void setTariffaOraria(double tariffaOraria) {
        this.tariffaOraria = tariffaOraria;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(fineOraPagamentoAttivo);
        parcel.writeString(inizioOraPagamentoAttivo);
        // The boolean travels as a byte, 1 or 0, and the Parcel constructor turns it back with !=
        // 0.
        parcel.writeByte((byte) (pagamentoFestivi ? 1 : 0));
        parcel.writeInt(sostaMassima);
        parcel.writeInt(sostaMinima);
        parcel.writeDouble(tariffaOraria);
    }
}
