/*
 * Sets up the purchase of a parking session at one parking meter, passed in the Intent. The user
 * picks a payment method, a phone number, a plate and a duration. Continuing then either starts
 * Activity_AcquistaSostaPagamento, or, for the SMS method, has the server check the request and
 * opens a messaging app with a prepared text. onCreate inflates the layout and wires one click
 * listener per button. Those listeners and their dialogs share the fields metodoPagamento, numero,
 * targa, durata, importo and the wallet indices. When logged in, aggiornaWallet posts to the
 * server and decodificaWallet rebuilds the number/plate list the pickers read. onResume clears the
 * chosen method on every return.
 */
package it.soluzione1.tplmobile.b_parcheggi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.CellulariTarghe;
import it.soluzione1.tplmobile._model.Parcometro;
import it.soluzione1.tplmobile._model.Targhe;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static it.soluzione1.tplmobile._utils.Globals.K_TIMEOUT;
import static it.soluzione1.tplmobile._utils.Utils.JSON_ARRAY_EMPTY;
import static it.soluzione1.tplmobile._utils.Utils.JSON_OBJECT_NULL;
import static it.soluzione1.tplmobile._utils.Utils.composeRestUri;
import static it.soluzione1.tplmobile._utils.Utils.formatCurrency;
import static it.soluzione1.tplmobile._utils.Utils.formattaNumeroDiTelefono;
import static it.soluzione1.tplmobile._utils.Utils.getDeviceObject;
import static it.soluzione1.tplmobile._utils.Utils.getField;

/**
 * Deprecation warnings are silenced for the whole class; the platform ProgressDialog used below is
 * a deprecated class.
 */
@SuppressWarnings("deprecation")
public class Activity_AcquistaSostaInserisciTarga extends AppCompatActivity {

    /**
     * NIENTE means no method has been chosen yet; the plate, duration and continue buttons refuse
     * to go on while it holds, and onResume sets it back.
     */
    enum metodiPagamento { NIENTE, YOUPAY, SOSTASMS };

    Button btnBack;
    TextView tvTitolo, tvFreccia;

    /**
     * Menu entry picked on the main screen; only its bgColor is read, to tint the header, status
     * bar, labels and dialog buttons.
     */
    VoceMenu voceMenu;

    /**
     * Current payment choice, set by the two buttons of the method dialog and read by the other
     * listeners to pick which dialogs and which final action apply.
     */
    metodiPagamento metodoPagamento;

    RelativeLayout r3;
    TextView tvNome, tvIndirizzo, tvCostoOra, tvOrario;
    TextView tvIconaScegliMetodoPagamento, tvScegliMetodoPagamento;
    Button btnScegliMetodoPagamento;

    TextView tvDigitaLaTarga, tvIconaDigitaLaTarga;
    Button btnDigitaLaTarga;

    TextView tvDurataSosta_, tvDurataSosta;
    Button btnDurataSosta;

    TextView tvImporto_, tvImporto;

    Button btnProsegui;

    TextView tvNumeroDiTelefono, tvIconaNumeroDiTelefono;
    Button btnNumeroDiTelefono;

    /**
     * Wallet phone numbers with their linked plates, rebuilt by decodificaWallet from the server
     * reply; it is null until decodificaWallet first runs, and the number and plate buttons
     * consult it only when Globals reports a logged-in user.
     */
    ArrayList<CellulariTarghe> cellulariTargheArrayList;

    /**
     * Amount shown on screen and handed on: hourly tariff divided by 60 times durata[0] minutes,
     * or 0.0 for the pay-as-used choice.
     */
    double importo;
    /**
     * Chosen duration in minutes, held in a one-element array; 0 stands for the SMS pay-as-used
     * choice, any other value is the clamped minimum or an entry from the duration picker.
     */
    final int [] durata = { 0 };
    /**
     * Step in minutes between duration entries, and also the lowest duration offered: a meter
     * minimum of 5 or less is raised to 5.
     */
    final int PASSO = 5;

    Parcometro parcometro;

    /**
     * Plate to park; an empty string means one must be chosen or typed again, which btnProsegui
     * checks before going on.
     */
    String targa;
    /**
     * Phone number in the form typed or received from the wallet, not the formatted display text;
     * btnProsegui turns null into an empty string before checking it.
     */
    String numero;

