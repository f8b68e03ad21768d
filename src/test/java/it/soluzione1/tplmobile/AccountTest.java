package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile.e_account.Activity_Account;
import it.soluzione1.tplmobile.e_account.Activity_ArchivioFatture;
import it.soluzione1.tplmobile.e_account.Activity_ProfiliFatturazioneDettaglio;
import it.soluzione1.tplmobile.e_account.Activity_ProfiliFatturazioneRegistra;
import it.soluzione1.tplmobile.e_account.Activity_Registrazione;
import stubs.AccountApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static final String EMAIL = "mario.rossi@example.com", PASSWORD = "segreta1";

    @Before
    public void loggedOut() {
        Globals g = Globals.getInstance();
        g.loggedIn = false;
        g.token = null;
        g.idUser = "";
        g.nome = g.cognome = "";
    }

    /** Fills the login dialog the screen shows and taps OK. */
    static void submitLogin(String email, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etLogin)).setText(email);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        assertTrue(dialog.findViewById(R.id.btnOk).isEnabled());
        dialog.findViewById(R.id.btnOk).performClick();
    }

    static Activity_Account logIn() throws Exception {
        Activity_Account account = App.openMenu(7, 0);
        submitLogin(EMAIL, PASSWORD);
        App.waitFor(() -> Globals.getInstance().loggedIn);
        return account;
    }

    static <T extends Activity> T waitForList(T activity, int rows) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return activity;
    }

    /** Taps a button of the latest AlertDialog (its handler runs on the main looper). */
    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void logInShowsTheUserThenLogOutClearsTheSession() throws Exception {
        Activity_Account account = logIn();
        Globals g = Globals.getInstance();
        assertEquals("1001", g.idUser);
        assertTrue(g.token.length() > 0);
        assertEquals("Mario Rossi", text(account, R.id.tvNomeCognome));
        assertEquals(EMAIL, text(account, R.id.tvEMail));
        assertEquals(PASSWORD, g.preferences.getString(Globals.PREFERENCES_PASSWORD));

        account.findViewById(R.id.btnAnnulla).performClick();
        assertFalse(g.loggedIn);
        assertNull(g.token);
        assertEquals("", g.preferences.getString(Globals.PREFERENCES_PASSWORD));
        assertTrue(account.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndOkLeaves() throws Exception {
        Activity_Account account = App.openMenu(7, 0);
        submitLogin(EMAIL, "sbagliata");
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnVisita) != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.LOGIN_ERROR_TESTO), ((TextView) error.findViewById(R.id.tvTesto)).getText().toString());
        assertFalse(Globals.getInstance().loggedIn);
        error.findViewById(R.id.btnOk).performClick();
        assertTrue(account.isFinishing());
    }

    @Test
    public void registerFromTheLoginDialogThenLogInAsTheNewUser() throws Exception {
        Activity_Account account = App.openMenu(7, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRegistrazione).performClick();
        Activity_Registrazione form = App.next(account);

        Spinner province = form.findViewById(R.id.etCitta), comuni = form.findViewById(R.id.etComune);
        App.waitFor(() -> comuni.getAdapter() != null);
        assertEquals("Bergamo", province.getAdapter().getItem(0));
        assertEquals(3, province.getAdapter().getCount());
        assertEquals(Arrays.asList("Bergamo", "Dalmine", "Seriate"), Arrays.asList(comuni.getAdapter().getItem(0), comuni.getAdapter().getItem(1), comuni.getAdapter().getItem(2)));

        String email = "nuovo" + System.nanoTime() + "@example.com";
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        ((EditText) form.findViewById(R.id.etPassword)).setText("password9");
        ((EditText) form.findViewById(R.id.etConfermaPassword)).setText("password9");
        ((EditText) form.findViewById(R.id.etNome)).setText("Lucia");
        ((EditText) form.findViewById(R.id.etCognome)).setText("Verdi");
        form.findViewById(R.id.btnSeleziona).performClick();
        App.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(email));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());

        App.openMenu(7, 0);
        submitLogin(email, "password9");
        App.waitFor(() -> Globals.getInstance().loggedIn);
        assertEquals("Lucia", Globals.getInstance().nome);
    }

    @Test
    public void registrationRequiresTheName() throws Exception {
        Activity_Account account = App.openMenu(7, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRegistrazione).performClick();
        Activity_Registrazione form = App.next(account);
        ((EditText) form.findViewById(R.id.etEmail)).setText("senza.nome@example.com");
        ((EditText) form.findViewById(R.id.etPassword)).setText("password9");
        ((EditText) form.findViewById(R.id.etConfermaPassword)).setText("password9");
        ((EditText) form.findViewById(R.id.etCognome)).setText("Verdi");
        form.findViewById(R.id.btnSeleziona).performClick();
        assertEquals(form.getString(R.string.ERR_NOME), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AccountApi.accounts.containsKey("senza.nome@example.com"));
    }

    @Test
    public void bCardLogsInOnItsOwnAndListsTheCards() throws Exception {
        Activity bCard = App.openMenu(7, 1);
        submitLogin(EMAIL, PASSWORD);
        waitForList(bCard, 1);
        assertEquals("1001", Globals.getInstance().idUser);
        View row = ((ListView) bCard.findViewById(R.id.listView)).getAdapter().getView(0, null, null);
        assertEquals(Arrays.asList("Tessera n. BC0012345", "Mario Rossi", "Emessa il 15/01/2024", "Scade il 14/01/2027", "Attiva"), App.texts(row));
    }

    @Test
    public void myNumberIsSavedAndShownAgain() throws Exception {
        Activity numero = App.openMenu(7, 3);
        ((EditText) numero.findViewById(R.id.etMioNumero)).setText(" 3339876543 ");
        numero.findViewById(R.id.btnSalva).performClick();
        assertEquals("Ok", ShadowToast.getTextOfLatestToast());
        assertEquals("3339876543", Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO));
        assertEquals("3339876543", text(App.openMenu(7, 3), R.id.etMioNumero));
    }

    @Test
    public void walletListsTheAssociatedPhonesAndTheirPlates() throws Exception {
        logIn();
        Activity wallet = waitForList(App.openMenu(7, 2), 1);
        ListView list = wallet.findViewById(R.id.listView);
        assertEquals(Arrays.asList("w", "+39 333 123 4567"), App.texts(list.getAdapter().getView(0, null, null)));
        shadowOf(list).performItemClick(0);
        AlertDialog targhe = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, targhe.getListView().getAdapter().getCount());
        assertEquals("AB123CD", targhe.getListView().getAdapter().getItem(0));
    }

    @Test
    public void walletAsksToLogInFirst() throws Exception {
        Activity wallet = App.openMenu(7, 2);
        assertTrue(wallet.isFinishing());
        assertEquals(Activity_Account.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vouchersShowWhatIsLeftAndTheirTransactions() throws Exception {
        logIn();
        Activity voucher = waitForList(App.openMenu(7, 4), 2);
        assertEquals("VCH-2024-01: 12,50 € disponibili / 20,00 €, scade il 31/12/2026", text(voucher, R.id.tvVoucher));
        ListView list = voucher.findViewById(R.id.listView);
        assertTrue(App.texts(list.getAdapter().getView(1, null, null)).contains("Esito: KO (Credito insufficiente )"));
    }
}
