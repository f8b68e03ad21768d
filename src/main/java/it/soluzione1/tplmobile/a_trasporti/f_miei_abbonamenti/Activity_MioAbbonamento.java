/*
 * Shows the details of one subscription passed in the launching Intent. For a subscription flagged
 * for renewal, it also lets the user check a voucher code and pick a billing profile before
 * opening Activity_MioAbbonamentoPagamento. onCreate colors the screen with the selected menu
 * entry's color, fills the labels from the Abbonamento and wires the QR, voucher and renewal
 * buttons, then calls caricaProfiliFatturazione to fetch billing profiles through the shared
 * Volley queue. The voucher and profile requests share one progress dialog field and store their
 * results in idVoucher and profiliArrayList, which the renewal button reads to build the payment
 * Intent. If the global menu list is missing or empty, the activity opens Activity_Main and
 * finishes instead.
 */
package it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import it.soluzione1.tplmobile._model.Profilo;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Abbonamento;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is bound in onCreate, and only when the global menu list is not empty; in the
 * redirect case they all stay null.
 */
public class Activity_MioAbbonamento extends AppCompatActivity {
    //Header
    Button btnBack;

    /**
     * Starts with no background and gets an image and a click listener only when the subscription
     * can produce a QR bitmap.
     */
    ImageButton ibQrCode;
    /**
     * Starts disabled with empty text, and is enabled only in the renewal branch of onCreate.
     */
    Button btnRinnova;

    TextView tvTitolo;
    TextView tvFreccia;

    /**
     * Bound to the view with id tvIndirizzo; it shows the card code.
     */
    TextView tvTessera;
    TextView tvNome;
    TextView tvZona;
    /**
     * Bound to the view with id tvData; it shows the amount formatted to two decimals.
     */
    TextView tvCosto;
    TextView tvScadenza;
    TextView tvDa_;
    TextView tvDa;
    TextView tvA_;
    TextView tvA;
    TextView tvRinnovatoIl;
    /**
     * Bound to the view with id tvRinnovaAbbonamento; this title and the voucher rows are hidden
     * together when the subscription needs no renewal.
     */
    TextView tvTitoloVoucher;
    ImageView imgLineVoucher;
    Button btnVoucher;
    TextView tvVoucherCodice;
    TextView tvVoucherImporto;
    TextView tvVoucherDataEmissione;
    TextView tvVoucherDataScadenza;
    TextView tvVoucherImportoDaPagare;

    //Service
    ProgressDialog updateProgressDialog;

    //Data
    Abbonamento abbonamento;
    /**
     * Set by the voucher response: the voucher's "id" on success, "" when the server returns no
     * voucher. It stays null if no voucher was checked, and that null is what goes into the
     * payment Intent.
     */
    String idVoucher;
    /**
     * Replaced with a new empty list at the start of each profile load and filled asynchronously
     * by the response. The renewal button treats an empty list as "no billing profile", whether
     * the load is still running, failed or found none.
     */
    ArrayList<Profilo> profiliArrayList;