    /**
     * Position in cellulariTargheArrayList of the number chosen in the number picker (0 by
     * default); the plate button offers the plates of this entry.
     */
    int indiceWalletSelezionato;
    /**
     * Position of the chosen plate within the selected wallet entry's plate list.
     */
    int indiceTargaWalletSelezionato;
    /**
     * Progress dialog for the running server request; each request replaces it with a new
     * instance, and response paths close it only if it is still showing.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the menu list from the main screen there is no entry to read colours from, so
        // Activity_Main is started again and this activity closes without inflating its layout.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {

            Intent in = new Intent(this, Activity_Main.class);
            startActivity(in);
            finish();

        }
        else {

            // The layout draws its own header with back button and title, so the support action
            // bar is hidden.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();

            setContentView(R.layout.activity_acquista_sosta_inserisci_targa);

            // Start with no method chosen; onResume repeats this reset each time the screen comes
            // back.
            metodoPagamento = metodiPagamento.NIENTE;

            // Gives updateProgressDialog a non-null value, so the isShowing() check at the start
            // of aggiornaWallet works before any request has been made.
            updateProgressDialog = new ProgressDialog(getApplicationContext());

            // selectedVoceMenuIndex must be a valid index; the check above only ensures the list
            // is not empty.
            voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout)findViewById(R.id.rFisso);
            if (rFisso != null)
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // setStatusBarColor exists only from API 21, and the window must draw system bar
            // backgrounds for the colour to show.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView)findViewById(R.id.tvTitolo);
            tvFreccia = (TextView)findViewById(R.id.tvFreccia);

            // Icon labels use the AtbMobile typeface and text labels the Roboto faces, all held in
            // Globals.
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);

            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(getString(R.string.lbl_buy_parking));

            btnBack = (Button) findViewById(R.id.btnBack);
            if (btnBack != null)
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back only closes this screen; no request is sent.
                        finish();
                    }
                });


            tvNome = (TextView)findViewById(R.id.tvNome);
            tvIndirizzo = (TextView)findViewById(R.id.tvIndirizzo);
            tvCostoOra = (TextView)findViewById(R.id.tvCostoOra);
            tvOrario = (TextView)findViewById(R.id.tvOrario);

            tvIconaScegliMetodoPagamento = (TextView)findViewById(R.id.tvIconaScegliMetodoPagamento);
            tvScegliMetodoPagamento = (TextView)findViewById(R.id.tvScegliMetodoPagamento);
            btnScegliMetodoPagamento = (Button)findViewById(R.id.btnScegliMetodoPagamento);

            tvDigitaLaTarga = (TextView)findViewById(R.id.tvDigitaLaTarga);
            tvIconaDigitaLaTarga = (TextView)findViewById(R.id.tvIconaDigitaLaTarga);
            btnDigitaLaTarga = (Button)findViewById(R.id.btnDigitaLaTarga);

            tvDurataSosta_ = (TextView)findViewById(R.id.tvDurataSosta_);
            tvDurataSosta = (TextView)findViewById(R.id.tvDurataSosta);
            btnDurataSosta = (Button)findViewById(R.id.btnDurataSosta);

            tvImporto_ = (TextView)findViewById(R.id.tvImporto_);
            tvImporto = (TextView)findViewById(R.id.tvImporto);

            btnProsegui = (Button)findViewById(R.id.btnProsegui);
            r3 = (RelativeLayout) findViewById(R.id.r3);
            tvNumeroDiTelefono = (TextView)findViewById(R.id.tvNumeroDiTelefono);
            tvIconaNumeroDiTelefono = (TextView)findViewById(R.id.tvIconaNumeroDiTelefono);
            btnNumeroDiTelefono = (Button)findViewById(R.id.btnNumeroDiTelefono);

            tvNome.setTypeface(Globals.getInstance().RobotoLight);
            tvIndirizzo.setTypeface(Globals.getInstance().RobotoLight);
            tvCostoOra.setTypeface(Globals.getInstance().RobotoMedium);
            tvOrario.setTypeface(Globals.getInstance().RobotoLight);

            tvIconaScegliMetodoPagamento.setTypeface(Globals.getInstance().AtbMobile);
            tvScegliMetodoPagamento.setTypeface(Globals.getInstance().RobotoLight);

            tvDigitaLaTarga.setTypeface(Globals.getInstance().RobotoLight);
            tvIconaDigitaLaTarga.setTypeface(Globals.getInstance().AtbMobile);

            tvDurataSosta_.setTypeface(Globals.getInstance().RobotoLight);
            tvDurataSosta.setTypeface(Globals.getInstance().RobotoMedium);

            tvImporto_.setTypeface(Globals.getInstance().RobotoLight);
            tvImporto.setTypeface(Globals.getInstance().RobotoMedium);

            btnProsegui.setTypeface(Globals.getInstance().RobotoLight);

            tvNumeroDiTelefono.setTypeface(Globals.getInstance().RobotoLight);
            tvIconaNumeroDiTelefono.setTypeface(Globals.getInstance().AtbMobile);

            // Every label and the continue button take bgColor; Color.parseColor throws
            // IllegalArgumentException if bgColor is not a colour string it accepts.
            tvNome.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvIndirizzo.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvCostoOra.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvIconaScegliMetodoPagamento.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvScegliMetodoPagamento.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvDigitaLaTarga.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvIconaDigitaLaTarga.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvDurataSosta_.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvDurataSosta.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvImporto_.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvImporto.setTextColor(Color.parseColor(voceMenu.bgColor));

            btnProsegui.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            tvNumeroDiTelefono.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvIconaNumeroDiTelefono.setTextColor(Color.parseColor(voceMenu.bgColor));

            // Labels start blank or with prompts; values come from the parking meter below and
            // from the dialogs.
            tvNome.setText("");
            tvIndirizzo.setText("");
            tvCostoOra.setText("");
            tvOrario.setText("");
            tvScegliMetodoPagamento.setText(getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
            tvDigitaLaTarga.setText(getString(R.string.PARKINGSETCARNUMBER_INPUTCARNUMBER));
            tvDurataSosta_.setText(getString(R.string.SOSTA_DURATA_SOSTA));
            tvDurataSosta.setText("");
            tvImporto_.setText(getString(R.string.PARKINGSETCARNUMBER_AMOUNT));
            tvImporto.setText("");
            btnProsegui.setText(getString(R.string.PARKINGSETCARNUMBER_NEXT));
            tvNumeroDiTelefono.setText("");

            // This group is made visible only when the SMS method is picked, and is hidden again
            // for the other method and in onResume.
            r3.setVisibility(View.GONE);

            // dati dell'intent

            Intent intent = getIntent();
            // The parking meter is required; without the Parcometro extra the activity closes at
            // once.
            if (!intent.hasExtra("Parcometro")) {
                finish();
                return;
            }
            // Parcometro is Parcelable; name, address, tariff, hours, minimum and maximum stay, id
            // and code used later all come from this object.
            parcometro = intent.getParcelableExtra("Parcometro");

            tvNome.setText(parcometro.getDenominazione());
            // The address line stays empty when it would only repeat the name.
            if (!parcometro.getDenominazione().equals(parcometro.getIndirizzo()))
                tvIndirizzo.setText(parcometro.getIndirizzo());
            // Hourly tariff formatted as currency with a per-hour suffix.
            tvCostoOra.setText(formatCurrency(parcometro.getTariffaOraria()) + " / h");

            String s1 = parcometro.getInizioOraPagamentoAttivo();
            String s2 = parcometro.getFineOraPagamentoAttivo();

            // Opening times arrive as strings: a 4-character value such as "0830" becomes "08:30",
            // and a value of any other length is shown as it is.
            if (s1.length() == 4) {
                s1 = s1.substring(0, 2) + ":" + s1.substring(2);
            }
            if (s2.length() == 4) {
                s2 = s2.substring(0, 2) + ":" + s2.substring(2);
            }

            String s3 = getString(R.string.SOSTA_ORARIO_DI_APERTURA) + " " + s1 + " - " + s2;
            tvOrario.setText(s3);

            // The starting duration is the meter minimum raised to PASSO: a minimum of 0 or 3
            // gives 5 min, and a minimum of 15 stays 15.
            durata[0] = parcometro.getSostaMinima();

            if (durata[0] <= PASSO)
                durata[0] = PASSO;

            tvDurataSosta.setText(durata[0] + " min");
            // The casts keep the division in floating point whatever the tariff's numeric type.
            // Example: a tariff of 1.20 per hour over 15 minutes gives 1.20 / 60 = 0.02 per
            // minute, times 15 = 0.30.
            importo = ((double)parcometro.getTariffaOraria() / (double)60) * (double)durata[0];
            tvImporto.setText(formatCurrency(importo));

            // clic sul bottone per scegliere metodo pagamento

            btnScegliMetodoPagamento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vBtnScegliMetodoPagamento) {

                    // A new dialog is built on every click, so its views are looked up and its
                    // listeners wired again each time.
                    final Dialog dialog = new Dialog(Activity_AcquistaSostaInserisciTarga.this);
                    dialog.setContentView(R.layout.dialog_scegli_metodo_pagamento);
                    dialog.setTitle("");

                    // These ids belong to the dialog's layout, so they are looked up through the
                    // dialog, not the activity.
                    TextView tvTitolo = (TextView)dialog.findViewById(R.id.tvTitolo);
                    TextView tvIconaYoupay = (TextView)dialog.findViewById(R.id.tvIconaYoupay);
                    TextView tvYoupay = (TextView)dialog.findViewById(R.id.tvYoupay);
                    TextView tvIconaSostaSms = (TextView)dialog.findViewById(R.id.tvIconaSostaSms);
                    TextView tvSostaSms = (TextView)dialog.findViewById(R.id.tvSostaSms);
                    Button btnYoupay = (Button)dialog.findViewById(R.id.btnYoupay);
                    Button btnSostaSms = (Button)dialog.findViewById(R.id.btnSostaSms);

                    tvIconaYoupay.setTextColor(Color.parseColor(voceMenu.bgColor));
                    tvYoupay.setTextColor(Color.parseColor(voceMenu.bgColor));

                    tvIconaSostaSms.setTextColor(Color.parseColor(voceMenu.bgColor));
                    tvSostaSms.setTextColor(Color.parseColor(voceMenu.bgColor));

                    tvTitolo.setTypeface(Globals.getInstance().RobotoLight);
                    tvIconaYoupay.setTypeface(Globals.getInstance().AtbMobile);
                    tvYoupay.setTypeface(Globals.getInstance().RobotoLight);
                    tvIconaSostaSms.setTypeface(Globals.getInstance().AtbMobile);
                    tvSostaSms.setTypeface(Globals.getInstance().RobotoLight);

                    tvTitolo.setText(getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
                    tvYoupay.setText("YOUPAY");
                    tvSostaSms.setText(getString(R.string.SOSTA_CREDITO_SMS).toUpperCase());

                    btnYoupay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View vBtnYoupay) {

                            // Choosing this method keeps the group hidden, checks the duration,
                            // then fills the phone label from the saved number or, when logged in,
                            // by reloading the wallet.
                            metodoPagamento = metodiPagamento.YOUPAY;

                            tvScegliMetodoPagamento.setText("YOUPAY");
                            // The method label and its icon glyph mirror the selection.
                            tvIconaScegliMetodoPagamento.setText("R");

                            // "A consumo" is not available with YOUPAY, so it falls back to the
                            // shortest duration.
                            if (durata[0] == 0) {
                                // Same clamp as in onCreate: a minimum of 3 gives 5, a minimum of
                                // 20 stays 20; the amount is recomputed for it.
                                durata[0] = Math.max(parcometro.getSostaMinima(), PASSO);
                                tvDurataSosta.setText(durata[0] + " min");
                                importo = ((double)parcometro.getTariffaOraria() / (double)60) * (double)durata[0];
                                tvImporto.setText(formatCurrency(importo));
                            }

                            r3.setVisibility(View.GONE);

                            dialog.dismiss();

                            // Not logged in: show the number saved in preferences, or a prompt in
                            // smaller text when none has been saved.
                            if (!Globals.getInstance().loggedIn) {

                                numero = Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO);

                                if (numero == null) {
                                    tvNumeroDiTelefono.setText(getString(R.string.MIO_NUMERO_INSERISCI_TESTO));
                                    tvNumeroDiTelefono.setTextSize(12);
                                }
                                else {
                                    // Only the label is formatted in international form; numero
                                    // keeps the stored form.
                                    tvNumeroDiTelefono.setText(formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                                    tvNumeroDiTelefono.setTextSize(18);
                                }

                            }
                            else {
                                // Logged in: prompt for a wallet number and reload the wallet,
                                // which rebuilds cellulariTargheArrayList for the number and plate
                                // pickers.
                                tvNumeroDiTelefono.setText(getString(R.string.SOSTA_SELEZIONA_WALLET_SMS));
                                tvNumeroDiTelefono.setTextSize(18);
                                aggiornaWallet();
                            }

                        }
                    });

                    btnSostaSms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View vBtnSostaSms) {

                            // Same steps as the other method, except the duration is left as it
                            // is, so a pay-as-used choice can stand, and the group is shown.
                            metodoPagamento = metodiPagamento.SOSTASMS;

                            tvScegliMetodoPagamento.setText(getString(R.string.SOSTA_CREDITO_SMS).toUpperCase());
                            tvIconaScegliMetodoPagamento.setText("t");

                            r3.setVisibility(View.VISIBLE);

                            dialog.dismiss();

                            if (!Globals.getInstance().loggedIn) {

                                numero = Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO);

                                if (numero == null) {
                                    tvNumeroDiTelefono.setText(getString(R.string.MIO_NUMERO_INSERISCI_TESTO));
                                    tvNumeroDiTelefono.setTextSize(12);
                                }
                                else {
                                    tvNumeroDiTelefono.setText(formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                                    tvNumeroDiTelefono.setTextSize(18);
                                }

                            }
                            else {
                                tvNumeroDiTelefono.setText(getString(R.string.SOSTA_SELEZIONA_WALLET_SMS));
                                tvNumeroDiTelefono.setTextSize(18);
                                aggiornaWallet();
                            }

                        }
                    });

                    dialog.show();

                }
            });

            // bottone per scegliere il numero di telefono
            // {
            //  se si è loggati E se c'è almeno un numero di telefono...
            //   il bottone propone la scelta fra i numeri di telefono disponibili
            //  sennò...
            //   il bottone apre il dialog per digitare il numero di telefono
            // }

            btnNumeroDiTelefono.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vBtnNumeroDiTelefono) {

                    // il bottone propone la scelta fra i numeri di telefono disponibili

                    if (Globals.getInstance().loggedIn && cellulariTargheArrayList.size() > 0) {

                        // cambiando numero la targa va scelta di nuovo

                        targa = "";
                        // The plate was cleared just above because plates belong to a phone
                        // number; the label now asks for a plate to be selected again.
                        tvDigitaLaTarga.setText(getString(R.string.SOSTA_SELEZIONA_TARGA));

                        final Dialog dialog = new Dialog(Activity_AcquistaSostaInserisciTarga.this);

                        dialog.setContentView(R.layout.dialog_seleziona_wallet_sms);
                        dialog.setCancelable(true);
                        dialog.setTitle("");

                        NumberPicker numberPicker = (NumberPicker)dialog.findViewById(R.id.numberPicker);
                        Button btnFatto = (Button)dialog.findViewById(R.id.btnFatto);

                        btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
                        btnFatto.setTypeface(Globals.getInstance().RobotoLight);
                        btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

                        // Two parallel arrays: raw numbers for matching and for storing in numero,
                        // formatted numbers for display; index i in both is entry i of
                        // cellulariTargheArrayList.
                        final String[] elencoNumeriDiTelefono = new String[cellulariTargheArrayList.size()];
                        final String[] elencoNumeriDiTelefonoFormattati = new String[cellulariTargheArrayList.size()];

                        for (int indice = 0; indice < cellulariTargheArrayList.size(); indice++) {

                            CellulariTarghe cellulariTarghe = cellulariTargheArrayList.get(indice);
                            elencoNumeriDiTelefono[indice] = cellulariTarghe.numeroCellulare;
                            elencoNumeriDiTelefonoFormattati[indice] = formattaNumeroDiTelefono(cellulariTarghe.numeroCellulare, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                        }

                        // The picker works on indices 0 to size-1 and shows the formatted strings
                        // in their place.
                        numberPicker.setMinValue(0);
                        numberPicker.setMaxValue(cellulariTargheArrayList.size() - 1);
                        numberPicker.setDisplayedValues(elencoNumeriDiTelefonoFormattati);

                        // Preselect the current number when it is in the list; with no number yet,
                        // the first wallet number becomes the selection, so Fatto works without
                        // scrolling.
                        int trovato = -1;

                        if (numero != null && numero.length() > 0) {

                            for (int i = 0; i < elencoNumeriDiTelefono.length; i++) {

                                if (numero.equals(elencoNumeriDiTelefono[i])) {

                                    trovato = i;
                                    indiceWalletSelezionato = trovato;

                                }

                            }

                        }
                        else {
                            numero = elencoNumeriDiTelefono[0];
                            indiceWalletSelezionato = 0;
                        }

                        // When nothing matched, setValue is skipped and the picker keeps its
                        // initial position.
                        if (trovato != -1)
                            numberPicker.setValue(trovato);



                        // Scrolling updates numero and the wallet index at once; the label only
                        // follows on Fatto.
                        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                numero = elencoNumeriDiTelefono[newVal];
                                indiceWalletSelezionato = newVal;
                            }
                        });

                        btnFatto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View vBtnFatto) {

                                // The dialog is cancelable; cancelling keeps the numero and index
                                // already changed by scrolling but leaves the label as it was.
                                tvNumeroDiTelefono.setText(formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                                tvNumeroDiTelefono.setTextSize(18);

                                dialog.dismiss();

                            }
                        });

                        dialog.show();

                    }
                    else {

                        // l'utente digita il numero di telefono

                        final Dialog dialog = new Dialog(Activity_AcquistaSostaInserisciTarga.this);

                        // Manual number entry, prefilled with the number saved in preferences.
                        dialog.setContentView(R.layout.dialog_digita_numero_sms);

                        dialog.setTitle("");

                        final EditText etNumero = (EditText) dialog.findViewById(R.id.etNumero);
                        Button btnFatto = (Button) dialog.findViewById(R.id.btnFatto);

                        etNumero.setTextColor(Color.parseColor(voceMenu.bgColor));
                        btnFatto.setTextColor(Color.WHITE);
                        btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

                        etNumero.setTypeface(Globals.getInstance().RobotoLight);
                        btnFatto.setTypeface(Globals.getInstance().RobotoLight);

                        numero = Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO);
                        if (numero != null)
                            etNumero.setText(numero);

                        etNumero.setHint(getString(R.string.MIO_NUMERO_DI_TELEFONO));

                        btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

                        btnFatto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Blank input is ignored and the dialog stays open; a trimmed,
                                // non-blank number is shown, kept in numero and saved to
                                // preferences for next time.
                                if (etNumero.getText().toString().trim().length() > 0) {

                                    numero = etNumero.getText().toString().trim();

                                    tvNumeroDiTelefono.setText(formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                                    tvNumeroDiTelefono.setTextSize(18);
                                    Globals.getInstance().preferences.put(Globals.PREFERENCES_MIO_NUMERO, numero);

                                    dialog.dismiss();

                                }

                            }
                        });

                        dialog.show();

                    }

                }
            });

            // clic sul bottone per inserire la targa

            btnDigitaLaTarga.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vBtnDigitaLaTarga) {

                    // Which plate flow applies depends on the method and login state, so plates
                    // are blocked until a method is chosen.
                    if (metodoPagamento == metodiPagamento.NIENTE) {

                        AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                        a.setTitle(getString(R.string.TESTO_ERRORE));
                        a.setMessage(getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
                        a.setCancelable(false);
                        a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        a.show();

                    }
                    else {

                        if (Globals.getInstance().loggedIn && cellulariTargheArrayList.size() > 0) {

                            // se finora è stato selezionato un numero di telefono *Wallet* presente nella lista ricevuta dal server...
                            // ...si propongono le targhe associate al numero di telefono

                            CellulariTarghe cellulariTarghe;

                            // Plates come from the wallet entry last picked in the number dialog,
                            // entry 0 if none was picked.
                            cellulariTarghe = cellulariTargheArrayList.get(indiceWalletSelezionato);
                            if (cellulariTarghe.listaTarghe.size() > 0) {

                                // l'utente DEVE scegliere se ci sono targhe associate al numero di telefono

                                targa = "";

                                // The user picks one of the linked plates here, or uses the edit
                                // button to type one instead.
                                final Dialog dialog = new Dialog(Activity_AcquistaSostaInserisciTarga.this);
                                dialog.setContentView(R.layout.dialog_seleziona_targa_wallet);
                                dialog.setCancelable(true);
                                dialog.setTitle("");

                                NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
                                Button btnFatto = (Button) dialog.findViewById(R.id.btnFatto);
                                btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
                                btnFatto.setTypeface(Globals.getInstance().RobotoLight);
                                btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

                                // The edit button of this dialog switches to free-text plate
                                // entry.
                                Button btnCambia = (Button) dialog.findViewById(R.id.btnCambiaVisuale);
                                btnCambia.setTypeface(Globals.getInstance().RobotoLight);
                                btnCambia.setText(getString(R.string.TPL_TOOLBAR_EDIT));

                                // The display strings are the plates themselves, so picker index i
                                // maps to listaTarghe entry i.
                                final String[] elencoTarghe = new String[cellulariTarghe.listaTarghe.size()];

                                for (int indice = 0; indice < cellulariTarghe.listaTarghe.size(); indice++) {

                                    Targhe targhe = cellulariTarghe.listaTarghe.get(indice);
                                    elencoTarghe[indice] = targhe.targa;

                                }

                                numberPicker.setMinValue(0);
                                numberPicker.setMaxValue(cellulariTarghe.listaTarghe.size() - 1);
                                numberPicker.setDisplayedValues(elencoTarghe);

                                int trovato = -1;

                                if (targa != null && targa.length() > 0) {

                                    for (int i = 0; i < elencoTarghe.length; i++) {

                                        if (targa.equals(elencoTarghe[i])) {

                                            trovato = i;
                                            indiceTargaWalletSelezionato = trovato;

                                        }

                                    }

                                }
                                else {
                                    // With no plate held, the first plate becomes the selection,
                                    // so pressing Fatto without scrolling still yields a plate.
                                    targa = elencoTarghe[0];
                                    indiceTargaWalletSelezionato = 0;
                                }

                                if (trovato != -1)
                                    numberPicker.setValue(trovato);

                                numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                    @Override
                                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                        // Scrolling changes targa directly; the label follows on
                                        // Fatto, and cancelling the dialog keeps the scrolled
                                        // plate.
                                        targa = elencoTarghe[newVal];
                                        indiceTargaWalletSelezionato = newVal;
                                    }
                                });

                                btnFatto.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View vBtnFatto) {

                                        tvDigitaLaTarga.setText(targa);
                                        dialog.dismiss();

                                    }
                                });

                                btnCambia.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The picker closes first; the typed plate from
                                        // inserisciTargaManualmente then replaces targa.
                                        dialog.dismiss();

                                        inserisciTargaManualmente();

                                    }
                                });

                                dialog.show();

                            }
                            else {

                                // A wallet number with no linked plates cannot be used here: an
                                // error is shown and no plate is set.
                                AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                a.setTitle(getString(R.string.TESTO_ERRORE));
                                a.setMessage(getString(R.string.SOSTA_NON_CI_SONO_TARGHE_ASSOCIATE));
                                a.setCancelable(false);
                                a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                                a.show();

                            }

                        }
                        else {

                            // l'utente inserisce manualmente la targa

                            inserisciTargaManualmente();

                        }
                    }

                }
            });

            // clic sul bottone durata sosta

            btnDurataSosta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vBtnDurataSosta) {

                    if (metodoPagamento == metodiPagamento.NIENTE) {

                        AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                        a.setTitle(getString(R.string.TESTO_ERRORE));
                        a.setMessage(getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
                        a.setCancelable(false);
                        a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        a.show();

                    }
                    else {

                        // The SMS method gets a duration dialog with an extra pay-as-used button;
                        // the other method gets the plain list.
                        if (metodoPagamento == metodiPagamento.SOSTASMS) {

                            final Dialog dialog = new Dialog(Activity_AcquistaSostaInserisciTarga.this);

                            dialog.setContentView(R.layout.dialog_durata_sosta_sms);

                            // Not cancelable: the dialog closes only through Fatto or pay-as-used,
                            // and both update the labels and importo together with durata.
                            dialog.setCancelable(false);
                            dialog.setTitle("");

                            NumberPicker numberPicker = (NumberPicker)dialog.findViewById(R.id.numberPicker);
                            Button btnFatto = (Button)dialog.findViewById(R.id.btnFatto);
                            btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
                            btnFatto.setTypeface(Globals.getInstance().RobotoLight);
                            btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

                            Button btnAConsumo = (Button)dialog.findViewById(R.id.btnAConsumo);
                            btnAConsumo.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
                            btnAConsumo.setTypeface(Globals.getInstance().RobotoLight);
                            btnAConsumo.setText(getString(R.string.SOSTA_A_CONSUMO));

                            // Entries start at the clamped minimum and go up in steps of PASSO
                            // without passing the maximum. Example: min 10 and max 120 give (120 -
                            // 10) / 5 + 1 = 23 entries, 10 to 120 min; min 5 and max 62 give 12
                            // entries, the last being 60 min.
                            int min = parcometro.getSostaMinima();
                            if (parcometro.getSostaMinima() <= PASSO)
                                min = PASSO;

                            int max = parcometro.getSostaMassima();

                            String [] elencoDurate = new String[(max - min) / PASSO + 1];
                            // A parallel array of minute values, so a picker index maps back to a
                            // duration without parsing the display text.
                            final int [] in = new int [(max - min) / PASSO + 1];

                            for (int indice = 0; indice < elencoDurate.length; indice++) {

                                elencoDurate[indice] = String.format(Locale.getDefault(), "%d min", indice * PASSO + min);
                                in[indice] = indice * PASSO + min;

                            }

                            numberPicker.setMinValue(0);
                            numberPicker.setMaxValue(elencoDurate.length - 1);
                            numberPicker.setDisplayedValues(elencoDurate);

                            // Preselect the current duration if it is an entry; a pay-as-used
                            // value of 0 instead becomes the first entry, which Fatto then
                            // confirms.
                            int trovato = -1;

                            if (durata[0] > 0) {

                                for (int i = 0; i < in.length; i++) {

                                    if (durata[0] == in[i]) {
                                        trovato = i;
                                    }

                                }

                            }
                            else {
                                durata[0] = in[0];
                            }

                            if (trovato != -1)
                                numberPicker.setValue(trovato);

                            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                @Override
                                public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                                {
                                    // Scrolling changes durata only; the label and importo follow
                                    // on Fatto.
                                    durata[0] = in[newVal];
                                }
                            });

                            btnFatto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View vBtnFatto) {

                                    tvDurataSosta.setText(durata[0] + " min");
                                    // Amount recomputed for the new minutes: a tariff of 2.40 per
                                    // hour over 45 min gives 0.04 × 45 = 1.80.
                                    importo = ((double)parcometro.getTariffaOraria() / (double)60) * (double)durata[0];
                                    tvImporto.setText(formatCurrency(importo));
                                    dialog.dismiss();

                                }
                            });

                            btnAConsumo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View vBtnAConsumo) {

                                    // Pay-as-used: durata 0 and importo 0.0, and both labels show
                                    // the pay-as-used text instead of numbers; at continue, a 0
                                    // duration leaves the minutes out of the SMS text.
                                    durata[0] = 0;

                                    tvDurataSosta.setText(getString(R.string.SOSTA_A_CONSUMO));
                                    importo = 0.0d;
                                    tvImporto.setText(getString(R.string.SOSTA_A_CONSUMO));

                                    dialog.dismiss();

                                }
                            });

                            dialog.show();

                        }
                        else {
                            // Same list building, preselection and Fatto handling as the SMS
                            // dialog, without the pay-as-used option, so durata here ends as a
                            // list entry.
                            final Dialog dialog = new Dialog(Activity_AcquistaSostaInserisciTarga.this);

                            dialog.setContentView(R.layout.dialog_durata_sosta);

                            dialog.setCancelable(false);
                            dialog.setTitle("");

                            NumberPicker numberPicker = (NumberPicker)dialog.findViewById(R.id.numberPicker);
                            Button btnFatto = (Button)dialog.findViewById(R.id.btnFatto);
                            btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
                            btnFatto.setTypeface(Globals.getInstance().RobotoLight);
                            btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

                            int min = parcometro.getSostaMinima();
                            if (parcometro.getSostaMinima() <= PASSO)
                                min = PASSO;

                            int max = parcometro.getSostaMassima();

                            String [] elencoDurate = new String[(max - min) / PASSO + 1];
                            final int [] in = new int [(max - min) / PASSO + 1];

                            for (int indice = 0; indice < elencoDurate.length; indice++) {

                                elencoDurate[indice] = String.format(Locale.getDefault(), "%d min", indice * PASSO + min);
                                in[indice] = indice * PASSO + min;

                            }

                            numberPicker.setMinValue(0);
                            numberPicker.setMaxValue(elencoDurate.length - 1);
                            numberPicker.setDisplayedValues(elencoDurate);

                            int trovato = -1;

                            if (durata[0] > 0) {

                                for (int i = 0; i < in.length; i++) {

                                    if (durata[0] == in[i]) {
                                        trovato = i;
                                    }

                                }

                            }
                            else {
                                durata[0] = in[0];
                            }

                            if (trovato != -1)
                                numberPicker.setValue(trovato);

                            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                @Override
                                public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                                {
                                    durata[0] = in[newVal];
                                }
                            });

                            btnFatto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View vBtnFatto) {

                                    tvDurataSosta.setText(durata[0] + " min");
                                    importo = ((double)parcometro.getTariffaOraria() / (double)60) * (double)durata[0];
                                    tvImporto.setText(formatCurrency(importo));
                                    dialog.dismiss();

                                }
                            });

                            dialog.show();
                        }

                    }

                }
            });

            // clic sul bottone per passare al pagamento

            btnProsegui.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vBtnProsegui) {

                    // A missing number counts as empty, so the length checks below never meet
                    // null.
                    if (numero == null)
                        numero = "";

                    // The checks run in order: method chosen, then a phone number for the SMS
                    // method, then a plate; the first failure shows its own error and stops.
                    if (metodoPagamento == metodiPagamento.NIENTE) {

                        // non è stato selezionato il metodo di pagamento

                        AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                        a.setTitle(getString(R.string.TESTO_ERRORE));
                        a.setMessage(getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
                        a.setCancelable(false);
                        a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        a.show();

                    }
                    else {

                        // Logged in, the number comes from the wallet picker, so the message asks
                        // for a wallet number to be selected.
                        if (Globals.getInstance().loggedIn && metodoPagamento == metodiPagamento.SOSTASMS && numero.length() == 0) {

                            // non è stato selezionato il numero di telefono

                            AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                            a.setTitle(getString(R.string.TESTO_ERRORE));
                            a.setMessage(getString(R.string.SOSTA_SELEZIONA_WALLET_SMS));
                            a.setCancelable(false);
                            a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                            a.show();

                        } else {

                            // Not logged in, the message asks the user to enter their own number
                            // instead.
                            if (metodoPagamento == metodiPagamento.SOSTASMS && numero.length() == 0) {

                                AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                a.setTitle(getString(R.string.TESTO_ERRORE));
                                a.setMessage(getString(R.string.MIO_NUMERO_INSERISCI_TITOLO));
                                a.setCancelable(false);
                                a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                                a.show();

                            } else {

                                // A plate cleared by a number change, or never chosen, stops here.
                                if (targa == null  || targa.length() == 0) {

                                    // non è stata inserita la targa

                                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                    a.setTitle(getString(R.string.TESTO_ERRORE));
                                    a.setMessage(getString(R.string.SOSTA_ERRORE_INSERISCI_TARGA));
                                    a.setCancelable(false);
                                    a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                                    a.show();

                                } else {
                                    // The non-SMS method needs two confirmations, a data check and
                                    // then a notice before paying, before
                                    // Activity_AcquistaSostaPagamento starts.
                                    if (metodoPagamento == metodiPagamento.YOUPAY) {

                                        AlertDialog.Builder alert = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);

                                        alert.setTitle(getString(R.string.MENU_ACQUISTA_SOSTA));
                                        alert.setMessage(getString(R.string.PARKINGSETCARNUMBER_CHECKPRINT));
                                        alert.setCancelable(false);

                                        alert.setPositiveButton(getString(R.string.PARKINGSETCARNUMBER_NEXT), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                                a.setTitle(getString(R.string.TESTO_ATTENZIONE));
                                                a.setMessage(getString(R.string.PARKINGBUY_PRE_PAY));
                                                a.setCancelable(false);
                                                a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                        Intent in = new Intent(Activity_AcquistaSostaInserisciTarga.this, Activity_AcquistaSostaPagamento.class);

                                                        // The amount goes as a double and the duration in
                                                        // minutes; the meter id is sent under idTariff, and
                                                        // timeOut is passed as a String, not a number.
                                                        in.putExtra("amount", importo);
                                                        in.putExtra("duration", durata[0]);
                                                        in.putExtra("idTariff", parcometro.getId());
                                                        in.putExtra("numberPlate", targa);
                                                        in.putExtra("timeOut", "180000");

                                                        startActivity(in);
                                                        // Passing 0, 0 switches screens without a transition
                                                        // animation.
                                                        overridePendingTransition(0, 0);

                                                    }
                                                });

                                                a.show();

                                            }
                                        });

                                        alert.show();

                                    }
                                    else {
                                        // For the SMS method the server checks the request first;
                                        // only a positive status leads on to the SMS.
                                        if (metodoPagamento == metodiPagamento.SOSTASMS) {

                                            try {

                                                long currentTimestamp = System.currentTimeMillis();
                                                String uri = getString(R.string.network_uri_smsosta_check);

                                                // Same envelope as aggiornaWallet (timestamp, device
                                                // data, optional token), plus number, meter id,
                                                // plate and duration.
                                                JSONObject jsonRequest = new JSONObject();
                                                jsonRequest.put("timestamp", currentTimestamp);
                                                jsonRequest.put("device", getDeviceObject());

                                                if (Globals.getInstance().token != null)
                                                    jsonRequest.put("token", Globals.getInstance().token);

                                                // The number is asked for in E.164 form and the plus
                                                // is then removed, leaving country code and digits
                                                // only.
                                                String numeroFormattato = formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.E164);
                                                numeroFormattato = numeroFormattato.replace("+", "");

                                                jsonRequest.put("numeroTelefono", numeroFormattato);
                                                jsonRequest.put("idParcheggio", parcometro.getId());
                                                jsonRequest.put("targa", targa);
                                                // The server gets the duration in seconds: 30 min
                                                // becomes 1800, and pay-as-used sends 0.
                                                jsonRequest.put("durata", durata[0] * 60);

                                                // il token non finisce nel log
                                                JSONObject jsonLog = new JSONObject(jsonRequest.toString());
                                                // The copy is made through toString, so removing the
                                                // token from it leaves jsonRequest as it was.
                                                jsonLog.remove("token");
                                                Log.v(getApplicationInfo().processName, "" + jsonLog);

                                                // Shown against this activity and not cancelable by
                                                // the user while the check runs.
                                                updateProgressDialog = ProgressDialog.show(Activity_AcquistaSostaInserisciTarga.this, getString(R.string.lbl_please_wait), "", true);

                                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                                                        composeRestUri(getString(R.string.network_protocol),
                                                                getString(R.string.network_host_atb),
                                                                getString(R.string.network_port),
                                                                uri), jsonRequest,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(JSONObject result) {

                                                                Log.v(getApplicationInfo().processName, result.toString());

                                                                // A missing status counts as false. Then a toast
                                                                // shows the server message only when the error has a
                                                                // code and a non-empty message; otherwise nothing is
                                                                // shown and the user stays on this screen.
                                                                boolean status = getField(result, "status", false);
                                                                if (status == false) {

                                                                    JSONObject error = getField(result, "error", JSON_OBJECT_NULL);
                                                                    if (error.has("code")) {

                                                                        getField(error, "code", 0);
                                                                        String message = getField(error, "message", "");
                                                                        if (message.length() > 0) {

                                                                            if (updateProgressDialog.isShowing())
                                                                                updateProgressDialog.dismiss();

                                                                            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                                                                            toast.show();

                                                                        }

                                                                    }

                                                                }
                                                                else {

                                                                    // Positive check: confirm the data, then show an
                                                                    // explanation, then build the SMS text and open a
                                                                    // messaging app with it.
                                                                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                                                    a.setTitle(getString(R.string.MENU_ACQUISTA_SOSTA));
                                                                    a.setMessage(getString(R.string.PARKINGSETCARNUMBER_CHECKPRINT));

                                                                    a.setCancelable(false);
                                                                    a.setPositiveButton(getString(R.string.PARKINGSETCARNUMBER_NEXT), new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                                            AlertDialog.Builder b = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                                                            b.setTitle("");
                                                                            b.setMessage(getString(R.string.SOSTA_SMS_LA_SOSTA_));
                                                                            b.setCancelable(false);
                                                                            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                                                    // The SMS text is "p" plus the meter code, then the
                                                                                    // plate if it has more than 4 characters, then the
                                                                                    // minutes unless pay-as-used. Example: code 123,
                                                                                    // plate AB123CD and 60 min give p123,AB123CD,60;
                                                                                    // pay-as-used gives p123,AB123CD.
                                                                                    String codiceSMS = "p" + parcometro.getCodice();
                                                                                    if (targa.length() > 4)
                                                                                        codiceSMS = codiceSMS + "," + targa;
                                                                                    if (durata[0] > 0)
                                                                                        codiceSMS = codiceSMS + "," + durata[0];
                                                                                    else {

                                                                                        // For pay-as-used a notice is shown as well; the
                                                                                        // messaging app is opened right after, not from this
                                                                                        // notice's Ok.
                                                                                        AlertDialog.Builder c = new AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                                                                        c.setTitle("");
                                                                                        c.setMessage(getString(R.string.SOSTA_AVVISO_TESTO));
                                                                                        c.setCancelable(false);
                                                                                        c.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                                                                dialog.dismiss();

                                                                                            }
                                                                                        });
                                                                                        c.show();

                                                                                    }

                                                                                    // ACTION_VIEW with an sms: URI and the sms_body
                                                                                    // extra opens a messaging app with recipient and
                                                                                    // text filled in; the user still sends it there.
                                                                                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:00390000000001"));
                                                                                    sendIntent.putExtra("sms_body", codiceSMS);
                                                                                    startActivity(sendIntent);

                                                                                }
                                                                            });
                                                                            b.show();

                                                                        }
                                                                    });

                                                                    a.show();

                                                                }

                                                                // Closed after every reply; the false branch may
                                                                // already have closed it, hence the isShowing check.
                                                                if (updateProgressDialog.isShowing())
                                                                    updateProgressDialog.dismiss();

                                                            }
                                                        },
                                                        new Response.ErrorListener() {

                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {

                                                                if (updateProgressDialog.isShowing())
                                                                    updateProgressDialog.dismiss();

                                                                // The label only goes into the log. The comparison
                                                                // is on the exact class, so a subclass such as
                                                                // NoConnectionError matches its own line, not
                                                                // NetworkError's.
                                                                String msg = "";

                                                                if (error.getClass().equals(AuthFailureError.class))
                                                                    msg = "AuthFailureError";
                                                                else if (error.getClass().equals(NetworkError.class))
                                                                    msg = "NetworkError";
                                                                else if (error.getClass().equals(NoConnectionError.class))
                                                                    msg = "NoConnectionError";
                                                                else if (error.getClass().equals(ParseError.class))
                                                                    msg = "ParseError";
                                                                else if (error.getClass().equals(ServerError.class))
                                                                    msg = "ServerError";
                                                                else if (error.getClass().equals(TimeoutError.class))
                                                                    msg = "TimeoutError";
                                                                else if (error.getClass().equals(VolleyError.class))
                                                                    msg = "VolleyError";

                                                                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                                                // Any transport failure shows a download error whose
                                                                // Ok closes the activity, dropping the entries made
                                                                // so far.
                                                                android.app.AlertDialog.Builder a = new android.app.AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                                                                a.setTitle(getString(R.string.TESTO_ERRORE));
                                                                a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                                                a.setCancelable(false);
                                                                a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        finish();
                                                                    }
                                                                });
                                                                a.show();

                                                            }

                                                        });

                                                // K_TIMEOUT is the timeout per attempt; Volley's
                                                // default retry count and backoff multiplier apply
                                                // on top.
                                                final int socketTimeout = K_TIMEOUT;
                                                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                                jsonObjectRequest.setRetryPolicy(policy);

                                                // The request goes through the shared Volley queue
                                                // held in Globals, and Volley delivers both
                                                // callbacks on the main thread.
                                                Globals.getInstance().connectionQueue.add(jsonObjectRequest);

                                            }
                                            catch (JSONException e) {
                                                // A JSON building error is only printed: no request
                                                // is sent and no dialog is shown.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            });

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // l'activity è stata chiusa in onCreate senza caricare il layout
        if (tvScegliMetodoPagamento == null)
            return;

        // Each return to the screen, for example back from the payment activity or the messaging
        // app, clears the method, the plate and number labels and the group. targa, numero, durata
        // and importo keep their values.
        metodoPagamento = metodiPagamento.NIENTE;

        tvScegliMetodoPagamento.setText(getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
        tvDigitaLaTarga.setText(getString(R.string.PARKINGSETCARNUMBER_INPUTCARNUMBER));

        tvNumeroDiTelefono.setText("");
        r3.setVisibility(View.GONE);

    }

    /**
     * Free-text plate entry, used when no wallet list applies or from the plate picker's edit
     * button. It is prefilled with the last saved plate; a non-blank Fatto puts the upper-cased
     * plate into targa, the label and preferences.
     */
    void inserisciTargaManualmente() {

        final Dialog dialog = new Dialog(Activity_AcquistaSostaInserisciTarga.this);

        dialog.setContentView(R.layout.dialog_digita_targa);

        dialog.setTitle("");

        // The plate layout reuses the id etNumero for its text field.
        final EditText etTarga = (EditText) dialog.findViewById(R.id.etNumero);
        Button btnFatto = (Button) dialog.findViewById(R.id.btnFatto);

        etTarga.setTextColor(Color.parseColor(voceMenu.bgColor));
        btnFatto.setTextColor(Color.WHITE);
        btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        etTarga.setTypeface(Globals.getInstance().RobotoLight);
        btnFatto.setTypeface(Globals.getInstance().RobotoLight);

        String s = Globals.getInstance().preferences.getString(Globals.PREFERENCES_TARGA);
        if (s != null)
            etTarga.setText(s);

        etTarga.setHint(getString(R.string.SOSTA_INSERISCI_TARGA));

        btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

        btnFatto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blank input leaves the dialog open. trim only strips the ends, so " ab 123cd "
                // becomes "AB 123CD" with its inner space kept.
                if (etTarga.getText().toString().trim().toUpperCase().length() > 0) {

                    targa = etTarga.getText().toString().trim().toUpperCase();

                    tvDigitaLaTarga.setText(targa);
                    Globals.getInstance().preferences.put(Globals.PREFERENCES_TARGA, targa);

                    dialog.dismiss();

                }

            }
        });

        dialog.show();

    }

    /**
     * Posts timestamp, device data and the token, when present, to the wallet endpoint. The reply
     * goes to decodificaWallet; a failure shows an error whose Ok closes the activity. Called each
     * time a method is chosen while logged in.
     */
    void aggiornaWallet() {

        long currentTimestamp = System.currentTimeMillis();
        String uri = getString(R.string.network_uri_wallet);

        JSONObject jsonRequest;
        try {

            jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", currentTimestamp);
            jsonRequest.put("device", getDeviceObject());

            if (Globals.getInstance().token != null)
                jsonRequest.put("token", Globals.getInstance().token);

            // il token non finisce nel log
            JSONObject jsonLog = new JSONObject(jsonRequest.toString());
            jsonLog.remove("token");
            Log.v(getApplicationInfo().processName, "" + jsonLog);

            // Any dialog still showing is closed first, so only one progress dialog is visible.
            if (updateProgressDialog.isShowing())
                updateProgressDialog.dismiss();

            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject result) {

                            Log.v(getApplicationInfo().processName, result.toString());

                            // decodificaWallet closes the progress dialog itself, so the check
                            // below normally finds it already closed.
                            decodificaWallet(result);

                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();

                        }

                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();

                            String msg = "";

                            if (error.getClass().equals(AuthFailureError.class))
                                msg = "AuthFailureError";
                            else
                            if (error.getClass().equals(NetworkError.class))
                                msg = "NetworkError";
                            else
                            if (error.getClass().equals(NoConnectionError.class))
                                msg = "NoConnectionError";
                            else
                            if (error.getClass().equals(ParseError.class))
                                msg = "ParseError";
                            else
                            if (error.getClass().equals(ServerError.class))
                                msg = "ServerError";
                            else
                            if (error.getClass().equals(TimeoutError.class))
                                msg = "TimeoutError";
                            else
                            if (error.getClass().equals(VolleyError.class))
                                msg = "VolleyError";

                            Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                            android.app.AlertDialog.Builder a = new android.app.AlertDialog.Builder(Activity_AcquistaSostaInserisciTarga.this);
                            a.setTitle(getString(R.string.TESTO_ERRORE));
                            a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                            a.setCancelable(false);
                            a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            });
                            a.show();

                        }

                    });

            final int socketTimeout = K_TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);

            Globals.getInstance().connectionQueue.add(jsonObjectRequest);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new list on every call, so entries from an earlier reload never survive; the number
     * and plate pickers read it by index afterwards.
     */
    void decodificaWallet(JSONObject jo) {

        cellulariTargheArrayList = new ArrayList<>();

        // A missing listaCellulari gives the empty default array, so the list ends up empty rather
        // than null.
        JSONArray jsonArray = getField(jo, "listaCellulari", JSON_ARRAY_EMPTY);
        if (jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i++) {

                try {

                    CellulariTarghe cellulariTarghe = new CellulariTarghe((JSONObject)jsonArray.get(i));
                    // Only entries with an association date and no removal date are kept; an
                    // element whose parsing throws JSONException is skipped and the loop goes on.
                    if (cellulariTarghe != null && !cellulariTarghe.getDataAssociazione().equalsIgnoreCase("") && cellulariTarghe.getDataRimozione().equalsIgnoreCase(""))
                        cellulariTargheArrayList.add(cellulariTarghe);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        // The progress dialog is closed here, after the list is rebuilt.
        if (updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();

    }

}
