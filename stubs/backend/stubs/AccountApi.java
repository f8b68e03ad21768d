/*
 * register() loads the account seed into the static accounts map and adds every route, so it must
 * run before requests arrive; each handler reads request.body. Login hashes the posted timestamp
 * with SHA-1 and keeps the first 16 hex characters as the AES key for the credentials. On a match
 * it stores a random token against the e-mail in tokens, which account() and user() later resolve.
 * The bCard and voucher routes go through that token, while billing profiles and invoices are
 * filtered by the body's idUserSourceApplication instead. An invoice found by id comes back as the
 * bytes pdf() builds.
 */
package stubs;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in stand-in: the accounts of the seed (stubs/seed/account.json) and those registered
 * through the app; login decrypts the credentials with the key the app derives from the
 * request's timestamp and checks them; a token names the signed-in user on later requests.
 * Also the user's own data (bCards, vouchers), registration with its province,
 * comuni and foreign-state lists, and the billing service: company lookup by VAT number, billing
 * profiles (seeded and registered) and invoices, each invoice's PDF made from its data.
 */
public class AccountApi {

    /** The key the app decrypts idUtente with. */
    public static final String ID_KEY = "YOUR_AES_KEY_16B";

    public static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    static final Map<String, String> tokens = new LinkedHashMap<>();

    static void register() {
        JSONObject seed = Backend.seed("account");
        for (int i = 0; i < Backend.array(seed, "accounts").length(); i++) {
            JSONObject account = Backend.array(seed, "accounts").optJSONObject(i);
            accounts.put(account.optString("email"), account);
        }

        Backend.route("/login", request -> {
            String key = sha1("" + request.body.getLong("timestamp")).substring(0, 16);
            String email = aes(Cipher.DECRYPT_MODE, request.body.optString("username"), key);
            String password = aes(Cipher.DECRYPT_MODE, request.body.optString("password"), key);
            JSONObject account = accounts.get(email);
            if (account == null || !account.optString("password").equals(password))
                return Backend.json("status", false, "error", Backend.json("message", "Utente o password errati"));
            String token = "T" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            tokens.put(token, email);
            return Backend.json("status", true, "token", token, "nome", account.optString("nome"),
                    "cognome", account.optString("cognome"), "idUtente", aes(Cipher.ENCRYPT_MODE, account.optString("id"), ID_KEY));
        });

        for (int i = 0; i < Backend.array(seed, "profili").length(); i++) profili.add(Backend.array(seed, "profili").optJSONObject(i));
        for (int i = 0; i < Backend.array(seed, "fatture").length(); i++) fatture.add(Backend.array(seed, "fatture").optJSONObject(i));

        Backend.route("/account/registrazione", request -> {
            String email = request.body.optString("email").trim();
            synchronized (accounts) {
                if (accounts.containsKey(email))
                    return Backend.json("status", false, "message", "L'indirizzo " + email + " è già registrato");
                if (!request.body.optString("password").equals(request.body.optString("confermaPassword")))
                    return Backend.json("status", false, "message", "Le password non coincidono");
                accounts.put(email, Backend.json("id", "" + (1001 + accounts.size()), "email", email,
                        "password", request.body.optString("password"), "nome", request.body.optString("nome"), "cognome", request.body.optString("cognome")));
            }
            return Backend.json("status", true, "message", "Registrazione completata: ora puoi accedere come " + email);
        });
        Backend.route("/account/province", request -> Backend.array(seed, "province"));
        Backend.route("/account/comuni/", request -> {
            JSONArray comuni = seed.getJSONObject("comuni").optJSONArray(request.path.substring("/account/comuni/".length()));
            return comuni != null ? comuni : new JSONArray();
        });
        Backend.route("/account/stati_esteri", request -> Backend.array(seed, "statiEsteri"));

        Backend.route("/account/bcard", request -> Backend.json("listaBcard", Backend.array(account(request), "listaBcard")));
        Backend.route("/account/voucher", request -> {
            JSONArray vouchers = new JSONArray(Backend.array(account(request), "listaVoucher").toString());
            for (int i = 0; i < vouchers.length(); i++) {
                JSONObject voucher = vouchers.getJSONObject(i);
                double usato = 0;
                JSONArray transazioni = Backend.array(voucher, "listaTransazioni");
                for (int j = 0; j < transazioni.length(); j++)
                    if (transazioni.getJSONObject(j).optString("esito").equals("OK")) usato += transazioni.getJSONObject(j).optDouble("importo");
                voucher.put("importoUsato", usato).put("importoDisponibile", voucher.optDouble("importo") - usato);
            }
            return Backend.json("listaVoucher", vouchers);
        });

        Backend.route("/fatturazione/azienda", request -> {
            String vatNumber = request.body.optString("vatNumber");
            if (!vatNumber.matches("\\d{11}")) return Backend.json("status", false);
            for (int i = 0; i < Backend.array(seed, "aziende").length(); i++)
                if (Backend.array(seed, "aziende").getJSONObject(i).optString("vatNumber").equals(vatNumber))
                    return Backend.json("status", true, "invoiceProfile", Backend.array(seed, "aziende").getJSONObject(i));
            return Backend.json("status", true, "invoiceProfile", JSONObject.NULL);
        });
        Backend.route("/fatturazione/profili", request -> {
            JSONArray list = new JSONArray();
            for (JSONObject profilo : of(profili, request)) {
                JSONObject copy = new JSONObject(profilo.toString());
                for (String key : PROFILO_KEYS) if (!copy.has(key)) copy.put(key, "");
                list.put(copy);
            }
            return Backend.json("invoiceProfileList", list);
        });
        Backend.route("/fatturazione/registra_profilo", request -> {
            String tipo = request.body.optString("codeCustomerDataInvoiceType");
            if (request.body.optString("idUserSourceApplication").isEmpty())
                return Backend.json("status", false, "error", "Utente non riconosciuto: accedi di nuovo");
            if (!Arrays.asList("PF", "CP", "PA").contains(tipo))
                return Backend.json("status", false, "error", "Tipo di profilo non valido");
            JSONObject profilo = new JSONObject(request.body.toString());
            synchronized (profili) {
                profilo.put("id", "P" + (profili.size() + 1));
                profili.add(profilo);
            }
            return Backend.json("status", true);
        });
        Backend.route("/fatturazione/fatture", request -> {
            List<JSONObject> list = of(fatture, request);
            list.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
            return Backend.json("invoiceHeaderList", new JSONArray(list));
        });
        Backend.route("/fatturazione/fattura", request -> {
            for (JSONObject fattura : of(fatture, request))
                if (fattura.optString("id").equals(request.body.optString("idInvoiceHeader")))
                    return pdf("Fattura n. " + fattura.optString("number") + " del " + fattura.optString("date"),
                            fattura.optString("businessName", fattura.optString("name") + " " + fattura.optString("surname")),
                            fattura.optString("address") + " " + fattura.optString("zipCode") + " " + fattura.optString("city"),
                            fattura.optString("descrizione"), "Totale EUR " + fattura.optString("total"));
            throw new Backend.Status(404, Backend.error(404, "Fattura non trovata"));
        });
    }

