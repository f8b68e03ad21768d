package stubs;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the payment (billing) service. A transaction starts unpaid and stays unpaid: its
 * page only leads back to the app's url_back, and only a test's own call to markPaid() pays it.
 * What a paid transaction gives (tickets, a renewal, a stay, SMS credit) comes from the area that
 * registered its typeOfPayment in FULFIL.
 */
public class PaymentApi {

    /** What a paid transaction gives, by typeOfPayment: the fields added to the check answer. */
    public interface Fulfil {
        JSONObject fulfil(Transaction transaction) throws Exception;
    }

    public static class Transaction {
        public String qrCode, user;
        public JSONObject paymentData, request;
        public double amount;
        public boolean paid;
        public JSONObject result;
    }

    public static final Map<String, Fulfil> FULFIL = new LinkedHashMap<>();
    public static final Map<String, Transaction> transactions = new LinkedHashMap<>();
    static int counter;

    static void register() {
        Backend.route("/pagamenti/inizio_transazione", request -> {
            JSONObject paymentData = request.body.optJSONObject("paymentData");
            if (paymentData == null || !FULFIL.containsKey(paymentData.optString("typeOfPayment")))
                return Backend.json("status", false, "error", Backend.json("message", "Tipo di pagamento non valido"));
            Transaction transaction = new Transaction();
            synchronized (transactions) {
                transaction.qrCode = "PAY" + System.currentTimeMillis() + "-" + (++counter);
                transactions.put(transaction.qrCode, transaction);
            }
            transaction.user = AccountApi.user(request);
            transaction.paymentData = paymentData;
            transaction.request = request.body;
            transaction.amount = paymentData.optDouble("amount", 0) * paymentData.optInt("quantity", 1);
            return Backend.json("status", true, "qrCode", transaction.qrCode, "statusCode", 0,
                    "urlWebView", Backend.BASE + "/pagamenti/pagina?qrCode=" + transaction.qrCode);
        });

        // The billing page: the amount, and a way back to the app without paying.
        Backend.route("/pagamenti/pagina", request -> {
            Transaction transaction = transactions.get(request.query.get("qrCode"));
            if (transaction == null) throw new Backend.Status(404, Backend.error(404, "transazione sconosciuta"));
            return "<html><body><p>Importo: " + String.format("%.2f", transaction.amount) + " EUR</p>"
                    + "<p>Pagamento con carta non disponibile.</p><a href=\"" + request.query.get("url_back") + "\">Annulla</a></body></html>";
        });

        Backend.route("/pagamenti/check", request -> {
            JSONObject paymentStatus = request.body.optJSONObject("paymentStatus");
            Transaction transaction = transactions.get(paymentStatus != null ? paymentStatus.optString("paymentCode") : "");
            if (transaction == null || !transaction.paid) return Backend.json("status", false);
            if (transaction.result == null)
                transaction.result = FULFIL.get(transaction.paymentData.getString("typeOfPayment")).fulfil(transaction);
            return new JSONObject(transaction.result.toString()).put("status", true);
        });
    }

    /** The test's own call: the payment of this transaction went through. */
    public static void markPaid(String qrCode) {
        transactions.get(qrCode).paid = true;
    }
}
