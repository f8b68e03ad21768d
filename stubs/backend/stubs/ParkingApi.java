package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the parking services: car parks (stubs/seed/parking.json), the meters of the street
 * parks (a street park and its meter share one id), the garages payable by plate and the amount of
 * a plate's stay from its entry time, the SMS-parking check against the number's SMS credit, the
 * user's SMS wallet, and the stays paid through the payment service (PaymentApi "Sosta"), newest
 * first. A paid "SMSSOSTA_RICARICA" tops up the number's SMS credit.
 */
public class ParkingApi {

    static final List<JSONObject> parks = new ArrayList<>();
    /** Cars that entered a garage: parcheggio, targa, inizio (ms), fine (ms, when it left), pagato. */
    static final List<JSONObject> entries = new ArrayList<>();
    /** Paid stays: the ParcheggioAcquistato fields plus utente and the start in ms. */
    static final List<JSONObject> stays = new ArrayList<>();
    /** SMS credit by phone number (digits, country code first). */
    public static final Map<String, Double> smsCredit = new LinkedHashMap<>();
    /** SMS wallet (listaCellulari) by user e-mail; the account area reads it too. */
    public static final Map<String, JSONArray> wallets = new LinkedHashMap<>();

    static void register() {
        try {
            load();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        routes();
    }

    static void load() throws JSONException {
        JSONObject seed = Backend.seed("parking");
        long now = System.currentTimeMillis();
        JSONArray list = Backend.array(seed, "parcheggi");
        for (int i = 0; i < list.length(); i++) parks.add(list.optJSONObject(i));
        list = Backend.array(seed, "ingressi");
        for (int i = 0; i < list.length(); i++) {
            JSONObject in = list.optJSONObject(i);
            JSONObject entry = Backend.json("parcheggio", in.optLong("parcheggio"), "targa", in.optString("targa"),
                    "inizio", now - in.optLong("minutiFa") * 60000, "pagato", false);
            if (in.has("uscitaMinutiFa")) entry.put("fine", now - in.optLong("uscitaMinutiFa") * 60000);
            entries.add(entry);
        }
        list = Backend.array(seed, "soste");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            addStay(s.optString("utente"), park(s.optLong("parcheggio")), s.optString("targa"),
                    now - s.optLong("minutiFa") * 60000, s.optInt("durataSosta"), s.optDouble("costo"));
        }
        JSONObject seedWallets = seed.optJSONObject("wallet");
        for (Iterator<String> it = seedWallets.keys(); it.hasNext(); ) {
            String user = it.next();
            wallets.put(user, seedWallets.optJSONArray(user));
        }
        JSONObject credits = seed.optJSONObject("creditiSms");
        for (Iterator<String> it = credits.keys(); it.hasNext(); ) {
            String number = it.next();
            smsCredit.put(number, credits.optDouble(number));
        }
    }

    static void routes() {

        Backend.route("/parking", request -> Backend.json("timestamp", System.currentTimeMillis(), "data", new JSONArray(parks)));

        Backend.route("/parking/parkmeters", request -> {
            JSONArray meters = new JSONArray();
            for (JSONObject park : parks) if (park.has("tariffaZonaParcometri")) meters.put(meter(park));
            return Backend.json("timestamp", System.currentTimeMillis(), "parcometri", meters);
        });

        Backend.route("/parking/parking", request -> {
            JSONArray garages = new JSONArray();
            for (JSONObject park : parks) if (park.optBoolean("pagabileTarga")) garages.put(meter(park));
            return Backend.json("timestamp", System.currentTimeMillis(), "parcometri", garages);
        });

        // The plate's latest entry into the garage: every started hour at the garage's rate, 0 once
        // paid; dataOraFine is set when the car has already left.
        Backend.route("/parking/amount", request -> {
            JSONObject entry = entry(request.body.optLong("idParcheggio"), request.body.optString("numberPlate"));
            if (entry == null) return Backend.error(1, "Nessun ingresso per questa targa");
            long end = entry.has("fine") ? entry.getLong("fine") : System.currentTimeMillis();
            int minutes = (int) Math.max(1, (end - entry.getLong("inizio") + 59999) / 60000);
            double cost = entry.getBoolean("pagato") ? 0 : park(entry.getLong("parcheggio")).optDouble("euroOra") * ((minutes + 59) / 60);
            return Backend.json("durataSosta", minutes, "costo", cost, "dataOraInizio", format(entry.getLong("inizio")),
                    "dataOraFine", entry.has("fine") ? format(entry.getLong("fine")) : "");
        });

        // A stay paid by SMS: the meter must be active and the number's credit must cover the
        // chosen time (durata in seconds; 0 = "a consumo", which needs the meter's minimum stay).
        Backend.route("/smssosta/check", request -> {
            JSONObject park = park(request.body.optLong("idParcheggio"));
            if (park == null || !park.has("tariffaZonaParcometri") || !"ATTIVO".equals(park.optString("stato")))
                return refusal(1, "Parcometro non abilitato alla sosta SMS");
            JSONObject zone = park.getJSONObject("tariffaZonaParcometri");
            int minutes = request.body.optInt("durata") / 60;
            double cost = zone.optDouble("tariffaOraria") / 60 * (minutes > 0 ? minutes : zone.optInt("sostaMinima"));
            String number = request.body.optString("numeroTelefono");
            if (smsCredit.getOrDefault(number, 0.0) < cost)
                return refusal(2, "Credito SMS insufficiente per il numero +" + number);
            return Backend.json("status", true);
        });

        Backend.route("/wallet", request -> {
            String user = AccountApi.user(request);
            if (user == null) return Backend.error(401, "Accesso richiesto");
            return Backend.json("listaCellulari", wallets.getOrDefault(user, new JSONArray()));
        });

        Backend.route("/parking/stops", request -> {
            String user = AccountApi.user(request);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject stay : stays) if (Objects.equals(user, stay.opt("utente"))) mine.add(stay);
            mine.sort((a, b) -> Long.compare(b.optLong("inizio"), a.optLong("inizio")));
            JSONArray data = new JSONArray();
            for (JSONObject stay : mine) {
                JSONObject copy = new JSONObject(stay.toString());
                copy.remove("utente");
                copy.remove("inizio");
                data.put(copy);
            }
            return Backend.json("timestamp", System.currentTimeMillis(), "data", data);
        });

