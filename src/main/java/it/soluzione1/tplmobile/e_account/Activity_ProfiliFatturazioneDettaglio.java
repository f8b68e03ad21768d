/*
 * Shows the billing-profile detail passed in through the launching Intent and can send a ticket
 * validation request to the server. onCreate first checks the shared menu list in Globals; if it
 * is null or empty it redirects to Activity_Main and finishes, otherwise it inflates the layout,
 * tints the header, status bar and buttons with the selected menu entry's bgColor, and fills the
 * label/value rows from the Profilo. Both validation buttons route to callConvalidaService, which
 * builds a JSON body from the BigliettoAcquistato extra, posts it through the shared Volley queue
 * and reports the outcome in a dialog. Globals supplies the typefaces, token, timeout and request
 * queue.
 */
package it.soluzione1.tplmobile.e_account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.BigliettoAcquistato;
import it.soluzione1.tplmobile._model.Profilo;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ProfiliFatturazioneDettaglio extends AppCompatActivity {

    TextView tvFreccia;
    TextView tvTitolo;
    TextView tvPersona;
    TextView tvTipoUtente;
    /**
     * Fields ending in an underscore hold a row's label, filled from string resources in the light
     * typeface; the field without the underscore holds the matching value from the profile in the
     * medium typeface.
     */
    TextView tvSesso_;
    TextView tvSesso;
    TextView tvIndirizzo_;
    TextView tvIndirizzo;
    TextView tvCAP_;
    TextView tvCAP;
    TextView tvCitta_;
    TextView tvCitta;
    TextView tvProv_;
    TextView tvProv;
    TextView tvStato_;
    TextView tvStato;
    TextView tvPIVA_;
    TextView tvPIVA;
    TextView tvCodFisc_;
    TextView tvCodFisc;
    TextView tvCodIPA_;
    TextView tvCodIPA;
    TextView tvTel_;
    TextView tvTel;
    TextView tvEmail_;
    TextView tvEmail;
    TextView tvCodeSDI_;
    TextView tvCodeSDI;
    TextView tvPEC_;
    TextView tvPEC;
    TextView tvNascitaData_;
    TextView tvNascitaData;
    TextView tvNascitaCitta_;
    TextView tvNascitaCitta;
    TextView tvNascitaProv_;
    TextView tvNascitaProv;
    TextView tvNascitaStato_;
    TextView tvNascitaStato;
    /**
     * Hidden or shown by the layout at first; onCreate only ever makes it visible, when the
     * profile's split-payment flag reads "true".
     */
    TextView tvSplitPayment;

    TextView tvStraniero;
    TextView tvStraniero_;

    Button btnBack;
    /**
     * Stays null when the Intent carries no "profilo" extra; the header rows are then blanked and
     * the other value rows keep their layout text.
     */
    Profilo profiloDettaglio;
    /**
     * Read from the "BigliettoAcquistato" extra near the end of onCreate and used directly by
     * callConvalidaService and checkBtnCheckTicketConvalidate, so both expect that extra to have
     * been supplied.
     */
    BigliettoAcquistato bigliettoAcquistato;
    Button btnConvalidaAndata;
    Button btnConvalidaRitorno;

    /**
     * Created for each validation request and dismissed by whichever Volley callback runs, success
     * or error.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recupero il Profilo inviato con l'intent
        Intent intentProfilo = getIntent();
        // The profile is read before the Globals check, but it is only used on the branch that
        // builds the screen.
        if (intentProfilo.hasExtra("profilo")) {
            profiloDettaglio = intentProfilo.getParcelableExtra("profilo");
        }

        // Test su congruenza interne
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            // With no menu entries there is no bgColor to theme the screen with, so the user is
            // sent to Activity_Main and this activity closes without calling setContentView; none
            // of the view fields are bound on this path.
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            // Nascondo la Action Bar
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // Must run before any findViewById call below, otherwise every lookup returns null.
            setContentView(R.layout.activity_profilo_fatturazione_dettaglio);

            // Recupero la corrente voceMenu
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            // Imposto il colore relativo al servizio sull'header fisso
            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            // selectedVoceMenuIndex must be a valid index into voceMenuArrayList, and bgColor must
            // be a format Color.parseColor accepts, such as "#RRGGBB"; otherwise parseColor throws
            // IllegalArgumentException and the activity fails to start.
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }

            // setStatusBarColor only exists from API 21, and the window draws the status bar
            // background itself only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is
            // added first.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            btnBack = (Button) findViewById(R.id.btnBack);
            btnConvalidaAndata = (Button) findViewById(R.id.btnConvalidaAndata);
            btnConvalidaRitorno = (Button) findViewById(R.id.btnConvalidaRitorno);
            // Back only finishes this activity, returning to whatever launched it.
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Both buttons share callConvalidaService; passing the pressed Button lets that method
            // tell outbound from return by comparing references.
            btnConvalidaAndata.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callConvalidaService(btnConvalidaAndata);
                }
            });
            btnConvalidaRitorno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callConvalidaService(btnConvalidaRitorno);
                }
            });

            // Testo Titolo
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            // The arrow glyph uses the app's icon typeface while the title uses a text typeface.
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);

            tvTitolo.setText(getString(R.string.ACCOUNT_DETTAGLIO_PROFILO));

            // Several R.id names differ from the field names (tvCap, tvIPA, tvMail, tvSDI,
            // tvDataNascita and similar); a layout change must keep these ids, or the lookup
            // returns null and the setTypeface calls below throw.
            tvPersona = (TextView) findViewById(R.id.tvPersona);
            tvTipoUtente = (TextView) findViewById(R.id.tvTipoUtente);
            tvSesso_ = (TextView) findViewById(R.id.tvSesso_);
            tvSesso = (TextView) findViewById(R.id.tvSesso);
            tvIndirizzo_ = (TextView) findViewById(R.id.tvIndirizzo_);
            tvIndirizzo = (TextView) findViewById(R.id.tvIndirizzo);
            tvCAP_ = (TextView) findViewById(R.id.tvCAP_);
            tvCAP = (TextView) findViewById(R.id.tvCap);
            tvCitta_ = (TextView) findViewById(R.id.tvCitta_);
            tvCitta = (TextView) findViewById(R.id.tvCitta);
            tvProv_ = (TextView) findViewById(R.id.tvProv_);
            tvProv = (TextView) findViewById(R.id.tvProv);
            tvStato_ = (TextView) findViewById(R.id.tvStato_);
            tvStato = (TextView) findViewById(R.id.tvStato);
            tvPIVA_ = (TextView) findViewById(R.id.tvPIVA_);
            tvPIVA = (TextView) findViewById(R.id.tvPIVA);
            tvCodFisc_ = (TextView) findViewById(R.id.tvCodFisc_);
            tvCodFisc = (TextView) findViewById(R.id.tvCodFisc);
            tvCodIPA_ = (TextView) findViewById(R.id.tvIPA_);
            tvCodIPA = (TextView) findViewById(R.id.tvIPA);
            tvTel_ = (TextView) findViewById(R.id.tvTel_);
            tvTel = (TextView) findViewById(R.id.tvTel);
            tvEmail_ = (TextView) findViewById(R.id.tvMail_);
            tvEmail = (TextView) findViewById(R.id.tvMail);
            tvCodeSDI_ = (TextView) findViewById(R.id.tvSDI_);
            tvCodeSDI = (TextView) findViewById(R.id.tvSDI);
            tvPEC_ = (TextView) findViewById(R.id.tvPEC_);
            tvPEC = (TextView) findViewById(R.id.tvPEC);
            tvNascitaData_ = (TextView) findViewById(R.id.tvDataNascita_);
            tvNascitaData = (TextView) findViewById(R.id.tvDataNascita);
            tvNascitaCitta_ = (TextView) findViewById(R.id.tvCittaNascita_);
            tvNascitaCitta = (TextView) findViewById(R.id.tvCittaNascita);
            tvNascitaProv_ = (TextView) findViewById(R.id.tvProvNascita_);
            tvNascitaProv = (TextView) findViewById(R.id.tvProvNascita);
            tvNascitaStato_ = (TextView) findViewById(R.id.tvStatoNascita_);
            tvNascitaStato = (TextView) findViewById(R.id.tvStatoNascita);

            tvSplitPayment = (TextView) findViewById(R.id.tvSplitPayment);


            // Only the two header rows take the service colour as text colour; the detail rows
            // keep their layout colour and change typeface only.
            tvPersona.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvPersona.setTypeface(Globals.getInstance().RobotoMedium);
            tvTipoUtente.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvTipoUtente.setTypeface(Globals.getInstance().RobotoLight);

            tvSesso_.setTypeface(Globals.getInstance().RobotoLight);
            tvSesso.setTypeface(Globals.getInstance().RobotoMedium);
            tvIndirizzo_.setTypeface(Globals.getInstance().RobotoLight);
            tvIndirizzo.setTypeface(Globals.getInstance().RobotoMedium);
            tvCAP_.setTypeface(Globals.getInstance().RobotoLight);
            tvCAP.setTypeface(Globals.getInstance().RobotoMedium);
            tvCitta_.setTypeface(Globals.getInstance().RobotoLight);
            tvCitta.setTypeface(Globals.getInstance().RobotoMedium);
            tvProv_.setTypeface(Globals.getInstance().RobotoLight);
            tvProv.setTypeface(Globals.getInstance().RobotoMedium);
            tvStato_.setTypeface(Globals.getInstance().RobotoLight);
            tvStato.setTypeface(Globals.getInstance().RobotoMedium);
            tvPIVA_.setTypeface(Globals.getInstance().RobotoLight);
            tvPIVA.setTypeface(Globals.getInstance().RobotoMedium);
            tvCodFisc_.setTypeface(Globals.getInstance().RobotoLight);
            tvCodFisc.setTypeface(Globals.getInstance().RobotoMedium);
            tvCodIPA_.setTypeface(Globals.getInstance().RobotoLight);
            tvCodIPA.setTypeface(Globals.getInstance().RobotoMedium);
            tvTel_.setTypeface(Globals.getInstance().RobotoLight);
            tvTel.setTypeface(Globals.getInstance().RobotoMedium);
            tvEmail_.setTypeface(Globals.getInstance().RobotoLight);
            tvEmail.setTypeface(Globals.getInstance().RobotoMedium);
            tvCodeSDI_.setTypeface(Globals.getInstance().RobotoLight);
            tvCodeSDI.setTypeface(Globals.getInstance().RobotoMedium);
            tvPEC_.setTypeface(Globals.getInstance().RobotoLight);
            tvPEC.setTypeface(Globals.getInstance().RobotoMedium);
            tvNascitaData_.setTypeface(Globals.getInstance().RobotoLight);
            tvNascitaData.setTypeface(Globals.getInstance().RobotoMedium);
            tvNascitaCitta_.setTypeface(Globals.getInstance().RobotoLight);
            tvNascitaCitta.setTypeface(Globals.getInstance().RobotoMedium);
            tvNascitaProv_.setTypeface(Globals.getInstance().RobotoLight);
            tvNascitaProv.setTypeface(Globals.getInstance().RobotoMedium);
            tvNascitaStato_.setTypeface(Globals.getInstance().RobotoLight);
            tvNascitaStato.setTypeface(Globals.getInstance().RobotoMedium);

            tvSplitPayment.setTypeface(Globals.getInstance().RobotoMedium);

            // Configuro il bottone convalida andata
            btnConvalidaAndata.setTextColor(Color.WHITE);
            // Both buttons get the same service colour as the header and status bar so the screen
            // matches the selected menu entry.
            btnConvalidaAndata.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnConvalidaAndata.setTypeface(Globals.getInstance().RobotoLight);

            // Configuro il bottone convalida ritorno
            btnConvalidaRitorno.setTextColor(Color.WHITE);
            btnConvalidaRitorno.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnConvalidaRitorno.setTypeface(Globals.getInstance().RobotoLight);

            // Recupero il bigliettoAcquistato inviato con l'intent
            Intent intentBiglietto = getIntent();
            // This extra is read after all views are set up; the buttons can only be pressed after
            // onCreate returns, so the field is already assigned by then whenever the extra
            // exists.
            if (intentBiglietto.hasExtra("BigliettoAcquistato")) {
                bigliettoAcquistato = intentBiglietto.getParcelableExtra("BigliettoAcquistato");
            }

            // Setting valori in ACTIVITY
            tvPersona.setText("");
            // The header rows are cleared first so that, without a profile, they show nothing
            // rather than layout placeholder text.
            tvTipoUtente.setText("");
            if (profiloDettaglio != null) {
                // Parts are joined with single spaces even when empty, so name "A", surname "B"
                // and an empty business name give "A B " with a trailing space; a null part is
                // printed as the text "null" by Java string concatenation.
                tvPersona.setText(profiloDettaglio.getName() + " " + profiloDettaglio.getSurname() + " " + profiloDettaglio.getBusinessName());
                // The invoice type code is matched without regard to case: "PF" gives the private
                // label, "CP" the company label and "PA" the PA label; any other code leaves
                // tvTipoUtente empty. The getter must not return null or equalsIgnoreCase throws.
                if (profiloDettaglio.getCodeCustomerDataInvoiceType().equalsIgnoreCase("PF")) {
                    tvTipoUtente.setText(getString(R.string.ACCOUNT_SELEZIONA_TIPO_PRIVATO));
                } else {
                    if (profiloDettaglio.getCodeCustomerDataInvoiceType().equalsIgnoreCase("CP")) {
                        tvTipoUtente.setText(getString(R.string.ACCOUNT_SELEZIONA_TIPO_IMPRESA));
                    }
                    if (profiloDettaglio.getCodeCustomerDataInvoiceType().equalsIgnoreCase("PA")) {
                        tvTipoUtente.setText(getString(R.string.ACCOUNT_SELEZIONA_TIPO_PA));
                    }
                }

                // Each row pairs a fixed resource label with the raw profile value; values are
                // shown as stored, apart from the birth date below.
                tvSesso_.setText(getString(R.string.PROFILO_GENERE));
                tvSesso.setText(profiloDettaglio.getSex());
                tvIndirizzo_.setText(getString(R.string.PROFILO_INDIRIZZO));
                tvIndirizzo.setText(profiloDettaglio.getAddress());
                tvCAP_.setText(getString(R.string.PROFILO_CAP));
                tvCAP.setText(profiloDettaglio.getZipCode());
                tvCitta_.setText(getString(R.string.PROFILO_CITTA));
                tvCitta.setText(profiloDettaglio.getCity());
                tvProv_.setText(getString(R.string.PROFILO_PROV));
                tvProv.setText(profiloDettaglio.getProvince());
                tvStato_.setText(getString(R.string.PROFILO_STATO));
                tvStato.setText(profiloDettaglio.getCountry());
                tvPIVA_.setText(getString(R.string.PROFILO_PIVA));
                tvPIVA.setText(profiloDettaglio.getVatNumber());
                tvCodFisc_.setText(getString(R.string.PROFILO_CODFISCALE));
                tvCodFisc.setText(profiloDettaglio.getFiscalCode());
                tvCodIPA_.setText(getString(R.string.PROFILO_IPA));
                tvCodIPA.setText(profiloDettaglio.getIpaCode());
                tvTel_.setText(getString(R.string.PROFILO_TEL));
                tvTel.setText(profiloDettaglio.getPhone());
                tvEmail_.setText(getString(R.string.PROFILO_MAIL));
                tvEmail.setText(profiloDettaglio.getEmail());
                tvCodeSDI_.setText(getString(R.string.PROFILO_SDI));
                tvCodeSDI.setText(profiloDettaglio.getSdiCode());
                tvPEC_.setText(getString(R.string.PROFILO_PEC));
                tvPEC.setText(profiloDettaglio.getPec());
                tvNascitaData_.setText(getString(R.string.PROFILO_NASCITA_DATA));
                // The date is converted for display only when non-empty; an empty date leaves the
                // value row as the layout set it, while the label is still shown.
                if (!profiloDettaglio.getBirthDate().equalsIgnoreCase("")) {
                    tvNascitaData.setText(Utils.fromDBStringDateToUserStringDate(profiloDettaglio.getBirthDate()));
                }
                tvNascitaCitta_.setText(getString(R.string.PROFILO_NASCITA_CITTA));
                tvNascitaCitta.setText(profiloDettaglio.getBirthCity());
                tvNascitaProv_.setText(getString(R.string.PROFILO_NASCITA_PROV));
                tvNascitaProv.setText(profiloDettaglio.getBirthProvince());
                tvNascitaStato_.setText(getString(R.string.PROFILO_NASCITA_STATO));
                tvNascitaStato.setText(profiloDettaglio.getBirthCountry());

                // The flag is a string compared case-insensitively, so "TRUE" also shows the
                // split-payment note; any other value leaves the view at its layout visibility.
                if (profiloDettaglio.getFlgVatSplitPayment().equalsIgnoreCase("true")) {
                    tvSplitPayment.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Gestione del bottone di convalida ticket
     */
    private void checkBtnCheckTicketConvalidate() {
        // Only status ids 2, 3 and 4 can show a button. For example, id 3 with an empty
        // DataOraConvalida shows only the outbound button; with that set but DataOraConvalidaRit
        // empty, only the return button. If both dates are filled, neither branch runs and
        // visibility stays as it was. Any id below 2 or from 5 up hides both. The dates are
        // compared with equals(""), so a null date throws.
        if (bigliettoAcquistato.getIdStatoBiglietto() >= 2 && bigliettoAcquistato.getIdStatoBiglietto() < 5) {
            if (bigliettoAcquistato.getDataOraConvalida().equals("")) {
                btnConvalidaAndata.setVisibility(View.VISIBLE);
                btnConvalidaRitorno.setVisibility(View.INVISIBLE);
            } else if (bigliettoAcquistato.getDataOraConvalidaRit().equals("")) {
                btnConvalidaAndata.setVisibility(View.INVISIBLE);
                btnConvalidaRitorno.setVisibility(View.VISIBLE);
            }
        } else {
            btnConvalidaAndata.setVisibility(View.INVISIBLE);
            btnConvalidaRitorno.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Metodo per la chiamata del Servizio di convalida ticket
     */
    protected void callConvalidaService(final Button btnConvalida) {

        // Recupero timestamp
        long milliseconds = System.currentTimeMillis();
        // The endpoint path comes from a string resource and is joined to protocol, host and port
        // when the request is built below.
        String apiName = getString(R.string.network_uri_convalida);

        boolean makeRequest = true;
        if (makeRequest) {
            try {
                // The body carries the client timestamp in milliseconds, the device description
                // from Utils, the session token when present, the ticket's codifica and two
                // booleans saying which leg to validate.
                JSONObject requestJSON = new JSONObject();
                requestJSON.put("timestamp", milliseconds);
                requestJSON.put("device", Utils.getDeviceObject());

                // Without a token in Globals the key is left out of the body entirely rather than
                // sent as null.
                if (Globals.getInstance().token != null) {
                    requestJSON.put("token", Globals.getInstance().token);
                }

                requestJSON.put("codifica", bigliettoAcquistato.getCodifica());
                // Only the reference identity of the pressed button decides the legs: the return
                // button gives andata false and ritorno true, the outbound button the reverse, and
                // any other Button would send both false.
                requestJSON.put("andata", btnConvalida == btnConvalidaAndata ? true : false);
                requestJSON.put("ritorno", btnConvalida == btnConvalidaRitorno ? true : false);

                // Nel log non compare il token
                JSONObject logJSON = new JSONObject(requestJSON.toString());
                // The log copy is rebuilt from the request's JSON text, so removing the token here
                // leaves the body that is actually sent unchanged.
                logJSON.remove("token");
                Log.v(getApplicationInfo().processName, "" + logJSON);

                // The indeterminate progress dialog appears only after every JSONException-prone
                // step above, so a failed put never leaves it on screen.
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

                // The URL is composed from four resources; the body goes out as the POST payload
                // and the response must parse as a JSON object, or Volley calls the error
                // listener.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), apiName), requestJSON,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.v(getApplicationInfo().processName, response.toString());

                                // The isShowing guard avoids dismissing a dialog that is no longer
                                // displayed.
                                if (updateProgressDialog.isShowing()) {
                                    updateProgressDialog.dismiss();
                                }

                                // Estraggo il campo biglietto
                                // oppure il campo error
                                JSONArray bigliettoJSONArray = (JSONArray) Utils.getField(response, "biglietto", Utils.JSON_ARRAY_EMPTY);
                                String messaggio = "";
                                // The check compares against the very object passed to getField as
                                // the default, so any other result counts as success and shows
                                // CONVALIDATE_OK. Otherwise the text is read from error.message,
                                // falling back to an empty string when either field is missing.
                                if (bigliettoJSONArray != Utils.JSON_ARRAY_EMPTY) {
                                    messaggio = getString(R.string.CONVALIDATE_OK);
                                } else {
                                    JSONObject erroreobjectJSONObject = (JSONObject) Utils.getField(response, "error", Utils.JSON_OBJECT_EMPTY);
                                    messaggio = Utils.getField(erroreobjectJSONObject, "message", "").toString();
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfiliFatturazioneDettaglio.this);
                                builder.setTitle(getString(R.string.TPL_TOOLBAR_DONE));
                                builder.setMessage(messaggio);
                                // The dialog cannot be cancelled, so the user must press OK, which
                                // closes this activity whether the server reported success or an
                                // error message.
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        finish();
                                    }
                                });
                                builder.show();
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Reached for timeouts, connection failures, error HTTP statuses
                                // and unparseable responses; the progress dialog is closed the
                                // same way as on success.
                                if (updateProgressDialog.isShowing()) {
                                    updateProgressDialog.dismiss();
                                }

                                String errorName = "";
                                // Classes are matched exactly, not with instanceof, so
                                // NoConnectionError, which extends NetworkError, reaches its own
                                // branch; any other subclass leaves errorName empty. The name is
                                // only used in the log line.
                                if (error.getClass().equals(AuthFailureError.class)) {
                                    errorName = "AuthFailureError";
                                } else if (error.getClass().equals(NetworkError.class)) {
                                    errorName = "NetworkError";
                                } else if (error.getClass().equals(NoConnectionError.class)) {
                                    errorName = "NoConnectionError";
                                } else if (error.getClass().equals(ParseError.class)) {
                                    errorName = "ParseError";
                                } else if (error.getClass().equals(ServerError.class)) {
                                    errorName = "ServerError";
                                } else if (error.getClass().equals(TimeoutError.class)) {
                                    errorName = "TimeoutError";
                                } else if (error.getClass().equals(VolleyError.class)) {
                                    errorName = "VolleyError";
                                }
                                Log.v(getApplicationInfo().processName, "ERRORE " + errorName + ": " + error.toString());

                                // Unlike the success dialog, OK here has no listener and does not
                                // finish, so the user stays on the screen and can press the button
                                // again.
                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfiliFatturazioneDettaglio.this);
                                builder.setTitle(getString(R.string.TESTO_ERRORE));
                                builder.setMessage(getString(R.string.CONVALIDATE_ERROR));
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", null);
                                builder.show();
                            }
                        });

                int socketTimeout = Globals.K_TIMEOUT;
                // With DefaultRetryPolicy, maxNumRetries 1 allows one retry, and backoff
                // multiplier 1f doubles the timeout for it: a K_TIMEOUT of 10000 ms would give a
                // first attempt of 10000 ms and a retry of 20000 ms before the error listener
                // runs.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
                // Nothing is sent until the request is added to the shared connection queue on the
                // next line; the policy must be set before that.
                jsonObjectRequest.setRetryPolicy(policy);

                // Accodo la richiesta
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);

            } catch (JSONException e) {
                // Only the JSON building steps before the progress dialog can throw here, so on
                // this path no dialog is shown and no request is queued.
                e.printStackTrace();
            }
        }
    }
}
