/*
 * Robolectric tests of the parking features: the parks list and its type filters, park details,
 * buying street parking by card or by SMS, pricing and paying a garage stay by plate, and topping
 * up SMS credit. The helpers at the end drive the screens' own buttons and dialogs: openDetail and
 * openPurchase reach a park or a meter through the menus, chooseMethod and typePlate fill the
 * purchase form, and alertShowing, message and confirm read and answer the latest alert. Payment
 * is completed by marking the Globals qrCodeTicket as paid through PaymentApi, then handing the
 * app-scheme return URL to the page's WebViewClient. The @Before method resets the Globals
 * singleton, because login state, token, ticket and location would otherwise carry over between
 * tests in the same process.
 */
package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import it.soluzione1.tplmobile._model.Parcheggio;
import it.soluzione1.tplmobile._model.Parcometro;
import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.MyNotificationPublisher;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.b_parcheggi.Activity_AcquistaSostaInserisciTarga;
import it.soluzione1.tplmobile.b_parcheggi.Activity_AcquistaSostaPagamento;
import it.soluzione1.tplmobile.b_parcheggi.Activity_AcquistaSostaParcheggi;
import it.soluzione1.tplmobile.b_parcheggi.Activity_DettaglioParcheggio;
import it.soluzione1.tplmobile.b_parcheggi.Activity_LeMieSoste;
import it.soluzione1.tplmobile.b_parcheggi.Activity_LeMieSosteDettaglio;
import it.soluzione1.tplmobile.b_parcheggi.Activity_RicaricaCreditoSMS;
import stubs.Backend;
import stubs.PaymentApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {

    /**
     * Globals is a process-wide singleton, so login, token, payment ticket and location are
     * cleared before each test; without this, a test that ran after login() would see the user
     * signed in.
     */
    @Before
    public void reset() {
        Globals g = Globals.getInstance();
        g.loggedIn = false;
        g.token = null;
        g.qrCodeTicket = null;
        g.userLocation = null;
    }

    /** Garages first (the only type on), nearest first; the street toggle adds the street parks; a row opens the detail. */
    @Test
    public void parksListFiltersByTypeNearestFirstAndOpensDetail() throws Exception {
        Activity main = App.launch();
        App.allowLocation(main, 45.6906, 9.6752);            // at Parcheggio Stazione
        // App.openMenu(main, 3, 0) opens the parks list from the already launched activity, so the
        // location granted above applies.
        Activity list = App.openMenu(main, 3, 0);
        ListView listView = list.findViewById(R.id.listView);
        App.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        // With only garages on, two rows are listed, and the nearest comes first because the
        // location is set at that garage.
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Parcheggio Stazione", ((Parcheggio) listView.getAdapter().getItem(0)).getDenominazione());
        // The third text of the second row holds the distance and the free spaces; the regex
        // accepts either a dot or a comma as decimal separator, so the check does not depend on
        // locale.
        assertTrue(App.texts(listView.getAdapter().getView(1, null, listView)).get(2).matches("0[.,]\\d\\d km - 58 posti liberi"));

        // Turning street parks on raises the count from 2 to 5; turning garages off then leaves a
        // street park in first place.
        list.findViewById(R.id.btnParcometri).performClick();
        assertEquals(5, listView.getAdapter().getCount());
        list.findViewById(R.id.btnGestiti).performClick();
        assertEquals("Viale Papa Giovanni", ((Parcheggio) listView.getAdapter().getItem(0)).getDenominazione());

        App.tapRow(list, listView, 0);
        // peekNextStartedActivity reads the intent without removing it.
        Intent detail = shadowOf(list).peekNextStartedActivity();
        assertEquals(Activity_DettaglioParcheggio.class.getName(), detail.getComponent().getClassName());
        assertEquals("PARCOMETRO", detail.getStringExtra("Tipologia"));
    }

    /** A street park's rows and directions; "buy" opens the purchase at the meter with the park's id. */
    @Test
    public void streetParkDetailShowsRowsDirectionsAndBuysAtItsMeter() throws Exception {
        Activity detail = openDetail("Via Tasso");
        ListView rows = detail.findViewById(R.id.listView);
        java.util.List<Object> shown = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) shown.add(rows.getAdapter().getItem(i));
        // The detail rows are compared by their joined toString, so order, labels and number
        // formats such as "1,20 €" all count.
        assertEquals("[Via Tasso, Indirizzo: Via Torquato Tasso, Posti totali: 40, Tariffa oraria: 1,20 €, Orario a pagamento: 0800-1900]", shown.toString());

        detail.findViewById(R.id.btnIndicazioni).performClick();
        // The maps intent uses a geo URI with the coordinates at six decimals and the park's name
        // in parentheses.
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().startsWith("geo:0,0?q=45.696800,9.673900(Via Tasso"));

        Button buy = detail.findViewById(R.id.btnAcquistaSosta);
        // The lambda clicks again on each poll until an activity has been started, so the test
        // does not depend on when the button first responds.
        App.waitFor(() -> {
            buy.performClick();
            return shadowOf(detail).peekNextStartedActivity() != null;
        });
        Parcometro meter = shadowOf(detail).getNextStartedActivity().getParcelableExtra("Parcometro");
        // The purchase receives the meter as a Parcelable; id 201 is the same id that appears as
        // "p201" in the SMS body.
        assertEquals(201L, (long) meter.getId());
    }

    /** Garages and free parks have no "buy" button; an inactive street park neither. */
    @Test
    public void onlyActiveStreetParksCanBeBought() throws Exception {
        assertEquals(View.GONE, openDetail("Parcheggio Stazione").findViewById(R.id.btnAcquistaSosta).getVisibility());
        assertEquals(View.GONE, openDetail("Viale Papa Giovanni").findViewById(R.id.btnAcquistaSosta).getVisibility());
    }

    /** A meter paid by card (payment marked paid by the test) is the latest of my stays. */
    @Test
    public void streetParkingPaidByCardIsTheLatestOfMyStays() throws Exception {
        Activity_AcquistaSostaInserisciTarga buy = openPurchase("Via Tasso");
        // "A consumo", picked for SMS, gives way to the shortest stay when the card is chosen.
        chooseMethod(buy, R.id.btnSostaSms);
        buy.findViewById(R.id.btnDurataSosta).performClick();
        // "A consumo" is chosen while SMS is the payment method.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAConsumo).performClick();
        chooseMethod(buy, R.id.btnYoupay);
        typePlate(buy, "ab123cd");
        buy.findViewById(R.id.btnProsegui).performClick();
        confirm();
        confirm();
        Activity_AcquistaSostaPagamento pay = App.next(buy);
        // Switching to card replaced "A consumo" with a 10-minute stay; at 1,20 €/h, 10 minutes
        // cost 1.20 × 10 / 60 = 0.20.
        assertEquals(10, pay.getIntent().getIntExtra("duration", 0));
        assertEquals(0.2, pay.getIntent().getDoubleExtra("amount", 0), 1e-9);

        WebView webView = pay.findViewById(R.id.webView);
        App.waitFor(() -> shadowOf(webView).getWebViewClient() != null);
        // The payment page URL carries the app-scheme address the page returns to on success.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("url_ok=atbmobile://acquistosostapagamento?res=OK"));
        // The transaction, identified by the ticket the purchase stored in Globals, is marked paid
        // before the return URL is delivered.
        PaymentApi.markPaid(Globals.getInstance().qrCodeTicket);
        // Calling shouldOverrideUrlLoading directly stands in for the page redirecting back to the
        // app with res=OK.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "atbmobile://acquistosostapagamento?res=OK");
        App.waitFor(ParkingTest::alertShowing);
        confirm();
        // the expiry alarm goes to MyNotificationPublisher
        android.app.PendingIntent alarm = shadowOf((android.app.AlarmManager) pay.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        assertEquals(MyNotificationPublisher.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
        new MyNotificationPublisher().onReceive(pay, shadowOf(alarm).getSavedIntent());
        android.app.NotificationManager notifications = (android.app.NotificationManager) pay.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The publisher posts the expiry notification under id 1, with the SOSTA_SCADENZA_TITOLO
        // string as its title.
        assertEquals(pay.getString(R.string.SOSTA_SCADENZA_TITOLO), shadowOf(notifications).getNotification(1).extras.getString(android.app.Notification.EXTRA_TITLE));

        Activity_LeMieSoste stays = App.next(pay);
        ListView listView = stays.findViewById(R.id.listView);
        // The stays list loads after opening; more than two items means a header and at least the
        // new stay are present.
        App.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 2);
        assertEquals("Ultima sosta", ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.tvTitolo)).getText().toString());
        assertEquals("Via Tasso", ((TextView) listView.getAdapter().getView(1, null, listView).findViewById(R.id.tvIndirizzo)).getText().toString());

        // Position 1 is the new stay; position 0 is the "Ultima sosta" header.
        listView.performItemClick(null, 1, 1);
        Activity_LeMieSosteDettaglio one = App.next(stays);
        // The plate typed as "ab123cd" is shown upper-cased, and the amount 0.2 as "0,20 €".
        assertTrue(App.texts(one).containsAll(java.util.Arrays.asList("Via Tasso", "AB123CD", "0,20 €")));
    }

    /** Billing rule: a payment page that says OK without a paid transaction gives no stay. */
    @Test
    public void unpaidTransactionGivesNoStay() throws Exception {
        Activity_AcquistaSostaInserisciTarga buy = openPurchase("Via Tasso");
        chooseMethod(buy, R.id.btnYoupay);
        typePlate(buy, "XY000ZZ");
        buy.findViewById(R.id.btnProsegui).performClick();
        confirm();
        confirm();
        Activity_AcquistaSostaPagamento pay = App.next(buy);
        WebView webView = pay.findViewById(R.id.webView);
        App.waitFor(() -> shadowOf(webView).getWebViewClient() != null);
        // Without markPaid, the same OK redirect must end the screen with an "Errore" toast and
        // start nothing.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "atbmobile://acquistosostapagamento?res=OK");
        App.waitFor(pay::isFinishing);
        assertEquals("Errore", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(pay).getNextStartedActivity() != null);
    }

    /** By SMS, signed in: number and plate from the wallet, the server check, then the SMS app with the code. */
    @Test
    public void smsParkingWithWalletOpensTheSmsAppWithTheCode() throws Exception {
        // Signing in first makes the SMS form load the wallet, which fills in the number and
        // plate.
        login();
        Activity_AcquistaSostaInserisciTarga buy = openPurchase("Via Tasso");
        chooseMethod(buy, R.id.btnSostaSms);
        // The progress dialog shown while the wallet loads closes when it has arrived.
        App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // wallet loaded

        buy.findViewById(R.id.btnNumeroDiTelefono).performClick();
        // Pressing Fatto without typing accepts the number already filled in from the wallet.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFatto).performClick();
        assertEquals("+39 333 123 4567", ((TextView) buy.findViewById(R.id.tvNumeroDiTelefono)).getText().toString());
        buy.findViewById(R.id.btnDigitaLaTarga).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFatto).performClick();
        assertEquals("AB123CD", ((TextView) buy.findViewById(R.id.tvDigitaLaTarga)).getText().toString());

        buy.findViewById(R.id.btnProsegui).performClick();
        // The server check answers asynchronously, so the test waits for an alert, ignoring the
        // progress dialog.
        App.waitFor(ParkingTest::alertShowing);
        confirm();
        confirm();
        Intent sms = shadowOf(buy).getNextStartedActivity();
        assertEquals("sms:00390000000001", sms.getDataString());
        // The SMS body is meter id, plate and minutes separated by commas: "p201,AB123CD,10".
        assertEquals("p201,AB123CD,10", sms.getStringExtra("sms_body"));
    }

    /** The server refuses an SMS stay the number's credit does not cover; the app shows its message. */
    @Test
    public void smsCheckRefusedIsShownAsToast() throws Exception {
        Activity_AcquistaSostaInserisciTarga buy = openPurchase("Via Tasso");
        chooseMethod(buy, R.id.btnSostaSms);
        buy.findViewById(R.id.btnNumeroDiTelefono).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNumero)).setText("3409999999");
        dialog.findViewById(R.id.btnFatto).performClick();
        typePlate(buy, "AB123CD");
        buy.findViewById(R.id.btnProsegui).performClick();
        App.waitFor(() -> "Credito SMS insufficiente per il numero +393409999999".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shadowOf(buy).getNextStartedActivity() != null);
    }

    /** A garage stay by plate: the amount from the entry time, then the payment with it; a car that left is refused. */
    @Test
    public void garageStayByPlateIsPricedAndPaid() throws Exception {
        Activity_AcquistaSostaParcheggi garage = App.openMenu(3, 2);
        Spinner spinner = garage.findViewById(R.id.spinner_parcheggi);
        // The garage spinner is filled from the server; exactly two garages are expected.
        App.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        spinner.setSelection(0); // "Autosilo Piazza della Libertà"
        // settle gives the selection listener time to run before the plate is typed.
        App.settle(100);

        typePlate(garage, "EF456GH");
        garage.findViewById(R.id.btnCalcolaImporto).performClick();
        App.waitFor(ParkingTest::alertShowing);
        // A plate whose car has already left is refused with this message, and no amount is shown.
        assertEquals("Il veicolo è già uscito dal parcheggio.", message());
        confirm();

        typePlate(garage, "AB123CD");
        garage.findViewById(R.id.btnCalcolaImporto).performClick();
        TextView amount = garage.findViewById(R.id.tvImporto);
        App.waitFor(() -> "3,00 €".equals(amount.getText().toString())); // 95 min: two started hours at 1,50
        garage.findViewById(R.id.btnProsegui).performClick();
        confirm();
        Intent pay = shadowOf(garage).getNextStartedActivity();
        assertEquals(Activity_AcquistaSostaPagamento.class.getName(), pay.getComponent().getClassName());
        // The payment intent carries the garage's tariff id, 101.
        assertEquals(101L, pay.getLongExtra("idTariff", 0));
        // The delta of 10 accepts any duration from 95 to 115 minutes.
        assertEquals(105, pay.getIntExtra("duration", 0), 10);     // 95 min before the stand-in started
    }

    /** The SMS credit top-up (tab 4, reached from the garage tab, which is highlighted) paid through the payment page. */
    @Test
    public void smsCreditTopUpFromTheTabStrip() throws Exception {
        Activity garage = App.openMenu(3, 2);
        ViewGroup tabs = garage.findViewById(R.id.llMenu);
        // Window focus is delivered by hand, because the highlight of the current tab is set on
        // that callback.
        garage.onWindowFocusChanged(true);
        // Tab 2, the garage tab, shows its indicator image.
        assertEquals(View.VISIBLE, tabs.getChildAt(2).findViewById(R.id.iv).getVisibility());
        tabs.getChildAt(4).findViewById(R.id.btn).performClick();
        Activity_RicaricaCreditoSMS topUp = App.next(garage);

        topUp.findViewById(R.id.btnNumeroDiTelefono).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNumero)).setText("+39 340 111 2222");
        dialog.findViewById(R.id.btnFatto).performClick();
        topUp.findViewById(R.id.btnImporto).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(1);
        dialog.findViewById(R.id.btnFatto).performClick();
        assertEquals("10,00 €", ((TextView) topUp.findViewById(R.id.tvImporto)).getText().toString());

        topUp.findViewById(R.id.btnProsegui).performClick();
        confirm();
        WebView webView = topUp.findViewById(R.id.webView);
        App.waitFor(() -> shadowOf(webView).getWebViewClient() != null);
        PaymentApi.markPaid(Globals.getInstance().qrCodeTicket);
        // The top-up returns through its own app-scheme path, distinct from the parking purchase.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "atbmobile://ricaricacreditosms?res=OK");
        App.waitFor(ParkingTest::alertShowing);
        // The success alert reports the number's credit after the top-up: 10,00 €.
        assertEquals("Ricarica riuscita. Credito SMS del numero: 10,00 €", message());
    }

    // --- helpers: the screens' own controls, driven as a user would ---

    static Activity openDetail(String name) throws Exception {
        // openMenu(3, 0) is the parks list; garages are on by default.
        Activity list = App.openMenu(3, 0);
        ListView listView = list.findViewById(R.id.listView);
        App.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        // Both street and free parks are switched on so any park can be found by name.
        list.findViewById(R.id.btnParcometri).performClick();
        list.findViewById(R.id.btnPubblici).performClick();
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            if (((Parcheggio) listView.getAdapter().getItem(i)).getDenominazione().equals(name)) listView.performItemClick(null, i, i);
        return App.next(list);
    }

    /**
     * openMenu(3, 1) is the meters list; tapping a row selects that meter, and btnAcquista then
     * opens the purchase for it.
     */
    static Activity_AcquistaSostaInserisciTarga openPurchase(String meter) throws Exception {
        Activity list = App.openMenu(3, 1);
        ListView listView = list.findViewById(R.id.listView);
        App.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            if (((Parcometro) listView.getAdapter().getItem(i)).getDenominazione().equals(meter))
                App.tapRow(list, listView, i);
        App.tap(list, list.findViewById(R.id.btnAcquista));
        return App.next(list);
    }

    static void chooseMethod(Activity buy, int method) {
        buy.findViewById(R.id.btnScegliMetodoPagamento).performClick();
        // The method dialog is the latest dialog once the chooser button has been clicked.
        ShadowDialog.getLatestDialog().findViewById(method).performClick();
    }

    static void typePlate(Activity screen, String plate) {
        screen.findViewById(R.id.btnDigitaLaTarga).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNumero)).setText(plate);
        dialog.findViewById(R.id.btnFatto).performClick();
    }

    /** The latest dialog, when it is a showing alert (not a progress dialog). */
    static boolean alertShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog extends the framework AlertDialog, so it is excluded first; both
        // framework and support AlertDialogs count as alerts.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) && (d instanceof AlertDialog || d instanceof android.support.v7.app.AlertDialog);
    }

    static String message() {
        // android.R.id.message is the framework's message TextView in the alert layout.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button of the latest alert. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Both dialog classes are handled, because screens may show either the framework or the
        // support AlertDialog.
        Button ok = d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
        ok.performClick();
        // Idling the main looper runs whatever the click posted before the caller checks results.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Signs the seed user in at the stand-in, as the account screens do. */
    static void login() throws Exception {
        // The backend is started before the request, because the login happens outside any screen.
        Backend.start();
        long timestamp = System.currentTimeMillis();
        // The server receives the timestamp in the body, so it can derive the same 16-character
        // key from the SHA-1 of its decimal string.
        String key = Utils.SHA1("" + timestamp).substring(0, 16);
        JSONObject body = new JSONObject().put("timestamp", timestamp)
                .put("username", EncryptionHelper.aes64BaseStringEncrypt("mario.rossi@example.com", key))
                .put("password", EncryptionHelper.aes64BaseStringEncrypt("segreta1", key));
        // The request is sent as a POST because setDoOutput(true) is set and a body is written.
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.BASE + "/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        // The whole response is read as one token with the "\\A" delimiter and parsed as JSON.
        JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        // Token and loggedIn are set in Globals, where the screens read the session; the @Before
        // reset clears both for the next test.
        Globals.getInstance().token = answer.getString("token");
        Globals.getInstance().loggedIn = true;
    }
}
