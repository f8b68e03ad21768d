/*
 * Runs a guided sign-up for an invoicing profile. Two dialogs that cannot be dismissed ask for the
 * invoicing nation (Italian or foreign) and the profile type. For Italian companies a third dialog
 * asks for a VAT code, which is looked up on the server. settingData then shows or hides the form
 * fields to match those answers, and it loads province, municipality and foreign-state lists into
 * the spinners, either from cached files or from the server, which then refreshes the cache. On
 * submit, checkValidate returns the first missing field or "OK", callJSONLogin builds the request
 * body from the visible fields and any looked-up company profile, and callLoginService posts it.
 * The steps share their state through tipoFattura, tipologiaProfilo, companyDescription,
 * flgfromScratch, gender, nascita and provinciaSelezionata.
 */
package it.soluzione1.tplmobile.e_account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Comuni;
import it.soluzione1.tplmobile._model.Provincia;
import it.soluzione1.tplmobile._model.StatoEstero;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is usable only when Globals holds a non-empty menu list; otherwise onCreate returns
 * to Activity_Main at once. Every form field is bound in onCreate, so all methods below assume
 * onCreate finished its main branch.
 */
public class Activity_ProfiliFatturazioneRegistra extends AppCompatActivity {
    /**
     * The two values stored in tipoFattura. Some checks use equalsIgnoreCase and others use ==.
     * The reference test works only because tipoFattura is never assigned anything but these
     * constants.
     */
    private static final String FATTURA_ITALIANA = "1";
    private static final String FATTURA_STRANIERA = "2";
    /**
     * The three values stored in tipologiaProfilo, used as switch labels in settingData,
     * checkValidate and callJSONLogin. callJSONLogin maps them to the request codes PF, CP and PA.
     */
    private static final String UTENTE_TIPO_PRIVATO = "11";
    private static final String UTENTE_TIPO_IMPRESA = "13";
    private static final String UTENTE_TIPO_PA = "14";
    /**
     * The same colour paints the header bar, the status bar (API 21 and later) and the
     * registration button.
     */
    private static final String COLOR_REGISTRATION = "#ffb62c";

    TextView tvTitolo, tvFreccia;
    Button btnBack, btnRegistrati;


    /**
     * These views are bound once in onCreate. Each profile type shows only a subset of them, and
     * callJSONLogin reads several of them only when they are visible.
     */
    TextView tvTipoRegistrazione, tvSplitPayment, tvDatiAccount, tvDatiFattura, tvLuogoNascita, txtViewDatiPIVA, tvDatiPersonali, tvCondizioni;
    EditText etNome, etCognome, etEmail, etCellulare, etDataNascita, etCodFiscale, etRagSociale, etPEC, etIPA, etPIVA, etSDI, etCAP, etIndirizzo, etComuneFree, etProvFree, etPassword, etConfermaPassword;
    /**
     * These radio groups only set their own checked state. The values the request needs are copied
     * into gender and nascita by onRadioButtonClicked.
     */
    RadioGroup etGender, etTipoUser;
    String tipologiaProfilo;
    /**
     * Holds the invoice profile returned by the VAT lookup. When it is null the company data is
     * typed by hand. settingData renders it as a summary, and callJSONLogin copies its fields into
     * the request when flgfromScratch is false.
     */
    JSONObject companyDescription;
    Spinner etStato, etProv, etComune, etProvNascita, etComuneNascita, etStatoNascita;

    /**
     * These hold the last municipality and state arrays, from the cache or the server. They are
     * overwritten by every load.
     */
    JSONArray listaComuniSelezionati;
    JSONArray listaStatiSelezionati;

    int gender = 0; // 0 = uomo // 1 = donna
    int nascita = 0; // 0 = Italia // 1 = all'estero
    String tipoFattura;


    /**
     * Dialog A covers the province download, the VAT lookup and the registration call. Dialog B
     * covers the municipality and state downloads. callComuni and callStatiEsteri dismiss both
     * dialogs before showing B, so at most one of them is normally on screen.
     */
    ProgressDialog updateProgressDialogA;
    ProgressDialog updateProgressDialogB;

    //date
    DatePickerDialog.OnDateSetListener date;
    /**
     * Holds the chosen birth date. It starts at the current date, which is where the date picker
     * opens on its first use.
     */
    Calendar myCalendar = Calendar.getInstance();

    /**
     * Maps a province name to its decoded municipalities. decodificaComune fills it under the key
     * provinciaSelezionata.
     */
    final Map<String, List<Comuni>> province = new HashMap<String, List<Comuni>>();
    /**
     * Used only as a set of province names. Every value is null, and duplicate names collapse into
     * one key. The sorted key set feeds both province spinners, and keys build up across calls
     * because the map is never cleared.
     */
    final Map<String, List<String>> comuni = new HashMap<String, List<String>>();
    final Map<String, List<String>> statiEsteri = new HashMap<String, List<String>>();

    /**
     * Both province spinners write this field, so it holds whichever province was selected last,
     * in either spinner.
     */
    String provinciaSelezionata = "";
    String comuneSelezionato = "";
    /**
     * True when the company data is typed by hand rather than taken from the lookup. It is a boxed
     * Boolean that starts false and is unboxed in every if that tests it.
     */
    Boolean flgfromScratch = false;

