/*
 * Drives the transport fare list, ticket purchase, voucher and subscription renewal screens under
 * Robolectric by clicking their real views and reading their adapters. The helpers chain together:
 * buyScreen opens a fare's purchase screen, applyVoucher sends a code, pay confirms the purchase
 * and returns the payment screen once its WebView is ready, and returnFromPage feeds that WebView
 * the app's return address. Payments are checked in PaymentApi.transactions, keyed by the code the
 * app stores in Globals.qrCodeTicket. PaymentApi.markPaid flips a transaction so that the next
 * return succeeds. login signs in over HTTP directly and writes the session into the shared
 * Globals instance, which reset clears before each test.
 */
package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import it.soluzione1.tplmobile._model.BigliettoAcquistato;
import it.soluzione1.tplmobile._model.tickets.Abbonamento;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto.Activity_AcquistaBiglietto;
import it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto.Activity_ElencoTariffe;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MieiBiglietti;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MioBiglietto;
import it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti.Activity_MieiAbbonamenti;
import it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti.Activity_MioAbbonamento;
import stubs.Backend;
import stubs.PaymentApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A taller screen, so the Trasporti list shows all six rows (row 5 opens my subscriptions).
@Config(qualifiers = "h900dp")
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    @Before
    public void reset() {
        // Globals is one shared instance, so the session fields and the last payment code are
        // cleared here; otherwise a test could inherit another test's sign-in or read a stale
        // qrCodeTicket.
        Globals g = Globals.getInstance();
        g.token = null;
        g.loggedIn = false;
        g.idUser = "";
        g.qrCodeTicket = null;
    }

    @Test
    public void fareListComesFromTheServiceThenFromItsCache() throws Exception {
        Activity_ElencoTariffe fares = App.openMenu(1, 3);
        ListView list = fares.findViewById(R.id.listView);
        // The list fills asynchronously, so the count is awaited rather than read at once; three
        // fares are expected.
        App.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("U1", ((Tariffa) list.getAdapter().getItem(0)).getZone().getTariffa());
        // Home row 3 opens the same list: the service's cache descriptor keeps the saved copy.
        Activity_ElencoTariffe again = App.openMenu(0, 3);
        // This count is read without waitFor, so the three fares must already be there as soon as
        // the second screen exists.
        assertEquals(3, ((ListView) again.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void ticketStaysUnpaidUntilPaidThenShowsInMyTicketsWithItsQrCode() throws Exception {
        login();
        Activity_AcquistaBiglietto buy = buyScreen(0);
        // After one click on the up button the quantity reads 2.
        buy.findViewById(R.id.btnSu).performClick();
        assertEquals("2", ((TextView) buy.findViewById(R.id.tvQuantita)).getText().toString());
        Activity pay = pay(buy);
        // Two tickets of fare 0 give a 3.00 transaction, so 1.50 each; the transaction is looked
        // up by the payment code that pay left in Globals.
        assertEquals(3.0, PaymentApi.transactions.get(Globals.getInstance().qrCodeTicket).amount, 0.001);

        // The return address arrives while the transaction is still unpaid, so the app shows its
        // generic error toast and starts no screen.
        returnFromPage(pay, "atbmobile://acquistoticket?res=OK");
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pay.getString(R.string.TESTO_ERRORE), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).peekNextStartedActivity());

        // Only after markPaid does the same return address lead on to the ticket list.
        PaymentApi.markPaid(Globals.getInstance().qrCodeTicket);
        returnFromPage(pay, "atbmobile://acquistoticket?res=OK");
        App.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Activity_MieiBiglietti mine = App.next(pay);
        ListView list = mine.findViewById(R.id.listView);
        // At least five rows are expected, the two new tickets plus the history, and waiting on
        // the count covers the asynchronous load.
        App.waitFor(() -> list.getAdapter().getCount() >= 5);
        // Valid tickets first (the two just bought), then the history with the seed's expired one.
        BigliettoAcquistato ticket = (BigliettoAcquistato) list.getAdapter().getItem(1);
        // Both bought tickets carry one payment code, the one their transaction was started with.
        assertEquals(Globals.getInstance().qrCodeTicket, ticket.getPaymentCode());
        assertEquals(Globals.getInstance().qrCodeTicket, ((BigliettoAcquistato) list.getAdapter().getItem(2)).getPaymentCode());
        assertEquals("SCADUTO", ((BigliettoAcquistato) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getDescrizioneStatoBiglietto());

        // Row 1 is the first new ticket; performItemClick with a null view still reaches the
        // list's listener.
        list.performItemClick(null, 1, 1);
        Activity_MioBiglietto detail = App.next(mine);
        assertTrue(App.texts(detail).contains("ACQUISTATO"));
        ImageButton qr = detail.findViewById(R.id.ibQrCode);
        // The detail screen has drawn the QR image before any click.
        assertNotNull(qr.getDrawable());
        qr.performClick();
        // Clicking the QR opens a dialog titled QR-CODE whose message carries the ticket's state.
        App.waitFor(() -> "QR-CODE".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ACQUISTATO"));
    }

    @Test
    public void voucherLowersThePaymentAndAWrongCodeShowsItsError() throws Exception {
        // No login here, so the purchase and the voucher run with the signed-out Globals left by
        // reset.
        Activity_AcquistaBiglietto buy = buyScreen(1);
        applyVoucher(buy, "NONESISTE");
        // An unknown code is answered with an error dialog, and the amount-to-pay line stays
        // hidden.
        App.waitFor(() -> "Codice voucher non valido".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(View.GONE, buy.findViewById(R.id.tvVoucherImportoDaPagare).getVisibility());

        // The two amounts below differ by one ticket: 4.20 − 1.90 = 2.30 a ticket. With the
        // quantity at three, 6.90 less the voucher's 5.00 leaves 1.90.
        for (int i = 0; i < 2; i++) buy.findViewById(R.id.btnSu).performClick();
        applyVoucher(buy, "BENVENUTO5");
        TextView toPay = buy.findViewById(R.id.tvVoucherImportoDaPagare);
        App.waitFor(() -> toPay.getVisibility() == View.VISIBLE);
        // The regex accepts a comma or a point, since the decimal separator follows the locale.
        assertTrue(toPay.getText().toString().matches(".*1[.,]90 €"));
        // The amount to pay follows the quantity live: one more ticket adds 2.30, giving 4.20.
        buy.findViewById(R.id.btnSu).performClick();
        assertTrue(toPay.getText().toString().matches(".*4[.,]20 €"));
        // The quantity goes back down before paying, so the transaction must carry the
        // voucher-reduced 1.90 rather than the full price.
        buy.findViewById(R.id.btnGiu).performClick();
        pay(buy);
        assertEquals(1.9, PaymentApi.transactions.get(Globals.getInstance().qrCodeTicket).amount, 0.001);
    }

    @Test
    public void subscriptionRenewalWithVoucherAndBillingProfileIsPaidThenShowsRenewed() throws Exception {
        login();
        Activity_MieiAbbonamenti subscriptions = App.openMenu(1, 5);
        ListView list = subscriptions.findViewById(R.id.listView);
        // The adapter can be null until the download ends, hence the null check; four
        // subscriptions are expected, and row 1 is due for renewal.
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertTrue(((Abbonamento) list.getAdapter().getItem(1)).daRinnovare);

        list.performItemClick(null, 1, 1);
        Activity_MioAbbonamento detail = App.next(subscriptions);
        detail.findViewById(R.id.btnVoucher).performClick();
        AlertDialog voucherDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(voucherDialog.findViewById(android.R.id.content), EditText.class)).setText("RIMBORSO20");
        voucherDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView toPay = detail.findViewById(R.id.tvVoucherImportoDaPagare);
        App.waitFor(() -> toPay.getVisibility() == View.VISIBLE);
        // After the voucher the renewal costs 18.00, and the same amount must reach the
        // transaction below.
        assertTrue(toPay.getText().toString().matches(".*18[.,]00"));

        detail.findViewById(R.id.btnRinnova).performClick();
        // Renewal first asks through a list dialog, and item 0 picks the first option it offers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // settle(0) runs the pending work so that the payment screen has been started before next
        // reads it.
        App.settle(0);
        Activity pay = App.next(detail);
        // Both the payment code and the WebView client are awaited, because returnFromPage needs
        // the client to exist.
        App.waitFor(() -> Globals.getInstance().qrCodeTicket != null && shadowOf((WebView) pay.findViewById(R.id.webView)).getWebViewClient() != null);
        assertEquals(18.0, PaymentApi.transactions.get(Globals.getInstance().qrCodeTicket).amount, 0.001);
        returnFromPage(pay, "atbmobile://acquistomioabbonamento?res=OK");
        App.settle(300);
        // An unpaid return starts no screen, even after 300 ms.
        assertNull(shadowOf(pay).peekNextStartedActivity());

        PaymentApi.markPaid(Globals.getInstance().qrCodeTicket);
        returnFromPage(pay, "atbmobile://acquistomioabbonamento?res=OK");
        App.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // Once paid, the app goes back to a reloaded subscription list, where row 1 now has a
        // renewal date and is no longer due.
        Activity_MieiAbbonamenti after = App.next(pay);
        ListView renewed = after.findViewById(R.id.listView);
        App.waitFor(() -> renewed.getAdapter() != null && renewed.getAdapter().getCount() == 4);
        Abbonamento abbonamento = (Abbonamento) renewed.getAdapter().getItem(1);
        assertTrue(abbonamento.dataRinnovo > 0 && !abbonamento.daRinnovare);
    }

    @Test
    public void subscriptionsNeedSignIn() throws Exception {
        // Without login the list request fails, and a toast reports the data error.
        Activity_MieiAbbonamenti subscriptions = App.openMenu(1, 5);
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(subscriptions.getString(R.string.lbl_acquire_data_error), ShadowToast.getTextOfLatestToast());
    }

    /** Fare `position` from the Trasporti tab 3 list, its purchase screen. */
    static Activity_AcquistaBiglietto buyScreen(int position) throws Exception {
        // Tab 1, row 3 is the fare list; the wait makes sure the row at position exists before it
        // is clicked.
        Activity_ElencoTariffe fares = App.openMenu(1, 3);
        ListView list = fares.findViewById(R.id.listView);
        App.waitFor(() -> list.getAdapter().getCount() > position);
        list.performItemClick(null, position, position);
        return App.next(fares);
    }

    /**
     * Only fills in and sends the dialog; callers wait for its outcome themselves.
     */
    static void applyVoucher(Activity buy, String code) throws Exception {
        buy.findViewById(R.id.btnVoucher).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etVoucher)).setText(code);
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /**
     * Confirms the purchase; the payment screen once its transaction has started. The user leaves
     * and comes back before the server answers, and still only one transaction is started.
     */
    static Activity pay(Activity buy) throws Exception {
        // The count before the purchase, so that exactly one new transaction can be checked at the
        // end.
        int started = PaymentApi.transactions.size();
        // Holding the connection queue keeps the purchase request unanswered until after the pause
        // and resume below; if the resume started another transaction, the count would rise by
        // two.
        Globals.getInstance().connectionQueue.stop();
        buy.findViewById(R.id.btnAcquista).performClick();
        // The purchase is confirmed in an alert before the payment screen starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle(0);
        Activity pay = App.next(buy);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pay);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pay);
        Globals.getInstance().connectionQueue.start();
        // With the queue running again, the answer sets qrCodeTicket and the page's WebViewClient;
        // the extra 300 ms gives a second request time to appear in the count.
        App.waitFor(() -> Globals.getInstance().qrCodeTicket != null && shadowOf((WebView) pay.findViewById(R.id.webView)).getWebViewClient() != null);
        App.settle(300);
        assertEquals(started + 1, PaymentApi.transactions.size());
        return pay;
    }

    /** The billing page leads the WebView to the app's return address. */
    static void returnFromPage(Activity pay, String url) {
        WebView webView = pay.findViewById(R.id.webView);
        // shouldOverrideUrlLoading must return true, meaning the app intercepts its own address
        // instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /**
     * Depth-first search for the first view of the given type, starting with the view itself; it
     * returns null when the tree holds none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Signs in the seed account as the app does, and keeps the session in Globals. */
    static void login() throws Exception {
        // The backend must be running, because login calls it directly rather than going through
        // the screens.
        Backend.start();
        long timestamp = System.currentTimeMillis();
        // The key is the first 16 characters of Utils.SHA1 of the timestamp's decimal text, and
        // that same timestamp travels in the body.
        String key = Utils.SHA1("" + timestamp).substring(0, 16);
        JSONObject body = new JSONObject().put("timestamp", timestamp)
                .put("username", EncryptionHelper.aes64BaseStringEncrypt("mario.rossi@example.com", key))
                .put("password", EncryptionHelper.aes64BaseStringEncrypt("segreta1", key));
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.BASE + "/login").openConnection();
        // With doOutput set, HttpURLConnection sends a POST carrying the JSON body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes Scanner return the whole response as a single token.
        JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        Globals g = Globals.getInstance();
        g.token = answer.getString("token");
        // The user id comes back encrypted under a fixed key, not under the per-timestamp key of
        // the request.
        g.idUser = EncryptionHelper.aes64BaseStringDecrypt(answer.getString("idUtente"), "YOUR_AES_KEY_16B");
        g.loggedIn = true;
    }
}