        // A paid stay: a garage stay when the plate has an unpaid entry there (it runs from the
        // entry), else a stay at the street meter of that id (it runs from now).
        PaymentApi.FULFIL.put("Sosta", tx -> {
            long id = tx.paymentData.optLong("idTariff");
            String plate = tx.paymentData.optString("numberPlate");
            int minutes = tx.paymentData.optInt("duration");
            JSONObject entry = entry(id, plate);
            long start = System.currentTimeMillis();
            if (entry != null && !entry.getBoolean("pagato") && !entry.has("fine")) {
                entry.put("pagato", true);
                start = entry.getLong("inizio");
            }
            addStay(tx.user, park(id), plate, start, minutes, tx.amount);
            return Backend.json("sosta", Backend.json("dataOraInizio", format(start)));
        });

        PaymentApi.FULFIL.put("SMSSOSTA_RICARICA", tx -> {
            String number = tx.paymentData.optString("numeroTelefono");
            double credit = smsCredit.getOrDefault(number, 0.0) + tx.amount;
            smsCredit.put(number, credit);
            return Backend.json("ricarica", Backend.json("numeroTelefono", number, "importo", tx.amount, "credito", credit));
        });
    }

    static JSONObject park(long id) {
        for (JSONObject park : parks) if (park.optLong("id") == id) return park;
        return null;
    }

    /** The park as the app's Parcometro: the zone tariff of a street park, the rate of a garage. */
    static JSONObject meter(JSONObject park) throws JSONException {
        JSONObject zone = park.optJSONObject("tariffaZonaParcometri");
        JSONObject meter = Backend.json("id", park.optLong("id"), "codice", park.optString("codice"),
                "denominazione", park.optString("denominazione"), "indirizzo", park.optString("indirizzo"),
                "latitudine", park.optDouble("latitudine"), "longitudine", park.optDouble("longitudine"),
                "tariffaOraria", zone != null ? zone.optDouble("tariffaOraria") : park.optDouble("euroOra"),
                "sostaMinima", zone != null ? zone.optInt("sostaMinima") : 0, "sostaMassima", zone != null ? zone.optInt("sostaMassima") : 1440);
        if (zone != null) {
            meter.put("inizioOraPagamentoAttivo", zone.optString("inizioOraPagamentoAttivo"));
            meter.put("fineOraPagamentoAttivo", zone.optString("fineOraPagamentoAttivo"));
            meter.put("pagamentoFestivi", zone.optBoolean("pagamentoFestivi"));
        }
        return meter;
    }

    static JSONObject entry(long park, String plate) {
        JSONObject found = null;
        for (JSONObject entry : entries)
            if (entry.optLong("parcheggio") == park && entry.optString("targa").equalsIgnoreCase(plate)) found = entry;
        return found;
    }

    static void addStay(String user, JSONObject park, String plate, long start, int minutes, double cost) throws JSONException {
        JSONObject stay = Backend.json("nomeParcheggio", park != null ? park.optString("denominazione") : "", "targa", plate,
                "costo", cost, "durataSosta", minutes, "dataOraInizio", format(start), "dataOraFine", format(start + minutes * 60000L),
                "latitudine", park != null ? park.optDouble("latitudine") : 0, "longitudine", park != null ? park.optDouble("longitudine") : 0,
                "inizio", start);
        if (user != null) stay.put("utente", user);
        synchronized (stays) {
            stays.add(stay);
        }
    }

    static JSONObject refusal(int code, String message) throws JSONException {
        return Backend.error(code, message).put("status", false);
    }

    static String format(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
    }
}
