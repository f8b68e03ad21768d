/*
 * Runs the payment of a subscription (Abbonamento) inside an embedded WebView and reacts to the
 * custom-scheme links the payment page navigates to. onCreate checks the global menu list, colours
 * the header from the selected menu entry, and reads the subscription, billing profile id and
 * optional voucher id from the launching Intent. onResume then posts a transaction-start request
 * at most once, and its answer supplies a payment code and the URL the WebView loads. When the
 * page navigates to a custom-scheme link with res=OK, a second request checks the payment using
 * the code stored in Globals; on success the task is replaced by the subscriptions list. Other
 * outcomes show an error and close the screen, and every step shares the single
 * updateProgressDialog field.
 */
package it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti;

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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Abbonamento;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields carry state from onCreate to onResume and on into the asynchronous Volley and WebView
 * callbacks, which all run later on the main thread and read the same fields.
 */
public class Activity_MioAbbonamentoPagamento extends AppCompatActivity {

    Button btnBack;
    TextView tvTitolo;
    TextView tvFreccia;
    /**
     * Read from the "abbonamento" extra; it stays null when the extra is absent, and onResume then
     * starts no transaction.
     */
    Abbonamento abbonamento;
    /**
     * Sent unchanged in the start request; if the extra is missing it stays null, and
     * JSONObject.put with a null value leaves the key out of the body.
     */
    String idProfiloFatturazione;
    /**
     * Optional; it is added to the start request only when the extra was present.
     */
    String idVoucher;
    /**
     * Found in onCreate but configured (JavaScript, clients, URL) only after a successful start
     * response.
     */
    WebView webView;
    /**
     * The instance created in onCreate is never shown; it gives the isShowing() checks a non-null
     * object before the first request, and each request replaces it with a dialog that is shown.
     */
    ProgressDialog updateProgressDialog;
    /**
     * Payment code from the start response; it is null until then, and once set it stops onResume
     * from starting another transaction when the screen comes back to the foreground.
     */
    String qrCodeTicket;
    /**
     * Read from the start response with getInt, so a missing key throws and leads to the download
     * error dialog.
     */
    int statusCode;
    /**
     * Set to true just before the start request is queued and never reset, so the start is posted
     * at most once per activity instance, even when it fails.
     */
    private boolean inizioTransazioneInviato;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rest of the setup depends on the selected menu entry in Globals, so the list is
        // checked before anything else.
        super.onCreate(savedInstanceState);

