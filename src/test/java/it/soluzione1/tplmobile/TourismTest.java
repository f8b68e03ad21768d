/*
 * Exercises the tourism section under Robolectric: the group fare list, login into my tickets, the
 * purchase with its people count, the payment return, and outbound then return validation. The
 * helpers build on each other: loaded waits for a non-empty list, tap opens a row's screen, login
 * opens tab 1 and submits its dialog, startPurchase prepares a 12-person payment page, and
 * buyPaidTicket marks that transaction paid and follows the return address to the ticket list.
 * Shared state lives in the Globals instance, which signedOut clears before each test. PaymentApi
 * and TourismApi hold the transactions and tickets the assertions read.
 */
package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile.a_turismo.Activity_AcquistaBigliettoPagamento_Turismo;
import it.soluzione1.tplmobile.a_turismo.Activity_AcquistaBiglietto_Turismo;
import it.soluzione1.tplmobile.a_turismo.Activity_ElencoTariffe_Turismo;
import it.soluzione1.tplmobile.a_turismo.Activity_MieiBiglietti_Turismo;
import it.soluzione1.tplmobile.a_turismo.Activity_MioBiglietto_Turismo;
import stubs.PaymentApi;
import stubs.TourismApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourismTest {

    @Before
    public void signedOut() {
        // Each test starts with no session and no payment code; idUser is set to null here, not to
        // an empty string.
        Globals.getInstance().loggedIn = false;
        Globals.getInstance().token = null;
        Globals.getInstance().idUser = null;
        Globals.getInstance().qrCodeTicket = null;
    }

    static ListView loaded(Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        // Waits for an adapter with at least one row, so it suits only lists that are expected to
        // be non-empty.
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static <T extends Activity> T tap(ListView list, int position) throws Exception {
        // The row view is built through the adapter so the click listener receives a real row;
        // App.next then takes the screen started from the list's own activity context.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return App.next((Activity) list.getContext());
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Tourism tab 1 from the fare list's tab bar, and its login dialog filled and sent. */
    static Activity_MieiBiglietti_Turismo login(String password) throws Exception {
        Activity_ElencoTariffe_Turismo fares = App.openMenu(2, 0);
        ((ViewGroup) fares.findViewById(R.id.llMenu)).getChildAt(1).findViewById(R.id.btn).performClick();
        Activity_MieiBiglietti_Turismo mine = App.next(fares);
        // The my-tickets screen shows a login dialog while no one is signed in, and its fields are
        // filled and sent.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etLogin)).setText("mario.rossi@example.com");
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.findViewById(R.id.btnOk).performClick();
        // Waits until either the error dialog, recognised by its tvTesto, appears or the session
        // is set, so the helper returns for a wrong password as well as a right one.
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvTesto) != null || Globals.getInstance().loggedIn);
        return mine;
    }

    /** Fare list (tab 0): the first fare, 12 people, pay; returns the payment screen once the page is set up. */
    static Activity_AcquistaBigliettoPagamento_Turismo startPurchase() throws Exception {
        Activity_AcquistaBiglietto_Turismo buy = tap(loaded(App.openMenu(2, 0)), 0);
        // Two clicks take the people count from the default ten to 12, so the total checked below
        // is 1.5 × 12 = 18.00.
        buy.findViewById(R.id.btnSu).performClick();
        buy.findViewById(R.id.btnSu).performClick();
        // The expected text is formatted in the default locale, so its decimal separator matches
        // the screen's.
        assertEquals(String.format("€ %.2f", 1.5 * 12), ((TextView) buy.findViewById(R.id.tvTotale)).getText().toString());
        buy.findViewById(R.id.btnAcquista).performClick();
        Activity_AcquistaBigliettoPagamento_Turismo pay = App.next(buy);
        WebView web = pay.findViewById(R.id.webView);
        // The page is ready once its WebViewClient is set, and returnFromPage calls that client.
        App.waitFor(() -> shadowOf(web).getWebViewClient() != null);
        return pay;
    }

    static void returnFromPage(Activity_AcquistaBigliettoPagamento_Turismo pay, String result) {
        WebView web = pay.findViewById(R.id.webView);
        // Only the res value changes between calls, and callers check the effect rather than the
        // return value.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "atbmobile://acquistoticket?res=" + result);
    }

    /** A paid group ticket; returns the tourism ticket list the payment opened. */
    static Activity_MieiBiglietti_Turismo buyPaidTicket() throws Exception {
        Activity_AcquistaBigliettoPagamento_Turismo pay = startPurchase();
        // Marking the transaction paid before the return lets the first return succeed.
        PaymentApi.markPaid(Globals.getInstance().qrCodeTicket);
        returnFromPage(pay, "OK");
        App.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        return App.next(pay);
    }

    @Test
    public void fareListShowsValidTourismFaresAndOpensThePurchase() throws Exception {
        // The fare list is read while signed out, so it needs no session.
        ListView list = loaded(App.openMenu(2, 0));
        assertEquals(2, list.getAdapter().getCount()); // the 2021-2022 fare is no longer valid
        // Row 1 opens at the default ten people, so 2.3 × 10 shows as € 23.00.
        Activity_AcquistaBiglietto_Turismo buy = tap(list, 1);
        assertTrue(App.texts(buy).containsAll(java.util.Arrays.asList("Tariffa T2", "Validità Città e colli", String.format("€ %.2f", 2.3 * 10))));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        Activity_MieiBiglietti_Turismo mine = login("sbagliata");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("E-mail o password non validi", ((TextView) error.findViewById(R.id.tvTesto)).getText().toString());
        assertFalse(Globals.getInstance().loggedIn);
        error.findViewById(R.id.btnOk).performClick();
        // Pressing OK on the error also closes the my-tickets screen.
        assertTrue(mine.isFinishing());
    }

    @Test
    public void loginThenMyTicketsList() throws Exception {
        Activity_MieiBiglietti_Turismo mine = login("segreta1");
        assertTrue(Globals.getInstance().loggedIn);
        // After a successful login, Globals holds the account id 1001.
        assertEquals("1001", Globals.getInstance().idUser);
        ListView list = mine.findViewById(R.id.listView);
        App.settle(300);
        assertTrue(list.getAdapter().getCount() > 0);
        // The row count equals the number of tickets TourismApi holds for this account.
        assertEquals(TourismApi.tickets.get("mario.rossi@example.com").size(), list.getAdapter().getCount());
        assertFalse(mine.isFinishing());

        // a session the server no longer knows: its error is shown, not an empty list
        Globals.getInstance().token = "scaduto";
        // Resuming reloads the list with the now unknown token, and an error toast is expected
        // instead of rows.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mine);
        App.settle(300);
        assertEquals("Errore nel recupero dei dati", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseNeedsLoginAndTenToEightyPeople() throws Exception {
        Activity_AcquistaBiglietto_Turismo buy = tap(loaded(App.openMenu(2, 0)), 0);
        // While signed out, the buy button is disabled.
        assertFalse(buy.findViewById(R.id.btnAcquista).isEnabled());

        login("segreta1");
        // A fresh purchase screen is opened after login, because the earlier one was created
        // signed out.
        buy = tap(loaded(App.openMenu(2, 0)), 0);
        assertTrue(buy.findViewById(R.id.btnAcquista).isEnabled());
        ((EditText) buy.findViewById(R.id.tvNumPersone)).setText("9");
        buy.findViewById(R.id.btnAcquista).performClick();
        assertEquals(buy.getString(R.string.TICKET_MAX_NUMBER_TOURISM_TEXT), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(buy).getNextStartedActivity());
        ((EditText) buy.findViewById(R.id.tvNumPersone)).setText("80");
        // 80 is the upper bound: the up button leaves the count at 80 and repeats the same
        // message.
        buy.findViewById(R.id.btnSu).performClick();
        assertEquals("80", ((EditText) buy.findViewById(R.id.tvNumPersone)).getText().toString());
        assertEquals(buy.getString(R.string.TICKET_MAX_NUMBER_TOURISM_TEXT), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void unpaidStaysOnThePagePaidOpensMyTickets() throws Exception {
        login("segreta1");
        Activity_AcquistaBigliettoPagamento_Turismo pay = startPurchase();
        returnFromPage(pay, "OK");
        // An unpaid return gives only an Errore toast and starts no screen.
        App.waitFor(() -> "Errore".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());

        PaymentApi.markPaid(Globals.getInstance().qrCodeTicket);
        returnFromPage(pay, "OK");
        App.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Activity_MieiBiglietti_Turismo mine = App.next(pay);
        ListView list = loaded(mine);
        // Row 0 shows the 18.00 total paid for 12 people.
        assertTrue(App.texts(list.getAdapter().getView(0, null, list)).contains(String.format("€ %.2f", 1.5 * 12)));
    }

    @Test
    public void ticketDetailValidatesOutboundThenReturn() throws Exception {
        login("segreta1");
        ListView list = loaded(buyPaidTicket());
        Activity_MioBiglietto_Turismo ticket = tap(list, 0);
        // A second detail screen of the same ticket is opened before any validation, so it keeps
        // the old state and allows a repeated outbound request.
        Activity_MioBiglietto_Turismo stale = tap(list, 0);
        assertTrue(App.texts(ticket).containsAll(java.util.Arrays.asList("12", "Mario Rossi", "ATTIVO")));
        Button andata = ticket.findViewById(R.id.btnConvalidaAndata);
        assertEquals(View.VISIBLE, andata.getVisibility());
        // The return-leg button stays hidden until the outbound leg is validated.
        assertEquals(View.INVISIBLE, ticket.findViewById(R.id.btnConvalidaRitorno).getVisibility());

        andata.performClick();
        App.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Biglietto convalidato"));
        // the same ticket's outbound leg a second time: the server's refusal is shown
        stale.findViewById(R.id.btnConvalidaAndata).performClick();
        App.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Andata già convalidata"));

        // Tab 1, opened fresh, shows the updated state with the return button now visible.
        Activity_MioBiglietto_Turismo again = tap(loaded(App.openMenu(2, 1)), 0);
        assertTrue(App.texts(again).contains("ANDATA CONVALIDATA"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnConvalidaRitorno).getVisibility());
        again.findViewById(R.id.btnConvalidaRitorno).performClick();
        App.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("Biglietto convalidato"));
    }
}
