/*
 * Robolectric tests that drive the account screens reached from top-level menu entry 7: login,
 * registration, BCard, wallet, my number, vouchers, billing profiles and the invoice archive. Each
 * test reaches its screen through App.openMenu or logIn, which launch the app and start Backend.
 * The test then fills dialogs and forms and calls App.waitFor, which runs the main looper until
 * the network answers arrive. Login state lives in the Globals singleton, which lasts across
 * tests, so loggedOut clears it before each one. Helpers such as logIn, nuovoProfilo and
 * reloadFails chain these steps, and other tests reuse them.
 */
package it.soluzione1.tplmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
import stubs.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall screen: the menu's rows are at least a sixth of the list each, so rows 0-5 show; the
 * invoice archive (row 6) is opened from the account screens' tab strip.
 */
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Credentials the backend accepts for user 1001, Mario Rossi, as the first test asserts.
     */
    static final String EMAIL = "mario.rossi@example.com", PASSWORD = "segreta1";

    /**
     * Globals outlives each test, so without this a session left by an earlier test would carry
     * over; walletAsksToLogInFirst, for one, needs to start logged out.
     */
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
        // Fills the latest AlertDialog, so call it while the login dialog is still the newest; a
        // dialog shown after it would be filled instead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etLogin)).setText(email);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        // Checks that OK is enabled once both fields hold text, before tapping it.
        assertTrue(dialog.findViewById(R.id.btnOk).isEnabled());
        dialog.findViewById(R.id.btnOk).performClick();
    }

    /**
     * Launches the app, opens entry 7 row 0 (Activity_Account), logs in as EMAIL and waits for
     * Globals to report the session; later openMenu calls launch again but keep this login, since
     * it lives in Globals.
     */
    static Activity_Account logIn() throws Exception {
        Activity_Account account = App.openMenu(7, 0);
        submitLogin(EMAIL, PASSWORD);
        App.waitFor(() -> Globals.getInstance().loggedIn);
        return account;
    }

    /**
     * Waits for exactly `rows` rows, so a list that settles on another count fails after
     * App.waitFor's 60 s; returns the activity so calls can chain.
     */
    static <T extends Activity> T waitForList(T activity, int rows) throws Exception {
        ListView list = activity.findViewById(R.id.listView);
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return activity;
    }

    /** Taps a button of the latest AlertDialog (its handler runs on the main looper). */
    static void clickDialogButton(int which) {
        // Idling right after the click lets the next assertion see the handler's effect, such as
        // form.isFinishing() after the registration confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The view must be a TextView or a subclass; EditText works, as the my-number test shows.
     */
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
        // A successful login stores the password in preferences; logging out empties it again.
        assertEquals(PASSWORD, g.preferences.getString(Globals.PREFERENCES_PASSWORD));

        // On the account screen btnAnnulla logs out: it clears the flag, the token and the saved
        // password, and finishes the screen.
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
        // The login dialog stays the latest AlertDialog until the error dialog replaces it, so the
        // test waits for btnVisita, which marks the error dialog.
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnVisita) != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.LOGIN_ERROR_TESTO), ((TextView) error.findViewById(R.id.tvTesto)).getText().toString());
        assertFalse(Globals.getInstance().loggedIn);
        error.findViewById(R.id.btnOk).performClick();
        // OK on the login error leaves the account screen instead of asking again.
        assertTrue(account.isFinishing());
    }

    @Test
    public void registerFromTheLoginDialogThenLogInAsTheNewUser() throws Exception {
        Activity_Account account = App.openMenu(7, 0);
        // The login dialog's register button starts Activity_Registrazione, which App.next builds.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRegistrazione).performClick();
        Activity_Registrazione form = App.next(account);

        Spinner province = form.findViewById(R.id.etCitta), comuni = form.findViewById(R.id.etComune);
        // The comuni spinner fills only after a network answer, so the province checks wait for it
        // too.
        App.waitFor(() -> comuni.getAdapter() != null);
        assertEquals("Bergamo", province.getAdapter().getItem(0));
        assertEquals(3, province.getAdapter().getCount());
        assertEquals(Arrays.asList("Bergamo", "Dalmine", "Seriate"), Arrays.asList(comuni.getAdapter().getItem(0), comuni.getAdapter().getItem(1), comuni.getAdapter().getItem(2)));

        // AccountApi.accounts is static and lasts through the JVM run, so the nanoTime suffix
        // gives an address no earlier test can have registered.
        String email = "nuovo" + System.nanoTime() + "@example.com";
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        ((EditText) form.findViewById(R.id.etPassword)).setText("password9");
        ((EditText) form.findViewById(R.id.etConfermaPassword)).setText("password9");
        ((EditText) form.findViewById(R.id.etNome)).setText("Lucia");
        ((EditText) form.findViewById(R.id.etCognome)).setText("Verdi");
        form.findViewById(R.id.btnSeleziona).performClick();
        // The confirmation dialog's message names the new address; waiting on it tells the
        // confirmation apart from any earlier dialog.
        App.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(email));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());

        // A fresh launch and login with the new credentials proves the server stored the account
        // and its name.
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
        // The missing name is reported at once, without waiting for the network.
        form.findViewById(R.id.btnSeleziona).performClick();
        assertEquals(form.getString(R.string.ERR_NOME), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No account was created for the address, so the check stopped the registration.
        assertFalse(AccountApi.accounts.containsKey("senza.nome@example.com"));
    }

    @Test
    public void bCardLogsInOnItsOwnAndListsTheCards() throws Exception {
        Activity main = App.launch();
        // Saved the way an earlier login would save them, before BCard (entry 7, row 1) opens.
        Globals.getInstance().preferences.put(Globals.PREFERENCES_LOGIN, EMAIL);    // as an earlier login saves them
        Globals.getInstance().preferences.put(Globals.PREFERENCES_PASSWORD, PASSWORD);
        Activity bCard = App.openMenu(main, 7, 1);
        // With saved credentials, the login dialog appears with OK already enabled, before
        // submitLogin types anything.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOk).isEnabled());
        submitLogin(EMAIL, PASSWORD);
        waitForList(bCard, 1);
        assertEquals("1001", Globals.getInstance().idUser);
        View row = ((ListView) bCard.findViewById(R.id.listView)).getAdapter().getView(0, null, null);
        // The single card row shows the number, holder, issue and expiry dates, and status, in
        // layout order.
        assertEquals(Arrays.asList("Tessera n. BC0012345", "Mario Rossi", "Emessa il 15/01/2024", "Scade il 14/01/2027", "Attiva"), App.texts(row));
    }

    @Test
    public void myNumberIsSavedAndShownAgain() throws Exception {
        Activity numero = App.openMenu(7, 3);
        ((EditText) numero.findViewById(R.id.etMioNumero)).setText(" 3339876543 ");
        numero.findViewById(R.id.btnSalva).performClick();
        assertEquals("Ok", ShadowToast.getTextOfLatestToast());
        assertEquals("3339876543", Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO));
        // Reopening from a fresh launch reads the number back from preferences into the field.
        assertEquals("3339876543", text(App.openMenu(7, 3), R.id.etMioNumero));
    }

    @Test
    public void walletListsTheAssociatedPhonesAndTheirPlates() throws Exception {
        logIn();
        // Row 2 of entry 7; it needs the login done above, or the screen sends the user to
        // Activity_Account, as the next test shows.
        Activity wallet = waitForList(App.openMenu(7, 2), 1);
        ListView list = wallet.findViewById(R.id.listView);
        assertEquals(Arrays.asList("w", "+39 333 123 4567"), App.texts(list.getAdapter().getView(0, null, null)));
        // Tapping a phone opens a list dialog of its plates.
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
        // Row 4 lists the voucher's two transactions below the summary line.
        Activity voucher = waitForList(App.openMenu(7, 4), 2);
        assertEquals("VCH-2024-01: 12,50 € disponibili / 20,00 €, scade il 31/12/2026", text(voucher, R.id.tvVoucher));
        ListView list = voucher.findViewById(R.id.listView);
        // The expected text includes the space before the closing parenthesis, so it must match
        // exactly.
        assertTrue(App.texts(list.getAdapter().getView(1, null, null)).contains("Esito: KO (Credito insufficiente )"));
    }

    @Test
    public void billingProfilesLogInOnTheirOwnListAndShowADetail() throws Exception {
        Activity profili = App.openMenu(7, 5);
        // Entry 7 row 5 shows its own login dialog, like BCard.
        submitLogin(EMAIL, PASSWORD);
        ListView list = profili.findViewById(R.id.listView);
        App.waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("N", "Mario Rossi", "Via Roma 1 Bergamo (Bergamo)", "Privato"), App.texts(list.getAdapter().getView(0, null, null)));
        shadowOf(list).performItemClick(0);
        // Tapping a profile row starts Activity_ProfiliFatturazioneDettaglio.
        Activity_ProfiliFatturazioneDettaglio dettaglio = App.next(profili);
        assertTrue(App.texts(dettaglio).containsAll(Arrays.asList("Mario Rossi ", "Privato", "RSSMRA80A01A794X", "01/01/1980", "24121")));
        // The split-payment line is hidden for this private profile.
        assertEquals(View.GONE, dettaglio.findViewById(R.id.tvSplitPayment).getVisibility());
    }

    /** From the profile list's "new" button to the form, through the country and type dialogs. */
    static Activity_ProfiliFatturazioneRegistra nuovoProfilo(int tipo) throws Exception {
        // Logs in first, so the profile list skips its own login dialog.
        logIn();
        Activity profili = App.openMenu(7, 5);
        profili.findViewById(R.id.btnNuovo).performClick();
        Activity_ProfiliFatturazioneRegistra form = App.next(profili);
        // The first dialog lists countries; item 0 gives country "IT" in the saved profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The second dialog picks the type: 0 gives a private profile (code "PF"), and 1 opens the
        // VAT-number lookup dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tipo);
        return form;
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newPrivateProfileFromProvinceComuneAndBirthDate() throws Exception {
        Activity_ProfiliFatturazioneRegistra form = nuovoProfilo(0);
        Spinner comune = form.findViewById(R.id.etComune), comuneNascita = form.findViewById(R.id.etComuneNascita), stato = form.findViewById(R.id.etStato);
        // All three spinners fill from network answers, so the test waits until each has an
        // adapter.
        App.waitFor(() -> comune.getAdapter() != null && comuneNascita.getAdapter() != null && stato.getAdapter() != null);
        assertEquals("Francia", stato.getAdapter().getItem(0));
        // The comune defaults to Bergamo, which also supplies the saved province and city.
        assertEquals("Bergamo", comune.getSelectedItem());

        setText(form, R.id.etNome, "Lucia");
        setText(form, R.id.etCognome, "Verdi");
        setText(form, R.id.etEmail, "lucia.verdi@example.com");
        setText(form, R.id.etCellulare, "3401112223");
        setText(form, R.id.etIndirizzo, "Via Dante 3");
        setText(form, R.id.etCAP, "24121");
        form.findViewById(R.id.radio_woman).performClick();
        form.findViewById(R.id.etDataNascita).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so (1990, 2, 5) is 5 March 1990 and is saved as
        // "1990-03-05".
        picker.updateDate(1990, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback before the form is submitted.
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btnSeleziona).performClick();
        // Prefixing "" makes a null message compare as the string "null" instead of throwing.
        App.waitFor(() -> form.getString(R.string.REGISTRAZIONE_PROFILO_FATTURAZIONE_OK).equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // The new profile is the last one the server added.
        JSONObject profilo = AccountApi.profili.get(AccountApi.profili.size() - 1);
        // 1001 comes from the logged-in user, PF from type 0, F from radio_woman, and IT and
        // Bergamo from the dialog and spinner defaults.
        assertEquals("1001|PF|Verdi|F|1990-03-05|IT|Bergamo|Bergamo|24121", String.join("|", profilo.getString("idUserSourceApplication"),
                profilo.getString("codeCustomerDataInvoiceType"), profilo.getString("surname"), profilo.getString("sex"), profilo.getString("birthDate"),
                profilo.getString("country"), profilo.getString("province"), profilo.getString("city"), profilo.getString("zipCode")));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void newCompanyProfileTakesTheDataTheVatNumberFinds() throws Exception {
        Activity_ProfiliFatturazioneRegistra form = nuovoProfilo(1);
        // After type 1, the latest dialog asks for the VAT number.
        AlertDialog codice = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) codice.findViewById(R.id.etNumero)).setText("01234567890");
        codice.findViewById(R.id.btnOk).performClick();
        // The company name appears once the lookup answer fills the form.
        App.waitFor(() -> text(form, R.id.txtViewDatiPIVA).contains("Rossi Trasporti S.r.l."));
        setText(form, R.id.etEmail, "amministrazione@example.com");
        setText(form, R.id.etCellulare, "035123456");
        setText(form, R.id.etSDI, "ABC1234");
        form.findViewById(R.id.btnSeleziona).performClick();
        App.waitFor(() -> form.getString(R.string.REGISTRAZIONE_PROFILO_FATTURAZIONE_OK).equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // A fresh launch reloads the list from the server, so the new profile must be there.
        Activity profili = App.openMenu(7, 5);
        ListView list = profili.findViewById(R.id.listView);
        App.waitFor(() -> list.getAdapter() != null);
        boolean found = false;
        // The new row's position is not fixed, so each row is checked, and |= keeps any match.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            found |= App.texts(list.getAdapter().getView(i, null, null)).containsAll(Arrays.asList("Rossi Trasporti S.r.l.", "Via Tasso 8 Bergamo (BG)", "Impresa"));
        assertTrue(found);

        // the list then fails to reload: its rows still open their profile
        reloadFails(profili, "/fatturazione/profili");
        shadowOf(list).performItemClick(0);
        assertEquals(Activity_ProfiliFatturazioneDettaglio.class.getName(), shadowOf(profili).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen reloads on resume while the server fails PATH, and shows the download error. */
    static void reloadFails(Activity screen, String path) throws Exception {
        // App.failing makes the route answer 503 and returns the previous handler.
        Backend.Handler handler = App.failing(path, 0);
        // The resume triggers the reload that now fails.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        App.waitFor(() -> screen.getString(R.string.DOWNLOAD_ERROR).equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Puts the original handler back, so later requests to the path succeed again.
        Backend.route(path, handler);
    }

    @Test
    public void companyLookupRefusesAMalformedVatNumber() throws Exception {
        Activity_ProfiliFatturazioneRegistra form = nuovoProfilo(1);
        AlertDialog codice = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) codice.findViewById(R.id.etNumero)).setText("12345X");
        codice.findViewById(R.id.btnOk).performClick();
        // A malformed number gives the "Company not found" toast, and the registration form
        // closes.
        App.waitFor(() -> "Company not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isFinishing());
    }

    @Test
    public void invoicesLoadAfterLoggingInThereAndOneOpensAsPdf() throws Exception {
        // The invoice PDF is written to this Download folder, and the test reads it back from
        // there, with write permission granted first.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The archive has no row in the menu list; per the class note, it is button 6 in the tab
        // strip of the screen that row 3 opens.
        Activity numero = App.openMenu(7, 3);
        ((android.view.ViewGroup) numero.findViewById(R.id.llMenu)).getChildAt(6).findViewById(R.id.btn).performClick();
        Activity_ArchivioFatture archivio = App.next(numero);
        // The archive shows its own login dialog.
        submitLogin(EMAIL, PASSWORD);
        ListView list = waitForList(archivio, 2).findViewById(R.id.listView);
        // Once the list has loaded, no progress dialog may still be showing.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals(Arrays.asList("Rossi Trasporti S.r.l.", "12.40 € ", "10/04/2024"), App.texts(list.getAdapter().getView(0, null, null)));

        // Tapping an invoice downloads it and then starts a chooser wrapping a view intent.
        shadowOf(list).performItemClick(1);
        App.waitFor(() -> shadowOf(archivio).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(archivio).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Removing the "Fattura_<digits>.pdf" name leaves the provider's download path, so only
        // the file name may vary.
        assertEquals("content://it.soluzione1.tplmobile.provider/download/", view.getData().toString().replaceAll("Fattura_\\d+\\.pdf$", ""));
        // ISO-8859-1 maps every byte to one char, so the binary PDF decodes without errors and its
        // text can be searched.
        String pdf = new String(Files.readAllBytes(new File(download, view.getData().getLastPathSegment()).toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Fattura n. 12 del 2024-03-05") && pdf.contains("Totale EUR 35.00"));

        // the list then fails to reload: its rows still open their invoice
        reloadFails(archivio, "/fatturazione/fatture");
        shadowOf(list).performItemClick(1);
        // getNextStartedActivity above consumed the chooser intent, so a non-null peek here means
        // the tap started a new one.
        App.waitFor(() -> shadowOf(archivio).peekNextStartedActivity() != null);
    }
}
