package it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto;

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
import it.soluzione1.tplmobile._model.BigliettoAcquistato;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MieiBiglietti;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that is opened with the extras "quantita", "ticket" and "idVoucher" and is finished
 * whenever a payment path ends, whether it succeeds, fails or is cancelled.
 */
public class Activity_AcquistaBigliettoPagamento extends AppCompatActivity {

    WebView webView;
    Button btnBack;
    /**
     * Null until the start reply arrives; onResume reads it so that a second transaction is never
     * started for this instance.
     */
    String qrCodeTicket;
    /**
     * True once the start request has been queued, so that onResume does not send the start again
     * while the reply is pending.
     */
    boolean avvioInCorso;
    /**
     * Filled from the start reply's "statusCode"; no code in this class reads it afterwards.
     */
    int statusCode;
    /**
     * Always holds a dialog after onCreate, so every isShowing() check in the callbacks can run
     * without a null check; each new request replaces it with a visible one.
     */
    ProgressDialog updateProgressDialog;
    TextView tvFreccia, tvTitolo;

    Tariffa tariffa;
    /**
     * Stays 0 when the Intent has no "quantita" extra, and that 0 is then sent as "quantity".
     */
    int quantità;
    /**
     * Sent as "idVoucher" only when it is not null.
     */
    String idVoucher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen takes its colours from the selected menu entry in Globals; when that list is
        // null or empty, the else branch redirects instead of building the UI.
        if (Globals.getInstance().voceMenuArrayList != null &&
                Globals.getInstance().voceMenuArrayList.size() != 0) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_acquista_biglietto_pagamento);

            qrCodeTicket = null;
            // This placeholder is never shown. It exists so that the first isShowing() call in
            // onResume has an object to call.
            updateProgressDialog = new ProgressDialog(getApplicationContext());

            // selectedVoceMenuIndex has to be a valid index into the list, or get throws
            // IndexOutOfBoundsException here.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) {
                // Color.parseColor throws IllegalArgumentException when bgColor is not a colour
                // string it accepts, such as "#RRGGBB".
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }

            // API 21 METHOD
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                // let the window draw the system bar background
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            // Unlike rFisso and btnBack, tvFreccia and tvTitolo are used without a null check, so
            // the layout must contain both ids.
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(getString(R.string.TESTO_TORNA_ALL_APP).toUpperCase());

            btnBack = (Button)findViewById(R.id.btnBack);
            if ( btnBack!=null ) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing here leaves any pending Volley request running; its callbacks
                        // may still fire after finish.
                        finish();
                    }
                });
            }

            webView = (WebView)findViewById(R.id.webView);

            Intent intent = getIntent();

            // The hasExtra guard means the default of 1 only applies when the key exists but holds
            // no int value.
            if ( intent.hasExtra("quantita") ) {
                quantità = intent.getIntExtra("quantita", 1);
            }

            if ( intent.hasExtra("ticket") ) {
                // When "ticket" is missing, tariffa stays null and onResume sends no request at
                // all.
                tariffa = intent.getParcelableExtra("ticket");
            }

            if ( intent.hasExtra("idVoucher") ) {
                idVoucher = intent.getStringExtra("idVoucher");
            }
        }
        else {
            // Reached when Globals has been emptied, for example in a fresh process. The fields
            // stay null and onResume then sends nothing because tariffa is null.
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        Intent getIntent = getIntent();
        Uri uri = getIntent.getData();
        // onResume runs on every return to this screen, not just the first. A transaction is
        // started only when the activity was not opened with a data URI, no QR code has been
        // received yet and no start request is pending. Once qrCodeTicket is set, coming back from
        // the browser or another app does not start a second payment.
        if ( uri==null && qrCodeTicket==null && !avvioInCorso ) {
            // The timestamp is taken once and goes into the request body as milliseconds since the
            // epoch.
            final long msTimestamp = System.currentTimeMillis();
            JSONObject jsonRequest = null;

            // Without a fare nothing is posted, avvioInCorso stays false, and no dialog is shown.
            if ( tariffa!=null ) {
                try {

                    JSONObject paymentData = new JSONObject();
                    // Three of the key names come from string resources, while "quantity" is
                    // written literally. The server must accept both kinds exactly as given.
                    paymentData.put(getString(R.string.field_amount), tariffa.getCosto());
                    paymentData.put(getString(R.string.field_idTariff), tariffa.getId());
                    paymentData.put("quantity", quantità);
                    // getTipologieBigliettiAbbonamenti() must not return null here, or a
                    // NullPointerException escapes, because only JSONException is caught below.
                    paymentData.put(getString(R.string.field_typeOfPayment), tariffa.getTipologieBigliettiAbbonamenti().getTipo());

                    jsonRequest = new JSONObject();
                    jsonRequest.put("timestamp", msTimestamp);
                    jsonRequest.put("device", Utils.getDeviceObject());
                    // The token is left out rather than sent as null when the user has none.
                    if ( Globals.getInstance().token!=null ) {
                        jsonRequest.put("token", Globals.getInstance().token);
                    }
                    jsonRequest.put("paymentData", paymentData);
                    if ( idVoucher!=null ) {
                        jsonRequest.put("idVoucher", idVoucher);
                    }

                    // The old dialog is dismissed before it is replaced; otherwise it would stay
                    // on screen with no reference left to close it.
                    if ( updateProgressDialog.isShowing() ) {
                        updateProgressDialog.dismiss();
                    }
                    // This dialog stays up through the whole start request. On success it is
                    // closed by onPageFinished, and on failure by the error paths.
                    updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

                    // The endpoint URL is built from four string resources: protocol, host, port
                    // and the path of the transaction-start service.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb),
                            getString(R.string.network_port), getString(R.string.network_uri_pagamenti_inizio_transazione)), jsonRequest,
                            new Response.Listener<JSONObject>()
                            {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // display response
                                    Log.v(getApplicationInfo().processName, response.toString());

                                    try {
                                        // An empty JSON object counts as a failure and goes to
                                        // mostraErroreAvvio through the else branch below.
                                        if (response.length()>0) {
                                            boolean status = response.getBoolean("status");
                                            // When status is false, the server's error message is
                                            // shown and the screen closes after OK. With no
                                            // "error" object, the screen closes without a dialog.
                                            if ( status==false ) {
                                                if ( updateProgressDialog.isShowing() ) {
                                                    updateProgressDialog.dismiss();
                                                }

                                                if ( response.has("error") ) {
                                                    String message = response.getJSONObject("error").getString("message");
                                                    if ( message!=null ) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento.this);
                                                        builder.setTitle(R.string.TESTO_ERRORE);
                                                        builder.setMessage(message);
                                                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Activity_AcquistaBigliettoPagamento.this.finish();
                                                            }
                                                        });

                                                        AlertDialog dialog = builder.create();
                                                        dialog.show();
                                                    }
                                                    else {
                                                        finish();
                                                    }
                                                }
                                                else {
                                                    finish();
                                                }
                                            }
                                            else {
                                                // The QR code is kept both here and in Globals. The
                                                // payment check reads the Globals copy as
                                                // paymentCode. If "qrCode", "statusCode" or
                                                // "urlWebView" is missing, getString/getInt throws,
                                                // and the outer catch shows the error dialog.
                                                qrCodeTicket = response.getString("qrCode");
                                                Globals.getInstance().qrCodeTicket = qrCodeTicket;
                                                statusCode = response.getInt("statusCode");
                                                String urlWebView = response.getString("urlWebView");

                                                // When the server returns exactly this link (case
                                                // ignored), the ticket list is started on top.
                                                // CLEAR_TOP|SINGLE_TOP reuses an existing instance
                                                // if there is one, and the code below still goes on
                                                // to set up and load the WebView.
                                                if ( urlWebView.equalsIgnoreCase("atbmobile://acquistobiglietto?res=0") ) {
                                                    Intent navigateTo = new Intent(Activity_AcquistaBigliettoPagamento.this, Activity_MieiBiglietti.class);
                                                    navigateTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(navigateTo);
                                                }

                                                // The return links are appended with "&", which
                                                // assumes urlWebView already has a query string.
                                                // Both links use the atbmobile scheme, so
                                                // shouldOverrideUrlLoading below catches them.
                                                urlWebView += "&url_back=atbmobile://acquistoticket?res=KO&url_ok=atbmobile://acquistoticket?res=OK";

                                                // The client objects are set before loadUrl below,
                                                // so the first page load and its redirects already
                                                // go through them.
                                                webView.getSettings().setJavaScriptEnabled(true);
                                                webView.setWebChromeClient(new WebChromeClient());
                                                webView.setWebViewClient(new WebViewClient(){
                                                    @Override
                                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                        Log.v(getApplicationInfo().processName, "shouldOverrideUrlLoading " + url);
                                                        boolean retVal = false;

                                                        if (url.regionMatches(true, 0, "atbmobile://", 0, "atbmobile://".length()) ||
                                                                url.regionMatches(true, 0, "unsafe:atbmobile://", 0, "unsafe:atbmobile://".length())) {
                                                            // Returning true for every matching link stops the
                                                            // WebView from trying to load a scheme it cannot
                                                            // open, even when no res value is recognised.
                                                            retVal = true;

                                                            // replace removes every "unsafe:" in the string, not
                                                            // only the leading one, before the string is parsed
                                                            // as a Uri.
                                                            Uri myURI = Uri.parse(url.replace("unsafe:", ""));
                                                            // When the link has no "res=", result stays empty,
                                                            // so neither branch below runs and the link is just
                                                            // swallowed.
                                                            String result = "";
                                                            if ( myURI!=null && myURI.toString().contains("res=")) {
                                                                result = myURI.getQueryParameter("res");
                                                            }

                                                            if (result.equalsIgnoreCase("ok")) {
                                                                // These locals hide the outer msTimestamp and
                                                                // jsonRequest; the check request gets a fresh
                                                                // timestamp.
                                                                final long msTimestamp = System.currentTimeMillis();
                                                                JSONObject jsonRequest = null;

                                                                try {
                                                                    JSONObject paymentStatus = new JSONObject();
                                                                    // The code comes from Globals, written when the
                                                                    // start reply arrived, so the check sends the same
                                                                    // QR code the server issued. paymentStatus is sent
                                                                    // as an empty string.
                                                                    paymentStatus.put("paymentCode", Globals.getInstance().qrCodeTicket);
                                                                    paymentStatus.put("paymentStatus", "");

                                                                    jsonRequest = new JSONObject();
                                                                    jsonRequest.put("timestamp", msTimestamp);
                                                                    jsonRequest.put("device", Utils.getDeviceObject());
                                                                    if ( Globals.getInstance().token!=null ) {
                                                                        jsonRequest.put("token", Globals.getInstance().token);
                                                                    }
                                                                    jsonRequest.put("paymentStatus", paymentStatus);

                                                                    if ( updateProgressDialog.isShowing() ) {
                                                                        updateProgressDialog.dismiss();
                                                                    }
                                                                    // The dialog uses the activity as context because
                                                                    // ProgressDialog.show needs a window token. It is
                                                                    // dismissed at the end of onResponse or in
                                                                    // onErrorResponse.
                                                                    updateProgressDialog = ProgressDialog.show(Activity_AcquistaBigliettoPagamento.this, getString(R.string.lbl_please_wait), "", true);

                                                                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol),
                                                                            getString(R.string.network_host_atb), getString(R.string.network_port),
                                                                            getString(R.string.network_uri_pagamenti_check)), jsonRequest,
                                                                            new Response.Listener<JSONObject>()
                                                                            {
                                                                                @Override
                                                                                public void onResponse(JSONObject response) {
                                                                                    // display response
                                                                                    Log.v(getApplicationInfo().processName, response.toString());

                                                                                    try {
                                                                                        if (response.length()>0) {
                                                                                            boolean status = response.getBoolean("status");
                                                                                            // A refused check only shows a short toast. The
                                                                                            // screen stays open on the payment page, and the
                                                                                            // dialog is closed further down.
                                                                                            if ( status==false ) {
                                                                                                Toast.makeText(Activity_AcquistaBigliettoPagamento.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                                                                            }
                                                                                            else {
                                                                                                // Only the first element of "biglietto" is used.
                                                                                                // With an empty array nothing happens and the user
                                                                                                // stays on this screen.
                                                                                                JSONArray array = Utils.getField( response, "biglietto", Utils.JSON_ARRAY_EMPTY );
                                                                                                if ( array.length()>0 ) {
                                                                                                    JSONObject jsonTicket = (JSONObject) array.get(0);
                                                                                                    // The object is built before navigation. If the
                                                                                                    // constructor throws, the catch below only logs it,
                                                                                                    // so the screen stays open and no ticket screen
                                                                                                    // opens.
                                                                                                    BigliettoAcquistato bigliettoAcquistato = new BigliettoAcquistato(jsonTicket);
                                                                                                    Intent navigateTo = new Intent(Activity_AcquistaBigliettoPagamento.this, Activity_MieiBiglietti.class);
                                                                                                    // NEW_TASK|CLEAR_TASK empties the whole task, so
                                                                                                    // after a purchase the ticket list is the only
                                                                                                    // screen and Back cannot return to the payment flow.
                                                                                                    navigateTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                                    startActivity(navigateTo);
                                                                                                    // Passing 0, 0 turns off the transition animation
                                                                                                    // for this switch.
                                                                                                    overridePendingTransition(0, 0);
                                                                                                    Activity_AcquistaBigliettoPagamento.this.finish();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        else {
                                                                                            // An empty reply to the check is handled like a
                                                                                            // network failure: a dialog that cannot be
                                                                                            // cancelled, whose button closes the screen.
                                                                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento.this);
                                                                                            dialogBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                                                                            dialogBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                                                                            dialogBuilder.setCancelable(false);
                                                                                            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                    finish();
                                                                                                }
                                                                                            });
                                                                                            dialogBuilder.show();
                                                                                        }
                                                                                    }
                                                                                    catch (Exception ex) {
                                                                                        ex.printStackTrace();
                                                                                    }

                                                                                    // This runs after every branch above, including the
                                                                                    // caught exception, so the dialog never stays up
                                                                                    // once a reply has arrived.
                                                                                    if ( updateProgressDialog.isShowing() ) {
                                                                                        updateProgressDialog.dismiss();
                                                                                    }
                                                                                }
                                                                            },
                                                                            new Response.ErrorListener()
                                                                            {
                                                                                @Override
                                                                                public void onErrorResponse(VolleyError error) {
                                                                                    if ( updateProgressDialog.isShowing() ) {
                                                                                        updateProgressDialog.dismiss();
                                                                                    }

                                                                                    if (error.getClass().equals(AuthFailureError.class)) {

                                                                                    } else if (error.getClass().equals(NetworkError.class)) {

                                                                                    } else if (error.getClass().equals(NoConnectionError.class)) {

                                                                                    } else if (error.getClass().equals(ParseError.class)) {

                                                                                    } else if (error.getClass().equals(ServerError.class)) {

                                                                                    } else if (error.getClass().equals(TimeoutError.class)) {

                                                                                    } else if (error.getClass().equals(VolleyError.class)) {

                                                                                    }

                                                                                    // Every error type ends at this same dialog,
                                                                                    // whichever branch of the chain above matched. The
                                                                                    // dialog cannot be cancelled and its button closes
                                                                                    // the screen.
                                                                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento.this);
                                                                                    dialogBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                                                                    dialogBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                                                                    dialogBuilder.setCancelable(false);
                                                                                    dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            finish();
                                                                                        }
                                                                                    });
                                                                                    dialogBuilder.show();
                                                                                }
                                                                            }
                                                                    );

                                                                    // set timeout request
                                                                    int socketTimeout = Globals.K_TIMEOUT;
                                                                    // Unlike the start request, the check allows one
                                                                    // retry, so it can be posted twice. With Volley's
                                                                    // default policy and a multiplier of 1.0, the retry
                                                                    // waits twice the first timeout.
                                                                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                                                                    jsonObjectRequest.setRetryPolicy(policy);

                                                                    // add to the request queue
                                                                    Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                                                                }
                                                                catch (JSONException ex) {
                                                                    ex.printStackTrace();
                                                                }
                                                            }
                                                            else if (result.equalsIgnoreCase("ko")) {
                                                                // A KO link is told apart by its original text. A
                                                                // plain atbmobile link shows the transaction error
                                                                // dialog, while one prefixed with "unsafe:" closes
                                                                // the screen at once.
                                                                if ( url.contains("unsafe:")==false ) {
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento.this);
                                                                    // The dialog is created first, and then its title,
                                                                    // message and button are set on the dialog itself
                                                                    // instead of on the builder.
                                                                    final AlertDialog alertDialog = builder.create();
                                                                    alertDialog.setTitle(getString(R.string.TESTO_ERRORE));
                                                                    alertDialog.setMessage(getString(R.string.TRANSACTION_ERROR_TITLE));
                                                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            Activity_AcquistaBigliettoPagamento.this.finish();
                                                                        }
                                                                    });

                                                                    alertDialog.show();
                                                                }
                                                                else {
                                                                    finish();
                                                                }
                                                            }
                                                        }

                                                        // Links outside the atbmobile scheme return false,
                                                        // so the WebView loads them itself, including the
                                                        // payment provider's own pages.
                                                        return retVal;
                                                    }

                                                    @Override
                                                    public void onPageFinished(WebView view, String url) {
                                                        // This callback runs for every finished page, not
                                                        // only the first, and it is what closes the dialog
                                                        // opened for the start request.
                                                        if ( updateProgressDialog.isShowing() ) {
                                                            updateProgressDialog.dismiss();
                                                        }
                                                    }

                                                    @Override
                                                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                                                        // pages with an invalid certificate are never loaded
                                                        handler.cancel();
                                                        // The notice only has a dismiss button with no
                                                        // listener, so the activity stays open showing
                                                        // whatever the WebView had before the refused page.
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBigliettoPagamento.this);
                                                        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                                                        builder.setNegativeButton(R.string.fermati, null);

                                                        final AlertDialog dialog = builder.create();
                                                        dialog.show();
                                                    }
                                                });

                                                // urlWebView now carries the appended return links,
                                                // so the payment page can send the user back through
                                                // an atbmobile link.
                                                webView.loadUrl(urlWebView);
                                            }
                                        }
                                        else {
                                            // An empty start reply gets the same dialog as a
                                            // network error.
                                            mostraErroreAvvio();
                                        }
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                        mostraErroreAvvio();
                                    }
                                }
                            },
                            new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if ( updateProgressDialog.isShowing() ) {
                                        updateProgressDialog.dismiss();
                                    }

                                    // getClass().equals matches the exact class only, so a
                                    // NoConnectionError is logged as "NoConnectionError" and not
                                    // as its parent NetworkError. A subclass not listed leaves the
                                    // text empty.
                                    String strError = "";

                                    if (error.getClass().equals(AuthFailureError.class)) {
                                        strError = "AuthFailureError";
                                    } else if (error.getClass().equals(NetworkError.class)) {
                                        strError = "NetworkError";
                                    } else if (error.getClass().equals(NoConnectionError.class)) {
                                        strError = "NoConnectionError";
                                    } else if (error.getClass().equals(ParseError.class)) {
                                        strError = "ParseError";
                                    } else if (error.getClass().equals(ServerError.class)) {
                                        strError = "ServerError";
                                    } else if (error.getClass().equals(TimeoutError.class)) {
                                        strError = "TimeoutError";
                                    } else if (error.getClass().equals(VolleyError.class)) {
                                        strError = "VolleyError";
                                    }

                                    // The error type is only written to the log; the user sees the
                                    // generic message from mostraErroreAvvio.
                                    Log.v(getApplicationInfo().processName, "ERRORE " + strError + ": " + error.toString());

                                    mostraErroreAvvio();
                                }
                            }
                    );

                    // set timeout request
                    int socketTimeout = Globals.K_TIMEOUT;
                    // No retry, so the transaction start is posted only once.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
                    jsonObjectRequest.setRetryPolicy(policy);

                    // add to the request queue
                    avvioInCorso = true;
                    Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                }
                catch (JSONException ex) {
                    // A failed put happens before the dialog at 182 and before the flag is set, so
                    // the screen stays open with no dialog, and the next onResume tries again.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared failure path for the start request: empty reply, exceptions while reading the reply,
     * and Volley errors. It closes any waiting dialog first, then shows a dialog that cannot be
     * cancelled, so the screen only leaves through its button, which calls finish.
     */
    private void mostraErroreAvvio() {
        if ( updateProgressDialog.isShowing() ) {
            updateProgressDialog.dismiss();
        }
        // The builder uses the activity itself, since a dialog cannot be shown from the
        // application context.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.TESTO_ERRORE));
        dialogBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialogBuilder.show();
    }
}
