/*
 * Models one purchased ticket. The JSON constructor fills fields from a server object. The Parcel
 * constructor and writeToParcel carry the same nineteen fields between Android components.
 * getQrCodeImage renders the codifica string as a QR bitmap. Fields missing from the JSON stay
 * null, and the date getters hide that by returning an empty string. Parcel reading and writing
 * depend on one fixed field order, so a new field must be added at the same position in both. As a
 * BigliettoAcquistato_Class it can sit in a list typed by that base next to
 * BigliettoAcquistato_Testata headings.
 */
package it.soluzione1.tplmobile._model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import it.soluzione1.tplmobile._utils.QRCodeEncoder;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BigliettoAcquistato extends BigliettoAcquistato_Class implements ElementoAcquistato, Parcelable {

    private String codiceProgressivo;
    /**
     * Boxed, so a cost absent from the JSON stays null until the object is parcelled.
     */
    private Double costoBiglietto;
    private String dataOraConvalida;
    /**
     * Filled from the JSON key "dataPagamento", not from a key of its own name.
     */
    private String dataOraInizioTransazione;
    private String dataOraScadenza;
    private String descrizioneStatoBiglietto;
    private String descrizioneTariffa;
    private String esitoTransazione;
    /**
     * Boxed, so it is null when the JSON lacks the key; -1 is the fallback handed to
     * Utils.getField when the key exists.
     */
    private Integer idStatoBiglietto;
    private Integer idTariffa;
    private String paymentCode;
    private String codiceTransazioneVoucher;
    private String esitoTransazioneVoucher;
    /**
     * Text that getQrCodeImage encodes into the QR bitmap.
     */
    private String codifica;
    /**
     * Public and without getter or setter, unlike the other fields, so other code reads and writes
     * it directly.
     */
    public String tariffa;
    private String dataOraConvalidaRit;
    private String dataOraScadenzaRit;
    private String capogruppo;
    /**
     * Kept as a String like capogruppo, with an empty string as its JSON fallback.
     */
    private String numPersone;

    /**
     * Leaves every field null; the setters fill it in afterwards.
     */
    public BigliettoAcquistato() {
        super();
    }

    /**
     * Each field is assigned only when its key exists in jo, so absent keys leave it null.
     * Utils.getField gets a typed fallback: "" for text, 0.0 for the cost, -1 for the ids and null
     * for dataOraConvalida.
     */
    public BigliettoAcquistato(JSONObject jo) throws JSONException {
        super();

        if (Utils.existFieldInJson(jo, "codiceProgressivo"))
            codiceProgressivo = Utils.getField(jo, "codiceProgressivo", "");

        if (Utils.existFieldInJson(jo, "costoBiglietto"))
            costoBiglietto = Utils.getField(jo, "costoBiglietto", 0.0);

        // The fallback here is null rather than "", but getDataOraConvalida still returns "" for
        // it.
        if (Utils.existFieldInJson(jo, "dataOraConvalida"))
            dataOraConvalida = Utils.getField(jo, "dataOraConvalida", (String) null);

        if (Utils.existFieldInJson(jo, "dataPagamento"))
            dataOraInizioTransazione = Utils.getField(jo, "dataPagamento", "");

        if (Utils.existFieldInJson(jo, "dataOraScadenza"))
            dataOraScadenza = Utils.getField(jo, "dataOraScadenza", "");

        if (Utils.existFieldInJson(jo, "descrizioneStatoBiglietto"))
            descrizioneStatoBiglietto = Utils.getField(jo, "descrizioneStatoBiglietto", "");

        if (Utils.existFieldInJson(jo, "descrizioneTariffa"))
            descrizioneTariffa = Utils.getField(jo, "descrizioneTariffa", "");

        if (Utils.existFieldInJson(jo, "esitoTransazione"))
            esitoTransazione = Utils.getField(jo, "esitoTransazione", "");

        if (Utils.existFieldInJson(jo, "idStatoBiglietto"))
            idStatoBiglietto = Utils.getField(jo, "idStatoBiglietto", -1);

        if (Utils.existFieldInJson(jo, "idTariffa"))
            idTariffa = Utils.getField(jo, "idTariffa", -1);

        if (Utils.existFieldInJson(jo, "paymentCode"))
            paymentCode = Utils.getField(jo, "paymentCode", "");

        if (Utils.existFieldInJson(jo, "codiceTransazioneVoucher"))
            codiceTransazioneVoucher = Utils.getField(jo, "codiceTransazioneVoucher", "");

        if (Utils.existFieldInJson(jo, "esitoTransazioneVoucher"))
            esitoTransazioneVoucher = Utils.getField(jo, "esitoTransazioneVoucher", "");

        if (Utils.existFieldInJson(jo, "codifica"))
            codifica = Utils.getField(jo, "codifica", "");

        if (Utils.existFieldInJson(jo, "tariffa"))
            tariffa = Utils.getField(jo, "tariffa", "");


        if (Utils.existFieldInJson(jo, "dataOraScadenzaRit"))
            dataOraScadenzaRit = Utils.getField(jo, "dataOraScadenzaRit", "");

        if (Utils.existFieldInJson(jo, "dataOraConvalidaRit"))
            dataOraConvalidaRit = Utils.getField(jo, "dataOraConvalidaRit", "");


        //Campi per acquistare più biglietti contemporaneamente
        if (Utils.existFieldInJson(jo, "numPersone"))
            numPersone = Utils.getField(jo, "numPersone", "");

        if (Utils.existFieldInJson(jo, "capogruppo"))
            capogruppo = Utils.getField(jo, "capogruppo", "");

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a mismatch would shift
     * every later value. Cost and ids always come back non-null, so a null cost or id returns as
     * 0.0 or -1. The implicit super() leaves primoElementoDellaCategoria false, because that flag
     * is not parcelled.
     */
    public BigliettoAcquistato(Parcel in) {
        codiceProgressivo = in.readString();
        costoBiglietto = in.readDouble();
        dataOraConvalida = in.readString();
        dataOraInizioTransazione = in.readString();
        dataOraScadenza = in.readString();
        descrizioneStatoBiglietto = in.readString();
        descrizioneTariffa = in.readString();
        esitoTransazione = in.readString();
        idStatoBiglietto = in.readInt();
        idTariffa = in.readInt();
        paymentCode = in.readString();
        codiceTransazioneVoucher = in.readString();
        esitoTransazioneVoucher = in.readString();
        codifica = in.readString();
        tariffa = in.readString();
        dataOraConvalidaRit= in.readString();
        dataOraScadenzaRit= in.readString();
        capogruppo= in.readString();
        numPersone= in.readString();

    }

    /**
     * No file descriptors or other special objects are written, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCodiceProgressivo() {
        return codiceProgressivo;
    }

    public void setCodiceProgressivo(String codiceProgressivo) {
        this.codiceProgressivo = codiceProgressivo;
    }

    public Double getCostoBiglietto() {
        return costoBiglietto;
    }

    public void setCostoBiglietto(Double costoBiglietto) {
        this.costoBiglietto = costoBiglietto;
    }

    /**
     * Turns null into "" so callers can display or compare it without a null check; the plain
     * getters such as getDescrizioneStatoBiglietto can still return null.
     */
    public String getDataOraConvalida() {
        return dataOraConvalida != null ? dataOraConvalida : "";
    }

    public void setDataOraConvalida(String dataOraConvalida) {
        this.dataOraConvalida = dataOraConvalida;
    }

    public String getDataOraInizioTransazione() {
        return dataOraInizioTransazione != null ? dataOraInizioTransazione : "";
    }

    public void setDataOraInizioTransazione(String dataOraInizioTransazione) {
        this.dataOraInizioTransazione = dataOraInizioTransazione;
    }

    public String getDataOraScadenza() {
        return dataOraScadenza != null ? dataOraScadenza : "";
    }

    public void setDataOraScadenza(String dataOraScadenza) {
        this.dataOraScadenza = dataOraScadenza;
    }

    public String getDescrizioneStatoBiglietto() {
        return descrizioneStatoBiglietto;
    }

    public void setDescrizioneStatoBiglietto(String descrizioneStatoBiglietto) {
        this.descrizioneStatoBiglietto = descrizioneStatoBiglietto;
    }

    public String getDescrizioneTariffa() {
        return descrizioneTariffa;
    }

    public void setDescrizioneTariffa(String descrizioneTariffa) {
        this.descrizioneTariffa = descrizioneTariffa;
    }

    public String getEsitoTransazione() {
        return esitoTransazione;
    }

    public void setEsitoTransazione(String esitoTransazione) {
        this.esitoTransazione = esitoTransazione;
    }

    public Integer getIdStatoBiglietto() {
        return idStatoBiglietto;
    }

    public void setIdStatoBiglietto(Integer idStatoBiglietto) {
        this.idStatoBiglietto = idStatoBiglietto;
    }

    public Integer getIdTariffa() {
        return idTariffa;
    }

    public void setIdTariffa(Integer idTariffa) {
        this.idTariffa = idTariffa;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getEsitoTransazioneVoucher() {
        return esitoTransazioneVoucher;
    }

    public String getCodiceTransazioneVoucher() {
        return codiceTransazioneVoucher;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public String getCodifica() {
        return codifica;
    }

    public void setCodifica(String codifica) {
        this.codifica = codifica;
    }

    public String getDataOraConvalidaRit() {
        return dataOraConvalidaRit != null ? dataOraConvalidaRit : "";
    }

    public void setDataOraConvalidaRit(String dataOraConvalidaRit) {
        this.dataOraConvalidaRit = dataOraConvalidaRit;
    }

    public String getDataOraScadenzaRit()
    {
        return dataOraScadenzaRit != null ? dataOraScadenzaRit : "";
    }

    public void setDataOraScadenzaRit(String dataOraScadenzaRit) { this.dataOraScadenzaRit = dataOraScadenzaRit; }

    public String getNumPersone() { return numPersone; }

    public void setNumPersone(String numPersone) { this.numPersone = numPersone; }

    public String getCapogruppo() { return capogruppo; }

    public void setCapogruppo(String capogruppo) { this.capogruppo = capogruppo; }

    @Override
    public Bitmap getQrCodeImage() {
        return getQrCodeImage(512);
    }

    @Override
    public Bitmap getQrCodeImage(int qrCodeDimension) {
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(codifica, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimension);

        Bitmap bitmap = null;
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(codiceProgressivo);
        // writeDouble and writeInt unbox their wrappers, so a null costoBiglietto, idStatoBiglietto
        // or idTariffa is written as the fallback the JSON constructor uses.
        dest.writeDouble(costoBiglietto != null ? costoBiglietto : 0.0);
        dest.writeString(dataOraConvalida);
        dest.writeString(dataOraInizioTransazione);
        dest.writeString(dataOraScadenza);
        dest.writeString(descrizioneStatoBiglietto);
        dest.writeString(descrizioneTariffa);
        dest.writeString(esitoTransazione);
        dest.writeInt(idStatoBiglietto != null ? idStatoBiglietto : -1);
        dest.writeInt(idTariffa != null ? idTariffa : -1);
        dest.writeString(paymentCode);
        dest.writeString(codiceTransazioneVoucher);
        dest.writeString(esitoTransazioneVoucher);
        dest.writeString(codifica);
        dest.writeString(tariffa);
        dest.writeString(dataOraConvalidaRit);
        dest.writeString(dataOraScadenzaRit);
        dest.writeString(capogruppo);
        dest.writeString(numPersone);
    }

    /**
     * Android looks up this static field named CREATOR to rebuild tickets from a Parcel;
     * createFromParcel hands off to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public BigliettoAcquistato createFromParcel(Parcel in) {
            return new BigliettoAcquistato(in);
        }

        @Override
        public BigliettoAcquistato[] newArray(int size) {
            return new BigliettoAcquistato[size];
        }
    };
}