    /** Billing profiles (seeded and registered) and invoices, each with its user's idUserSourceApplication. */
    public static final List<JSONObject> profili = new ArrayList<>();
    public static final List<JSONObject> fatture = new ArrayList<>();
    static final String[] PROFILO_KEYS = {"id", "idSourceApplication", "idUserSourceApplication", "codeCustomerDataInvoiceType",
            "businessName", "name", "surname", "address", "country", "zipCode", "city", "province", "vatNumber", "fiscalCode", "ipaCode",
            "phone", "email", "sdiCode", "pec", "flgForeign", "birthDate", "birthCity", "birthProvince", "birthCountry", "sex",
            "flgFromScratch", "flgVatSplitPayment"};

    /** The account the request's token names; an unknown token is refused. */
    static JSONObject account(Backend.Request request) {
        String email = user(request);
        if (email == null) throw new Backend.Status(200, Backend.error(401, "Sessione scaduta: accedi di nuovo"));
        return accounts.get(email);
    }

    /** The entries of the user the request's idUserSourceApplication names. */
    static List<JSONObject> of(List<JSONObject> entries, Backend.Request request) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (entries) {
            for (JSONObject entry : entries)
                if (entry.optString("idUserSourceApplication").equals(request.body.optString("idUserSourceApplication"))) list.add(entry);
        }
        return list;
    }

    /** A one-page PDF showing the lines. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
        for (String line : lines) text.append(" (").append(line.replaceAll("[()\\\\]", "")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1), 0, text.getBytes(StandardCharsets.ISO_8859_1).length);
    }

    /** The e-mail of the user the request's token names, or null. */
    public static String user(Backend.Request request) {
        return tokens.get(request.body.optString("token", ""));
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String aes(int mode, String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            if (mode == Cipher.ENCRYPT_MODE)
                return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
