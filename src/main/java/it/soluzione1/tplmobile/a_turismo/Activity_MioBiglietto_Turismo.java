/*
 * Shows the details of one purchased ticket and lets the user validate its outbound or return leg
 * or check its payment status via the QR code. onCreate reads the ticket from the launching Intent
 * and styles the screen with the selected menu entry's colour from the Globals singleton. It fills
 * the labels, then calls checkBtnCheckTicketConvalidate to decide which validation button to show.
 * Both network actions build a JSON envelope (timestamp, device, optional token) and POST it
 * through the shared Volley queue. They share updateProgressDialog and report the outcome in an
 * AlertDialog, which may finish the activity.
 */
package it.soluzione1.tplmobile.a_turismo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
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

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.BigliettoAcquistato;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Activity che mostra il dettaglio di un biglietto, con
* QR code e convalida andata/ritorno
* */

public class Activity_MioBiglietto_Turismo extends AppCompatActivity {

    TextView tvFreccia;
    TextView tvTitolo;
    Button btnBack;

    TextView tvTariffa;
    TextView tvCosto;
    TextView tvDataTransazione;
    TextView tvDataTransazione_;

    /**
     * Holds the wait spinner of the most recent request, from either the QR check or validation;
     * each request reassigns it before it is queued, and its callbacks dismiss whichever dialog is
     * stored here at that moment.
     */
    ProgressDialog updateProgressDialog;
    TextView tvDataScadenza;
    TextView tvDataScadenza_;
    TextView tvStatoBiglietto_;
    TextView tvStatoBiglietto;
    /**
     * Shows the ticket's QR bitmap and, only when that bitmap exists, starts the payment-status
     * check on tap.
     */
    ImageButton ibQrCode;
    /**
     * Made visible or hidden by checkBtnCheckTicketConvalidate; its identity is also compared by
     * reference in callConvalidaService to tell an outbound request from a return one.
     */
    Button btnConvalidaAndata;
    Button btnConvalidaRitorno;

    //andata
    TextView tvDataConvalida;
    TextView tvDataConvalida_;

    //ritorno
    TextView tvDataConvalidaRit;
    TextView tvDataConvalidaRit_;

    //ritorno
    TextView tvDataScadenzaRit;
    TextView tvDataScadenzaRit_;

    //gruppi
    TextView tvNumPersone;
    TextView tvNumPersone_;
    TextView tvCapogruppo;
    TextView tvCapogruppo_;

    //extra
    BigliettoAcquistato bigliettoAcquistato;


