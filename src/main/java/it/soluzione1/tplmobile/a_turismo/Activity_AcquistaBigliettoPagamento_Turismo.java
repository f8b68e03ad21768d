/*
 * Runs the purchase of one tariff through a server-issued payment page. onCreate builds the header
 * in the selected menu entry's colour and reads the quantity, tariff and validation time from the
 * intent. onResume posts a transaction start request; its reply gives a payment code and the URL
 * loaded in the WebView. The code is kept both in a field and in the shared Globals singleton. The
 * WebView client catches redirects to the app's own scheme: res=OK posts a check request with the
 * stored code and, when a ticket comes back, opens the ticket list in a fresh task, while res=KO
 * closes the screen. Request failures show a blocking dialog whose only button finishes the
 * activity.
 */
package it.soluzione1.tplmobile.a_turismo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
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
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_AcquistaBigliettoPagamento_Turismo extends AppCompatActivity {
    /**
     * Validation time handed in by the caller. It is sent unchanged as the "timestamp" of the
     * transaction start request and stays 0 when the "dataConvalida" extra is absent.
     */
    long dataConvalida;

    /**
     * Shows the payment page. Its client and JavaScript setting are installed only after the start
     * request returns a non-empty reply.
     */
    WebView webView;

    /**
     * Payment code from the start reply. Once it is non-null, onResume will not start another
     * transaction in this instance.
     */
    String qrCodeTicket;
    boolean transazioneAvviata;
    /**
     * A single wait dialog shared by every request. Each step dismisses the current one before
     * showing a new one, so at most one is on screen.
     */
    ProgressDialog updateProgressDialog;
    int statusCode;

    Button btnBack;
    TextView tvFreccia, tvTitolo;

    /**
     * Number of tickets, sent as "quantity". It stays 0 without the "quantita" extra; getIntExtra
     * falls back to 1 only when the extra exists but does not hold an int.
     */
    int quantità;
    /**
     * Tariff being bought, from the "ticket" parcelable extra. While it is null, onResume sends
     * nothing and only the header is shown.
     */
    Tariffa tariffa;

    /**
     * Prepares the screen and reads the intent extras; all network work is left to onResume, which
     * runs after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The header colour comes from the menu entry at selectedVoceMenuIndex, so with no entries
        // the user is sent to the main screen instead. Returning here also skips reading the
        // extras, so tariffa stays null.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            // Vado alla pagina principale
            Intent intentProfiloUtente = new Intent(this, Activity_Main.class);
            startActivity(intentProfiloUtente);
            finish();
            return;
        }

        // The layout has its own header row with a title, an arrow and a back button, so the
        // system action bar is hidden when present.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar!=null)
            actionBar.hide();

        setContentView(R.layout.activity_acquista_biglietto_pagamento);

        // Clears the payment code so the start check in onResume can pass for this new instance.
        qrCodeTicket = null;

        // Placeholder so that the isShowing() checks before each new wait dialog never meet null;
        // it is replaced by ProgressDialog.show when a request starts.
        updateProgressDialog = new ProgressDialog(getApplicationContext());
        // selectedVoceMenuIndex must be a valid index into the list. bgColor must be a string
        // Color.parseColor accepts, such as "#RRGGBB"; otherwise that call throws.
        final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        final RelativeLayout rFisso = (RelativeLayout)findViewById(R.id.rFisso);
        if (rFisso!=null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // setStatusBarColor exists only from API 21. The window needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the colour to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colora la status bar con il colore della voce di menu
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        // Titolo
        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvFreccia = (TextView) findViewById(R.id.tvFreccia);
        // Both typefaces are held in Globals and applied here to the arrow and the title.
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.TESTO_TORNA_ALL_APP).toUpperCase());

        // Bottone "Torna indietro"
        btnBack = (Button) findViewById(R.id.btnBack);
        // Back only finishes the activity. Any request already queued is left as is, and its
        // handlers still run against this instance.
        if (btnBack!=null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // Pagina web dove viene (auspicabilmente) completata la transazione
        webView = (WebView)findViewById(R.id.webView);

        // Parametri passati con l'Intent
        Intent intent = getIntent();
        // Each extra is read only when present; otherwise the field keeps its default (0, null or
        // 0L).
        if (intent.hasExtra("quantita")) {
            this.quantità = intent.getIntExtra("quantita", 1);
        }
        if (intent.hasExtra("ticket")) {
            tariffa = intent.getParcelableExtra("ticket");
        }
        if (intent.hasExtra("dataConvalida")) {
            dataConvalida = intent.getLongExtra("dataConvalida", 0L);
        }
    }

    /**
     * Starts the payment when the screen comes to the front; the guard below keeps it to one start
     * per instance.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Uri data = this.getIntent().getData();

        // Starts a transaction only when the activity was not opened with a URI, no start request
        // has been sent yet, no QR code has been received yet and a tariff came with the intent.
        // onResume runs every time the screen comes back, and transazioneAvviata is set when the
        // request is sent, so later resumes do not open another transaction, even while it is
        // pending. A new instance starts with both unset, so it always starts a fresh one.
        if (data == null && !transazioneAvviata && qrCodeTicket == null && this.tariffa != null) {
            long timestamp = System.currentTimeMillis();

            try {
                // PAYMENT DATA
                JSONObject paymentData = new JSONObject();
                // Three of the payment keys come from string resources and "quantity" is a
                // literal. The amount, id and payment type all come from the tariff.
                paymentData.put(getString(R.string.field_amount), this.tariffa.getCosto());
                paymentData.put(getString(R.string.field_idTariff), this.tariffa.getId());
                paymentData.put("quantity", this.quantità);
                paymentData.put(getString(R.string.field_typeOfPayment), this.tariffa.getTipologieBigliettiAbbonamenti().getTipo());


                // INIT DATI PER QR CODE TICKET
                JSONObject pairs = new JSONObject();
                pairs.put("timestamp", this.dataConvalida);
                pairs.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null)
                    pairs.put("token", Globals.getInstance().token);
                pairs.put("paymentData", paymentData);

                Log.v(getApplicationInfo().processName, "" + pairs);

                // Drops the placeholder, or any earlier wait dialog, before a new one is shown.
                if (updateProgressDialog.isShowing())
                    updateProgressDialog.dismiss();

                // Indeterminate, titled wait dialog tied to this activity. On the success path it
                // stays up until onPageFinished dismisses it.
                updateProgressDialog = ProgressDialog.show(this, this.getString(R.string.lbl_please_wait), "", true);
                transazioneAvviata = true;

                // POST to the transaction start path. The URI is built from the protocol, host,
                // port and path resources. Volley calls both listeners on the main thread, so they
                // can touch views and dialogs directly.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol),getString(R.string.network_host_atb),getString(R.string.network_port),getString(R.string.network_uri_pagamenti_inizio_transazione)), pairs,
                        new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                Log.v(getApplicationInfo().processName, response.toString());

                                try {
                                    // An empty object shows the download error and closes the
                                    // activity.
                                    if (response.length() > 0) {
                                        // getString and getInt throw JSONException when qrCode,
                                        // statusCode or urlWebView is missing; the catch below
                                        // then shows the download error. The code also goes into
                                        // Globals because the OK handler reads it from there.
                                        qrCodeTicket = response.getString("qrCode");
                                        Globals.getInstance().qrCodeTicket = qrCodeTicket;
                                        statusCode = response.getInt("statusCode");
                                        String urlWebView = response.getString("urlWebView");

                                        // URL di ritorno all'app in caso di esito negativo o positivo
                                        urlWebView += "&url_back=atbmobile://acquistoticket?res=KO&url_ok=atbmobile://acquistoticket?res=OK";

                                        // The payment page runs with JavaScript on. A plain
                                        // WebChromeClient is set so that page dialogs and progress
                                        // events are handled by the WebView.
                                        webView.getSettings().setJavaScriptEnabled(true);
                                        webView.setWebChromeClient(new WebChromeClient());

                                        // Declared inside the start reply handler, so redirects
                                        // are watched only once a transaction exists.
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                Log.v(getApplicationInfo().processName, "shouldOverrideUrlLoading " + url);

                                                boolean toReturn = false;
                                                if (url.regionMatches(true, 0, "atbmobile://", 0, "atbmobile://".length())
                                                        || url.regionMatches(true, 0, "unsafe:atbmobile://", 0, "unsafe:atbmobile://".length())) {
                                                    // Strips "unsafe:" so Uri.parse sees the app's
                                                    // scheme and can read the query parameters.
                                                    Uri myURI = Uri.parse(url.replace("unsafe:", ""));
                                                    // Without "res=" in the URL, result stays "" and
                                                    // neither branch below runs, but the URL is still
                                                    // consumed.
                                                    String result = "";
                                                    if (myURI != null && myURI.toString().contains("res=")) {
                                                        result = myURI.getQueryParameter("res");
                                                    }
                                                    // OK redirect: asks the server to confirm the
                                                    // payment and hand back the ticket.
                                                    if (result.equalsIgnoreCase("ok")) {

                                                        // The check request uses the current time, unlike
                                                        // the start request, which sent dataConvalida.
                                                        final long timestamp = System.currentTimeMillis();

                                                        try {
                                                            // PAYMENT STATUS
                                                            JSONObject objPaymentStatus = new JSONObject();
                                                            // The payment code is read from Globals, where the
                                                            // start reply stored it; paymentStatus is sent
                                                            // empty.
                                                            objPaymentStatus.put("paymentCode", Globals.getInstance().qrCodeTicket);
                                                            objPaymentStatus.put("paymentStatus", "");

                                                            // INIT DATI PER ATTIVAZIONE TITOLO
                                                            JSONObject obj = new JSONObject();
                                                            obj.put("timestamp", timestamp);
                                                            obj.put("device", Utils.getDeviceObject());
                                                            if (Globals.getInstance().token != null)
                                                                obj.put("token", Globals.getInstance().token);
                                                            obj.put("paymentStatus", objPaymentStatus);

                                                            Log.v(getApplicationInfo().processName, "" + obj);

                                                            if (updateProgressDialog.isShowing())
                                                                updateProgressDialog.dismiss();

                                                            // Replaces the previous wait dialog; it is dismissed
                                                            // at the end of either check listener.
                                                            updateProgressDialog = ProgressDialog.show(Activity_AcquistaBigliettoPagamento_Turismo.this, getString(R.string.lbl_please_wait), "", true);

                                                            // Same host settings as the start request, but with
                                                            // the check path.
                                                            final String urlCheck = Utils.composeRestUri(getString(R.string.network_protocol),getString(R.string.network_host_atb),getString(R.string.network_port),getString(R.string.network_uri_pagamenti_check));

                                                            final JsonObjectRequest jsObjRequest = new JsonObjectRequest
                                                                    (
                                                                            com.android.volley.Request.Method.POST,
                                                                            urlCheck,
                                                                            obj,
                                                                            new Response.Listener<JSONObject>() {
                                                                                @Override
                                                                                public void onResponse(JSONObject response) {

                                                                                    Log.v(getApplicationInfo().processName, response.toString());

                                                                                    try {
                                                                                        // A non-empty reply must carry a boolean "status";
                                                                                        // if it is missing, getBoolean throws and the catch
                                                                                        // shows the download error.
                                                                                        if (response.length()>0) {
                                                                                            boolean status = response.getBoolean("status");

                                                                                            // A false status only shows a short toast. The
                                                                                            // activity and its page stay open, and the wait
                                                                                            // dialog is dismissed below.
                                                                                            if (!status) {
                                                                                                Toast.makeText(Activity_AcquistaBigliettoPagamento_Turismo.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();

                                                                                            } else {
                                                                                                // Utils.getField falls back to an empty array, so
                                                                                                // with no or empty "biglietto" nothing happens and
                                                                                                // the page stays on screen.
                                                                                                JSONArray jsonArray = Utils.getField(response, "biglietto", Utils.JSON_ARRAY_EMPTY);
                                                                                                if (jsonArray.length() > 0) {
                                                                                                    // Only the first element of the array is read.
                                                                                                    JSONObject singolo_biglietto = (JSONObject) jsonArray.get(0);
                                                                                                    BigliettoAcquistato biglietto_acquistato = new BigliettoAcquistato(singolo_biglietto);

                                                                                                    Intent intentMieiBiglietti = new Intent(Activity_AcquistaBigliettoPagamento_Turismo.this, Activity_MieiBiglietti_Turismo.class);
                                                                                                    // NEW_TASK together with CLEAR_TASK empties the back
                                                                                                    // stack, so Back from the ticket list cannot return
                                                                                                    // to this payment screen.
                                                                                                    // overridePendingTransition(0,0) removes the switch
                                                                                                    // animation.
                                                                                                    intentMieiBiglietti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                                    startActivity(intentMieiBiglietti);
                                                                                                    overridePendingTransition(0,0);
                                                                                                    finish();
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // An empty check reply gets the same blocking
                                                                                            // download error dialog as mostraErroreDownload,
                                                                                            // built inline here.
                                                                                            AlertDialog.Builder ad = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento_Turismo.this);
                                                                                            ad.setTitle(Activity_AcquistaBigliettoPagamento_Turismo.this.getString(R.string.TESTO_ERRORE));
                                                                                            ad.setMessage(Activity_AcquistaBigliettoPagamento_Turismo.this.getString(R.string.DOWNLOAD_ERROR));
                                                                                            ad.setCancelable(false);
                                                                                            ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                                public void onClick(DialogInterface dialog, int arg1) {
                                                                                                    // Torna indietro
                                                                                                    Activity_AcquistaBigliettoPagamento_Turismo.this.finish();
                                                                                                }
                                                                                            });
                                                                                            ad.show();
                                                                                        }
                                                                                    } catch (Exception e) {
                                                                                        // mostraErroreDownload dismisses the wait dialog
                                                                                        // too; the guard below makes the second dismiss
                                                                                        // harmless.
                                                                                        e.printStackTrace();
                                                                                        mostraErroreDownload();
                                                                                    }

                                                                                    // Runs after every branch, even after finish() has
                                                                                    // been called above.
                                                                                    if (updateProgressDialog.isShowing())
                                                                                        updateProgressDialog.dismiss();
                                                                                }
                                                                            },
                                                                            new Response.ErrorListener() {
                                                                                @Override
                                                                                public void onErrorResponse(VolleyError error) {
                                                                                    // The check request failed after its retries; the
                                                                                    // error name below is worked out but not shown, and
                                                                                    // the user gets the generic dialog.
                                                                                    if (updateProgressDialog.isShowing())
                                                                                        updateProgressDialog.dismiss();

                                                                                    String errore;
                                                                                    // Matching uses exact class equality, not
                                                                                    // instanceof. NoConnectionError, a Volley subclass
                                                                                    // of NetworkError, therefore reaches its own branch,
                                                                                    // and any other subclass ends with "".
                                                                                    if (error.getClass().equals(AuthFailureError.class)) {
                                                                                        errore = "AuthFailureError";
                                                                                    } else if (error.getClass().equals(NetworkError.class)) {
                                                                                        errore = "NetworkError";
                                                                                    } else if (error.getClass().equals(NoConnectionError.class)) {
                                                                                        errore = "NoConnectionError";
                                                                                    } else if (error.getClass().equals(ParseError.class)) {
                                                                                        errore = "ParseError";
                                                                                    } else if (error.getClass().equals(ServerError.class)) {
                                                                                        // Indicates that there was an error on the server.
                                                                                        errore = "ServerError";
                                                                                    } else if (error.getClass().equals(TimeoutError.class)) {
                                                                                        errore = "TimeoutError";
                                                                                    } else if (error.getClass().equals(VolleyError.class)) {
                                                                                        errore = "VolleyError";
                                                                                    } else {
                                                                                        errore = "";
                                                                                    }

                                                                                    AlertDialog.Builder ad = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento_Turismo.this);
                                                                                    ad.setTitle(Activity_AcquistaBigliettoPagamento_Turismo.this.getString(R.string.TESTO_ERRORE));
                                                                                    ad.setMessage(Activity_AcquistaBigliettoPagamento_Turismo.this.getString(R.string.DOWNLOAD_ERROR));
                                                                                    ad.setCancelable(false);
                                                                                    ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int arg1) {
                                                                                            // Torna indietro
                                                                                            Activity_AcquistaBigliettoPagamento_Turismo.this.finish();
                                                                                        }
                                                                                    });
                                                                                    ad.show();
                                                                                }
                                                                            }
                                                                    );

                                                            // Unlike the start request, the check keeps Volley's
                                                            // default retry count; each attempt waits K_TIMEOUT
                                                            // milliseconds, growing by the default backoff.
                                                            int K_TIMEOUT = Globals.K_TIMEOUT;
                                                            RetryPolicy mRetryPolicy = new DefaultRetryPolicy(K_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                                            jsObjRequest.setRetryPolicy(mRetryPolicy);

                                                            // Sent through the request queue shared in Globals.
                                                            Globals.getInstance().connectionQueue.add(jsObjRequest);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    } else if (result.equalsIgnoreCase("ko")) {
                                                        // KO
                                                        if (!url.contains("unsafe:")) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento_Turismo.this);
                                                            // The dialog is created first and then given its
                                                            // title, message and button directly.
                                                            android.app.AlertDialog alert = builder.create();

                                                            alert.setTitle(getString(R.string.TESTO_ERRORE));
                                                            alert.setMessage(getString(R.string.TRANSACTION_ERROR_TITLE));
                                                            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Activity_AcquistaBigliettoPagamento_Turismo.this.finish();
                                                                }
                                                            });
                                                            alert.show();
                                                        } else
                                                            Activity_AcquistaBigliettoPagamento_Turismo.this.finish();
                                                    }

                                                    // Set for both prefixes whatever the result, so the
                                                    // WebView never tries to load the app scheme itself.
                                                    toReturn = true;
                                                }
                                                return toReturn;
                                            }

                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                if (updateProgressDialog.isShowing())
                                                    updateProgressDialog.dismiss();
                                            }

                                            @Override
                                            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                                                handler.cancel();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento_Turismo.this);
                                                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                                                builder.setNegativeButton(R.string.fermati, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, final int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                final AlertDialog dialog = builder.create();
                                                dialog.show();
                                            }
                                        });
                                        // Loading starts only after both clients are set, so the
                                        // very first redirect is already intercepted.
                                        webView.loadUrl(urlWebView);
                                    } else {
                                        mostraErroreDownload();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mostraErroreDownload();
                                }
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The start request failed; it was sent without retries.
                                if (updateProgressDialog.isShowing())
                                    updateProgressDialog.dismiss();

                                String errore;
                                // Exact class match as in the check handler; the name is used only
                                // in the log line below.
                                if (error.getClass().equals(AuthFailureError.class)) {
                                    errore= "AuthFailureError";
                                } else if (error.getClass().equals(NetworkError.class)) {
                                    errore= "NetworkError";
                                } else if (error.getClass().equals(NoConnectionError.class)) {
                                    errore= "NoConnectionError";
                                } else if (error.getClass().equals(ParseError.class)) {
                                    errore= "ParseError";
                                } else if (error.getClass().equals(ServerError.class)) {
                                    // Indicates that there was an error on the server.
                                    errore= "ServerError";
                                } else if (error.getClass().equals(TimeoutError.class)) {
                                    errore= "TimeoutError";
                                } else if (error.getClass().equals(VolleyError.class)) {
                                    errore= "VolleyError";
                                } else {
                                    errore="";
                                }
                                Log.v(getApplicationInfo().processName, "ERRORE " + errore + ": " + error.toString());

                                // Shows the blocking error, whose Ok button closes the screen.
                                mostraErroreDownload();
                            }
                        }
                );

                // A single attempt with K_TIMEOUT milliseconds. transazioneAvviata stays true, so
                // a resume of this instance will not post it again.
                int K_TIMEOUT = Globals.K_TIMEOUT;
                // No retry, so the transaction start is posted only once.
                RetryPolicy mRetryPolicy = new DefaultRetryPolicy(K_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsObjRequest.setRetryPolicy(mRetryPolicy);

                Globals.getInstance().connectionQueue.add(jsObjRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared failure path for the start request and for a failed parse of the check reply. It
     * removes any wait dialog and then shows a blocking error whose only button finishes the
     * activity.
     */
    private void mostraErroreDownload() {
        if (updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getString(R.string.TESTO_ERRORE));
        ad.setMessage(getString(R.string.DOWNLOAD_ERROR));
        // Not cancelable: Back and taps outside are ignored, so the user can only leave through
        // Ok.
        ad.setCancelable(false);
        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // Torna indietro
                Activity_AcquistaBigliettoPagamento_Turismo.this.finish();
            }
        });
        ad.show();
    }
}
