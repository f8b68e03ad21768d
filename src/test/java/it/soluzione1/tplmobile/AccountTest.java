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
}
