/*
 * Holds one invoice record together with the customer billing data attached to it, all kept as
 * strings. It is filled either from a JSON object, where each key is copied only when the Utils
 * field check passes, or from an Android Parcel through CREATOR when the object is passed between
 * components. writeToParcel and the Parcel constructor handle the same 36 fields in the same
 * order, because a Parcel is read back by position with no keys. Nothing changes state after
 * construction: there are no setters, and the getters only return the stored values.
 */
package it.soluzione1.tplmobile._model;

import android.os.Parcel;
import android.os.Parcelable;

import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Fattura implements Parcelable {

    /**
     * Used by the Parcelable machinery. createFromParcel delegates to the Parcel constructor, so
     * it depends on that constructor's read order. newArray only allocates an array of the
     * requested size whose slots are all null, as Java does for any new object array.
     */
    public static final Creator CREATOR = new Creator() {
        public Fattura createFromParcel(Parcel in) {
            return new Fattura(in);
        }

        public Fattura[] newArray(int size) {
            return new Fattura[size];
        }
    };
    /**
     * Every value is kept as the text received, including date, total and the identifiers, and
     * nothing is parsed or validated here, so callers that need a number or a date must convert it
     * themselves. A field stays null when the JSON lacks its key, but after a Parcel round trip
     * that null comes back as an empty string.
     */
    private String idInvoice;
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
    private String codeInvoiceType;
    private String invoiceTypePrefix;
    private String date;
    private String number;
    private String codePaymentCondition;
    private String codePaymentMode;
    private String paymentTransactionCode;
    private String xmlLink;
    private String idParentInvoiceHeader;
    private String status;
    private String total;

    /**
     * Leaves every field null; only the JSON and Parcel constructors assign values.
     */
    public Fattura() {

    }

    /**
     * Returns 0 because only plain strings are written and the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies each present key into the field of the same name, except "id", which goes into
     * idInvoice. Keys are checked one at a time, so a partial object yields a partly filled
     * Fattura with the rest left null. Each assignment is independent of the others, so the order
     * of the checks has no effect on the result. A JSONException thrown by getString propagates to
     * the caller, and no object is produced.
     */
    public Fattura(JSONObject jo) throws JSONException {
        // The JSON key is "id", not "idInvoice". If either name changes on its own, the check
        // fails and idInvoice stays null with no error raised.
        if (Utils.existFieldInJson(jo, "id")) idInvoice = jo.getString("id");
        if (Utils.existFieldInJson(jo, "idSourceApplication"))
            idSourceApplication = jo.getString("idSourceApplication");
        if (Utils.existFieldInJson(jo, "idUserSourceApplication"))
            idUserSourceApplication = jo.getString("idUserSourceApplication");
        if (Utils.existFieldInJson(jo, "codeCustomerDataInvoiceType"))
            codeCustomerDataInvoiceType = jo.getString("codeCustomerDataInvoiceType");
        if (Utils.existFieldInJson(jo, "codeInvoiceType"))
            codeInvoiceType = jo.getString("codeInvoiceType");
        if (Utils.existFieldInJson(jo, "invoiceTypePrefix"))
            invoiceTypePrefix = jo.getString("invoiceTypePrefix");
        if (Utils.existFieldInJson(jo, "date")) date = jo.getString("date");
        if (Utils.existFieldInJson(jo, "number")) number = jo.getString("number");
        if (Utils.existFieldInJson(jo, "codePaymentCondition"))
            codePaymentCondition = jo.getString("codePaymentCondition");
        if (Utils.existFieldInJson(jo, "codePaymentMode"))
            codePaymentMode = jo.getString("codePaymentMode");
        if (Utils.existFieldInJson(jo, "paymentTransactionCode"))
            paymentTransactionCode = jo.getString("paymentTransactionCode");
        if (Utils.existFieldInJson(jo, "xmlLink")) xmlLink = jo.getString("xmlLink");
        if (Utils.existFieldInJson(jo, "idParentInvoiceHeader"))
            idParentInvoiceHeader = jo.getString("idParentInvoiceHeader");
        if (Utils.existFieldInJson(jo, "status")) status = jo.getString("status");
        if (Utils.existFieldInJson(jo, "total")) total = jo.getString("total");
        if (Utils.existFieldInJson(jo, "businessName"))
            businessName = jo.getString("businessName");
        if (Utils.existFieldInJson(jo, "name")) name = jo.getString("name");
        if (Utils.existFieldInJson(jo, "surname")) surname = jo.getString("surname");
        if (Utils.existFieldInJson(jo, "address")) address = jo.getString("address");
        if (Utils.existFieldInJson(jo, "country")) country = jo.getString("country");
        if (Utils.existFieldInJson(jo, "zipCode")) zipCode = jo.getString("zipCode");
        if (Utils.existFieldInJson(jo, "city")) city = jo.getString("city");
        if (Utils.existFieldInJson(jo, "province")) province = jo.getString("province");
        if (Utils.existFieldInJson(jo, "vatNumber")) vatNumber = jo.getString("vatNumber");
        if (Utils.existFieldInJson(jo, "fiscalCode"))
            fiscalCode = jo.getString("fiscalCode");
        if (Utils.existFieldInJson(jo, "ipaCode")) ipaCode = jo.getString("ipaCode");
        if (Utils.existFieldInJson(jo, "phone")) phone = jo.getString("phone");
        if (Utils.existFieldInJson(jo, "email")) email = jo.getString("email");
        if (Utils.existFieldInJson(jo, "sdiCode")) sdiCode = jo.getString("sdiCode");
        if (Utils.existFieldInJson(jo, "pec")) pec = jo.getString("pec");
        if (Utils.existFieldInJson(jo, "flgForeign")) flgForeign = jo.getString("flgForeign");
        if (Utils.existFieldInJson(jo, "birthDate"))
            birthDate = jo.getString("birthDate");
        if (Utils.existFieldInJson(jo, "birthCity"))
            birthCity = jo.getString("birthCity");
        if (Utils.existFieldInJson(jo, "birthProvince"))
            birthProvince = jo.getString("birthProvince");
        if (Utils.existFieldInJson(jo, "birthCountry"))
            birthCountry = jo.getString("birthCountry");
        if (Utils.existFieldInJson(jo, "sex")) sex = jo.getString("sex");
    }

    public String getIdInvoice() {
        return idInvoice;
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

    public String getCodeInvoiceType() {
        return codeInvoiceType;
    }

    public String getCodePaymentCondition() {
        return codePaymentCondition;
    }

    public String getStatus() {
        return status;
    }

    public String getCodePaymentMode() {
        return codePaymentMode;
    }

    public String getDate() {
        return date;
    }

    public String getIdParentInvoiceHeader() {
        return idParentInvoiceHeader;
    }

    public String getInvoiceTypePrefix() {
        return invoiceTypePrefix;
    }

    public String getNumber() {
        return number;
    }

    public String getPaymentTransactionCode() {
        return paymentTransactionCode;
    }

    public String getTotal() {
        return total;
    }

    public String getXmlLink() {
        return xmlLink;
    }

    /**
     * Reads the strings back strictly in the order writeToParcel wrote them: customer identity and
     * address, then birth data, then the invoice header and payment fields. Adding, removing or
     * swapping a line here without the same change in writeToParcel shifts every later value into
     * the wrong field. For example, dropping the read of status would put the stored status text
     * into total.
     */
    public Fattura(Parcel in) {
        idInvoice = in.readString();
        idSourceApplication = in.readString();
        idUserSourceApplication = in.readString();
        codeCustomerDataInvoiceType = in.readString();
        businessName = in.readString();
        name = in.readString();
        surname = in.readString();
        address = in.readString();
        country = in.readString();
        zipCode = in.readString();
        city = in.readString();
        province = in.readString();
        vatNumber = in.readString();
        fiscalCode = in.readString();
        ipaCode = in.readString();
        phone = in.readString();
        email = in.readString();
        sdiCode = in.readString();
        pec = in.readString();
        flgForeign = in.readString();

        // This birth-data block must sit between flgForeign and codeInvoiceType, in the same
        // position the writer uses.
        birthDate = in.readString();
        birthCity = in.readString();
        birthProvince = in.readString();
        birthCountry = in.readString();
        sex = in.readString();

        // The invoice header block is read last, so total is the final string in the Parcel.
        codeInvoiceType = in.readString();
        invoiceTypePrefix = in.readString();
        date = in.readString();
        number = in.readString();
        codePaymentCondition = in.readString();
        codePaymentMode = in.readString();
        paymentTransactionCode = in.readString();
        xmlLink = in.readString();
        idParentInvoiceHeader = in.readString();
        status = in.readString();
        total = in.readString();
    }

    /**
     * Writes each field in the same fixed order the Parcel constructor reads. Nulls are replaced
     * with "", so a Fattura with no email comes back from the Parcel with getEmail() returning ""
     * rather than null. Code that tests for null after receiving the object this way sees the
     * empty string instead. flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idInvoice != null ? idInvoice : "");
        dest.writeString(idSourceApplication != null ? idSourceApplication : "");
        dest.writeString(idUserSourceApplication != null ? idUserSourceApplication : "");
        dest.writeString(codeCustomerDataInvoiceType != null ? codeCustomerDataInvoiceType : "");
        dest.writeString(businessName != null ? businessName : "");
        dest.writeString(name != null ? name : "");
        dest.writeString(surname != null ? surname : "");
        dest.writeString(address != null ? address : "");
        dest.writeString(country != null ? country : "");
        dest.writeString(zipCode != null ? zipCode : "");
        dest.writeString(city != null ? city : "");
        dest.writeString(province != null ? province : "");
        dest.writeString(vatNumber != null ? vatNumber : "");
        dest.writeString(fiscalCode != null ? fiscalCode : "");
        dest.writeString(ipaCode != null ? ipaCode : "");
        dest.writeString(phone != null ? phone : "");
        dest.writeString(email != null ? email : "");
        dest.writeString(sdiCode != null ? sdiCode : "");
        dest.writeString(pec != null ? pec : "");
        dest.writeString(flgForeign != null ? flgForeign : "");

        // The birth-data block has to keep this position to match the reader.
        dest.writeString(birthDate != null ? birthDate : "");
        dest.writeString(birthCity != null ? birthCity : "");
        dest.writeString(birthProvince != null ? birthProvince : "");
        dest.writeString(birthCountry != null ? birthCountry : "");
        dest.writeString(sex != null ? sex : "");

        // The invoice header block is written last, ending with total, mirroring the reader.
        dest.writeString(codeInvoiceType != null ? codeInvoiceType : "");
        dest.writeString(invoiceTypePrefix != null ? invoiceTypePrefix : "");
        dest.writeString(date != null ? date : "");
        dest.writeString(number != null ? number : "");
        dest.writeString(codePaymentCondition != null ? codePaymentCondition : "");
        dest.writeString(codePaymentMode != null ? codePaymentMode : "");
        dest.writeString(paymentTransactionCode != null ? paymentTransactionCode : "");
        dest.writeString(xmlLink != null ? xmlLink : "");
        dest.writeString(idParentInvoiceHeader != null ? idParentInvoiceHeader : "");
        dest.writeString(status != null ? status : "");
        dest.writeString(total != null ? total : "");
    }
}
