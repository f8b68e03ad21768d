/*
 * Shows the details of one purchased ticket passed in the launching Intent and lets the user check
 * its payment and validation state online. onCreate first checks that the global menu list is
 * populated, then styles the screen with the selected menu entry's colour and fills the ticket
 * fields from the parcelled BigliettoAcquistato. Tapping the QR image builds a JSON request and
 * posts it through the shared Volley queue, with a progress dialog held in a field. The response
 * and error listeners both dismiss that dialog, and onDestroy dismisses it too if the activity
 * goes away first.
 */
package it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti;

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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

public class Activity_MioBiglietto extends AppCompatActivity {
    /**
     * Each underscore-suffixed view holds a fixed label set from string resources, while its plain
     * twin holds the ticket value.
     */
    TextView tvDataTransazione_, tvDataTransazione;
    TextView tvDataScadenza_, tvDataScadenza;
    TextView tvDataConvalida_, tvDataConvalida;
    TextView tvStatoBiglietto_, tvStatoBiglietto;
    ImageButton ibQrCode;
    TextView tvFreccia, tvTitolo;
    TextView tvTariffa;
    TextView tvCosto;
    Button btnBack;
    ProgressDialog updateProgressDialog;

    /**
     * Stays null when the Intent carries no "BigliettoAcquistato" extra, in which case only the
     * labels are shown and the QR button has no click action.
     */
    BigliettoAcquistato bigliettoAcquistato;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu lookup further down indexes this list, so an empty or null list sends the user
        // to Activity_Main instead; the return stops onCreate before setContentView and any view
        // lookups.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();

