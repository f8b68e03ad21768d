package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the ticketing service: the fares, the vouchers (which lower the amount of a
 * payment that names one), the tickets and subscriptions each user holds and the renewal of a
 * subscription. Tickets are issued and a subscription renewed only when the
 * payment stand-in reports their transaction paid (PaymentApi.FULFIL).
 */
public class TicketsApi {

    /** Tickets (BigliettoAcquistato JSON) and subscriptions (Abbonamento JSON) by user; "" = no sign-in. */
    public static final Map<String, List<JSONObject>> tickets = new LinkedHashMap<>();
    public static final Map<String, List<JSONObject>> subscriptions = new LinkedHashMap<>();
    public static final Map<String, JSONObject> vouchers = new LinkedHashMap<>();
    static final Map<Long, JSONObject> fares = new LinkedHashMap<>();
    static int progressive = 100;

    static void register() {
        try {
            routes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void routes() throws Exception {
        JSONObject seed = Backend.seed("tickets");
        for (int i = 0; i < Backend.array(seed, "tariffe").length(); i++) {
            JSONObject fare = Backend.array(seed, "tariffe").getJSONObject(i);
            fares.put(fare.getLong("id"), fare);
        }
        for (int i = 0; i < Backend.array(seed, "voucher").length(); i++) {
            JSONObject voucher = Backend.array(seed, "voucher").getJSONObject(i);
            vouchers.put(voucher.getString("codiceVoucher"), voucher);
        }
        JSONObject seedTickets = seed.getJSONObject("biglietti");
        for (Iterator<String> users = seedTickets.keys(); users.hasNext(); ) {
            String user = users.next();
            for (int i = 0; i < seedTickets.getJSONArray(user).length(); i++)
                of(tickets, user).add(seedTickets.getJSONArray(user).getJSONObject(i));
        }
        // A subscription covers a calendar month, "mesiDaOggi" months from now; the past ones were renewed.
        JSONObject seedSubscriptions = seed.getJSONObject("abbonamenti");
        for (Iterator<String> users = seedSubscriptions.keys(); users.hasNext(); ) {
            String user = users.next();
            for (int i = 0; i < seedSubscriptions.getJSONArray(user).length(); i++) {
                JSONObject subscription = seedSubscriptions.getJSONArray(user).getJSONObject(i);
                int offset = (Integer) subscription.remove("mesiDaOggi");
                Calendar month = Calendar.getInstance();
                month.set(Calendar.DAY_OF_MONTH, 1);
                month.set(Calendar.HOUR_OF_DAY, 0);
                month.set(Calendar.MINUTE, 0);
                month.set(Calendar.SECOND, 0);
                month.set(Calendar.MILLISECOND, 0);
                month.add(Calendar.MONTH, offset);
                subscription.put("annoMeseInizioValidita", new SimpleDateFormat("yyyyMM", Locale.ITALY).format(month.getTime()));
                subscription.put("dataRinnovo", offset < 0 ? month.getTimeInMillis() : 0);
                month.add(Calendar.MONTH, 1);
                subscription.put("dataScadenza", month.getTimeInMillis() - 1);
                of(subscriptions, user).add(subscription);
            }
        }

        Backend.route("/biglietti/tariffe", request -> {
            JSONArray data = new JSONArray();
            long now = System.currentTimeMillis();
            for (JSONObject fare : fares.values())
                if (fare.getLong("dataInizioValidita") <= now && now <= fare.getLong("dataFineValidita")) data.put(fare);
            return Backend.json("data", data, "timestamp", now);
        });

        Backend.route("/biglietti/voucher", request -> {
            JSONObject voucher = voucher(request.body.optString("codiceVoucher"));
            if (voucher == null) return refused(request.body.optString("codiceVoucher"));
            return Backend.json("voucher", Backend.json("id", voucher.get("id"), "codiceVoucher", voucher.get("codiceVoucher"),
                    "importoDisponibile", voucher.get("importoDisponibile"), "dataValidita", expiry(voucher)));
        });

        Backend.route("/abbonamenti/voucher", request -> {
            JSONObject voucher = voucher(request.body.optString("codiceVoucher").trim());
            if (voucher == null) return refused(request.body.optString("codiceVoucher").trim());
            return Backend.json("voucher", Backend.json("id", voucher.get("id"), "codiceVoucher", voucher.get("codiceVoucher"),
                    "importo", voucher.get("importoDisponibile"), "dataEmissione", voucher.get("dataEmissione"),
                    "dataValidita", voucher.get("dataValidita")));
        });

        Backend.route("/biglietti/acquistati", request -> {
            String now = wsNow(0);
            JSONArray data = new JSONArray();
            for (JSONObject ticket : of(tickets, user(request))) {
                if (ticket.getString("dataOraScadenza").compareTo(now) < 0)
                    ticket.put("idStatoBiglietto", 5).put("descrizioneStatoBiglietto", "SCADUTO");
                data.put(ticket);
            }
            return Backend.json("data", data, "timestamp", System.currentTimeMillis());
        });

        Backend.route("/abbonamenti", request -> {
            if (AccountApi.user(request) == null) return Backend.error(401, "Accedi per vedere i tuoi abbonamenti");
            return Backend.json("data", new JSONArray(of(subscriptions, user(request))));
        });

        Backend.route("/sito/voucher", request -> "<html><body><h3>Voucher</h3><p>Un voucher è un credito a tuo nome: "
                + "inserisci il codice al momento dell'acquisto e il suo importo disponibile viene scalato dal totale.</p></body></html>");

        // A payment that names a voucher (idVoucher) costs its amount less the voucher's credit.
        Backend.Handler start = Backend.routes.get("/pagamenti/inizio_transazione");
        Backend.route("/pagamenti/inizio_transazione", request -> {
            Object answer = start.handle(request);
            PaymentApi.Transaction transaction = PaymentApi.transactions.get(((JSONObject) answer).optString("qrCode"));
            JSONObject voucher = transaction != null ? voucherById(request.body.optString("idVoucher")) : null;
            if (voucher != null)
                transaction.amount = Math.max(0, transaction.amount - voucher.getDouble("importoDisponibile"));
            return answer;
        });

        PaymentApi.FULFIL.put("Biglietto", transaction -> {
            JSONObject fare = fares.get(transaction.paymentData.getLong("idTariff"));
            String voucherCode = useVoucher(transaction);
            JSONArray issued = new JSONArray();
            for (int i = 0; i < transaction.paymentData.optInt("quantity", 1); i++) {
                String code = String.format("B%06d", ++progressive);
                JSONObject ticket = Backend.json("codiceProgressivo", code, "costoBiglietto", fare.getDouble("costo"),
                        "dataPagamento", wsNow(0), "dataOraScadenza", wsNow(365 * 24 * 60),
                        "descrizioneStatoBiglietto", "ACQUISTATO", "idStatoBiglietto", 2, "idTariffa", fare.getInt("id"),
                        "descrizioneTariffa", fare.getJSONObject("tipologieBigliettiAbbonamenti").getString("descrizione"),
                        "tariffa", fare.getJSONObject("zone").getString("tariffa"), "paymentCode", transaction.qrCode,
                        "codiceTransazioneVoucher", voucherCode, "codifica", "TPL|" + code + "|" + fare.getJSONObject("zone").getString("tariffa"));
                of(tickets, transaction.user).add(0, ticket);
                issued.put(ticket);
            }
            return Backend.json("biglietto", issued);
        });

        // The renewal pays the card's subscription that is in force and not yet renewed.
        PaymentApi.FULFIL.put("Abbonamento", transaction -> {
            useVoucher(transaction);
            for (JSONObject subscription : of(subscriptions, transaction.user))
                if (subscription.getString("codiceTessera").equals(transaction.paymentData.optString("numberCard"))
                        && subscription.getLong("dataRinnovo") == 0 && subscription.getLong("dataScadenza") >= System.currentTimeMillis()) {
                    subscription.put("dataRinnovo", System.currentTimeMillis());
                    return Backend.json("abbonamento", subscription);
                }
            return new JSONObject();
        });
    }

    static List<JSONObject> of(Map<String, List<JSONObject>> map, String user) {
        synchronized (map) {
            return map.computeIfAbsent(user != null ? user : "", k -> new ArrayList<>());
        }
    }

    static String user(Backend.Request request) {
        return AccountApi.user(request);
    }

    static JSONObject voucher(String code) {
        JSONObject voucher = vouchers.get(code);
        return voucher != null && expiry(voucher) >= System.currentTimeMillis() ? voucher : null;
    }

    static JSONObject voucherById(String id) {
        for (JSONObject voucher : vouchers.values())
            if (voucher.optString("id").equals(id) && voucher(voucher.optString("codiceVoucher")) != null) return voucher;
        return null;
    }

    static JSONObject refused(String code) {
        return Backend.error(404, vouchers.containsKey(code) ? "Il voucher " + code + " è scaduto" : "Codice voucher non valido");
    }

    /** The voucher's last valid moment: the end of its "dataValidita" day. */
    static long expiry(JSONObject voucher) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).parse(voucher.getString("dataValidita")).getTime() + 86400000L - 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Takes from the voucher the part of the amount it paid; its code, or "" without one. */
    static String useVoucher(PaymentApi.Transaction transaction) throws Exception {
        JSONObject voucher = voucherById(transaction.request.optString("idVoucher"));
        if (voucher == null) return "";
        double full = transaction.paymentData.optDouble("amount", 0) * transaction.paymentData.optInt("quantity", 1);
        voucher.put("importoDisponibile", Math.round((voucher.getDouble("importoDisponibile") - (full - transaction.amount)) * 100) / 100.0);
        return voucher.getString("codiceVoucher");
    }

    static String wsNow(int plusMinutes) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY).format(new Date(System.currentTimeMillis() + plusMinutes * 60000L));
    }
}
