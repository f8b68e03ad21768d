/*
 * Holds a user's personal and billing profile, with every value kept as a String, including the
 * yes/no flags. It is filled either field by field from the server's JSON, where each key is
 * optional, or from a Parcel. writeToParcel replaces nulls with "" (and with "false" for the two
 * flags), so a profile rebuilt from a Parcel never has null fields even where the JSON left them
 * unset. The Parcel constructor reads in the same order writeToParcel writes, which differs from
 * the JSON constructor's order.
 */
package it.soluzione1.tplmobile._model;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Profilo implements Parcelable {

    /**
     * All fields stay null unless the JSON supplies them or a Parcel restores them.
     */
    private String idSourceApplication;
    private String idUserSourceApplication;
    private String codeCustomerDataInvoiceType;
    private String businessName;
    private String name;
    private String surname;
    private String address;
    private String country;
    private String zipCode;
    private String city;
    private String province;
    private String vatNumber;
    private String fiscalCode;
    private String ipaCode;
    private String phone;
    private String email;
    private String sdiCode;
    private String pec;
    private String flgForeign;
    private String birthDate;
    private String birthCity;
    private String birthProvince;
    private String birthCountry;
    private String sex;
    private String idProfile;
    private String flgFromScratch;
    private String flgVatSplitPayment; // se soggetto a split payment

    /**
     * Leaves every field null; no setters exist, so such a profile stays empty.
     */
    public Profilo(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each key is copied only when Utils.existFieldInJson reports it present, so missing keys
     * leave the field null instead of throwing. JSONException can still come from getString.
     */
    public Profilo(JSONObject json) throws JSONException {

        // recupero dati anagrafici dell'utente

        if(Utils.existFieldInJson(json, "id")){
            // The JSON key "id" is stored as idProfile, which getIdProfile returns.
            this.idProfile = json.getString("id");
        }

        // altri dati
        if(Utils.existFieldInJson(json, "idSourceApplication")){
            this.idSourceApplication = json.getString("idSourceApplication");
        }

        if(Utils.existFieldInJson(json, "idUserSourceApplication")){
            this.idUserSourceApplication = json.getString("idUserSourceApplication");
        }

        if(Utils.existFieldInJson(json, "codeCustomerDataInvoiceType")){
            this.codeCustomerDataInvoiceType = json.getString("codeCustomerDataInvoiceType");
        }

        if(Utils.existFieldInJson(json, "businessName")){
            this.businessName = json.getString("businessName");
        }

        // name and surname are read separately from businessName; a profile may have either or
        // both.
        if(Utils.existFieldInJson(json, "name")){
            this.name = json.getString("name");
        }

        if(Utils.existFieldInJson(json, "surname")){
            this.surname = json.getString("surname");
        }

        if(Utils.existFieldInJson(json, "address")){
            this.address = json.getString("address");
        }

        if(Utils.existFieldInJson(json, "country")){
            this.country = json.getString("country");
        }

        if(Utils.existFieldInJson(json, "zipCode")){
            this.zipCode = json.getString("zipCode");
        }

        if(Utils.existFieldInJson(json, "city")){
            this.city = json.getString("city");
        }

        if(Utils.existFieldInJson(json, "province")){
            this.province = json.getString("province");
        }

        // vatNumber, fiscalCode and ipaCode are stored as plain text with no format check.
        if(Utils.existFieldInJson(json, "vatNumber")){
            this.vatNumber = json.getString("vatNumber");
        }

        if(Utils.existFieldInJson(json, "fiscalCode")){
            this.fiscalCode = json.getString("fiscalCode");
        }

        if(Utils.existFieldInJson(json, "ipaCode")){
            this.ipaCode = json.getString("ipaCode");
        }

        if(Utils.existFieldInJson(json, "phone")){
            this.phone = json.getString("phone");
        }

        if(Utils.existFieldInJson(json, "email")){
            this.email = json.getString("email");
        }

        // sdiCode and pec are stored just as they arrive from the server.
        if(Utils.existFieldInJson(json, "sdiCode")){
            this.sdiCode = json.getString("sdiCode");
        }

        if(Utils.existFieldInJson(json, "pec")){
            this.pec = json.getString("pec");
        }

        if(Utils.existFieldInJson(json, "flgForeign")){
            this.flgForeign = json.getString("flgForeign");
        }

        // Birth data are kept as text; birthDate is not parsed into a date.
        if(Utils.existFieldInJson(json, "birthDate")){
            this.birthDate = json.getString("birthDate");
        }

        if(Utils.existFieldInJson(json, "birthCity")){
            this.birthCity = json.getString("birthCity");
        }

        if(Utils.existFieldInJson(json, "birthProvince")){
            this.birthProvince = json.getString("birthProvince");
        }

        if(Utils.existFieldInJson(json, "birthCountry")){
            this.birthCountry = json.getString("birthCountry");
        }

        if(Utils.existFieldInJson(json, "sex")){
            this.sex = json.getString("sex");
        }

        // The flags are stored as strings, not booleans, and callers must compare the text
        // themselves.
        if(Utils.existFieldInJson(json, "flgFromScratch")){
            this.flgFromScratch = json.getString("flgFromScratch");
        }

        // The split-payment flag stays null when absent here, but it becomes "false" after a
        // Parcel round trip.
        if(Utils.existFieldInJson(json, "flgVatSplitPayment")){
            this.flgVatSplitPayment = json.getString("flgVatSplitPayment");
        }
    }


    public String getIdProfile() {
        return idProfile;
    }

    public String getCodeCustomerDataInvoiceType() {
        return codeCustomerDataInvoiceType;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthCity() {
        return birthCity;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public String getBirthProvince() {
        return birthProvince;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFiscalCode() {
        return fiscalCode;
    }

    public String getFlgForeign() {
        return flgForeign;
    }

    public String getIdSourceApplication() {
        return idSourceApplication;
    }

    public String getIdUserSourceApplication() {
        return idUserSourceApplication;
    }

    public String getIpaCode() {
        return ipaCode;
    }

    public String getPec() {
        return pec;
    }

    public String getPhone() {
        return phone;
    }

    public String getSdiCode() {
        return sdiCode;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getFlgFromScratch() {
        return flgFromScratch;
    }

    public String getFlgVatSplitPayment() {
        return flgVatSplitPayment;
    }

    /**
     * Reads 27 strings in the exact order writeToParcel writes them; idProfile comes 25th here,
     * although the JSON constructor reads it first.
     */
    public Profilo(Parcel in){

        this.idSourceApplication = in.readString();
        this.idUserSourceApplication = in.readString();
        this.codeCustomerDataInvoiceType = in.readString();
        this.businessName = in.readString();
        this.name = in.readString();
        this.surname = in.readString();
        this.address = in.readString();
        this.country = in.readString();
        this.zipCode = in.readString();
        this.city = in.readString();
        this.province = in.readString();
        this.vatNumber = in.readString();
        this.fiscalCode = in.readString();
        this.ipaCode = in.readString();
        this.phone = in.readString();
        this.email = in.readString();
        this.sdiCode = in.readString();
        this.pec = in.readString();
        this.flgForeign = in.readString();
        this.birthDate = in.readString();
        this.birthCity = in.readString();
        this.birthProvince = in.readString();
        this.birthCountry = in.readString();
        this.sex = in.readString();
        this.idProfile = in.readString();
        this.flgFromScratch = in.readString();
        this.flgVatSplitPayment = in.readString();
    }

    /**
     * Declared with the raw Creator type, so createFromParcel and newArray still return Profilo
     * values but generic callers see unchecked types.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Profilo createFromParcel(Parcel in) {
            return new Profilo(in);
        }

        @Override
        public Profilo[] newArray(int size) {
            return new Profilo[size];
        }
    };

    /**
     * Every null is written as "", so after unparceling a missing value cannot be told apart from
     * an empty one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idSourceApplication != null? this.idSourceApplication : "");
        dest.writeString(this.idUserSourceApplication != null? this.idUserSourceApplication : "");
        dest.writeString(this.codeCustomerDataInvoiceType != null? this.codeCustomerDataInvoiceType : "");
        dest.writeString(this.businessName != null? this.businessName : "");
        dest.writeString(this.name != null? this.name : "");
        dest.writeString(this.surname != null? this.surname : "");
        dest.writeString(this.address != null? this.address : "");
        dest.writeString(this.country != null? this.country : "");
        dest.writeString(this.zipCode != null? this.zipCode : "");
        dest.writeString(this.city != null? this.city : "");
        dest.writeString(this.province != null? this.province : "");
        dest.writeString(this.vatNumber != null? this.vatNumber : "");
        dest.writeString(this.fiscalCode != null? this.fiscalCode : "");
        dest.writeString(this.ipaCode != null? this.ipaCode : "");
        dest.writeString(this.phone != null? this.phone : "");
        dest.writeString(this.email != null? this.email : "");
        dest.writeString(this.sdiCode != null? this.sdiCode : "");
        dest.writeString(this.pec != null? this.pec : "");
        dest.writeString(this.flgForeign != null? this.flgForeign : "");
        dest.writeString(this.birthDate != null? this.birthDate : "");
        dest.writeString(this.birthCity != null? this.birthCity : "");
        dest.writeString(this.birthProvince != null? this.birthProvince : "");
        dest.writeString(this.birthCountry != null? this.birthCountry : "");
        dest.writeString(this.sex != null? this.sex : "");
        dest.writeString(this.idProfile != null? this.idProfile : "");
        // Both flags default to "false" instead of "", so a profile restored from a Parcel always
        // carries an explicit flag value.
        dest.writeString(this.flgFromScratch != null? this.flgFromScratch : "false");
        dest.writeString(this.flgVatSplitPayment != null? this.flgVatSplitPayment : "false");
    }
}
