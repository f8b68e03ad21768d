package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the tourism (group) tickets service: the tourism fares of the seed
 * (stubs/seed/tourism.json) valid at the request's time, the group tickets a paid transaction of
 * typeOfPayment "Turistico" gives (one ticket for the whole group, valid on the chosen day), kept
 * per user with those of the seed, and the validation of their outbound and return legs.
 */
public class TourismApi {

    public static final String TIPO = "Turistico";

    /** The group tickets of each user (e-mail), oldest first. */
    public static final Map<String, List<JSONObject>> tickets = new LinkedHashMap<>();
    static int counter;

    static void register() {
        JSONArray fares = Backend.array(Backend.seed("tourism"), "tariffe");
        JSONObject seedTickets = Backend.seed("tourism").optJSONObject("biglietti");
        for (java.util.Iterator<String> it = seedTickets.keys(); it.hasNext(); ) {
            String user = it.next();
            for (int i = 0; i < seedTickets.optJSONArray(user).length(); i++)
                tickets.computeIfAbsent(user, u -> new ArrayList<>()).add(seedTickets.optJSONArray(user).optJSONObject(i));
        }

        Backend.route("/biglietti/tariffe_turismo", request -> {
            long at = request.body.optLong("timestamp", System.currentTimeMillis());
            List<JSONObject> valid = new ArrayList<>();
            for (int i = 0; i < fares.length(); i++) {
                JSONObject fare = fares.getJSONObject(i);
                if (fare.getLong("dataInizioValidita") <= at && at <= fare.getLong("dataFineValidita")) valid.add(fare);
            }
            valid.sort((a, b) -> Double.compare(a.optDouble("costo"), b.optDouble("costo")));
            return Backend.json("data", new JSONArray(valid));
        });

        // Paid: one ticket for the group, valid on the day the request's timestamp names.
        PaymentApi.FULFIL.put(TIPO, transaction -> {
            JSONObject fare = null;
            for (int i = 0; i < fares.length(); i++)
                if (fares.getJSONObject(i).getLong("id") == transaction.paymentData.optLong("idTariff")) fare = fares.getJSONObject(i);
            int persone = transaction.paymentData.optInt("quantity");
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(transaction.request.optLong("timestamp"));
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            String from = format(day.getTime());
            day.add(Calendar.SECOND, 24 * 3600 - 1);
            JSONObject account = AccountApi.accounts.get(transaction.user);
            JSONObject ticket = Backend.json(
                    "codiceProgressivo", "" + (++counter),
                    "codifica", "TU-" + transaction.qrCode,
                    "paymentCode", transaction.qrCode,
                    "idTariffa", fare.getInt("id"),
                    "tariffa", fare.getJSONObject("zone").getString("tariffa"),
                    "descrizioneTariffa", fare.getJSONObject("zone").getString("descrizione"),
                    "durata", fare.getInt("durata"),
                    "costoBiglietto", fare.getDouble("costo") * persone,
                    "numPersone", "" + persone,
                    "capogruppo", account != null ? account.optString("nome") + " " + account.optString("cognome") : "",
                    "dataPagamento", format(new Date()),
                    "validoDal", from,
                    "dataOraScadenza", format(day.getTime()),
                    "dataOraConvalida", "",
                    "dataOraConvalidaRit", "",
                    "dataOraScadenzaRit", "");
            stato(ticket);
            synchronized (tickets) {
                tickets.computeIfAbsent(transaction.user, user -> new ArrayList<>()).add(ticket);
            }
            return Backend.json("biglietto", new JSONArray().put(ticket));
        });

        Backend.route("/biglietti/acquistati_cumulativi", request -> {
            String user = AccountApi.user(request);
            if (user == null) return Backend.error(401, "Accesso richiesto");
            JSONArray data = new JSONArray();
            synchronized (tickets) {
                List<JSONObject> own = tickets.getOrDefault(user, new ArrayList<>());
                for (int i = own.size() - 1; i >= 0; i--) data.put(stato(own.get(i)));
            }
            return Backend.json("data", data);
        });

        // Validates the outbound ("andata") or the return ("ritorno") leg of one of the user's tickets.
        Backend.route("/biglietti/convalida", request -> {
            JSONObject ticket = null;
            synchronized (tickets) {
                for (JSONObject own : tickets.getOrDefault(AccountApi.user(request), new ArrayList<>()))
                    if (own.getString("codifica").equals(request.body.optString("codifica"))) ticket = own;
            }
            if (ticket == null) return Backend.error(404, "Biglietto non trovato");
            String now = format(new Date());
            int stato = stato(ticket).getInt("idStatoBiglietto");
            if (stato < 2 || stato >= 5) return Backend.error(409, "Biglietto " + ticket.getString("descrizioneStatoBiglietto").toLowerCase());
            if (now.compareTo(ticket.getString("validoDal")) < 0) return Backend.error(409, "Biglietto non ancora valido");
            if (request.body.optBoolean("andata")) {
                if (!ticket.getString("dataOraConvalida").isEmpty()) return Backend.error(409, "Andata già convalidata");
                ticket.put("dataOraConvalida", now);
            } else if (request.body.optBoolean("ritorno")) {
                if (ticket.getString("dataOraConvalida").isEmpty()) return Backend.error(409, "Convalidare prima l'andata");
                ticket.put("dataOraConvalidaRit", now);
                ticket.put("dataOraScadenzaRit", format(new Date(System.currentTimeMillis() + ticket.getInt("durata") * 60000L)));
            } else {
                return Backend.error(400, "Indicare andata o ritorno");
            }
            return Backend.json("biglietto", new JSONArray().put(stato(ticket)));
        });
    }

    /** Sets the ticket's state from its validations and expiry: 2 active, 3 outbound validated, 5 used, 6 expired. */
    static JSONObject stato(JSONObject ticket) throws Exception {
        int id = 2;
        String descrizione = "ATTIVO";
        if (!ticket.getString("dataOraConvalidaRit").isEmpty()) {
            id = 5;
            descrizione = "UTILIZZATO";
        } else if (format(new Date()).compareTo(ticket.getString("dataOraScadenza")) > 0) {
            id = 6;
            descrizione = "SCADUTO";
        } else if (!ticket.getString("dataOraConvalida").isEmpty()) {
            id = 3;
            descrizione = "ANDATA CONVALIDATA";
        }
        return ticket.put("idStatoBiglietto", id).put("descrizioneStatoBiglietto", descrizione);
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }
}