    /**
     * Builds the screen in a fixed order: theme, bind views, clear them, fill them from the Intent
     * extra, wire the renewal controls, and finally start the profile download. The redirect
     * branch returns early, so none of the later steps run there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen depends on the selected menu entry for its colors. Without a loaded menu list
        // it cannot be built, so the else branch sends the user to Activity_Main.
        if (Globals.getInstance().voceMenuArrayList != null && Globals.getInstance().voceMenuArrayList.size() != 0) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_mio_abbonamento);
            // selectedVoceMenuIndex must be a valid index into the list; its bgColor string is
            // parsed by Color.parseColor, which throws IllegalArgumentException on an unrecognised
            // color string.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            // The null check lets the layout omit rFisso without crashing; the other views are
            // used without such checks.
            if (rFisso != null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // Window.setStatusBarColor exists only from API 21, so older devices keep the default
            // status bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            //Header
            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            // The arrow label uses the app's custom AtbMobile typeface taken from Globals.
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);

            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(getString(R.string.ABBONAMENTO_DETTAGLIO));
            btnBack = (Button) findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // From here to the voucher views, the field names do not always match the layout ids;
            // the mapping here decides which label shows which value.
            tvTessera = (TextView)findViewById(R.id.tvIndirizzo);
            tvNome = (TextView)findViewById(R.id.tvNome);
            tvZona = (TextView)findViewById(R.id.tvZona);
            tvCosto = (TextView)findViewById(R.id.tvData);
            tvScadenza = (TextView)findViewById(R.id.tvScadenza);
            tvDa_ = (TextView)findViewById(R.id.tvDa_);
            tvDa = (TextView)findViewById(R.id.tvDa);
            tvA_ = (TextView)findViewById(R.id.tvA_);
            tvA = (TextView)findViewById(R.id.tvA);
            tvRinnovatoIl = (TextView)findViewById(R.id.tvRinnovatoIl);
            ibQrCode = (ImageButton)findViewById(R.id.ibQrCode);
            btnRinnova = (Button)findViewById(R.id.btnRinnova);

            tvTitoloVoucher = (TextView)findViewById(R.id.tvRinnovaAbbonamento);
            imgLineVoucher = (ImageView)findViewById(R.id.imageView9);
            btnVoucher = (Button)findViewById(R.id.btnVoucher);
            tvVoucherCodice = (TextView)findViewById(R.id.tvVoucherCodice);
            tvVoucherImporto= (TextView)findViewById(R.id.tvVoucherImporto);
            tvVoucherDataEmissione = (TextView)findViewById(R.id.tvVoucherDataEmissione);
            tvVoucherDataScadenza = (TextView)findViewById(R.id.tvVoucherDataScadenza);
            tvVoucherImportoDaPagare = (TextView)findViewById(R.id.tvVoucherImportoDaPagare);

            tvTessera.setTypeface(Globals.getInstance().RobotoLight);
            tvNome.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvNome.setTypeface(Globals.getInstance().RobotoLight);
            tvZona.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvZona.setTypeface(Globals.getInstance().RobotoLight);
            tvCosto.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvCosto.setTypeface(Globals.getInstance().RobotoMedium);
            tvScadenza.setTypeface(Globals.getInstance().RobotoLight);
            tvDa_.setTypeface(Globals.getInstance().RobotoMedium);
            tvDa.setTypeface(Globals.getInstance().RobotoMedium);
            tvA_.setTypeface(Globals.getInstance().RobotoMedium);
            tvA.setTypeface(Globals.getInstance().RobotoMedium);
            tvRinnovatoIl.setTypeface(Globals.getInstance().RobotoLight);
            tvTitoloVoucher.setTypeface(Globals.getInstance().RobotoLight);
            // toUpperCase() without arguments uses the default locale of the device.
            tvTitoloVoucher.setText(getString(R.string.TICKET_SUBSCRIPTION_PAYMENT).toUpperCase());
            btnVoucher.setTypeface(Globals.getInstance().RobotoLight);
            tvVoucherCodice.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherImporto.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherDataEmissione.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherDataScadenza.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherImportoDaPagare.setTypeface(Globals.getInstance().RobotoMedium);
            btnRinnova.setTypeface(Globals.getInstance().RobotoLight);

            btnRinnova.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // Every value label is cleared before the extra is read, so a missing or null
            // subscription leaves a blank detail screen instead of layout placeholder text.
            tvTessera.setText("");
            tvNome.setText("");
            tvZona.setText("");
            tvCosto.setText("");
            tvScadenza.setText("");
            tvDa_.setText(getString(R.string.ABBONAMENTO_DA));
            tvDa.setText("");
            tvA_.setText(getString(R.string.ABBONAMENTO_A));
            tvA.setText("");
            tvRinnovatoIl.setText("");
            ibQrCode.setBackground(null);
            btnRinnova.setText("");
            // Disabled by default, so only a subscription with daRinnovare set gets a working
            // payment button.
            btnRinnova.setEnabled(false);

            Intent i = getIntent();
            // The subscription arrives as a Parcelable under the key "Abbonamento" and is passed
            // on unchanged to the payment screen.
            if(i.hasExtra("Abbonamento")) abbonamento = i.getParcelableExtra("Abbonamento");
            // With no subscription, everything below is skipped, but the profile download at the
            // end of onCreate still runs.
            if(abbonamento != null) {

                //Codice tessera
                tvTessera.setText(getString(R.string.ABBONAMENTO_TESSERA)+" "+abbonamento.codiceTessera);

                //Nome abbonamento
                tvNome.setText(abbonamento.tipoAbbonamento);

                //Zone abbonamento
                tvZona.setText(abbonamento.getZone());

                //Costo abbonamento
                tvCosto.setText(String.format("\u20ac %.2f", abbonamento.getImporto()));

                //Data di scadenza del titolo di viaggio
                Date dataScadenza = new Date(abbonamento.getDataScadenza());
                // getDataScadenza() is used as epoch milliseconds, since that is what the
                // Date(long) constructor expects; the shared Utils.dateFormat decides how it is
                // printed.
                tvScadenza.setText(getString(R.string.ABBONAMENTO_SCADENZA)+" "+Utils.dateFormat.format(dataScadenza));

                //Tratta di viaggio - Da
                tvDa.setText(abbonamento.daStazione);

                //Tratta di viaggio - A
                tvA.setText(abbonamento.aStazione);

                //Data rinnovo
                if(abbonamento.dataRinnovo > 0) {
                    // Only a positive renewal timestamp is shown, so a 0 value leaves the label
                    // empty.
                    Date dataRinnovo = new Date(abbonamento.getDataRinnovo());
                    tvRinnovatoIl.setText(getString(R.string.ABBONAMENTO_RINNOVATO_IL) + " " + Utils.dateFormat.format(dataRinnovo));
                    // Green text marks the renewal date.
                    tvRinnovatoIl.setTextColor(Color.parseColor("#7ED321"));
                }

                //Qr-Code
                Bitmap bmp = abbonamento.getQrCodeImage(200);
                // Asks for a 200-pixel QR bitmap. When it is null the button keeps its null
                // background, has no image and no click handler.
                if(bmp != null) {
                    ibQrCode.setImageBitmap(bmp);
                    // A tap shows a dialog with the renewal date only when dataRinnovo is not 0;
                    // otherwise the tap does nothing visible.
                    ibQrCode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Alert dialog
                            if(abbonamento.dataRinnovo != 0) {
                                Date dataRinnovo = new Date(abbonamento.getDataRinnovo());
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_MioAbbonamento.this);
                                alertBuilder.setTitle("QR-CODE");
                                alertBuilder.setMessage(getString(R.string.TICKET_DETAILS_DATA_FROM)+" "+Utils.dateFormat.format(dataRinnovo));
                                alertBuilder.setPositiveButton("Ok", null);
                                alertBuilder.show();
                            }
                        }
                    });
                }

                // Renewal branch. The voucher button is shown, but its detail rows stay hidden
                // until a voucher request returns data.
                if(abbonamento.daRinnovare) {
                    btnVoucher.setVisibility(View.VISIBLE);
                    tvVoucherCodice.setVisibility(View.GONE);
                    tvVoucherImporto.setVisibility(View.GONE);
                    tvVoucherDataEmissione.setVisibility(View.GONE);
                    tvVoucherDataScadenza.setVisibility(View.GONE);
                    tvVoucherImportoDaPagare.setVisibility(View.GONE);
                    // Each tap builds a new dialog holding a blank label and a text field; the
                    // typed code is sent only when OK is pressed.
                    btnVoucher.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MioAbbonamento.this);
                            builder.setTitle(getString(R.string.TICKET_VOUCHER));
                            LinearLayout container = new LinearLayout(Activity_MioAbbonamento.this);
                            container.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            // LayoutParams margins are in pixels, so the 50 left and right inset
                            // is not scaled to screen density.
                            lp.setMargins(50,0,50,0);
                            TextView inputmsg = new TextView(Activity_MioAbbonamento.this);
                            final EditText input = new EditText(Activity_MioAbbonamento.this);
                            inputmsg.setLayoutParams(lp);
                            inputmsg.setText("");

                            input.setLayoutParams(lp);
                            // Plain single-line text input, with no restriction on the voucher
                            // code characters.
                            input.setInputType(InputType.TYPE_CLASS_TEXT);

                            container.addView(inputmsg);
                            container.addView(input);

                            builder.setView(container);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The request timestamp is taken when OK is pressed, not when
                                    // the dialog opened.
                                    long currentTimestamp = System.currentTimeMillis();

                                    try {
                                        JSONObject paymentData;
                                        JSONObject jsonRequest;

                                        paymentData = new JSONObject();
                                        paymentData.put(getString(R.string.field_typeOfPayment), "Abbonamento");
                                        paymentData.put(getString(R.string.field_amount), abbonamento.getImporto());
                                        paymentData.put("numberCard", abbonamento.getCodiceTessera());

                                        jsonRequest = new JSONObject();
                                        jsonRequest.put("timestamp", currentTimestamp);
                                        jsonRequest.put("device", Utils.getDeviceObject());
                                        // The token is added only when the global session has one,
                                        // so the request can be sent without it.
                                        if(Globals.getInstance().token != null) jsonRequest.put("token", Globals.getInstance().token);
                                        jsonRequest.put("codiceTessera", abbonamento.getCodiceTessera());
                                        // The raw text of the field is sent as is, with no
                                        // trimming, so an empty field sends an empty code.
                                        jsonRequest.put("codiceVoucher", input.getText().toString());

                                        //Il token di sessione non viene scritto nel log
                                        JSONObject loggedRequest = new JSONObject(jsonRequest.toString());
                                        // The copy comes from serializing and parsing jsonRequest
                                        // again, so removing the token here leaves it in the
                                        // object actually sent.
                                        loggedRequest.remove("token");
                                        Log.v(getApplicationInfo().processName, "" + loggedRequest);


                                        // The dialog from the profile load is dismissed if it is
                                        // still showing, then replaced, so only one progress
                                        // dialog is on screen.
                                        if(updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                                        // The new progress dialog is assigned to the shared field
                                        // so both listeners below can dismiss it.
                                        updateProgressDialog = ProgressDialog.show(Activity_MioAbbonamento.this, getString(R.string.lbl_please_wait), "", true);
                                        // POSTs to the voucher URI built from the protocol, host,
                                        // port and path string resources. Volley calls the
                                        // listeners below on the main thread, so they can update
                                        // views directly.
                                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_voucher)), jsonRequest, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject result) {
                                                Log.v(getApplicationInfo().processName, result.toString());

                                                try {
                                                    // An empty JSON reply changes nothing on screen;
                                                    // only the progress dialog is closed further down.
                                                    if(result.length() > 0) {
                                                        // A missing "voucher" key yields the empty default
                                                        // object, which sends control to the no-voucher
                                                        // branch.
                                                        JSONObject voucher = Utils.getField(result, "voucher", Utils.JSON_OBJECT_EMPTY);

                                                        // A voucher object with any fields is treated as
                                                        // valid: its rows are shown and the button changes
                                                        // to its "modify" label for another try.
                                                        if (voucher.length() > 0) {
                                                            tvVoucherCodice.setVisibility(View.VISIBLE);
                                                            tvVoucherImporto.setVisibility(View.VISIBLE);
                                                            tvVoucherDataEmissione.setVisibility(View.VISIBLE);
                                                            tvVoucherDataScadenza.setVisibility(View.VISIBLE);
                                                            tvVoucherImportoDaPagare.setVisibility(View.VISIBLE);

                                                            // After this the voucher button keeps its "modify"
                                                            // label even if a later request fails, because only
                                                            // this branch sets the text.
                                                            btnVoucher.setText(getString(R.string.TICKET_VOUCHER_MODIFICA));
                                                            tvVoucherCodice.setText(getString(R.string.TICKET_VOUCHER_CODICE)+" "+Utils.getField(voucher, "codiceVoucher", ""));
                                                            tvVoucherImporto.setText(getString(R.string.TICKET_VOUCHER_IMPORTO)+" "+Utils.getField(voucher, "importo", "")+" \u20ac");
                                                            tvVoucherDataEmissione.setText(getString(R.string.TICKET_VOUCHER_DATA_EMISSIONE)+" "+Utils.fromDBStringDateToUserStringDate(Utils.getField(voucher, "dataEmissione", "")));
                                                            tvVoucherDataScadenza.setText(getString(R.string.TICKET_VOUCHER_DATA_SCADENZA)+" "+Utils.fromDBStringDateToUserStringDate(Utils.getField(voucher, "dataValidita", "")));

                                                            // The amount to pay is the subscription price minus
                                                            // the voucher "importo", e.g. 40.00 - 15.50 = 24.50.
                                                            // If "importo" is missing, parsing "" throws
                                                            // NumberFormatException, the catch below skips the
                                                            // rest of this block and idVoucher is left
                                                            // unchanged.
                                                            Double importoDaPagare = abbonamento.getImporto() - Double.parseDouble(Utils.getField(voucher, "importo", ""));
                                                            // A voucher worth more than the price does not give
                                                            // a negative total: 20.00 - 30.00 = -10.00 is shown
                                                            // as 0.00.
                                                            if(importoDaPagare < 0) importoDaPagare = 0.0;
                                                            // %.2f uses the default locale, so the decimal
                                                            // separator follows the device settings.
                                                            tvVoucherImportoDaPagare.setText(getString(R.string.TICKET_VOUCHER_IMPORTO_PAGARE)+" "+String.format("%.2f", importoDaPagare));

                                                            // Remembered for the renewal button, which passes it
                                                            // to the payment screen as "idVoucher".
                                                            idVoucher = Utils.getField(voucher, "id", "");
                                                        }
                                                        else {
                                                            tvVoucherCodice.setVisibility(View.GONE);
                                                            tvVoucherImporto.setVisibility(View.GONE);
                                                            tvVoucherDataEmissione.setVisibility(View.GONE);
                                                            tvVoucherDataScadenza.setVisibility(View.GONE);
                                                            tvVoucherImportoDaPagare.setVisibility(View.GONE);
                                                            // Clearing the id ensures a rejected code does not
                                                            // leave an earlier accepted voucher attached to the
                                                            // payment.
                                                            idVoucher = "";
                                                            JSONObject error = Utils.getField(result, "error", Utils.JSON_OBJECT_EMPTY);
                                                            // Only a non-empty "error" object raises a dialog; a
                                                            // reply with neither voucher nor error just hides
                                                            // the rows silently.
                                                            if (error.length() > 0) {
                                                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_MioAbbonamento.this);
                                                                alertBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                                                alertBuilder.setMessage(Utils.getField(error, "message", ""));
                                                                alertBuilder.setCancelable(false);
                                                                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        // Acknowledging a voucher error closes the whole
                                                                        // detail screen, not only the dialog.
                                                                        finish();
                                                                    }
                                                                });
                                                                alertBuilder.show();
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Any exception from reading the reply is printed
                                                    // and swallowed, so control still reaches the
                                                    // dismiss below.
                                                    e.printStackTrace();
                                                }

                                                // Runs on every successful response path, whatever
                                                // the reply held, so the progress dialog does not
                                                // stay on screen.
                                                if(updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // On a network failure the progress dialog is closed
                                                // first, then the error is shown.
                                                if(updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                                                String msg = "";
                                                // getClass().equals matches the exact class only, so
                                                // a NoConnectionError yields "NoConnectionError"
                                                // rather than "NetworkError" even though it extends
                                                // it. Any other subclass leaves msg empty; the name
                                                // goes only into the log.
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
                                                // The user never sees the error kind; it is only
                                                // logged here together with error.toString().
                                                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                                // A fixed download-error message is shown whatever
                                                // the failure kind was.
                                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_MioAbbonamento.this);
                                                alertBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                                alertBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                                alertBuilder.setCancelable(false);
                                                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Dismissing the network error dialog finishes the
                                                        // activity, like the server error case above.
                                                        finish();
                                                    }
                                                });
                                                alertBuilder.show();
                                            }
                                        });

                                        // Globals.K_TIMEOUT is the initial socket timeout in
                                        // milliseconds, used with Volley's default retry count and
                                        // backoff multiplier.
                                        int socketTimeout = Globals.K_TIMEOUT;
                                        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                        jsonObjectRequest.setRetryPolicy(retryPolicy);
                                        // The request joins the app-wide queue kept in Globals,
                                        // which runs it and delivers the callbacks.
                                        Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                                    }
                                    catch (JSONException e1) {
                                        // A JSONException while building the body aborts before
                                        // anything is queued; the code still shows the progress
                                        // dialog only after the body is built, so none is left
                                        // open in that case.
                                        e1.printStackTrace();
                                    }
                                }
                            });
                            builder.show();
                        }
                    });

                    //Pagamento abbonamento: scelta del profilo di fatturazione
                    btnRinnova.setEnabled(true);
                    // In this branch the payment button becomes active and labeled, with the same
                    // text used for the voucher section title.
                    btnRinnova.setText(getString(R.string.TICKET_SUBSCRIPTION_PAYMENT));
                    btnRinnova.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The profile list is filled asynchronously by
                            // caricaProfiliFatturazione. An empty list, whether still loading,
                            // failed or returned empty, leads to the error dialog and closes the
                            // screen.
                            if (profiliArrayList.size() != 0) {
                                // Theme id 0 makes the builder use the context's default dialog
                                // theme. Because the dialog is not cancelable, the user must pick
                                // a profile.
                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MioAbbonamento.this, 0).setCancelable(false);

                                // Each label sits at the same index as its profile, which is how
                                // the chosen row is mapped back below.
                                final CharSequence[] nomiProfili = new String[profiliArrayList.size()];

                                for (int i = 0; i < profiliArrayList.size(); i++) {
                                    // A non-empty business name wins; otherwise the label is name
                                    // and surname joined by a space, e.g. "Mario" and "Rossi" give
                                    // "Mario Rossi".
                                    if (profiliArrayList.get(i).getBusinessName() != null && !profiliArrayList.get(i).getBusinessName().equalsIgnoreCase("")) {
                                        nomiProfili[i] = profiliArrayList.get(i).getBusinessName();
                                    } else {
                                        nomiProfili[i] = profiliArrayList.get(i).getName() + " " + profiliArrayList.get(i).getSurname();
                                    }
                                }

                                builder.setTitle(getString(R.string.ACCOUNT_SELEZIONA_TIPO_TITOLO));
                                // The dialog closes when a row is picked, and the listener then
                                // opens the payment screen.
                                builder.setItems(nomiProfili, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Activity_MioAbbonamento.this, Activity_MioAbbonamentoPagamento.class);
                                        intent.putExtra("abbonamento", abbonamento);
                                        // which is the row index, so profiliArrayList.get(which)
                                        // is the profile behind the picked label.
                                        intent.putExtra("idProfiloFatturazione", profiliArrayList.get(which).getIdProfile());
                                        // May be null (no voucher checked), "" (voucher rejected)
                                        // or the server id of an accepted voucher.
                                        intent.putExtra("idVoucher", idVoucher);
                                        startActivity(intent);
                                        // Passing 0 for both animations makes the payment screen
                                        // appear with no transition.
                                        overridePendingTransition(0, 0);
                                    }
                                });
                                builder.create().show();
                            } else {
                                //Messaggio di errore
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_MioAbbonamento.this);
                                alertBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                alertBuilder.setMessage(getString(R.string.ACCOUNT_ERRORE_PROFILO_FATTURAZIONE));
                                alertBuilder.setCancelable(false);
                                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // With no billing profile the user cannot continue, so
                                        // acknowledging the error closes the screen.
                                        finish();
                                    }
                                });
                                alertBuilder.show();
                            }
                        }
                    });
                }
                else {
                    // For subscriptions that need no renewal, the whole voucher section, including
                    // its title and divider, is removed from the layout.
                    tvTitoloVoucher.setVisibility(View.GONE);
                    imgLineVoucher.setVisibility(View.GONE);
                    btnVoucher.setVisibility(View.GONE);
                    tvVoucherCodice.setVisibility(View.GONE);
                    tvVoucherImporto.setVisibility(View.GONE);
                    tvVoucherDataEmissione.setVisibility(View.GONE);
                    tvVoucherDataScadenza.setVisibility(View.GONE);
                    tvVoucherImportoDaPagare.setVisibility(View.GONE);
                }
            }
        }
        else {
            // Fallback for a missing menu list: go to the main screen and stop here, so the
            // profile download below never starts.
            Intent intent = new Intent(Activity_MioAbbonamento.this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // This call also assigns updateProgressDialog. The voucher handlers call isShowing() on it
        // with no null check, so it has to run before any button can be tapped. The redirect
        // branch returns before reaching it.
        caricaProfiliFatturazione();
    }

    /**
     * Starts the billing profile download and sets updateProgressDialog. Results go into
     * profiliArrayList through the response listener; on failure the list stays empty, which the
     * renewal button reports as having no profile.
     */
    public void caricaProfiliFatturazione()
    {
        // A fresh list is made before the request, so profiles from an earlier call are never
        // mixed with the new ones.
        profiliArrayList = new ArrayList<>();

        // Assigned before any request is sent, so both listeners and the voucher flow find a
        // dialog in the field.
        updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

        long currentTimestamp = System.currentTimeMillis();

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", currentTimestamp);
            jsonRequest.put("device", Utils.getDeviceObject());
            if(Globals.getInstance().token != null) jsonRequest.put("token", Globals.getInstance().token);
            // The current user id from Globals selects whose billing profiles the server returns.
            jsonRequest.put("idUserSourceApplication", Globals.getInstance().idUser);

            // POSTs to the profile list URI. The anonymous subclass below adds an apiKey header on
            // top of Volley's default request.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_get_profili_fatturazione)), jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Response", response.toString());
                    // Closed before parsing, so the dialog goes away even when the reply has no
                    // usable profiles.
                    if(updateProgressDialog != null) updateProgressDialog.dismiss();

                    try {
                        // A reply without "invoiceProfileList" throws here and leaves the list
                        // empty.
                        JSONArray dataArray = response.getJSONArray("invoiceProfileList");
                        for(int i = 0; i < dataArray.length(); i++) {
                            try {
                                // Each entry is parsed on its own; one that fails to build a
                                // Profilo is skipped and the rest are still added.
                                Profilo profilo = new Profilo(dataArray.getJSONObject(i));
                                profiliArrayList.add(profilo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the voucher flow, this error dialog has a plain OK button and does
                    // not finish the activity. The user stays on the screen with an empty profile
                    // list.
                    if(updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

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
                    Log.v(getApplicationInfo().processName, "ERRORE "+msg+": "+error.toString());

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_MioAbbonamento.this);
                    alertBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                    alertBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    alertBuilder.setCancelable(false);
                    // A null listener just dismisses the dialog.
                    alertBuilder.setPositiveButton("Ok", null);
                    alertBuilder.show();
                }
            }) {

                // Overriding getHeaders() to submit custom headers with the request
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Settings.Secure.getString(Activity_MioAbbonamento.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Map<String, String> params = new HashMap<>();
                    // Each request sends an apiKey header whose value comes from the
                    // APIKEY_FATTURATTIVA string resource.
                    params.put("apiKey", getString(R.string.APIKEY_FATTURATTIVA));
                    return params;
                }
            };

            // Same timeout and retry settings as the voucher request, from Globals.K_TIMEOUT and
            // Volley's defaults.
            int socketTimeout = Globals.K_TIMEOUT;
            RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            // Queued on the shared Globals queue; onCreate returns right away while the download
            // runs.
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only defers to the superclass; the profile list is not reloaded when the activity resumes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