    /**
     * Builds the whole screen in one pass: global guard, theming, view lookup, listeners, then
     * filling from the ticket extra. Nothing is loaded from the network here; requests start only
     * on user taps.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below indexes voceMenuArrayList with selectedVoceMenuIndex, so with no menu
        // loaded the app goes back to the main activity instead. The return stops onCreate before
        // setContentView and any get() on the list.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // Nascondi la barra
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_mio_biglietto_turismo);

        //recupero tag della voce menu attuale
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        //recupero layout da customizzare
        RelativeLayout rFisso = (RelativeLayout)findViewById(R.id.rFisso);
        // Color.parseColor throws IllegalArgumentException on a value it cannot read, so bgColor
        // must be a colour string Android accepts, such as "#RRGGBB"; the same value is parsed
        // again for the status bar, texts and buttons below.
        if (rFisso != null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // Window.setStatusBarColor exists only from API 21, and the status bar colour takes effect
        // only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so both calls sit behind this check.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        //view
        tvFreccia = (TextView)findViewById(R.id.tvFreccia);
        tvTitolo = (TextView)findViewById(R.id.tvTitolo);
        btnBack = (Button) findViewById(R.id.btnBack);

        btnConvalidaAndata = (Button) findViewById(R.id.btnConvalidaAndata);
        btnConvalidaRitorno = (Button) findViewById(R.id.btnConvalidaRitorno);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        // Both validation buttons go to the same method; passing the button itself lets
        // callConvalidaService set the "andata" and "ritorno" flags by comparing references.
        btnConvalidaAndata.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                callConvalidaService(btnConvalidaAndata);
            }
        });
        btnConvalidaRitorno.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                callConvalidaService(btnConvalidaRitorno);
            }
        });

        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.TICKET_DETTAGLIO_BIGLIETTO));

        //dettaglio
        tvTariffa = (TextView)findViewById(R.id.tvIndirizzo);
        tvCosto = (TextView)findViewById(R.id.tvData);
        tvDataTransazione_ = (TextView)findViewById(R.id.tvDataTransazione_);
        tvDataTransazione = (TextView)findViewById(R.id.tvDataTransazione);
        tvDataScadenza_ = (TextView)findViewById(R.id.tvDataScadenza_);
        tvDataScadenza = (TextView)findViewById(R.id.tvDataScadenza);

        //andata
        tvDataConvalida_ = (TextView)findViewById(R.id.tvDataConvalida_);
        tvDataConvalida = (TextView)findViewById(R.id.tvDataConvalida);

        //ritorno
        tvDataConvalidaRit_ = (TextView)findViewById(R.id.tvDataConvalidaRit_);
        tvDataConvalidaRit = (TextView)findViewById(R.id.tvDataConvalidaRit);
        tvDataScadenzaRit_ = (TextView)findViewById(R.id.tvDataScadenzaRit_);
        tvDataScadenzaRit = (TextView)findViewById(R.id.tvDataScadenzaRit);

        tvStatoBiglietto_ = (TextView)findViewById(R.id.tvStatoBiglietto_);
        tvStatoBiglietto = (TextView)findViewById(R.id.tvStatoBiglietto);

        //gruppi
        tvNumPersone_ = (TextView)findViewById(R.id.tvNumPersone_);
        tvNumPersone = (TextView)findViewById(R.id.tvNumPersone);
        tvCapogruppo_ = (TextView)findViewById(R.id.tvCapogruppo_);
        tvCapogruppo = (TextView)findViewById(R.id.tvCapogruppo);

        ibQrCode = (ImageButton)findViewById(R.id.ibQrCode);


        // The rate and price lines take the menu entry's colour, so this screen matches the
        // section it was opened from.
        tvTariffa.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvTariffa.setTypeface(Globals.getInstance().RobotoLight);

        tvCosto.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvCosto.setTypeface(Globals.getInstance().RobotoMedium);

        tvDataTransazione_.setTypeface(Globals.getInstance().RobotoLight);
        tvDataTransazione.setTypeface(Globals.getInstance().RobotoLight);
        tvDataScadenza_.setTypeface(Globals.getInstance().RobotoLight);
        tvDataScadenza.setTypeface(Globals.getInstance().RobotoLight);

        tvDataConvalida_.setTypeface(Globals.getInstance().RobotoLight);
        tvDataConvalida.setTypeface(Globals.getInstance().RobotoLight);

        tvDataConvalidaRit_.setTypeface(Globals.getInstance().RobotoLight);
        tvDataConvalidaRit.setTypeface(Globals.getInstance().RobotoLight);
        tvDataScadenzaRit_.setTypeface(Globals.getInstance().RobotoLight);
        tvDataScadenzaRit.setTypeface(Globals.getInstance().RobotoLight);

        tvNumPersone_.setTypeface(Globals.getInstance().RobotoLight);
        tvNumPersone.setTypeface(Globals.getInstance().RobotoLight);
        tvCapogruppo_.setTypeface(Globals.getInstance().RobotoLight);
        tvCapogruppo.setTypeface(Globals.getInstance().RobotoLight);

        tvStatoBiglietto_.setTypeface(Globals.getInstance().RobotoLight);
        tvStatoBiglietto.setTypeface(Globals.getInstance().RobotoMedium);


        //stile bottoni convalida
        btnConvalidaAndata.setTextColor(Color.WHITE);
        btnConvalidaAndata.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        btnConvalidaAndata.setTypeface(Globals.getInstance().RobotoLight);

        btnConvalidaRitorno.setTextColor(Color.WHITE);
        btnConvalidaRitorno.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        btnConvalidaRitorno.setTypeface(Globals.getInstance().RobotoLight);

        Intent intent = getIntent();
        // Without this extra, bigliettoAcquistato stays null, the whole detail block below is
        // skipped and the labels cleared next remain empty.
        if (intent.hasExtra("BigliettoAcquistato")) {
            bigliettoAcquistato = intent.getParcelableExtra("BigliettoAcquistato");
        }

        // Clears the main labels first, so fields whose date parsing fails further down show
        // nothing rather than layout placeholder text. The two return-leg date labels are not
        // cleared here and keep whatever the layout gives them on failure.
        tvTariffa.setText("");
        tvCosto.setText("");
        ibQrCode.setBackground(null);
        tvDataTransazione.setText("");
        tvDataScadenza.setText("");
        tvDataConvalida.setText("");
        tvStatoBiglietto.setText("");

        if (bigliettoAcquistato != null) {

            String s = "";

            //tariffa
            s = getString(R.string.TICKET_RATE)+" "+
                    bigliettoAcquistato.tariffa+" - "+
                    bigliettoAcquistato.getDescrizioneTariffa();

            // Builds a line such as the localized "rate" label, a space, the rate code, " - " and
            // its description.
            tvTariffa.setText(s);

            //costo biglietto
            s = String.format(Locale.getDefault(), "" + '\u20ac' + " %.2f", bigliettoAcquistato.getCostoBiglietto());

            // The euro sign and the amount with two decimals use the default locale, so a cost of
            // 1.5 reads "€ 1,50" on an Italian device and "€ 1.50" on an English one.
            tvCosto.setText(s);

            //num persone e capogruppo
            tvNumPersone.setText(bigliettoAcquistato.getNumPersone());
            tvCapogruppo.setText(bigliettoAcquistato.getCapogruppo());

            //data e ora transazione
            Date dataTransazioneDate = new Date(0);
            // Web-service timestamps are 14 digits: four-digit year, then month, day, hour, minute
            // and second, each two digits, read in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // DateFormat.parse throws ParseException when the text cannot be read from its
                // start. The formatting below sits outside the try, so on failure the label shows
                // the fallback new Date(0), the 1970 epoch in local time, instead of staying
                // blank.
                dataTransazioneDate = sdf.parse(bigliettoAcquistato.getDataOraInizioTransazione());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            s = Utils.dateFormat.format(dataTransazioneDate)+" "+ Utils.timeFormat.format(dataTransazioneDate);
            tvDataTransazione.setText(s);

            //data e ora scadenza
            Date dataScadenzaDate = new Date(0);
            // Unlike the transaction date, the formatting here is inside the try, so a failed
            // parse leaves tvDataScadenza as the empty text set above.
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                dataScadenzaDate = sdf.parse(bigliettoAcquistato.getDataOraScadenza());
                if(!dataScadenzaDate.equals("")){
                    //mostro scadenza secca
                    s = Utils.dateFormat.format(dataScadenzaDate)+" "+ Utils.timeFormat.format(dataScadenzaDate);
                    tvDataScadenza.setText(s);
                } else {
                    //mostro data scadenza solo dal servizio
                    s = Utils.dateFormat.format(dataScadenzaDate);
                    tvDataScadenza.setText(s);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //data conv
            Date dataConvalidaDate = new Date(0);
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // An empty validation string makes parse throw, so a ticket not yet validated
                // leaves tvDataConvalida blank through the catch.
                dataConvalidaDate = sdf.parse(bigliettoAcquistato.getDataOraConvalida());
                if(!dataConvalidaDate.equals("")){
                    //mostro scadenza secca
                    s = Utils.dateFormat.format(dataConvalidaDate)+" "+ Utils.timeFormat.format(dataConvalidaDate);
                    tvDataConvalida.setText(s);
                } else {
                    //mostro data scadenza solo dal servizio
                    s = Utils.dateFormat.format(dataConvalidaDate);
                    tvDataConvalida.setText(s);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //data conv rit
            Date dataConvalidaRitDate = new Date(0);
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // Same parse-and-format steps for the return-leg validation time. On failure this
                // label keeps its layout text, since it was not cleared earlier.
                dataConvalidaRitDate = sdf.parse(bigliettoAcquistato.getDataOraConvalidaRit());
                if(!dataConvalidaRitDate.equals("")){
                    //mostro scadenza secca
                    s = Utils.dateFormat.format(dataConvalidaRitDate)+" "+ Utils.timeFormat.format(dataConvalidaRitDate);
                    tvDataConvalidaRit.setText(s);
                } else {
                    //mostro data scadenza solo dal servizio
                    s = Utils.dateFormat.format(dataConvalidaRitDate);
                    tvDataConvalidaRit.setText(s);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //data scadenza rit
            Date dataScadenzaRitDate = new Date(0);
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // Return-leg expiry, handled like the other dates. Its label is also not cleared
                // beforehand.
                dataScadenzaRitDate = sdf.parse(bigliettoAcquistato.getDataOraScadenzaRit());
                if(!dataScadenzaRitDate.equals("")){
                    //mostro scadenza secca
                    s = Utils.dateFormat.format(dataScadenzaRitDate)+" "+ Utils.timeFormat.format(dataScadenzaRitDate);
                    tvDataScadenzaRit.setText(s);
                } else {
                    //mostro data scadenza solo dal servizio
                    s = Utils.dateFormat.format(dataScadenzaRitDate);
                    tvDataScadenzaRit.setText(s);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Shows the state description in upper case; only the exact text "SCADUTO" after
            // upper-casing turns it red, and any other state, including an empty one, shows green.
            // toUpperCase uses the default locale.
            tvStatoBiglietto.setText(bigliettoAcquistato.getDescrizioneStatoBiglietto().toUpperCase());
            if(bigliettoAcquistato.getDescrizioneStatoBiglietto().toUpperCase().equals("SCADUTO")){
                tvStatoBiglietto.setTextColor(Color.RED);
            } else {
                tvStatoBiglietto.setTextColor(Color.GREEN);
            }

            //abilita disabilita bottoni convalida in funzione del biglietto
            checkBtnCheckTicketConvalidate();

            //carica immagine
            Bitmap bmp = bigliettoAcquistato.getQrCodeImage(200);
            // getQrCodeImage is asked for size 200. When it returns null, the button keeps no
            // image and gets no click listener, so no status check can start.
            if (bmp != null){
                ibQrCode.setImageBitmap(bmp);
                ibQrCode.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        //verifica lo stato del biglietto tramite il codice di pagamento
                        long currentTimestamp = System.currentTimeMillis();

                        // Any JSONException while building the request skips the spinner and the
                        // queueing, because the progress dialog is shown only after the JSON is
                        // complete.
                        try {

                            //costruisco paymentStatus
                            JSONObject paymentStatus = new JSONObject();
                            // The server is asked about this payment code; paymentStatus is sent
                            // as an empty string and left for the reply to fill.
                            paymentStatus.put("paymentCode",bigliettoAcquistato.getPaymentCode());
                            paymentStatus.put("paymentStatus","");

                            // Same envelope as the validation request: a millisecond timestamp,
                            // the device object and the session token only when one is set.
                            JSONObject jsonRequest = new JSONObject();
                            jsonRequest.put("timestamp", currentTimestamp);
                            jsonRequest.put("device", Utils.getDeviceObject());
                            if (Globals.getInstance().token != null) jsonRequest.put("token", Globals.getInstance().token);
                            jsonRequest.put("paymentStatus", paymentStatus);

                            //log della richiesta senza token
                            JSONObject logRequest = new JSONObject(jsonRequest.toString());
                            // The log copy is rebuilt from the serialized JSON, so removing the
                            // token here leaves the token in jsonRequest, the object that is sent.
                            logRequest.remove("token");
                            Log.v(getApplicationInfo().processName,""+logRequest);

                            // Shows please wait pop up
                            updateProgressDialog = ProgressDialog.show(Activity_MioBiglietto_Turismo.this, getString(R.string.lbl_please_wait), "", true);

                            // POSTs to the payment-check path on the host and port composed from
                            // string resources; Volley delivers both callbacks on the main thread.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_pagamenti_check)), jsonRequest,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject result) {

                                            // Starts from the generic "error verifying data" text;
                                            // it is replaced only when a ticket comes back, so
                                            // every other outcome still opens the dialog below
                                            // with this text.
                                            Log.v(getApplicationInfo().processName, result.toString());
                                            String message = getString(R.string.lbl_hicredits_errore_verifica_dati);

                                            //estraggo i dati
                                            try {
                                                // A reply with status false shows a short error
                                                // toast and then still reaches the alert with the
                                                // default message, so the user sees both.
                                                if (result.length() > 0) {
                                                    boolean status = (boolean) result.getBoolean("status");
                                                    if (!status) {
                                                        Toast.makeText(Activity_MioBiglietto_Turismo.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // Only the first element of "biglietto" is read; a
                                                        // missing or empty array keeps the default message.
                                                        JSONArray jBiglietti = Utils.getField(result, "biglietto", Utils.JSON_ARRAY_EMPTY);

                                                        //biglietto trovato
                                                        if (jBiglietti.length() > 0) {
                                                            JSONObject jBiglietto = (JSONObject) jBiglietti.get(0);
                                                            // This local ticket shadows the field, so the reply
                                                            // only feeds the dialog text and the labels on
                                                            // screen are not refreshed.
                                                            BigliettoAcquistato bigliettoAcquistato = new BigliettoAcquistato(jBiglietto);

                                                            // Three lines: validation date-time reformatted from
                                                            // the web-service format, rate description and state
                                                            // description of the returned ticket.
                                                            message = getString(R.string.lbl_validation_datetime) + ": " + Utils.formatDateTime(Utils.parseWsDateTime(bigliettoAcquistato.getDataOraConvalida())) + "\n" +
                                                            getString(R.string.lbl_hicredits_tariffa) + ": " + bigliettoAcquistato.getDescrizioneTariffa() + "\n" +
                                                            getString(R.string.lbl_hicredits_stato) + ": " + bigliettoAcquistato.getDescrizioneStatoBiglietto();
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Catches every exception, including a missing
                                                // "status" key in getBoolean, so bad replies fall
                                                // back to the default message instead of crashing.
                                                e.printStackTrace();
                                            }
                                            // Shown for success and failure alike. Pressing Ok
                                            // only dismisses it and the screen stays open.
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_MioBiglietto_Turismo.this);
                                            alertDialogBuilder.setTitle("QR-CODE");
                                            alertDialogBuilder.setMessage(message);
                                            alertDialogBuilder.setPositiveButton("Ok", null);
                                            alertDialogBuilder.show();

                                            // Hides progress bar
                                            if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        // On any transport or HTTP error, the spinner is dismissed
                                        // and an error dialog is shown.
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            // Hides progress bar
                                            if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                                            String msg = "";
                                            // Uses exact class equality, so each Volley subtype
                                            // maps to its own name, for example NoConnectionError
                                            // is not reported as NetworkError. An error class not
                                            // listed leaves msg empty in the log.
                                            if (error.getClass().equals(AuthFailureError.class)) msg = "AuthFailureError";
                                            else if (error.getClass().equals(NetworkError.class)) msg = "NetworkError";
                                            else if (error.getClass().equals(NoConnectionError.class)) msg = "NoConnectionError";
                                            else if (error.getClass().equals(ParseError.class)) msg = "ParseError";
                                            else if (error.getClass().equals(ServerError.class)) msg = "ServerError";
                                            else if (error.getClass().equals(TimeoutError.class)) msg = "TimeoutError";
                                            else if (error.getClass().equals(VolleyError.class)) msg = "VolleyError";

                                            // The log line carries the class name from above plus
                                            // the error's own text.
                                            Log.v(getApplicationInfo().processName, "ERRORE "+msg+": "+error.toString());

                                            // This dialog cannot be cancelled, and its Ok closes
                                            // the whole ticket screen. The validation error dialog
                                            // further down keeps the screen open.
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_MioBiglietto_Turismo.this);
                                            alertDialogBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                            alertDialogBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder.setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,int id) {
                                                            finish();
                                                        }
                                                    }
                                            );
                                            alertDialogBuilder.show();

                                        }
                                    }
                            );

                            int socketTimeout = Globals.K_TIMEOUT;
                            // One retry with backoff multiplier 1.0: Volley adds timeout times
                            // multiplier on each retry, so with a timeout of 10000 ms the second
                            // attempt would wait 20000 ms, about 30 s in total before the error
                            // callback.
                            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                            jsonObjectRequest.setRetryPolicy(policy);

                            // Safe singleton queue call
                            Globals.getInstance().connectionQueue.add(jsonObjectRequest);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }

    }

    /**
     * Requires bigliettoAcquistato to be non-null and both validation getters to return non-null,
     * because equals is called on them; onCreate calls this only inside the ticket null check.
     */
    private void checkBtnCheckTicketConvalidate(){
        //setting bottone convalida
        if((bigliettoAcquistato.getIdStatoBiglietto() >= 2) && (bigliettoAcquistato.getIdStatoBiglietto() < 5)){
            //attivo convalida solo se il biglietto è pagato dallo stato attivo in poi e solo se non è già stato convalidato
            if(bigliettoAcquistato.getDataOraConvalida().equals("")){
                btnConvalidaAndata.setVisibility(View.VISIBLE);
                btnConvalidaRitorno.setVisibility(View.INVISIBLE);
            } else {
                if(bigliettoAcquistato.getDataOraConvalidaRit().equals("")){
                    btnConvalidaAndata.setVisibility(View.INVISIBLE);
                    btnConvalidaRitorno.setVisibility(View.VISIBLE);
                }
            }
        } else {
            btnConvalidaAndata.setVisibility(View.INVISIBLE);
            btnConvalidaRitorno.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends one validation request for the leg that matches the pressed button and reports the
     * server's answer. Every non-error reply, successful or not, ends the activity once its
     * dialog's OK is pressed.
     */
    protected void callConvalidaService(final Button btnConvalida) {
        /*
         * Invia la richiesta di convalida per l'andata o il ritorno
         * */

        boolean scarica = true;

        if (scarica) {

            // Timestamp in milliseconds since the epoch, the same field the QR status check sends.
            long currentTimestamp = System.currentTimeMillis();

            // Only the path resource differs from the QR check; protocol, host and port come from
            // the same resources.
            String uri = getString(R.string.network_uri_convalida);
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null)
                    jsonRequest.put("token", Globals.getInstance().token);
                // The ticket is identified by its codifica value. Exactly one of "andata" and
                // "ritorno" is true when called from the two button listeners, since each passes
                // its own field.
                jsonRequest.put("codifica", bigliettoAcquistato.getCodifica());
                jsonRequest.put("andata",btnConvalida==btnConvalidaAndata);
                jsonRequest.put("ritorno",btnConvalida==btnConvalidaRitorno);

                //log della richiesta senza token
                JSONObject logRequest = new JSONObject(jsonRequest.toString());
                // Removes the token only from the logged copy; the request body still carries it.
                logRequest.remove("token");
                Log.v(this.getApplicationInfo().processName, "" + logRequest);

                // Shows please wait pop up
                updateProgressDialog = ProgressDialog.show(Activity_MioBiglietto_Turismo.this, getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri), jsonRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {

                                // The raw reply is logged before parsing, token-free because the
                                // server reply, not the request, is printed.
                                Log.v(Activity_MioBiglietto_Turismo.this.getApplicationInfo().processName, result.toString());

                                // Hides progress bar
                                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                                //estraggo i dati
                                JSONArray jsBiglietto = Utils.getField(result, "biglietto", Utils.JSON_ARRAY_EMPTY);
                                String tipoMessaggio;
                                // Compares references with the shared empty-array default, so
                                // success is assumed whenever getField returned any other array
                                // instance, even an empty one from the server.
                                if(jsBiglietto != Utils.JSON_ARRAY_EMPTY){
                                    tipoMessaggio = getString(R.string.CONVALIDATE_OK);
                                } else {
                                    // Without a ticket, the server's error.message is shown; when
                                    // "error" or "message" is missing, the defaults give an empty
                                    // message.
                                    tipoMessaggio = Utils.getField(Utils.getField(result, "error", Utils.JSON_OBJECT_EMPTY),"message","").toString();
                                }

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_MioBiglietto_Turismo.this);
                                // The same title is used for success and server-side rejection;
                                // only the message text tells them apart.
                                alertDialogBuilder.setTitle(getString(R.string.TPL_TOOLBAR_DONE));
                                alertDialogBuilder.setMessage(tipoMessaggio);
                                alertDialogBuilder.setCancelable(false);
                                // Pressing OK finishes the activity, so after any answer from the
                                // server the user leaves this ticket screen and the buttons are
                                // not recomputed here.
                                alertDialogBuilder.setPositiveButton(getString(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                finish();
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        },
                        new Response.ErrorListener() {
                            // Transport or HTTP failure: the spinner is dismissed, the class name
                            // is logged and a validation error dialog is shown.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Hides progress bar
                                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                                String msg = "";
                                // Exact class matching, as in the QR check; subclasses not listed
                                // leave msg empty.
                                if (error.getClass().equals(AuthFailureError.class)) msg = "AuthFailureError";
                                else if (error.getClass().equals(NetworkError.class)) msg = "NetworkError";
                                else if (error.getClass().equals(NoConnectionError.class)) msg = "NoConnectionError";
                                else if (error.getClass().equals(ParseError.class)) msg = "ParseError";
                                else if (error.getClass().equals(ServerError.class)) msg = "ServerError";
                                else if (error.getClass().equals(TimeoutError.class)) msg = "TimeoutError";
                                else if (error.getClass().equals(VolleyError.class)) msg = "VolleyError";

                                Log.v(Activity_MioBiglietto_Turismo.this.getApplicationInfo().processName, "ERRORE "+msg+": "+error.toString());

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_MioBiglietto_Turismo.this);
                                alertDialogBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                alertDialogBuilder.setMessage(getString(R.string.CONVALIDATE_ERROR));
                                alertDialogBuilder.setCancelable(false);
                                // A null listener only closes the dialog, so after a network
                                // failure the user stays on the screen and can press the button
                                // again.
                                alertDialogBuilder.setPositiveButton("Ok", null);
                                alertDialogBuilder.show();

                            }
                        }
                );

                int socketTimeout = Globals.K_TIMEOUT;
                // Same timeout and single retry as the QR check; a validation POST may be sent
                // twice if the first attempt times out.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                jsonObjectRequest.setRetryPolicy(policy);

                // Safe singleton queue call
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);

            } catch (JSONException e) {
                // When building the JSON fails, the failure is only printed; no spinner or dialog
                // appears and nothing is sent.
                e.printStackTrace();
            }
        }
    }
}