        // With a null or empty menu list the entry at selectedVoceMenuIndex can't be read, so the
        // user is sent to Activity_Main and this screen finishes with every field left unset.
        if((Globals.getInstance().voceMenuArrayList == null) || (Globals.getInstance().voceMenuArrayList.size() == 0)) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {

            // The layout brings its own header (rFisso with a back button), so the support action
            // bar is hidden.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_mio_abbonamento_pagamento);

            qrCodeTicket = null;

            updateProgressDialog = new ProgressDialog(this.getApplicationContext());

            //Recupero l'item relativo al menu selezionato
            VoceMenu menuItem = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            //Setto il colore della toolbar
            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            // bgColor goes through Color.parseColor, which throws IllegalArgumentException for a
            // string it can't parse; the same colour is used for the status bar below.
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(menuItem.bgColor));
            }

            // Window.setStatusBarColor exists only from API 21, and it has effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(menuItem.bgColor));
            }



            // These two views are used without null checks, unlike rFisso and btnBack, so the
            // layout must contain them.
            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);

            //Imposto il font delle frecce per il pulsante indietro
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            // toUpperCase() without arguments uses the device's default locale.
            tvTitolo.setText(getString(R.string.TESTO_TORNA_ALL_APP).toUpperCase());

            btnBack = (Button) findViewById(R.id.btnBack);
            if (btnBack != null) {
                // The back button only closes this screen; the payment is not reported anywhere
                // from here.
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity_MioAbbonamentoPagamento.this.finish();
                    }
                });
            }

            // Each extra is read only when present, so a missing one leaves its field null rather
            // than failing.
            abbonamento = null;
            Intent i = getIntent();

            if (i.hasExtra("abbonamento")) {
                abbonamento = i.getParcelableExtra("abbonamento");
            }

            if (i.hasExtra("idProfiloFatturazione")) {
                idProfiloFatturazione = i.getStringExtra("idProfiloFatturazione");
            }

            if (i.hasExtra("idVoucher")) {
                idVoucher = i.getStringExtra("idVoucher");
            }

            // Nothing is loaded here; onResume's start response decides the URL.
            webView = (WebView) findViewById(R.id.webView);
        }
    }

    @Override
    protected void onResume() {
        // onResume also runs after every return from the background, so the start request is
        // guarded by the checks below.
        super.onResume();

        // An Intent carrying a data Uri starts no transaction.
        Uri data = getIntent().getData();
        // The start runs only when there is no data Uri, no payment code yet, no earlier attempt,
        // and a subscription to pay.
        if(data == null && qrCodeTicket == null && !inizioTransazioneInviato && abbonamento != null) {
            // Epoch milliseconds, sent as the request timestamp.
            long timestamp = System.currentTimeMillis();

            try {
                // Two payment keys come from string resources and "numberCard" is literal; amount
                // and card code come from the subscription.
                JSONObject jsonPaymentData = new JSONObject();
                jsonPaymentData.put(getString(R.string.field_typeOfPayment), "Abbonamento");
                jsonPaymentData.put(getString(R.string.field_amount), abbonamento.getImporto());
                jsonPaymentData.put("numberCard", abbonamento.getCodiceTessera());

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("timestamp", timestamp);
                jsonObject.put("device", Utils.getDeviceObject());
                // The session token is added only when one exists; otherwise the key is left out.
                if (Globals.getInstance().token != null) {
                    jsonObject.put("token", Globals.getInstance().token);
                }
                jsonObject.put("paymentData", jsonPaymentData);
                jsonObject.put("idProfiloFatturazione", idProfiloFatturazione);
                if(idVoucher != null) {
                    jsonObject.put("idVoucher", idVoucher);
                }

                // Any dialog still showing is dismissed before the field is overwritten, since
                // afterwards there would be no reference left to dismiss it.
                if (updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }

                // Indeterminate spinner with an empty message; the response handlers and
                // onPageFinished dismiss it.
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

                // POST to a URI built from the protocol, host, port and path resources, with the
                // JSON above as body.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.POST,
                                Utils.composeRestUri(getString(R.string.network_protocol),
                                        getString(R.string.network_host_atb),
                                        getString(R.string.network_port),
                                        getString(R.string.network_uri_pagamenti_inizio_transazione)),
                                jsonObject,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The whole response is logged at verbose level with the
                                        // process name as tag.
                                        Log.v(getApplicationInfo().processName, response.toString());

                                        try {
                                            // An empty JSON object shows the download error and
                                            // closes the screen.
                                            if (response.length() > 0) {
                                                // getBoolean throws when "status" is missing or not
                                                // boolean, and the catch below then shows the
                                                // download error.
                                                boolean status = response.getBoolean("status");

                                                // On a refused start the spinner is closed first,
                                                // then the screen either shows the server's message
                                                // or simply finishes.
                                                if (!status) {
                                                    if (updateProgressDialog.isShowing()) {
                                                        updateProgressDialog.dismiss();
                                                    }

                                                    if(response.has("error")) {
                                                        JSONObject jsonError = response.getJSONObject("error");

                                                        // getString throws when "message" is missing, which
                                                        // ends in the catch and the generic download error
                                                        // instead of this dialog.
                                                        String message = jsonError.getString("message");
                                                        if (message != null) {
                                                            // Setup Alert dialog for acquisto pagamenti
                                                            AlertDialog.Builder builder1 = new AlertDialog.Builder(Activity_MioAbbonamentoPagamento.this);
                                                            builder1.setTitle(R.string.TESTO_ERRORE);
                                                            builder1.setMessage(message);
                                                            builder1.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Pressing OK closes the payment screen.
                                                                    Activity_MioAbbonamentoPagamento.this.finish();
                                                                }
                                                            });

                                                            final AlertDialog dialog = builder1.create();
                                                            dialog.show();
                                                        } else {
                                                            finish();
                                                        }
                                                    } else {
                                                        // A refused start without an "error" object closes
                                                        // the screen with no message.
                                                        finish();
                                                    }
                                                } else {
                                                    // "qrCode", "statusCode" and "urlWebView" are all
                                                    // required. A missing one throws JSONException, and
                                                    // the catch below shows the download error.
                                                    qrCodeTicket = response.getString("qrCode");
                                                    // Copied to Globals because the status-check request
                                                    // built in shouldOverrideUrlLoading reads the code
                                                    // from there, not from this field.
                                                    Globals.getInstance().qrCodeTicket = qrCodeTicket;

                                                    statusCode = response.getInt("statusCode");

                                                    String urlWebView = response.getString("urlWebView");

                                                    // When the server returns the success link itself, a
                                                    // toast is shown and the subscriptions list is
                                                    // brought forward with CLEAR_TOP|SINGLE_TOP; the
                                                    // code below still runs, so the WebView also loads
                                                    // the link.
                                                    if (urlWebView.equalsIgnoreCase("atbmobile://acquistomioabbonamento?res=0")) {
                                                        Toast.makeText(getBaseContext(), getString(R.string.TICKET_SUBSCRIPTION_SUCCESS), Toast.LENGTH_LONG).show();

                                                        Intent intent = new Intent(Activity_MioAbbonamentoPagamento.this, Activity_MieiAbbonamenti.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                        startActivity(intent);
                                                    }

                                                    urlWebView += "&url_back=" + "atbmobile://acquistomioabbonamento?res=KO&url_ok=atbmobile://acquistomioabbonamento?res=OK";

                                                    // JavaScript is switched on for the payment page;
                                                    // the plain WebChromeClient lets the WebView handle
                                                    // page UI such as JavaScript dialogs.
                                                    webView.getSettings().setJavaScriptEnabled(true);
                                                    webView.setWebChromeClient(new WebChromeClient());
                                                    // The client handles navigation to the custom return
                                                    // scheme, hides the spinner once a page loads, and
                                                    // reports SSL errors.
                                                    webView.setWebViewClient(new WebViewClient() {
                                                        @Override
                                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                            Log.v(getApplicationInfo().processName, "shouldOverrideUrlLoading " + url);
                                                            // URLs are matched with or without an "unsafe:"
                                                            // prefix, and the comparison ignores case.
                                                            String scheme = "atbmobile://";
                                                            String scheme_unsafe = "unsafe:" + scheme;
                                                            boolean result = false;
                                                            // Only custom-scheme URLs are handled here and
                                                            // return true, which keeps the WebView from loading
                                                            // them; any other URL returns false and loads
                                                            // normally.
                                                            if (url.regionMatches(true, 0, scheme, 0, scheme.length()) ||
                                                                    url.regionMatches(true, 0, scheme_unsafe, 0, scheme_unsafe.length())) {
                                                                result = true;

                                                                // Stripping "unsafe:" lets Uri parse the scheme
                                                                // link; for example
                                                                // "unsafe:<scheme>://acquistomioabbonamento?res=OK"
                                                                // gives res = "OK".
                                                                Uri myURI = Uri.parse(url.replace("unsafe:", ""));
                                                                String aux = "";
                                                                // aux stays "" when the link has no "res=", which
                                                                // falls through to the error branches below.
                                                                if (myURI != null && myURI.toString().contains("res=")) {
                                                                    aux = myURI.getQueryParameter("res");
                                                                }

                                                                // "OK" from the url_ok link, compared without case,
                                                                // starts the server-side payment check.
                                                                if (aux.equalsIgnoreCase("ok")) {
                                                                    long timestamp = System.currentTimeMillis();

                                                                    try {
                                                                        JSONObject jsonPaymentStatusData = new JSONObject();
                                                                        // The payment code comes from Globals, where the
                                                                        // start response stored it; paymentStatus is sent as
                                                                        // an empty string.
                                                                        jsonPaymentStatusData.put("paymentCode", Globals.getInstance().qrCodeTicket);
                                                                        jsonPaymentStatusData.put("paymentStatus", "");

                                                                        JSONObject jsonObject = new JSONObject();
                                                                        jsonObject.put("timestamp", timestamp);
                                                                        jsonObject.put("device", Utils.getDeviceObject());
                                                                        if (Globals.getInstance().token != null) {
                                                                            jsonObject.put("token", Globals.getInstance().token);
                                                                        }
                                                                        jsonObject.put("paymentStatus", jsonPaymentStatusData);

                                                                        // Same swap as for the start request: close any
                                                                        // shown spinner before replacing the reference.
                                                                        if (updateProgressDialog.isShowing()) {
                                                                            updateProgressDialog.dismiss();
                                                                        }

                                                                        updateProgressDialog = ProgressDialog.show(Activity_MioAbbonamentoPagamento.this, getString(R.string.lbl_please_wait), "", true);

                                                                        // POST to the payment check path on the same host;
                                                                        // the response decides whether the payment is
                                                                        // confirmed.
                                                                        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                                                                                (Request.Method.POST,
                                                                                        Utils.composeRestUri(getString(R.string.network_protocol),
                                                                                                getString(R.string.network_host_atb),
                                                                                                getString(R.string.network_port),
                                                                                                getString(R.string.network_uri_pagamenti_check)),
                                                                                        jsonObject,
                                                                                        new Response.Listener<JSONObject>() {
                                                                                            @Override
                                                                                            public void onResponse(JSONObject response) {
                                                                                                Log.v(getApplicationInfo().processName, response.toString());

                                                                                                try {
                                                                                                    // An empty object is not treated as confirmation; it
                                                                                                    // shows the error text followed by "{}".
                                                                                                    if (response.length() > 0) {
                                                                                                        boolean status = response.getBoolean("status");

                                                                                                        // A false status shows only a short toast; the
                                                                                                        // screen and the WebView stay open.
                                                                                                        if (!status) {
                                                                                                            Toast.makeText(Activity_MioAbbonamentoPagamento.this,getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                                                                                        } else {
                                                                                                            Intent intent =  new Intent(Activity_MioAbbonamentoPagamento.this, Activity_MieiAbbonamenti.class);
                                                                                                            // NEW_TASK|CLEAR_TASK empties the whole task, so the
                                                                                                            // subscriptions list becomes its only activity and
                                                                                                            // Back cannot return to the payment page;
                                                                                                            // overridePendingTransition(0,0) removes the switch
                                                                                                            // animation.
                                                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                                            Activity_MioAbbonamentoPagamento.this.startActivity(intent);
                                                                                                            Activity_MioAbbonamentoPagamento.this.overridePendingTransition(0,0);
                                                                                                            Activity_MioAbbonamentoPagamento.this.finish();
                                                                                                        }
                                                                                                    } else {
                                                                                                        Toast.makeText(Activity_MioAbbonamentoPagamento.this, getString(R.string.TESTO_ERRORE) + response.toString(), Toast.LENGTH_LONG).show();
                                                                                                    }

                                                                                                } catch (Exception e) {
                                                                                                    // Any exception here, such as a missing "status", is
                                                                                                    // only printed; no message is shown, and the spinner
                                                                                                    // is still closed below.
                                                                                                    e.printStackTrace();
                                                                                                }

                                                                                                // Runs after either branch, so the spinner never
                                                                                                // outlives the check response.
                                                                                                if (updateProgressDialog.isShowing()) {
                                                                                                    updateProgressDialog.dismiss();
                                                                                                }
                                                                                            }
                                                                                        }, new Response.ErrorListener() {
                                                                                    @Override
                                                                                    public void onErrorResponse(VolleyError error) {
                                                                                        // Volley errors from the check request close the
                                                                                        // spinner, log the error type, and show a dialog
                                                                                        // that closes the screen.
                                                                                        if (updateProgressDialog.isShowing()) {
                                                                                            updateProgressDialog.dismiss();
                                                                                        }

                                                                                        String str = "";
                                                                                        // equals on the exact class means a subclass not
                                                                                        // listed leaves str empty; NoConnectionError, a
                                                                                        // subclass of NetworkError, still gets its own label
                                                                                        // because the match is exact.
                                                                                        if (error.getClass().equals(AuthFailureError.class)) {
                                                                                            str = "AuthFailureError";
                                                                                        } else if (error.getClass().equals(NetworkError.class)) {
                                                                                            str = "NetworkError";
                                                                                        } else if (error.getClass().equals(NoConnectionError.class)) {
                                                                                            str = "NoConnectionError";
                                                                                        } else if (error.getClass().equals(ParseError.class)) {
                                                                                            str = "ParseError";
                                                                                        } else if (error.getClass().equals(ServerError.class)) {
                                                                                            str = "ServerError";
                                                                                        } else if (error.getClass().equals(TimeoutError.class)) {
                                                                                            str = "TimeoutError";
                                                                                        } else if (error.getClass().equals(VolleyError.class)) {
                                                                                            str = "VolleyError";
                                                                                        }

                                                                                        Log.v(getApplicationInfo().processName, "ERRORE " + str + ": " + error.toString());

                                                                                        // Not cancelable, so the only way out is OK, which
                                                                                        // closes the payment screen.
                                                                                        AlertDialog.Builder a = new AlertDialog.Builder(Activity_MioAbbonamentoPagamento.this);
                                                                                        a.setTitle(getString(R.string.TESTO_ERRORE));
                                                                                        a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                                                                        a.setCancelable(false);
                                                                                        a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                                Activity_MioAbbonamentoPagamento.this.finish();
                                                                                            }
                                                                                        });

                                                                                        a.show();
                                                                                    }
                                                                                });

                                                                        // Add the request to the RequestQueue.
                                                                        int K_TIMEOUT = Globals.K_TIMEOUT;
                                                                        // One retry with backoff multiplier 1, which in
                                                                        // DefaultRetryPolicy doubles the timeout for the
                                                                        // second attempt; with a K_TIMEOUT of 10000 ms the
                                                                        // retry would wait 20000 ms.
                                                                        RetryPolicy retryPolicy = new DefaultRetryPolicy(K_TIMEOUT,
                                                                                1,
                                                                                1);

                                                                        jsObjRequest.setRetryPolicy(retryPolicy);
                                                                        // Requests go through the shared queue held by
                                                                        // Globals, which delivers responses on the main
                                                                        // thread.
                                                                        Globals.getInstance().connectionQueue.add(jsObjRequest);
                                                                    } catch (JSONException e) {
                                                                        // A failure while building the body leaves nothing
                                                                        // queued and no spinner shown, so the page stays as
                                                                        // it is.
                                                                        e.printStackTrace();
                                                                    }
                                                                } else if(!url.contains("unsafe:")){
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MioAbbonamentoPagamento.this);
                                                                    AlertDialog alertDialog = builder.create();
                                                                    alertDialog.setTitle(getString(R.string.TESTO_ERRORE));
                                                                    alertDialog.setMessage(getString(R.string.TRANSACTION_ERROR_TITLE));
                                                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    // OK on the transaction error closes the payment
                                                                                    // screen.
                                                                                    Activity_MioAbbonamentoPagamento.this.finish();
                                                                                }
                                                                            });

                                                                    alertDialog.show();
                                                                } else {
                                                                    // With the "unsafe:" prefix a non-OK result closes
                                                                    // the screen without a dialog.
                                                                    Activity_MioAbbonamentoPagamento.this.finish();
                                                                }
                                                            }

                                                            // true only for custom-scheme links, which are never
                                                            // loaded by the WebView.
                                                            return result;
                                                        }

                                                        @Override
                                                        public void onPageFinished(WebView view, String url) {
                                                            // Closes any spinner still showing each time a page
                                                            // finishes loading.
                                                            if (updateProgressDialog.isShowing()) {
                                                                updateProgressDialog.dismiss();
                                                            }
                                                        }

                                                        @Override
                                                        public void onReceivedSslError (WebView view, final SslErrorHandler handler, SslError error) {
                                                            // The default WebViewClient implementation cancels
                                                            // the load through the handler; the dialog below
                                                            // only informs the user, and its button just
                                                            // dismisses it.
                                                            super.onReceivedSslError(view, handler, error);
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MioAbbonamentoPagamento.this);
                                                            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                                                            builder.setNegativeButton(R.string.fermati, null);
                                                            final AlertDialog dialog = builder.create();
                                                            dialog.show();
                                                        }
                                                    });
                                                    // Loading starts only after the client is set, so
                                                    // the return links are caught even on the first
                                                    // navigation.
                                                    webView.loadUrl(urlWebView);
                                                }
                                            } else {
                                                // An empty start response is treated as a failed
                                                // start.
                                                mostraErroreAvvio();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Missing keys or any runtime error while handling the
                                            // start response end here with the startup error
                                            // dialog.
                                            mostraErroreAvvio();
                                        }

                                        // In the success path the spinner closes as soon as
                                        // loading starts, before the page has finished.
                                        if (updateProgressDialog.isShowing()) {
                                            updateProgressDialog.dismiss();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed start request logs its error type like the check
                                // request does, then shows the startup error;
                                // inizioTransazioneInviato stays true, so returning to the screen
                                // starts no new transaction.
                                if (updateProgressDialog.isShowing()) {
                                    updateProgressDialog.dismiss();
                                }

                                String str = "";
                                // Exact-class matching, so an error subclass not listed here logs
                                // an empty label.
                                if(error.getClass().equals(AuthFailureError.class)) {
                                    str = "AuthFailureError";
                                } else if(error.getClass().equals(NetworkError.class)) {
                                    str = "NetworkError";
                                } else if(error.getClass().equals(NoConnectionError.class)) {
                                    str = "NoConnectionError";
                                } else if(error.getClass().equals(ParseError.class)) {
                                    str = "ParseError";
                                } else if(error.getClass().equals(ServerError.class)) {
                                    str = "ServerError";
                                } else if(error.getClass().equals(TimeoutError.class)) {
                                    str = "TimeoutError";
                                } else if(error.getClass().equals(VolleyError.class)) {
                                    str = "VolleyError";
                                }

                                Log.v(getApplicationInfo().processName, "ERRORE " + str + ": " + error.toString());

                                mostraErroreAvvio();
                            }
                        });

                // Add the request to the RequestQueue.
                int K_TIMEOUT = Globals.K_TIMEOUT;
                // No retry, so the transaction start is posted only once.
                RetryPolicy retryPolicy = new DefaultRetryPolicy(K_TIMEOUT,
                        0,
                        1);

                // The retry policy is set before the request is added to the queue, which reads it
                // once the request is sent.
                jsObjRequest.setRetryPolicy(retryPolicy);
                // The flag is set only once the body was built without exceptions, so a
                // JSONException above leaves it false and a later onResume tries again.
                inizioTransazioneInviato = true;
                Globals.getInstance().connectionQueue.add(jsObjRequest);
            } catch (JSONException e) {
                // Exceptions from building the body are thrown before the spinner is created, so
                // nothing is left showing.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared startup error for an empty, unreadable or failed start response: a dialog that can't
     * be cancelled, whose only button closes the screen.
     */
    private void mostraErroreAvvio() {
        AlertDialog.Builder a = new AlertDialog.Builder(this);
        a.setTitle(getString(R.string.TESTO_ERRORE));
        a.setMessage(getString(R.string.DOWNLOAD_ERROR));
        a.setCancelable(false);
        a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Shown on the activity context; dismissing it is possible only through the OK button,
        // which finishes the activity.
        a.show();
    }
}