            return;
        }

        // nascondo ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_mio_biglietto);

        // selectedVoceMenuIndex must be a valid index into the list just checked, since its
        // bgColor drives the header, status bar and text colours below.
        final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        // set background color
        RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
        if (rFisso != null) {
            // Color.parseColor throws IllegalArgumentException when bgColor is not a colour string
            // it understands, so the menu entry's value must be well formed.
            rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        }
        // Window.setStatusBarColor exists only from API 21, hence the version check; older devices
        // keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvFreccia = (TextView) findViewById(R.id.tvFreccia);
        tvTitolo = (TextView) findViewById(R.id.tvTitolo);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.TICKET_DETTAGLIO_BIGLIETTO));

        // tvTariffa and tvCosto are bound to the layout ids tvIndirizzo and tvData, so a layout
        // change must keep those ids.
        tvTariffa = (TextView) findViewById(R.id.tvIndirizzo);
        tvCosto = (TextView) findViewById(R.id.tvData);
        tvDataTransazione_ = (TextView) findViewById(R.id.tvDataTransazione_);
        tvDataTransazione = (TextView) findViewById(R.id.tvDataTransazione);
        tvDataScadenza_ = (TextView) findViewById(R.id.tvDataScadenza_);
        tvDataScadenza = (TextView) findViewById(R.id.tvDataScadenza);
        tvDataConvalida_ = (TextView) findViewById(R.id.tvDataConvalida_);
        tvDataConvalida = (TextView) findViewById(R.id.tvDataConvalida);
        tvStatoBiglietto_ = (TextView) findViewById(R.id.tvStatoBiglietto_);
        tvStatoBiglietto = (TextView) findViewById(R.id.tvStatoBiglietto);
        ibQrCode = (ImageButton) findViewById(R.id.ibQrCode);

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
        tvStatoBiglietto_.setTypeface(Globals.getInstance().RobotoLight);
        tvStatoBiglietto.setTypeface(Globals.getInstance().RobotoMedium);

        // recupero il biglietto
        Intent i = getIntent();
        if (i.hasExtra("BigliettoAcquistato")) {
            bigliettoAcquistato = i.getParcelableExtra("BigliettoAcquistato");
        }

        // Every value view is blanked first, so a missing ticket leaves a screen of labels with
        // empty values rather than placeholder layout text.
        tvTariffa.setText("");
        tvCosto.setText("");
        ibQrCode.setBackground(null);
        tvDataTransazione_.setText(getString(R.string.TICKET_LABEL_DATE_START));
        tvDataScadenza_.setText(getString(R.string.TICKET_LABEL_DATE_LIFE));
        tvDataConvalida_.setText(getString(R.string.TICKET_LABEL_DATE_VALIDATION));
        tvStatoBiglietto_.setText(getString(R.string.TICKET_LABEL_STATUS));
        tvDataTransazione.setText("");
        tvDataScadenza.setText("");
        tvDataConvalida.setText("");
        tvStatoBiglietto.setText("");

        if (bigliettoAcquistato != null) {
            String text = getString(R.string.TICKET_RATE) + " " + bigliettoAcquistato.tariffa + " - " + bigliettoAcquistato.getDescrizioneTariffa();
            tvTariffa.setText(text);

            // Formatting uses the device locale, so a cost of 1.5 shows as "€ 1,50" under an
            // Italian locale and "€ 1.50" under an English one.
            text = String.format(Locale.getDefault(), "€ %.2f", bigliettoAcquistato.getCostoBiglietto());
            tvCosto.setText(text);

            // The date starts at epoch 0 so that a parse failure still leaves a Date to format;
            // the transaction date then shows the epoch in the device time zone.
            Date dateTransazione = new Date(0);
            // The pattern expects 14 digits with no separators; SimpleDateFormat built this way
            // uses the default locale and time zone.
            SimpleDateFormat dateFormatTransazione = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                dateTransazione = dateFormatTransazione .parse(bigliettoAcquistato.getDataOraInizioTransazione());
            }catch (ParseException e){
                e.printStackTrace();
            }
            text = Utils.dateFormat.format(dateTransazione) + " " + Utils.timeFormat.format(dateTransazione);
            tvDataTransazione.setText(text);

            Date dateScadenza = new Date(0);
            SimpleDateFormat dateFormatScadenza = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // As with the transaction date, a failed parse leaves the expiry at epoch 0 and
                // that value is displayed.
                dateScadenza = dateFormatScadenza.parse(bigliettoAcquistato.getDataOraScadenza());
            }catch (ParseException e){
                e.printStackTrace();
            }
            text = Utils.dateFormat.format(dateScadenza) + " " + Utils.timeFormat.format(dateScadenza);
            tvDataScadenza.setText(text);

            // Here epoch 0 doubles as a "not validated" marker: if the parse fails, the check two
            // steps down shows an empty string instead of an epoch date.
            Date dateConvalida = new Date(0);
            SimpleDateFormat dateFormatConvalida = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                dateConvalida = dateFormatConvalida.parse(bigliettoAcquistato.getDataOraConvalida());
            }catch (ParseException e){
                e.printStackTrace();
            }
            text = dateConvalida.getTime() == 0 ? "" : Utils.dateFormat.format(dateConvalida) + " " + Utils.timeFormat.format(dateConvalida);
            tvDataConvalida.setText(text);

            tvStatoBiglietto.setText(bigliettoAcquistato.getDescrizioneStatoBiglietto().toUpperCase());
            // The upper-cased description is compared to the literal "SCADUTO"; only that exact
            // text turns the status red, and every other status shows in green.
            if (bigliettoAcquistato.getDescrizioneStatoBiglietto().toUpperCase().equals("SCADUTO")) {
                tvStatoBiglietto.setTextColor(Color.RED);
            }else{
                tvStatoBiglietto.setTextColor(Color.GREEN);
            }

            // The image button gets the bitmap and the click handler only when a bitmap comes
            // back; a null result leaves it with no background and no action.
            Bitmap bmp = bigliettoAcquistato.getQrCodeImage(200);
            if (bmp != null) {
                ibQrCode.setImageBitmap(bmp);
                ibQrCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap sends a new request built from the ticket's payment code and
                        // voucher transaction code, with an empty paymentStatus string.
                        long currentTimestamp = System.currentTimeMillis();

                        JSONObject paymentStatus;
                        try {
                            paymentStatus = new JSONObject();
                            paymentStatus.put("paymentCode", bigliettoAcquistato.getPaymentCode());
                            paymentStatus.put("voucherPaymentCode", bigliettoAcquistato.getCodiceTransazioneVoucher());
                            paymentStatus.put("paymentStatus", "");

                            JSONObject jsonRequest = new JSONObject();
                            jsonRequest.put("timestamp", currentTimestamp);
                            jsonRequest.put("device", Utils.getDeviceObject());
                            // The token key is added only when a global token exists, so the
                            // request body omits it entirely otherwise.
                            if (Globals.getInstance().token != null) {
                                jsonRequest.put("token", Globals.getInstance().token);
                            }
                            jsonRequest.put("paymentStatus", paymentStatus);

                            // the token is kept out of the log
                            Log.v(getApplicationInfo().processName, "" + paymentStatus);

                            // The dialog is kept in a field so the response listener, the error
                            // listener and onDestroy can all dismiss it.
                            updateProgressDialog = ProgressDialog.show(Activity_MioBiglietto.this, getString(R.string.lbl_please_wait), "", true);

                            // The target URI is assembled from protocol, host, port and path
                            // string resources, and the body is sent as a POST.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_pagamenti_check)),
                                    jsonRequest,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Log.v(getApplicationInfo().processName, response.toString());

                                            // The message starts as the generic verification error
                                            // and is replaced only when status is true and the
                                            // "biglietto" array has at least one entry; every
                                            // other path shows this default in the dialog.
                                            String message = getString(R.string.lbl_hicredits_errore_verifica_dati);
                                            try {
                                                if (response.length() > 0) {
                                                    // getBoolean throws JSONException when "status" is
                                                    // missing or not boolean; the catch below absorbs it
                                                    // and the default message is shown.
                                                    boolean status = response.getBoolean("status");
                                                    if (!status) {
                                                        // A false status shows this toast and then still
                                                        // falls through to the dialog with the default
                                                        // message.
                                                        Toast.makeText(Activity_MioBiglietto.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        JSONArray transactionsJsonArray = Utils.getField(response, "biglietto", Utils.JSON_ARRAY_EMPTY);
                                                        if (transactionsJsonArray.length() > 0) {
                                                            // Only the first element of the array is read; any
                                                            // further entries are ignored.
                                                            BigliettoAcquistato buyedItem = new BigliettoAcquistato((JSONObject) transactionsJsonArray.get(0));

                                                            // The message lists validation time, tariff
                                                            // description and ticket status on three lines.
                                                            message = getString(R.string.lbl_validation_datetime) + ": " + Utils.formatDateTime(Utils.parseWsDateTime(buyedItem.getDataOraConvalida())) +
                                                                    "\n" + getString(R.string.lbl_hicredits_tariffa) + ": " + buyedItem.getDescrizioneTariffa() +
                                                                    "\n" + getString(R.string.lbl_hicredits_stato) + ": " + buyedItem.getDescrizioneStatoBiglietto();
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Volley delivers the response even after the activity
                                            // is gone, and building a dialog on a destroyed
                                            // activity would fail; the early return is safe for
                                            // the progress dialog because onDestroy has already
                                            // dismissed it.
                                            if (isDestroyed()) {
                                                return;
                                            }

                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MioBiglietto.this);
                                            builder.setTitle("QR-CODE");
                                            builder.setMessage(message);
                                            builder.setPositiveButton("Ok", null);
                                            builder.show();

                                            // The progress dialog is dismissed only after the
                                            // result dialog is shown, so the user is never left
                                            // without a dialog on screen.
                                            if (updateProgressDialog.isShowing()) {
                                                updateProgressDialog.dismiss();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // The progress dialog is dismissed first here, before
                                            // the error dialog is built.
                                            if (updateProgressDialog.isShowing()) {
                                                updateProgressDialog.dismiss();
                                            }

                                            String msg = "";
                                            // The checks compare exact classes rather than using
                                            // instanceof, so a subclass of a listed class matches
                                            // only its own branch, and any class not listed leaves
                                            // msg empty; msg is used only in the log line.
                                            if (error.getClass().equals(com.android.volley.AuthFailureError.class)) {
                                                msg = "AuthFailureError";
                                            } else {
                                                if (error.getClass().equals(com.android.volley.NetworkError.class)) {
                                                    msg = "NetworkError";
                                                } else {
                                                    if (error.getClass().equals(com.android.volley.NoConnectionError.class)) {
                                                        msg = "NoConnectionError";
                                                    } else {
                                                        if (error.getClass().equals(com.android.volley.ParseError.class)) {
                                                            msg = "ParseError";
                                                        } else {
                                                            if (error.getClass().equals(com.android.volley.ServerError.class)) {
                                                                msg = "ServerError";
                                                            } else {
                                                                if (error.getClass().equals(com.android.volley.TimeoutError.class)) {
                                                                    msg = "TimeoutError";
                                                                } else {
                                                                    if (error.getClass().equals(com.android.volley.VolleyError.class)) {
                                                                        msg = "VolleyError";
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity_MioBiglietto.this);
                                            alertDialogBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                            alertDialogBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                            // The dialog cannot be cancelled, so the user has to
                                            // press Ok, and that closes this screen; a failed
                                            // check therefore always returns to the previous
                                            // activity.
                                            alertDialogBuilder
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    finish();
                                                                }
                                                            });
                                            alertDialogBuilder.show();
                                        }
                                    }
                            );

                            // Globals.K_TIMEOUT is the initial timeout in milliseconds; Volley's
                            // default retry count and backoff multiplier let the timeout grow with
                            // each retry instead of failing on the first slow reply.
                            int socketTimeout = Globals.K_TIMEOUT;
                            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                            jsonObjectRequest.setRetryPolicy(policy);
                            // Adding the request to the shared global queue starts it
                            // asynchronously; the listeners above run later on the main thread.
                            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before super.onDestroy keeps its window from
        // outliving the activity; the null check covers the case where the QR button was never
        // tapped.
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