    /**
     * Binds the views, sets fonts and colours, and wires the date picker. It then starts the
     * dialog chain and finally arms the registration button. The chain must have set
     * tipologiaProfilo before checkValidate runs, because that method switches on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard covers the case where the screen is started without menu data, such as after
        // the process was recreated. In that case the user is sent back to the main activity.
        if (Globals.getInstance().voceMenuArrayList != null && Globals.getInstance().voceMenuArrayList.size() != 0) {

            // The soft keyboard stays closed until the user taps a field, so it does not cover the
            // first dialog.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_registrazione_profilo_fatturazione);

            // selectedVoceMenuIndex must lie within the list bounds, or get throws before the
            // layout is styled.
            VoceMenu menu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            // The null check lets the layout leave out the fixed header without causing a crash.
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(COLOR_REGISTRATION));
            }

            // setStatusBarColor exists only from API 21, and it takes effect only once the window
            // draws the system bar backgrounds, so the flag is added first.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(COLOR_REGISTRATION));
            }


            //TITOLO
            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(R.string.REGISTRAZIONE);

            btnBack = (Button) findViewById(R.id.btnBack);
            // Back does not just pop this activity. It starts Activity_Main and then finishes this
            // one. The success dialog in callLoginService reuses this handler through callOnClick.
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_ProfiliFatturazioneRegistra.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });


            txtViewDatiPIVA = (TextView) findViewById(R.id.txtViewDatiPIVA);
//DATI
            etNome = (EditText) findViewById(R.id.etNome);
            etCognome = (EditText) findViewById(R.id.etCognome);
            etEmail = (EditText) findViewById(R.id.etEmail);
            etCellulare = (EditText) findViewById(R.id.etCellulare);
            etCodFiscale = (EditText) findViewById(R.id.etCodFiscale);
            etGender = (RadioGroup) findViewById(R.id.etGender);
            etRagSociale = (EditText) findViewById(R.id.etRagSociale);
            etPIVA = (EditText) findViewById(R.id.etPIva);
            etPEC = (EditText) findViewById(R.id.etPEC);
            etSDI = (EditText) findViewById(R.id.etSDI);
            etIPA = (EditText) findViewById(R.id.etIPA);
            etTipoUser = (RadioGroup) findViewById(R.id.etTipoUser);
            etDataNascita = (EditText) findViewById(R.id.etDataNascita);
            etProvNascita = (Spinner) findViewById(R.id.etProvNascita);
            etComuneNascita = (Spinner) findViewById(R.id.etComuneNascita);
            etStatoNascita = (Spinner) findViewById(R.id.etStatoNascita);

            tvSplitPayment = (TextView) findViewById(R.id.tvSplitPayment);

            etStato = (Spinner) findViewById(R.id.etStato);
            etProv = (Spinner) findViewById(R.id.etProv);
            etComune = (Spinner) findViewById(R.id.etComune);
            etIndirizzo = (EditText) findViewById(R.id.etIndirizzo);
            etCAP = (EditText) findViewById(R.id.etCAP);
            etComuneFree = (EditText) findViewById(R.id.etComuneFree);
            etProvFree = (EditText) findViewById(R.id.etProvFree);

            tvTipoRegistrazione = (TextView) findViewById(R.id.tvTipoRegistrazione);
            tvDatiAccount = (TextView) findViewById(R.id.tvDatiAccount);
            tvDatiFattura = (TextView) findViewById(R.id.tvDatiFattura);
            tvLuogoNascita = (TextView) findViewById(R.id.tvLuogoNascita);


            tvDatiAccount.setTypeface(Globals.getInstance().RobotoLight);
            tvSplitPayment.setTypeface(Globals.getInstance().RobotoLight);
            etEmail.setTypeface(Globals.getInstance().RobotoLight);
            etCAP.setTypeface(Globals.getInstance().RobotoLight);
            etCellulare.setTypeface(Globals.getInstance().RobotoLight);
            etIPA.setTypeface(Globals.getInstance().RobotoLight);
            etCodFiscale.setTypeface(Globals.getInstance().RobotoLight);
            etSDI.setTypeface(Globals.getInstance().RobotoLight);
            etIPA.setTypeface(Globals.getInstance().RobotoLight);
            etCognome.setTypeface(Globals.getInstance().RobotoLight);
            etDataNascita.setTypeface(Globals.getInstance().RobotoLight);
            etIndirizzo.setTypeface(Globals.getInstance().RobotoLight);
            etNome.setTypeface(Globals.getInstance().RobotoLight);
            etRagSociale.setTypeface(Globals.getInstance().RobotoLight);
            etPIVA.setTypeface(Globals.getInstance().RobotoLight);


            // Copies the picked year, month and day into myCalendar, then rewrites the birth-date
            // field through updateLabel.
            date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel();
                }

            };

            // Every tap on the birth-date field opens a picker preset to the last chosen date.
            etDataNascita.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(Activity_ProfiliFatturazioneRegistra.this, date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });

            // Starts the chain nation, then type, then an optional code lookup, ending in
            // settingData. Each step calls the next one from its click handler.
            selezioneNazioneFattura();

            btnRegistrati = (Button) findViewById(R.id.btnSeleziona);
            btnRegistrati.setTypeface(Globals.getInstance().RobotoLight);
            btnRegistrati.setBackgroundColor(Color.parseColor(COLOR_REGISTRATION));
            btnRegistrati.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioChiaro1));
            btnRegistrati.setText(getString(R.string.REGISTRAZIONE));
            btnRegistrati.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Success is detected with contains("OK"), so any returned text that includes
                    // those two letters also leads to the service call. Any other text is shown as
                    // the error message.
                    String check = checkValidate();
                    if (check.contains("OK")) {
                        callLoginService();

                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                Activity_ProfiliFatturazioneRegistra.this);
                        alert.setMessage(check);
                        alert.setPositiveButton("OK", null);
                        alert.setTitle(getString(R.string.TESTO_ATTENZIONE));
                        alert.show();
                    }
                }
            });
        } else {
            // Without menu data the user is sent to the main screen, and this activity is finished
            // so Back does not return to it.
            Intent intent = new Intent(this,
                    Activity_Main.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Index 0 of the dialog items sets FATTURA_ITALIANA and index 1 sets FATTURA_STRANIERA. Either
     * choice appends its label to the registration heading and opens the type dialog. The dialog
     * is built non-cancelable and closes only when an item is tapped, so tipoFattura is always set
     * before selezionaTipologiaProfilo reads it.
     */
    public void selezioneNazioneFattura() {
        // Items shown in the dialog
        final CharSequence[] items = {getString(R.string.ACCOUNT_SELEZIONA_NAZIONE_IT), getString(R.string.ACCOUNT_SELEZIONA_NAZIONE_OTHER)};

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(getString(R.string.ACCOUNT_SELEZIONA_NAZIONE_TITOLO));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        tipoFattura = FATTURA_ITALIANA;
                        // Appends to the heading's current text rather than replacing it. The
                        // heading therefore builds up into "<nation> - <type>" as the dialogs
                        // progress.
                        tvTipoRegistrazione.setText(tvTipoRegistrazione.getText() + getString(R.string.ACCOUNT_SELEZIONA_NAZIONE_IT));
                        selezionaTipologiaProfilo();


                        break;
                    case 1:
                        tipoFattura = FATTURA_STRANIERA;
                        tvTipoRegistrazione.setText(tvTipoRegistrazione.getText() + getString(R.string.ACCOUNT_SELEZIONA_NAZIONE_OTHER));
                        selezionaTipologiaProfilo();

                        break;

                }

            }
        });
        builder.create().show();
    }

    /**
     * Reads tipoFattura, so it must run after the nation dialog has set it. Both branches build
     * the same three entries: private, company and other.
     */
    public void selezionaTipologiaProfilo() {


        // Items shown in the dialog
        CharSequence[] items;
        if (tipoFattura.equalsIgnoreCase(FATTURA_ITALIANA)) {

            items = new CharSequence[3];
            items[0] = getString(R.string.ACCOUNT_SELEZIONA_TIPO_PRIVATO);
            items[1] = getString(R.string.ACCOUNT_SELEZIONA_TIPO_IMPRESA);
            items[2] = getString(R.string.ACCOUNT_SELEZIONA_TIPO_ALTRO);

        } else {
            items = new CharSequence[3];
            items[0] = getString(R.string.ACCOUNT_SELEZIONA_TIPO_PRIVATO);
            items[1] = getString(R.string.ACCOUNT_SELEZIONA_TIPO_IMPRESA);
            items[2] = getString(R.string.ACCOUNT_SELEZIONA_TIPO_ALTRO);

        }
        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(getString(R.string.ACCOUNT_SELEZIONA_TIPO_TITOLO));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Index 0 (private) goes straight to settingData. Index 1 (company) asks for a VAT
                // code when invoicing is Italian, and otherwise goes to manual entry. Index 2
                // ("other") also stores UTENTE_TIPO_IMPRESA and the company label, and always
                // switches to manual entry.
                switch (which) {
                    case 0:
                        tipologiaProfilo = UTENTE_TIPO_PRIVATO;
                        tvTipoRegistrazione.setText(tvTipoRegistrazione.getText() + " - " + getString(R.string.ACCOUNT_SELEZIONA_TIPO_PRIVATO));
                        settingData();

                        break;

                    case 1:
                        tipologiaProfilo = UTENTE_TIPO_IMPRESA;
                        tvTipoRegistrazione.setText(tvTipoRegistrazione.getText() + " - " + getString(R.string.ACCOUNT_SELEZIONA_TIPO_IMPRESA));
                        if (tipoFattura.equalsIgnoreCase(FATTURA_ITALIANA)) {
                            selezionaRicercaCodice();

                        } else {
                            // Clearing companyDescription and raising flgfromScratch makes
                            // settingData show editable company fields, and makes callJSONLogin
                            // read those fields instead of a looked-up profile.
                            companyDescription = null;
                            flgfromScratch = true;

                            settingData();
                        }

                        break;

                    case 2:
                        tipologiaProfilo = UTENTE_TIPO_IMPRESA;
                        tvTipoRegistrazione.setText(tvTipoRegistrazione.getText() + " - " + getString(R.string.ACCOUNT_SELEZIONA_TIPO_IMPRESA));
                        companyDescription = null;
                        flgfromScratch = true;
                        settingData();
                        break;

                    case 3:

                        // Stores the PA type and asks for a code through the same dialog, which
                        // shows the IPA wording for this type.
                        tipologiaProfilo = UTENTE_TIPO_PA;
                        tvTipoRegistrazione.setText(tvTipoRegistrazione.getText() + " - " + getString(R.string.ACCOUNT_SELEZIONA_TIPO_PA));

                        selezionaRicercaCodice();


                        break;


                }

            }
        });
        builder.create().show();

    }

    /**
     * Shows or hides the form fields for the current tipoFattura, tipologiaProfilo, flgfromScratch
     * and companyDescription. It runs after the type dialog, after a lookup reply, or after a
     * lookup error. The list loaders start first and run asynchronously, so the spinners may fill
     * only after the fields are already visible.
     */
    public void settingData() {
        // When both loaders must download, callStatiEsteri dismisses dialog A, which callProvince
        // has just shown, and shows dialog B in its place. The province reply later finds A
        // already closed.
        callProvince();
        callStatiEsteri();

        // The birth-state spinner stays hidden until the foreign-born radio button is chosen.
        etStatoNascita.setVisibility(View.GONE);
        // Reference comparison, which works because tipoFattura only ever holds one of the two
        // constants.
        if (tipoFattura == FATTURA_ITALIANA) {
            etStato.setVisibility(View.GONE);

        }

        // Lists the VAT number, fiscal code, business name, ZIP code with address, and city with
        // province, one per line. get throws if any of those keys is missing. In that case the
        // summary keeps its layout text and the split-payment check is skipped.
        if (companyDescription != null) {
            try {
                txtViewDatiPIVA.setText(companyDescription.get("vatNumber").toString() + "\n"
                        + companyDescription.get("fiscalCode").toString() + "\n"
                        + companyDescription.get("businessName").toString() + "\n"
                        + companyDescription.get("zipCode").toString() + " " + companyDescription.get("address").toString() + "\n"
                        + companyDescription.get("city").toString() + " " + companyDescription.get("province").toString() + "\n");

                // getBoolean accepts a JSON boolean or the strings "true" and "false". Any other
                // value throws and is caught below.
                if (companyDescription.getBoolean("flgVatSplitPayment")) {
                    tvSplitPayment.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no looked-up profile there is nothing to summarise, so the summary view is
            // removed from the layout.
            txtViewDatiPIVA.setVisibility(View.GONE);

        }

        // A switch on a String calls equals on the value, so tipologiaProfilo must not be null
        // here. An unknown value reaches the default branch and leaves the screen.
        switch (tipologiaProfilo) {
            // A private profile shows the personal fields: name, surname, gender, birth date and
            // birth place. Foreign invoicing hides the fiscal code and the province and
            // municipality spinners. In their place it shows the state spinner and the free-text
            // city and province fields.
            case UTENTE_TIPO_PRIVATO:
                //RagioneSociale NO
                //PIVA NO
                //DNascita SI
                //PEC NO
                //SDI NO
                //IPA NO
                //PN SI
                //Cognome + Nome SI

                if (tipoFattura == FATTURA_STRANIERA) {
                    etCodFiscale.setVisibility(View.GONE);

                } else {
                    etCodFiscale.setVisibility(View.VISIBLE);

                }


                etRagSociale.setVisibility(View.GONE);
                etPIVA.setVisibility(View.GONE);

                etCognome.setVisibility(View.VISIBLE);
                etNome.setVisibility(View.VISIBLE);
                etGender.setVisibility(View.VISIBLE);
                etDataNascita.setVisibility(View.VISIBLE);
                etTipoUser.setVisibility(View.VISIBLE);
                etStatoNascita.setVisibility(View.GONE);

                etProvNascita.setVisibility(View.VISIBLE);
                etComuneNascita.setVisibility(View.VISIBLE);

                etEmail.setVisibility(View.VISIBLE);
                etCellulare.setVisibility(View.VISIBLE);

                etSDI.setVisibility(View.GONE);
                etPEC.setVisibility(View.GONE);
                if (tipoFattura == FATTURA_STRANIERA) {
                    etStato.setVisibility(View.VISIBLE);

                } else {
                    etStato.setVisibility(View.GONE);

                }

                etIndirizzo.setVisibility(View.VISIBLE);
                etCAP.setVisibility(View.VISIBLE);


                if (tipoFattura == FATTURA_STRANIERA) {
                    etComune.setVisibility(View.GONE);

                } else {
                    etComune.setVisibility(View.VISIBLE);

                }
                if (tipoFattura == FATTURA_STRANIERA) {
                    etProv.setVisibility(View.GONE);

                } else {
                    etProv.setVisibility(View.VISIBLE);

                }
                if (tipoFattura == FATTURA_STRANIERA) {

                    etComuneFree.setVisibility(View.VISIBLE);

                } else {
                    etComuneFree.setVisibility(View.GONE);

                }
                if (tipoFattura == FATTURA_STRANIERA) {

                    etProvFree.setVisibility(View.VISIBLE);

                } else {
                    etProvFree.setVisibility(View.GONE);

                }

                etIPA.setVisibility(View.GONE);

                tvLuogoNascita.setVisibility(View.VISIBLE);
                tvDatiFattura.setVisibility(View.VISIBLE);
                break;

            // Company layouts come in three cases. For an Italian company found by lookup, only
            // email, phone, SDI and PEC are editable, and the address comes from the summary. For
            // an Italian company entered by hand, the form adds fiscal code, business name, VAT,
            // address, ZIP code and the province and municipality spinners. For a foreign company,
            // it shows business name, VAT, address, ZIP code, the state spinner and free-text city
            // and province, with no SDI or PEC.
            case UTENTE_TIPO_IMPRESA:

                if (flgfromScratch && tipoFattura == FATTURA_ITALIANA) {
                    etCodFiscale.setVisibility(View.VISIBLE);

                } else {
                    etCodFiscale.setVisibility(View.GONE);

                }
                if (flgfromScratch || tipoFattura == FATTURA_STRANIERA) {
                    etRagSociale.setVisibility(View.VISIBLE);
                } else {
                    etRagSociale.setVisibility(View.GONE);
                }
                if (flgfromScratch || tipoFattura == FATTURA_STRANIERA) {
                    etPIVA.setVisibility(View.VISIBLE);

                } else {
                    etPIVA.setVisibility(View.GONE);
                }

                etCognome.setVisibility(View.GONE);
                etNome.setVisibility(View.GONE);
                etGender.setVisibility(View.GONE);
                etDataNascita.setVisibility(View.GONE);
                etTipoUser.setVisibility(View.GONE);
                etStatoNascita.setVisibility(View.GONE);

                etProvNascita.setVisibility(View.GONE);
                etComuneNascita.setVisibility(View.GONE);

                etEmail.setVisibility(View.VISIBLE);
                etCellulare.setVisibility(View.VISIBLE);


                if (tipoFattura == FATTURA_STRANIERA) {
                    etSDI.setVisibility(View.GONE);

                } else {
                    etSDI.setVisibility(View.VISIBLE);

                }
                if (tipoFattura == FATTURA_STRANIERA) {
                    etPEC.setVisibility(View.GONE);

                } else {
                    etPEC.setVisibility(View.VISIBLE);

                }
                if (tipoFattura == FATTURA_STRANIERA) {
                    etStato.setVisibility(View.VISIBLE);

                } else {
                    etStato.setVisibility(View.GONE);

                }

                if (flgfromScratch || tipoFattura==FATTURA_STRANIERA) {
                    etIndirizzo.setVisibility(View.VISIBLE);

                } else {
                    etIndirizzo.setVisibility(View.GONE);

                }
                if (flgfromScratch|| tipoFattura==FATTURA_STRANIERA) {
                    etCAP.setVisibility(View.VISIBLE);

                } else {
                    etCAP.setVisibility(View.GONE);

                }

                // The province and municipality spinners appear only for Italian companies entered
                // by hand. A looked-up company takes them from companyDescription, and a foreign
                // one uses the free-text fields.
                if (!flgfromScratch) {
                    etComune.setVisibility(View.GONE);
                } else {
                    if (tipoFattura == FATTURA_STRANIERA) {
                        etComune.setVisibility(View.GONE);
                    } else {
                        etComune.setVisibility(View.VISIBLE);
                    }}

                if (!flgfromScratch) {
                    etProv.setVisibility(View.GONE);
                } else {
                    if (tipoFattura == FATTURA_STRANIERA) {
                        etProv.setVisibility(View.GONE);
                    } else {
                        etProv.setVisibility(View.VISIBLE);
                    }}
                if (tipoFattura == FATTURA_STRANIERA) {

                    etComuneFree.setVisibility(View.VISIBLE);

                } else {
                    etComuneFree.setVisibility(View.GONE);

                }
                if (tipoFattura == FATTURA_STRANIERA) {

                    etProvFree.setVisibility(View.VISIBLE);

                } else {
                    etProvFree.setVisibility(View.GONE);

                }

                etIPA.setVisibility(View.GONE);


                tvLuogoNascita.setVisibility(View.GONE);
                // The invoice-data heading is shown only when the user types that data in.
                if (flgfromScratch) {
                    tvDatiFattura.setVisibility(View.VISIBLE);
                } else {
                    tvDatiFattura.setVisibility(View.GONE);
                }
                break;

            // The PA case hides only the views listed here. Email, phone, PEC and the birth fields
            // keep whatever visibility they had before.
            case UTENTE_TIPO_PA:
                etRagSociale.setVisibility(View.GONE);
                etPIVA.setVisibility(View.GONE);
                etNome.setVisibility(View.GONE);
                etCognome.setVisibility(View.GONE);
                etIPA.setVisibility(View.GONE);
                etSDI.setVisibility(View.GONE);
                etCodFiscale.setVisibility(View.GONE);
                etGender.setVisibility(View.GONE);
                etCAP.setVisibility(View.GONE);
                etIndirizzo.setVisibility(View.GONE);

                etComune.setVisibility(View.GONE);
                etProv.setVisibility(View.GONE);
                etStato.setVisibility(View.GONE);
                etStatoNascita.setVisibility(View.GONE);

                break;

            // An unrecognised type closes the screen rather than showing a form with no layout
            // rules.
            default:
                onBackPressed();
                break;
        }
    }

    /**
     * Inflates a custom, non-cancelable dialog that asks for a VAT code (company) or an IPA code
     * (PA). Confirm passes the trimmed code to loadFrom. Skip closes the dialog and then calls
     * onBackPressed, which leaves this screen.
     */
    public void selezionaRicercaCodice() {

        View view = LayoutInflater.from(Activity_ProfiliFatturazioneRegistra.this).inflate(R.layout.dialog_ricerca_codice, null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_ProfiliFatturazioneRegistra.this);
        alertBuilder.setView(view).setCancelable(false);

        TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
        TextView tvTesto = (TextView) view.findViewById(R.id.tvTesto);
        final EditText etNumero = (EditText) view.findViewById(R.id.etNumero);

        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTesto.setTypeface(Globals.getInstance().RobotoLight);
        etNumero.setTypeface(Globals.getInstance().RobotoLight);

        tvTitolo.setText(getString(R.string.ACCOUNT_SELEZIONA_CODICE_TITOLO));
        // The type decides both the explanation text and the input hint, so the user knows which
        // code is expected.
        if (tipologiaProfilo.equalsIgnoreCase(UTENTE_TIPO_PA)) {
            tvTesto.setText(getString(R.string.ACCOUNT_SELEZIONA_CODICE_TESTO_IPA));
            etNumero.setHint(getString(R.string.ACCOUNT_SELEZIONA_CODICE_INPUT_COD_IPA));

        } else {

            tvTesto.setText(getString(R.string.ACCOUNT_SELEZIONA_CODICE_TESTO));
            etNumero.setHint(getString(R.string.ACCOUNT_SELEZIONA_CODICE_INPUT_PIVA));
        }


        alertBuilder.setCancelable(false);

        // The dialog is shown before its buttons are wired. The buttons belong to the inflated
        // view, so listeners attached after show still take effect.
        final Dialog dialog = alertBuilder.create();

        dialog.show();

        final Button btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setTypeface(Globals.getInstance().RobotoMedium);
        btnOk.setText(getString(R.string.ACCOUNT_SELEZIONA_CODICE_INPUT_CONFERMA));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The enable rule counts untrimmed characters, but only the trimmed code is used.
                // Six spaces therefore enable the button, yet the trimmed string is empty, so
                // neither a lookup nor settingData follows.
                dialog.dismiss();
                String s = etNumero.getText().toString().trim();
                if (s.length() > 0) {
                    // Reference comparison, which works because tipologiaProfilo is only ever
                    // assigned the constants themselves.
                    if (tipologiaProfilo == UTENTE_TIPO_IMPRESA) {
                        loadFrom("PIVA", s);
                    } else {
                        loadFrom("IPA", s);
                    }
                }
            }
        });
        // Confirm starts disabled and greyed out. The text watcher below enables it once the input
        // has six or more characters.
        btnOk.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTesto));
        btnOk.setEnabled(false);



        Button btnSalta = (Button) view.findViewById(R.id.btnSalta);
        btnSalta.setTypeface(Globals.getInstance().RobotoMedium);
        btnSalta.setText(getString(R.string.ACCOUNT_SELEZIONA_CODICE_INPUT_ANNULLA));
        btnSalta.setTextColor(Color.BLACK);
        btnSalta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                onBackPressed();
            }
        });

        // Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
        // and are left empty.
        etNumero.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The confirm button is enabled only for codes longer than 5 characters
                if (etNumero.getText().toString().length() > 5) {
                    btnOk.setEnabled(true);
                    btnOk.setTextColor(Color.BLACK);
                } else {
                    btnOk.setEnabled(false);
                    btnOk.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTesto));
                }
            }
        });


    }

    /**
     * Handles the "PIVA" lookup. It posts the VAT code with the session token and type CP, shows
     * progress dialog A, and ends on each path either in settingData or in onBackPressed.
     */
    private void loadFrom(String tipo, String codice) {

        if (tipo.equalsIgnoreCase("PIVA")) {


            // Dialog A is indeterminate and modal. Both the success listener and the error
            // listener below dismiss it.
            updateProgressDialogA = ProgressDialog.show(Activity_ProfiliFatturazioneRegistra.this, getString(R.string.lbl_please_wait), "", true);

                JSONObject jRequest = new JSONObject();
                try {
                    // The body carries the session token from Globals, the fixed customer type CP
                    // and the typed VAT code.
                    jRequest.put("token", Globals.getInstance().token);
                    jRequest.put("codeCustomerDataInvoiceType", "CP");
                    jRequest.put("vatNumber", codice);
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (updateProgressDialogA.isShowing()) {
                        updateProgressDialogA.dismiss();
                    }
                    onBackPressed();
                }
                JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol),
                        getString(R.string.network_host_atb), getString(R.string.network_port),
                        getString(R.string.network_uri_get_company_data), false),
                        jRequest, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Response", response.toString());

                        if (updateProgressDialogA != null) {
                            updateProgressDialogA.dismiss();
                        }

                        // There are three outcomes. A true status with a JSON null profile
                        // switches to manual entry. A true status with a profile object keeps that
                        // profile. A false status, or a reply without these keys, shows "Company
                        // not found" and leaves the screen.
                        try {
                            boolean status = response.getBoolean("status");
                            if (status) {
                                // A JSON null parses to the JSONObject.NULL sentinel, not to Java
                                // null, so it is compared against that sentinel. A missing key
                                // makes get throw, which is handled in the catch below.
                                if(response.get("invoiceProfile")==JSONObject.NULL){
                                    companyDescription= null;
                                    flgfromScratch = true;
                                }
                                else{
                                    companyDescription = response.getJSONObject("invoiceProfile");
                                }
                                settingData();

                            } else {
                                Toast.makeText(getApplicationContext(), "Company not found", Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Company not found", Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                        if (updateProgressDialogA.isShowing()) {
                            updateProgressDialogA.dismiss();
                        }


                        // Compares exact classes, so a subclass not listed leaves msg empty.
                        // NoConnectionError, a subclass of NetworkError, gets its own label only
                        // because the test uses equals rather than instanceof. The label is used
                        // only in the log line.
                        String msg = "";

                        if (error.getClass().equals(AuthFailureError.class)) {
                            msg = "AuthFailureError";
                        } else if (error.getClass().equals(NetworkError.class)) {
                            msg = "NetworkError";
                        } else if (error.getClass().equals(NoConnectionError.class)) {
                            msg = "NoConnectionError";
                        } else if (error.getClass().equals(ParseError.class)) {
                            msg = "ParseError";
                        } else if (error.getClass().equals(ServerError.class)) {
                            msg = "ServerError";
                        } else if (error.getClass().equals(TimeoutError.class)) {
                            msg = "TimeoutError";
                        } else if (error.getClass().equals(VolleyError.class)) {
                            msg = "VolleyError";
                        }

                        Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                Activity_ProfiliFatturazioneRegistra.this);
                        alert.setTitle(getString(R.string.TESTO_ERRORE));
                        alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
                        alert.setCancelable(false);
                        alert.setPositiveButton("Ok", null);
                        alert.show();

                        // After a network error the form is still built, for manual entry.
                        companyDescription = null;
                        flgfromScratch = true;
                        settingData();
                    }
                }) {
                    // Overriding getHeaders replaces Volley's default headers with a map holding
                    // only the ApiKey header, whose value is read from a string resource.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();


                        params.put("ApiKey", getString(R.string.APIKEY_FATTURATTIVA));

                        return params;
                    }
                };


                // The socket timeout comes from Globals.K_TIMEOUT; the retry count and backoff
                // multiplier are Volley's defaults.
                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);


                getRequest.setRetryPolicy(policy);
                // The request joins the application-wide Volley queue from Globals. Volley
                // delivers both listeners on the main thread, so they can touch views directly.
                Globals.getInstance().connectionQueue.add(getRequest);
            }

        }

    /**
     * Writes the date as dd/MM/yyyy, so 5 March 1990 becomes "05/03/1990". Locale.US keeps the
     * digits ASCII whatever the device language. callJSONLogin splits this exact text on "/".
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        etDataNascita.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Takes a View, the signature used by a layout onClick handler. Only a click that leaves its
     * button checked changes state. The birth-place buttons also swap the birth spinners: Italian
     * shows province and municipality, foreign shows the state.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_italiano:
                if (checked) {
                    nascita = 0;
                    etStatoNascita.setVisibility(View.GONE);
                    etProvNascita.setVisibility(View.VISIBLE);
                    etComuneNascita.setVisibility(View.VISIBLE);

                }
                break;
            case R.id.radio_straniero:
                if (checked) {
                    nascita = 1;
                    etStatoNascita.setVisibility(View.VISIBLE);
                    etProvNascita.setVisibility(View.GONE);
                    etComuneNascita.setVisibility(View.GONE);

                }
                break;

            case R.id.radio_man:
                if (checked) {
                    gender = 0;
                }
                break;

            case R.id.radio_woman:
                if (checked) {
                    gender = 1;
                }

                break;

        }
    }

    /**
     * Returns the message for the first failed check, or "OK". It checks email, then phone, then
     * the rules for the profile type. Private profiles need a birth state when born abroad, then
     * address, ZIP code, name, surname, and an invoicing state when foreign. Companies need
     * free-text province and city when foreign, and address and ZIP code when typed by hand. PA
     * needs a PEC. Other fields, such as birth date, fiscal code or VAT, are not checked.
     */
    public String checkValidate() {
        String esito = "OK";

        // Blank text fails both tests. Non-blank text must also match the platform email pattern
        // in isValidEmail.
        if (etEmail.getText().toString().equals("") || !isValidEmail(etEmail.getText())) {
            esito = getString(R.string.ERR_MAIL);
        } else if (etCellulare.getText().toString().equals("")) {
            esito = getString(R.string.ERR_CELL);
        } else {

            switch (tipologiaProfilo) {
                case UTENTE_TIPO_PRIVATO:

                    // nascita is 1 only after the foreign-born radio button was checked, which is
                    // also when the birth-state spinner is visible.
                    if (nascita == 1) {
                        // An empty state name, or none when the list did not load, counts as
                        // missing.
                        if (etStatoNascita.getSelectedItem() == null || etStatoNascita.getSelectedItem().toString().equals("")) {
                            return getString(R.string.ERR_STATO);
                        }
                    }
                    if (etIndirizzo.getText().toString().equals("")) {
                        return getString(R.string.ERR_INDIRIZZO);
                    } else if (etCAP.getText().toString().equals("")) {
                        return getString(R.string.ERR_CAP);
                    }

                    if (etNome.getText().toString().equals("")) {
                        return getString(R.string.ERR_NOME);
                    } else if (etCognome.getText().toString().equals("")) {
                        return getString(R.string.ERR_COGNOME);
                    }
                    else if (tipoFattura == FATTURA_STRANIERA) {
                        if (etStato.getSelectedItem() == null || etStato.getSelectedItem().toString().equals("")) {
                            return getString(R.string.ERR_STATO);
                        }
                    }


                    break;

                case UTENTE_TIPO_IMPRESA:

                    if (tipoFattura == FATTURA_STRANIERA) {

                        // An empty free-text province field gives the ERR_CITTA message, and an
                        // empty free-text city gives ERR_COMUNE, in that order.
                        if (etProvFree.getText().toString().equals("")) {
                            return getString(R.string.ERR_CITTA);
                        } else if (etComuneFree.getText().toString().equals("")) {
                            return getString(R.string.ERR_COMUNE);
                        }
                    }

                    // A looked-up company takes its address from the profile, so address and ZIP
                    // code are required only when typed by hand.
                    if (flgfromScratch) {

                        if (etIndirizzo.getText().toString().equals("")) {
                            return getString(R.string.ERR_INDIRIZZO);
                        } else if (etCAP.getText().toString().equals("")) {
                            return getString(R.string.ERR_CAP);
                        }
                    }


                    break;
                case UTENTE_TIPO_PA:
                    if (etPEC.getText().toString().equals("")) {
                        return getString(R.string.ERR_PEC);
                    }

                    break;

                default:

                    break;
            }
        }

        return esito;
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Builds the registration body. It first adds the common keys: source application id, user id
     * from Globals, and flgForeign, sent as the string "true" or "false". It then maps
     * tipologiaProfilo to a case number and fills the keys for that type. A JSONException stops
     * the remaining puts, and the partly filled object is still returned.
     */
    public JSONObject callJSONLogin() {

        JSONObject datiLogin = new JSONObject();
        try {
            datiLogin.put("idSourceApplication", getString(R.string.FIELD_ID_SOURCE_APPLICATION));
            datiLogin.put("idUserSourceApplication", Globals.getInstance().idUser);
            // PRIVATO = 'PF', IMPRESA = 'CP', PA = 'PA'
            if (tipoFattura == FATTURA_STRANIERA) {
                datiLogin.put("flgForeign", "true");
            } else {
                datiLogin.put("flgForeign", "false");
            }

            // Turns the type code into 0, 1 or 2 for the second switch. Any other value gives -1,
            // and then only the common keys are sent.
            int caso;
            switch (tipologiaProfilo) {
                case UTENTE_TIPO_PRIVATO:
                    caso = 0;
                    break;
                case UTENTE_TIPO_IMPRESA:
                    caso = 1;
                    break;
                case UTENTE_TIPO_PA:
                    caso = 2;

                    break;
                default:
                    caso = -1;

                    break;
            }
            switch (caso) {
                case 0:
                    // Private profile, type PF. Each text field is sent only when its view is
                    // visible, and hidden ones are sent as "". For example, foreign invoicing
                    // hides the fiscal code, so fiscalCode is "".
                    datiLogin.put("codeCustomerDataInvoiceType", "PF");

                    if (etCodFiscale.getVisibility() == View.VISIBLE) {
                        datiLogin.put("fiscalCode", etCodFiscale.getText().toString());
                    } else {
                        datiLogin.put("fiscalCode", "");
                    }
                    datiLogin.put("businessName", "");
                    datiLogin.put("vatNumber", "");

                    if(etCognome.getVisibility()== View.VISIBLE) {
                        datiLogin.put("surname", etCognome.getText().toString());
                    }else{
                        datiLogin.put("surname", "");
                    }

                    if(etNome.getVisibility()== View.VISIBLE) {
                        datiLogin.put("name", etNome.getText().toString());
                    }else{
                        datiLogin.put("name","");
                    }

                    // gender stays 0 unless the woman radio button was checked, so an untouched
                    // choice is sent as "M".
                    if(gender==0){
                        datiLogin.put("sex","M");
                    }else{datiLogin.put("sex","F");}


                    // dd/MM/yyyy -> yyyy-MM-dd
                    String[] separated = etDataNascita.getText().toString().split("/");
                    // Turns the dd/MM/yyyy text that updateLabel writes into yyyy-MM-dd, so
                    // 05/03/1990 becomes 1990-03-05. The field must hold exactly that form. Text
                    // without two slashes splits into fewer than three parts and is then sent as
                    // an empty string. checkValidate does not look at this field.
                    if (separated.length == 3) {
                        datiLogin.put("birthDate", separated[2]+"-"+separated[1]+"-"+separated[0]);
                    } else {
                        datiLogin.put("birthDate", "");
                    }

                    // Born in Italy sends the fixed country "IT". Born abroad sends the state name
                    // shown in the spinner, which is the denominazione text loaded by
                    // decodificaStato.
                    if(nascita==0){
                        datiLogin.put("birthCountry","IT");
                    }else{
                        datiLogin.put("birthCountry", etStatoNascita.getSelectedItem().toString());
                    }
                    // Birth province and municipality are taken from their spinners only while
                    // onRadioButtonClicked keeps them visible, that is, for someone born in Italy.
                    // getSelectedItem returns null on a spinner with no items, so the lists must
                    // have loaded first.
                    if(etProvNascita.getVisibility()== View.VISIBLE) {
                        datiLogin.put("birthProvince",etProvNascita.getSelectedItem().toString());

                    }else{
                        datiLogin.put("birthProvince", "");
                    }

                    if(etComuneNascita.getVisibility()== View.VISIBLE) {
                        datiLogin.put("birthCity", etComuneNascita.getSelectedItem().toString());

                    }else{
                        datiLogin.put("birthCity", "");
                    }

                    if(etEmail.getVisibility()== View.VISIBLE) {
                        datiLogin.put("email", etEmail.getText().toString());

                    }else{
                        datiLogin.put("email", "");
                    }

                    if(etCellulare.getVisibility()== View.VISIBLE) {
                        datiLogin.put("phone", etCellulare.getText().toString());

                    }else{
                        datiLogin.put("phone", "");
                    }

                    datiLogin.put("pec", "");
                    datiLogin.put("sdiCode", "");

                    // Foreign invoicing sends the selected state name and the free-text province
                    // and city. Italian invoicing sends "IT" and the names from the province and
                    // municipality spinners. Address and ZIP code come from the text fields in
                    // both cases.
                    if (tipoFattura == FATTURA_STRANIERA) {
                        datiLogin.put("country", etStato.getSelectedItem().toString());
                        datiLogin.put("province", etProvFree.getText().toString());
                        datiLogin.put("city", etComuneFree.getText().toString());

                        datiLogin.put("address", etIndirizzo.getText().toString());
                        datiLogin.put("zipCode", etCAP.getText().toString());


                    } else {
                        datiLogin.put("country", "IT");
                        datiLogin.put("province", etProv.getSelectedItem().toString());
                        datiLogin.put("city", etComune.getSelectedItem().toString());

                        datiLogin.put("address", etIndirizzo.getText().toString());
                        datiLogin.put("zipCode", etCAP.getText().toString());
                    }
                    datiLogin.put("ipaCode", "");

                    break;
                case 1:

                    // Company profile, type CP. Fiscal code, business name and VAT come from the
                    // form when flgfromScratch is true, and from companyDescription otherwise.
                    // That profile is non-null on the lookup path, because loadFrom keeps it only
                    // when the server returned one.
                    datiLogin.put("codeCustomerDataInvoiceType", "CP");
                    if (flgfromScratch) {
                        datiLogin.put("fiscalCode",etCodFiscale.getText().toString());
                    }else{datiLogin.put("fiscalCode",companyDescription.get("fiscalCode").toString());}

                    if (flgfromScratch) {
                        datiLogin.put("businessName",etRagSociale.getText().toString());
                    }else{datiLogin.put("businessName",companyDescription.get("businessName").toString());}


                    if (flgfromScratch) {
                        datiLogin.put("vatNumber",etPIVA.getText().toString());
                    }else{datiLogin.put("vatNumber",companyDescription.get("vatNumber").toString());}

                    if (etEmail.getVisibility() == View.VISIBLE) {
                        datiLogin.put("email", etEmail.getText().toString());

                    } else {
                        datiLogin.put("email", "");
                    }

                    if (etCellulare.getVisibility() == View.VISIBLE) {
                        datiLogin.put("phone", etCellulare.getText().toString());

                    } else {
                        datiLogin.put("phone", "");
                    }

                        // PEC and SDI are sent from their fields whether or not they are visible.
                        // For a foreign company both fields are hidden, so they carry whatever
                        // text the fields hold.
                        datiLogin.put("pec", etPEC.getText().toString());
                        datiLogin.put("sdiCode", etSDI.getText().toString());


                    if (tipoFattura == FATTURA_STRANIERA) {
                        datiLogin.put("country", etStato.getSelectedItem().toString());

                        datiLogin.put("province", etProvFree.getText().toString());
                        datiLogin.put("city", etComuneFree.getText().toString());


                        datiLogin.put("address", etIndirizzo.getText().toString());
                        datiLogin.put("zipCode", etCAP.getText().toString());

                    } else {
                        datiLogin.put("country", "IT");

                        // An Italian company found by lookup sends the profile's address, city,
                        // province and ZIP code. One typed by hand sends the spinner selections
                        // and text fields instead.
                        if (!flgfromScratch) {
                            datiLogin.put("address",companyDescription.get("address").toString());
                            datiLogin.put("city",companyDescription.get("city").toString());
                            datiLogin.put("province",companyDescription.get("province").toString());
                            datiLogin.put("zipCode",companyDescription.get("zipCode").toString());

                        }
                        else {
                            datiLogin.put("province", etProv.getSelectedItem().toString());
                            datiLogin.put("city", etComune.getSelectedItem().toString());

                            datiLogin.put("address", etIndirizzo.getText().toString());
                            datiLogin.put("zipCode", etCAP.getText().toString());

                        }


                    }

                    datiLogin.put("ipaCode", "");


                    if (flgfromScratch) {
                        // Unlike flgForeign, which is sent as a string, this flag and
                        // flgVatSplitPayment are put as JSON booleans.
                        datiLogin.put("flgFromScratch",true);
                    }
                    else {
                        datiLogin.put("flgFromScratch",false);
                    }

                    if (flgfromScratch) {
                        datiLogin.put("flgVatSplitPayment",false);
                    }
                    else {
                        // Forwards the profile's value exactly as the server sent it, without the
                        // conversion getBoolean applies in settingData.
                        datiLogin.put("flgVatSplitPayment",companyDescription.get("flgVatSplitPayment"));
                    }


                    break;
                // PA profile, type PA. Email, phone, PEC and IPA code come from the fields, and
                // businessName comes from companyDescription, which must hold a profile here or
                // get cannot be called.
                case 2:
                    datiLogin.put("email", etEmail.getText().toString());
                    datiLogin.put("phone", etCellulare.getText().toString());

                    datiLogin.put("codeCustomerDataInvoiceType", "PA");
                    datiLogin.put("pec", etPEC.getText().toString());
                    datiLogin.put("ipaCode", etIPA.getText().toString());
                    datiLogin.put("businessName", companyDescription.get("businessName").toString());



                    break;
                default:

                    break;
            }


        } catch (JSONException e) {
            // On a put failure the stack trace is logged and the keys written so far are still
            // returned and posted.
            e.printStackTrace();
        }
        return datiLogin;
    }


    /**
     * Posts the body built by callJSONLogin to the registration endpoint, with the same ApiKey
     * header and retry policy as the lookup, while dialog A is shown. The outcome is always a
     * dialog: success, the server's error text, or a generic download error. The form stays filled
     * after a failure, so the user can retry.
     */
    protected void callLoginService() {
        boolean scarica = true;
        if (scarica) {
            JSONObject jsonRequest = callJSONLogin();
            Log.v(getApplicationInfo().processName, "" + jsonRequest);

            updateProgressDialogA = ProgressDialog.show(Activity_ProfiliFatturazioneRegistra.this, getString(R.string.lbl_please_wait), "", true);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol),
                            getString(R.string.network_host_atb), getString(R.string.network_port),
                            getString(R.string.network_uri_registra_profilo_fatturazione), false),
                    jsonRequest, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject result) {
                    Log.v(getApplicationInfo().processName, result.toString());
                    try {
                        boolean status = result.getBoolean("status");
                        // optString returns "" when the reply has no error key, so a failed status
                        // can show an empty message.
                        String strError = result.optString("error");

                        if (status) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    Activity_ProfiliFatturazioneRegistra.this);
                            alert.setTitle(getString(R.string.LOGIN_REGISTRAZIONE));
                            alert.setMessage(R.string.REGISTRAZIONE_PROFILO_FATTURAZIONE_OK);
                            alert.setCancelable(false);
                            alert.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Confirming success runs the back button's handler,
                                            // which opens Activity_Main and finishes this screen.
                                            btnBack.callOnClick();

                                        }
                                    });
                            alert.show();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    Activity_ProfiliFatturazioneRegistra.this);
                            alert.setTitle(getString(R.string.TESTO_ERRORE));
                            alert.setMessage(strError);
                            alert.setCancelable(false);
                            alert.setPositiveButton("Ok", null);
                            alert.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Dismissal comes after the try block, so dialog A also closes when the reply
                    // lacks a status and only a stack trace is logged.
                    if (updateProgressDialogA.isShowing()) {
                        updateProgressDialogA.dismiss();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {

                    if (updateProgressDialogA.isShowing()) {
                        updateProgressDialogA.dismiss();
                    }


                    String msg = "";

                    if (error.getClass().equals(AuthFailureError.class)) {
                        msg = "AuthFailureError";
                    } else if (error.getClass().equals(NetworkError.class)) {
                        msg = "NetworkError";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        msg = "NoConnectionError";
                    } else if (error.getClass().equals(ParseError.class)) {
                        msg = "ParseError";
                    } else if (error.getClass().equals(ServerError.class)) {
                        msg = "ServerError";
                    } else if (error.getClass().equals(TimeoutError.class)) {
                        msg = "TimeoutError";
                    } else if (error.getClass().equals(VolleyError.class)) {
                        msg = "VolleyError";
                    }

                    Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            Activity_ProfiliFatturazioneRegistra.this);
                    alert.setTitle(getString(R.string.TESTO_ERRORE));
                    alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    alert.setCancelable(false);
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();


                    params.put("ApiKey", getString(R.string.APIKEY_FATTURATTIVA));

                    return params;
                }
            };


            int socketTimeout = Globals.K_TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);


            jsonObjectRequest.setRetryPolicy(policy);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        }
    }


    // PROVINCE

    protected void callProvince() {
        // Loads the province list from the "list_province.xml" cache when that file holds text
        // that parses as a JSON array. Otherwise it downloads the list with a GET request. An
        // empty server reply decodes and caches nothing, so the next call downloads again.
        long currentTime = System.currentTimeMillis() / 1000;
        String uri = getString(R.string.network_uri_get_province);
        boolean scarica = true;
        // Cached list, downloaded only when missing or unreadable
        String dati = Utils.loadDataFrom("list_province.xml");
        if (!dati.equals("")) {
            JSONArray arr = new JSONArray();
            try {
                JSONArray jo = new JSONArray(dati);
                decodificaProvincia(jo);
                scarica = false;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (scarica) {
            updateProgressDialogA = ProgressDialog.show(Activity_ProfiliFatturazioneRegistra.this, getString(R.string.lbl_please_wait), "", true);

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                    getString(R.string.network_protocol) + "://" + getString(R.string.network_host_atb) + ":" + getString(R.string.network_port) + "/" + uri, null, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(final JSONArray result) {
                    Log.v(getApplicationInfo().processName, result.toString());

                    List<String> jsonValues = new ArrayList<String>();
                    JSONArray jsArr = result;
                    // getString turns each element, whether an object or a string, into text. An
                    // element that fails is skipped. Sorting then compares those texts, and the
                    // resulting JSONArray holds only strings, which is why decodificaProvincia has
                    // a path for string elements.
                    for (int i = 0; i < jsArr.length(); i++) {
                        try {
                            jsonValues.add(jsArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Collections.sort(jsonValues);
                    JSONArray sortedJsonArray = new JSONArray(jsonValues);

                    if (sortedJsonArray.length() > 0) {
                        decodificaProvincia(sortedJsonArray);
                        // The cache receives the raw reply, not the sorted copy. A later cache
                        // read therefore hands decodificaProvincia the original element form.
                        Utils.writeFile(result.toString(), "list_province.xml");

                    }

                    if (updateProgressDialogA.isShowing()) {
                        updateProgressDialogA.dismiss();
                    }
                }


            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {

                    if (updateProgressDialogA.isShowing()) {
                        updateProgressDialogA.dismiss();
                    }

                    String msg = "";

                    if (error.getClass().equals(AuthFailureError.class)) {
                        msg = "AuthFailureError";
                    } else if (error.getClass().equals(NetworkError.class)) {
                        msg = "NetworkError";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        msg = "NoConnectionError";
                    } else if (error.getClass().equals(ParseError.class)) {
                        msg = "ParseError";
                    } else if (error.getClass().equals(ServerError.class)) {
                        msg = "ServerError";
                    } else if (error.getClass().equals(TimeoutError.class)) {
                        msg = "TimeoutError";
                    } else if (error.getClass().equals(VolleyError.class)) {
                        msg = "VolleyError";
                    }

                    Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            Activity_ProfiliFatturazioneRegistra.this);
                    alert.setTitle(getString(R.string.TESTO_ERRORE));
                    alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    alert.setCancelable(false);
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            });


            int socketTimeout = Globals.K_TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);


            jsonArrayRequest.setRetryPolicy(policy);
            Globals.getInstance().connectionQueue.add(jsonArrayRequest);
        }
    }

    /**
     * Puts each province name into the comuni key set, sorts the keys, and gives one shared
     * adapter to both province spinners. It accepts two input forms. Object elements come from the
     * cache. String elements come from a fresh download, where getJSONObject throws, and decoding
     * then restarts from index 0 through the Provincia constructor that takes a string.
     */
    void decodificaProvincia(JSONArray array) {
        try {

            for (int i = 0; i < array.length(); i++) {

                JSONObject item = array.getJSONObject(i);

                try {
                    Provincia provincia = new Provincia(item);
                    // The "" + prefix turns a null name into the key "null" rather than failing.
                    // Putting the same name twice leaves a single key.
                    comuni.put("" + provincia.getNomeProvincia(), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // Elements are strings rather than objects
            for (int i = 0; i < array.length(); i++) {
                try {
                    String item = array.get(i).toString();

                    Provincia provincia = new Provincia(item);
                    comuni.put("" + provincia.getNomeProvincia(), null);

                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }
        }

        // Keys are sorted in natural String order, which is case-sensitive: every upper-case
        // initial sorts before any lower-case one.
        List sortedKeys = new ArrayList(comuni.keySet());
        Collections.sort(sortedKeys);


        ArrayAdapter adapter = new ArrayAdapter(Activity_ProfiliFatturazioneRegistra.this, android.R.layout.simple_spinner_item, sortedKeys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // An Android Spinner normally reports its initial selection once it has an adapter.
        // Setting the adapter therefore usually loads the municipalities of the first province
        // without any tap.
        etProv.setAdapter(adapter);

        // Each selection records the province and loads its municipalities into the billing
        // municipality spinner ("fatturazione").
        etProv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {


                Object item = adapterView.getItemAtPosition(position);
                if (item != null) {
                    provinciaSelezionata=item.toString();
                    if(provinciaSelezionata!=null){
                        callComuni(item.toString(), "fatturazione");

                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });



        // The birth spinner shares the same adapter and items but keeps its own selection. Its
        // listener targets the birth municipality spinner instead.
        etProvNascita.setAdapter(adapter);

        etProvNascita.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {


                Object item = adapterView.getItemAtPosition(position);
                if (item != null) {
                    provinciaSelezionata=item.toString();
                    if(provinciaSelezionata!=null){
                        callComuni(item.toString(), "nascita");

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


    }


    //COMUNI
    protected void callComuni(final String provincia, final String tipo) {
        // Loads one province's municipalities, from a cache file named after the province or,
        // failing that, from the server, where the name is appended to the base URI. For example,
        // province X uses "list_comuniX.xml". A tipo of "fatturazione" fills the billing spinner,
        // and any other value fills the birth spinner.
        long currentTime = System.currentTimeMillis() / 1000;
        String uri = getString(R.string.network_uri_get_comuni) + provincia;
        boolean scarica = true;
        String nomeFile = "list_comuni"+provincia+".xml";
        String dati = Utils.loadDataFrom(nomeFile);
        if (!dati.equals("")) {
            listaComuniSelezionati = new JSONArray();
            try {
                listaComuniSelezionati = new JSONArray(dati);
                decodificaComune(listaComuniSelezionati, tipo);
                scarica = false;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Any open progress dialog is closed before B is shown, so a province or lookup dialog
        // still on screen disappears early.
        if (scarica) {
            if (updateProgressDialogA != null) {
                updateProgressDialogA.dismiss();
            }
            if (updateProgressDialogB != null) {
                updateProgressDialogB.dismiss();
            }
            updateProgressDialogB = ProgressDialog.show(Activity_ProfiliFatturazioneRegistra.this, getString(R.string.lbl_please_wait), "", true);

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                    getString(R.string.network_protocol) + "://" + getString(R.string.network_host_atb) + ":" + getString(R.string.network_port) + "/" + uri, null, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(final JSONArray result) {
                    Log.v(getApplicationInfo().processName, result.toString());

                    List<String> jsonValues = new ArrayList<String>();

                    // The raw reply is kept and cached unsorted; decodificaComune sorts the names
                    // before display.
                    listaComuniSelezionati = result;


                    if (listaComuniSelezionati.length() > 0) {
                        decodificaComune(listaComuniSelezionati, tipo);
                        // The per-province file is written only for a non-empty reply, so an empty
                        // list is fetched again on the next selection.
                        Utils.writeFile(result.toString(), nomeFile);
                    }

                    if (updateProgressDialogB.isShowing()) {
                        updateProgressDialogB.dismiss();
                    }
                }


            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {

                    if (updateProgressDialogB.isShowing()) {
                        updateProgressDialogB.dismiss();
                    }

                    String msg = "";

                    if (error.getClass().equals(AuthFailureError.class)) {
                        msg = "AuthFailureError";
                    } else if (error.getClass().equals(NetworkError.class)) {
                        msg = "NetworkError";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        msg = "NoConnectionError";
                    } else if (error.getClass().equals(ParseError.class)) {
                        msg = "ParseError";
                    } else if (error.getClass().equals(ServerError.class)) {
                        msg = "ServerError";
                    } else if (error.getClass().equals(TimeoutError.class)) {
                        msg = "TimeoutError";
                    } else if (error.getClass().equals(VolleyError.class)) {
                        msg = "VolleyError";
                    }

                    Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            Activity_ProfiliFatturazioneRegistra.this);
                    alert.setTitle(getString(R.string.TESTO_ERRORE));
                    alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    alert.setCancelable(false);
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            });

            int socketTimeout = Globals.K_TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);


            jsonArrayRequest.setRetryPolicy(policy);
            Globals.getInstance().connectionQueue.add(jsonArrayRequest);
        }
    }


    /**
     * Builds Comuni objects from an array of JSON objects, sorts their names and sets the adapter
     * on the billing or birth municipality spinner. If one element is not an object, getJSONObject
     * throws, decoding stops, and no spinner is updated.
     */
    void decodificaComune(JSONArray array, String tipo) {
        try {

            ArrayList<Comuni> listaComuni = new ArrayList<>();
            ArrayList listaNomiComuni = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {

                JSONObject item = array.getJSONObject(i);

                try {
                    // Each element is re-parsed from its text, so the Comuni object gets its own
                    // copy and does not share the array's object.
                    JSONObject jsonObj = new JSONObject(item.toString());
                    Comuni comune = new Comuni(jsonObj);

                    listaComuni.add(comune);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The list is stored under provinciaSelezionata as it stands when decoding runs, not
            // under the province argument given to callComuni.
            province.put(provinciaSelezionata, listaComuni);

            for (int i = 0; i < listaComuni.size(); i++) {
                Comuni comune = listaComuni.get(i);

                listaNomiComuni.add(comune.getNomeComune());
            }
            Collections.sort(listaNomiComuni);
            ArrayAdapter adapter = new ArrayAdapter(Activity_ProfiliFatturazioneRegistra.this, android.R.layout.simple_spinner_item, listaNomiComuni);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            if(tipo.equalsIgnoreCase("fatturazione")){

                etComune.setAdapter(adapter);

            }
            else{

                etComuneNascita.setAdapter(adapter);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cache-or-download flow as callComuni, using the single cache file
     * "list_stati_esteri.xml" and progress dialog B. decodificaStato fills both state spinners.
     */
    protected void callStatiEsteri() {
        long currentTime = System.currentTimeMillis() / 1000;
        String uri = getString(R.string.network_uri_get_stati_esteri);
        boolean scarica = true;
        String nomeFile = "list_stati_esteri.xml";
        String dati = Utils.loadDataFrom(nomeFile);
        if (!dati.equals("")) {
            listaStatiSelezionati = new JSONArray();
            try {
                listaStatiSelezionati= new JSONArray(dati);
                decodificaStato(listaStatiSelezionati);
                scarica = false;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (scarica) {
            if (updateProgressDialogA != null) {
                updateProgressDialogA.dismiss();
            }
            if (updateProgressDialogB != null) {
                updateProgressDialogB.dismiss();
            }
            updateProgressDialogB = ProgressDialog.show(Activity_ProfiliFatturazioneRegistra.this, getString(R.string.lbl_please_wait), "", true);

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                    getString(R.string.network_protocol) + "://" + getString(R.string.network_host_atb) + ":" + getString(R.string.network_port) + "/" + uri, null, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(final JSONArray result) {
                    Log.v(getApplicationInfo().processName, result.toString());

                    List<String> jsonValues = new ArrayList<String>();

                    listaStatiSelezionati = result;


                    if (listaStatiSelezionati.length() > 0) {
                        decodificaStato(listaStatiSelezionati);
                        Utils.writeFile(result.toString(), nomeFile);
                    }

                    if (updateProgressDialogB.isShowing()) {
                        updateProgressDialogB.dismiss();
                    }
                }


            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(final VolleyError error) {

                    if (updateProgressDialogB.isShowing()) {
                        updateProgressDialogB.dismiss();
                    }

                    String msg = "";

                    if (error.getClass().equals(AuthFailureError.class)) {
                        msg = "AuthFailureError";
                    } else if (error.getClass().equals(NetworkError.class)) {
                        msg = "NetworkError";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        msg = "NoConnectionError";
                    } else if (error.getClass().equals(ParseError.class)) {
                        msg = "ParseError";
                    } else if (error.getClass().equals(ServerError.class)) {
                        msg = "ServerError";
                    } else if (error.getClass().equals(TimeoutError.class)) {
                        msg = "TimeoutError";
                    } else if (error.getClass().equals(VolleyError.class)) {
                        msg = "VolleyError";
                    }

                    Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            Activity_ProfiliFatturazioneRegistra.this);
                    alert.setTitle(getString(R.string.TESTO_ERRORE));
                    alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    alert.setCancelable(false);
                    alert.setPositiveButton("Ok", null);
                    alert.show();
                }
            });

            int socketTimeout = Globals.K_TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);


            jsonArrayRequest.setRetryPolicy(policy);
            Globals.getInstance().connectionQueue.add(jsonArrayRequest);
        }
    }

    /**
     * Collects the denominazione of each state, sorts the names and gives one shared adapter to
     * both the invoicing-state and birth-state spinners. callJSONLogin later sends the selected
     * name text as the country value.
     */
    void decodificaStato(JSONArray array) {
        try {

            ArrayList<StatoEstero> listaStati = new ArrayList<>();
            ArrayList listaNomiStati = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {

                JSONObject item = array.getJSONObject(i);

                try {
                    JSONObject jsonObj = new JSONObject(item.toString());
                    StatoEstero stato = new StatoEstero(jsonObj);

                    listaStati.add(stato);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < listaStati.size(); i++) {
                StatoEstero stato = listaStati.get(i);

                listaNomiStati.add(stato.getDenominazione());
            }
            Collections.sort(listaNomiStati);
            ArrayAdapter adapter = new ArrayAdapter(Activity_ProfiliFatturazioneRegistra.this, android.R.layout.simple_spinner_item, listaNomiStati);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            etStato.setAdapter(adapter);
            // Sharing the adapter means one download fills both spinners, while each spinner keeps
            // its own selection.
            etStatoNascita.setAdapter(adapter);



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
