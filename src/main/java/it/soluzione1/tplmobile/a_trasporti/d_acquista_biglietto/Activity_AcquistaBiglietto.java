/*
 * Shows the purchase screen for one fare passed in through the intent. The user picks a quantity
 * from 1 to 5, can apply a voucher code that a server checks, and then sends the fare, quantity
 * and voucher id on to the payment screen. onCreate binds the views and styles them with the
 * colour of the selected menu entry, and calcolaTotale recomputes the totals each time the
 * quantity changes. The voucher popup takes a typed or previously saved code, and applicaVoucher
 * posts it through the shared Volley queue. The response fills the voucher lines and the fields
 * idVoucher and importoVoucher, which link the voucher result to the displayed total and the
 * purchase button.
 */
package it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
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
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_AcquistaBiglietto extends AppCompatActivity {

    TextView tvDurata;
    TextView tvFreccia;
    TextView tvPrezzo;
    Button btnSu;
    Button btnGiu;
    TextView tvQuantita_;
    Button btnVoucher;
    TextView tvQuantita;
    TextView tvTariffa;
    TextView tvTitolo;
    TextView tvTotale;
    TextView tvTotale_;
    TextView tvValidita;
    /**
     * The voucher views start null and are bound only in the else branch of onCreate. They stay
     * hidden until the server accepts a voucher.
     */
    TextView tvVoucherCodice = null;
    TextView tvVoucherImportoDaPagare = null;
    TextView tvVoucherImportoDisponibile = null;
    TextView tvVoucherImportoTotale = null;
    Button btnBack;
    Tariffa tariffa;
    Button btnAcquista;
    /**
     * An empty string means no voucher is applied. It is set to the server's voucher id on success
     * and cleared when a reply has no voucher. It is always forwarded to the payment screen, even
     * when empty.
     */
    String idVoucher = "";
    /**
     * Number of tickets. The up and down buttons keep it between 1 and 5, and it starts at 1.
     */
    int quantita = 1;
    /**
     * Available voucher amount from the last accepted reply. Null means no voucher, so
     * calcolaTotale leaves the amount-to-pay line alone.
     */
    Double importoVoucher = null;

    /**
     * Kept in a field so applicaVoucher can close an earlier progress dialog before opening a new
     * one, and so both response callbacks can close it.
     */
    ProgressDialog updateProgressDialog;
    EditText etVoucher;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without the shared menu list there is no title or colour to show. In that case the
        // screen opens the main activity and finishes, and none of the views below are bound.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent myIntent = new Intent(this, Activity_Main.class);
            startActivity(myIntent);
            finish();
        } else {
            // Records this screen as menu entry 1, sub-entry 3 in the shared state. The entry at
            // index 1 is then read below for the title and the colour.
            Globals.getInstance().selectedVoceMenuIndex = 1;
            Globals.getInstance().selectedVoceSottoMenuIndex = 3;


            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_acquista_biglietto);


            Intent intent_ = getIntent();
            // The fare arrives as a Parcelable under the key "ticket". Its zone, cost and duration
            // fill the text views further down.
            if (intent_.hasExtra("ticket")) {
                tariffa = intent_.getParcelableExtra("ticket");
            }

            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);


            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                // The same bgColor is parsed again for every view styled below.
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }


            // Setting the status bar colour needs API 21 or later, and it only takes effect once
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);

            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());
            // tvTariffa is bound to the view whose id is tvIndirizzo. It shows the fare label and
            // zone tariff.
            tvTariffa = (TextView) findViewById(R.id.tvIndirizzo);
            tvPrezzo = (TextView) findViewById(R.id.tvPrezzo);
            tvDurata = (TextView) findViewById(R.id.tvDurata);
            tvValidita = (TextView) findViewById(R.id.tvValidita);
            tvQuantita_ = (TextView) findViewById(R.id.tvQuantita_);
            tvQuantita = (TextView) findViewById(R.id.tvQuantita);
            tvTotale_ = (TextView) findViewById(R.id.tvTotale_);
            tvTotale = (TextView) findViewById(R.id.tvTotale);
            btnVoucher = (Button) findViewById(R.id.btnVoucher);
            tvVoucherCodice = (TextView) findViewById(R.id.tvVoucherCodice);
            tvVoucherImportoTotale = (TextView) findViewById(R.id.tvVoucherImportoTotale);
            tvVoucherImportoDisponibile = (TextView) findViewById(R.id.tvVoucherImportoDisponibile);
            tvVoucherImportoDaPagare = (TextView) findViewById(R.id.tvVoucherImportoDaPagare);
            btnAcquista = (Button) findViewById(R.id.btnAcquista);

            btnSu = (Button) findViewById(R.id.btnSu);
            btnGiu = (Button) findViewById(R.id.btnGiu);

            btnGiu.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // The decrement stops at 1. calcolaTotale still runs when nothing changed,
                    // which just redraws the same values.
                    if (quantita > 1) {
                        quantita--;
                    }
                    calcolaTotale();
                }
            });

            btnSu.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Quantity is capped at 5. Pressing up at 5 shows a maximum-reached alert and
                    // leaves quantity and totals unchanged.
                    if (quantita < 5) {
                        quantita++;
                        calcolaTotale();
                    } else {
                        AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaBiglietto.this);
                        a.setMessage(getString(R.string.TICKET_MAX_NUMBER_TEXT));
                        a.setPositiveButton("OK", null);
                        a.setTitle(getString(R.string.TICKET_MAX_NUMBER_TITLE));
                        a.show();
                    }
                }
            });


            tvTariffa.setTypeface(Globals.getInstance().RobotoLight);
            tvTariffa.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvPrezzo.setTypeface(Globals.getInstance().RobotoMedium);
            tvPrezzo.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvDurata.setTypeface(Globals.getInstance().RobotoLight);

            tvValidita.setTypeface(Globals.getInstance().RobotoLight);

            tvQuantita_.setTypeface(Globals.getInstance().RobotoLight);
            tvQuantita_.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvQuantita.setTypeface(Globals.getInstance().RobotoMedium);
            tvQuantita.setTextColor(Color.parseColor(voceMenu.bgColor));

            btnSu.setTextColor(Color.parseColor(voceMenu.bgColor));
            btnSu.setTypeface(Globals.getInstance().AtbMobile);

            btnGiu.setTextColor(Color.parseColor(voceMenu.bgColor));
            btnGiu.setTypeface(Globals.getInstance().AtbMobile);


            tvTotale_.setTypeface(Globals.getInstance().RobotoLight);
            tvTotale_.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvTotale.setTypeface(Globals.getInstance().RobotoMedium);
            tvTotale.setTextColor(Color.parseColor(voceMenu.bgColor));

            btnAcquista.setTypeface(Globals.getInstance().RobotoLight);
            btnAcquista.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnAcquista.setTextColor(Color.WHITE);

            btnVoucher.setTypeface(Globals.getInstance().RobotoLight);

            tvVoucherCodice.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherImportoTotale.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherImportoDisponibile.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherImportoDaPagare.setTypeface(Globals.getInstance().RobotoMedium);
            tvVoucherImportoDaPagare.setTextColor(Color.parseColor(voceMenu.bgColor));


            // From here on, tariffa is read directly, so the screen needs the "ticket" extra to
            // have been supplied.
            tvTariffa.setText(getString(R.string.TICKET_DETAILS_PRICE) + " " + tariffa.getZone().getTariffa());
            // Formats the cost with two decimals in the default locale. For example, 1.5 shows as
            // "€ 1.50", or "€ 1,50" where the locale uses a comma.
            tvPrezzo.setText(String.format("\u20ac %.2f", tariffa.getCosto()));
            tvDurata.setText(getString(R.string.TICKET_DETAIL_DURATION) + " " + tariffa.getDurata() + " min.");
            tvValidita.setText(getString(R.string.TICKET_VALIDITA) + " " + tariffa.getZone().getDescrizione());
            tvQuantita_.setText(getString(R.string.TICKET_QUANTITA));
            tvTotale_.setText(getString(R.string.TICKET_TOTALE));

            // On the first call quantity is 1, so the total equals the fare cost. importoVoucher
            // is still null, so the voucher line is not touched.
            calcolaTotale();

            btnAcquista.setText(getString(R.string.MENU_ACQUISTA_BIGLIETTO));

            // At first only the voucher button is visible. The voucher lines appear only after a
            // reply carrying a voucher object.
            btnVoucher.setVisibility(View.VISIBLE);
            tvVoucherCodice.setVisibility(View.GONE);
            tvVoucherImportoTotale.setVisibility(View.GONE);
            tvVoucherImportoDisponibile.setVisibility(View.GONE);
            tvVoucherImportoDaPagare.setVisibility(View.GONE);

            btnVoucher.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showPopupVoucher();
                }
            });

            btnAcquista.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Tapping purchase first shows a confirmation with the start-time message. The
                    // payment screen opens only from the positive button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBiglietto.this);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(getString(R.string.TICKET_MAX_NUMBER_TITLE));
                    alertDialog.setMessage(getString(R.string.TICKET_STARTTIME_MESSAGE));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent myIntent = new Intent(Activity_AcquistaBiglietto.this, Activity_AcquistaBigliettoPagamento.class);
                                    // The payment screen receives the fare, the quantity and the
                                    // voucher id under these keys. The available voucher amount is
                                    // not passed, only the id.
                                    myIntent.putExtra("ticket", tariffa);
                                    myIntent.putExtra("quantita", quantita );
                                    myIntent.putExtra("idVoucher", idVoucher);
                                    Activity_AcquistaBiglietto.this.startActivity(myIntent);
                                }
                            });



                    // The cancel button does nothing beyond the dialog's own dismissal, so the
                    // user stays on this screen with the same quantity and voucher.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.TPL_CANCEL),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });


                    alertDialog.show();


                }
            });





            btnBack = (Button) findViewById(R.id.btnBack);
            // When the back button is found, it just finishes this activity and returns to
            // whatever is below it on the back stack.
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        Activity_AcquistaBiglietto.this.finish();
                    }
                });
            }
        }
    }


        /**
         * Builds a dialog from dialog_voucher where the user types a code, restores the last saved
         * one, confirms, cancels or opens an info page. etVoucher is stored in a field because
         * getCacheVoucher writes into it while the dialog is open.
         */
        private void showPopupVoucher() {
            View view = LayoutInflater.from(Activity_AcquistaBiglietto.this).inflate(R.layout.dialog_voucher, null);
            android.app.AlertDialog.Builder alertBuilder= new android.app.AlertDialog.Builder(Activity_AcquistaBiglietto.this);
            alertBuilder.setView(view);
            TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
            etVoucher =(EditText) view.findViewById(R.id.etVoucher);
            tvTitolo.setText(getString(R.string.VOUCHER_BUTTON_QUESTION));
            // The dialog is not cancelable, so it closes only through the confirm or cancel
            // buttons, not by back press or an outside tap.
            alertBuilder.setCancelable(false);

            final Dialog dialog = alertBuilder.create();

            dialog.show();

            Button btnReuseVoucher = (Button) view.findViewById(R.id.btnReuseVoucher);
            btnReuseVoucher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // Copies the saved code into the text field without closing the dialog. The
                   // user still has to press confirm to send it.
                   getCacheVoucher();
                }
            });

            Button btnOk = (Button) view.findViewById(R.id.btnOk);
            btnOk.setText(getString(R.string.VOUCHER_CONFERMA));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses the dialog first, then sends the trimmed text. An empty field is
                    // sent too, and the server reply decides what happens.
                    dialog.dismiss();
                    String voucher = etVoucher.getText().toString().trim();
                    applicaVoucher(voucher);
                }
            });

            Button btnAnnulla = (Button) view.findViewById(R.id.btnAnnulla);
            btnAnnulla.setText(getString(R.string.TPL_CANCEL));
            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView tvInfo = (TextView) view.findViewById(R.id.tvInfo);
            tvInfo.setText(getString(R.string.VOUCHER_INFO));

            tvInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The info text opens a second dialog with a WebView that loads the link from
                    // string resources. That dialog has its own close button.
                    final AlertDialog alertDialogBuilder = new AlertDialog.Builder(Activity_AcquistaBiglietto.this).create();
                    View v1 = LayoutInflater.from(Activity_AcquistaBiglietto.this).inflate(R.layout.dialog_disclaimer, null);

                    WebView webView = (WebView) v1.findViewById(R.id.web_disclaimer);
                    webView.loadUrl(getString(R.string.VOUCHER_LINK));
                    Button btnClose = (Button) v1.findViewById(R.id.btn_close);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            alertDialogBuilder.dismiss();

                        }
                    });

                    alertDialogBuilder.setView(v1);
                    alertDialogBuilder.show();
                }
            });

            // Colours the info text with the coloreParcheggi resource and sets its paint flags so
            // it stands apart from the rest of the dialog text.
            int color = ContextCompat.getColor(getApplicationContext(), R.color.coloreParcheggi);
            tvInfo.setTextColor(color);
            tvInfo.setPaintFlags(0x00000008);

        }

    /**
     * Reads the last accepted voucher code from the default SharedPreferences under "LastVoucher".
     * Returns null when none has been saved.
     */
    public static String loadCacheVoucher(Context mContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        return sp.getString("LastVoucher", null);

    }

    /**
     * Writes the code under the same key that loadCacheVoucher reads. commit writes synchronously,
     * and its success flag is returned to the caller.
     */
    public static boolean saveCacheVoucher(Context mContext, String strNewVoucher) {
        boolean res = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor mEdit1 = sp.edit();

        mEdit1.putString("LastVoucher", strNewVoucher);

        res = mEdit1.commit();
        return res;
    }


    /**
     * Fills the popup's text field when a non-empty code is saved, and otherwise shows a not-found
     * alert. It depends on showPopupVoucher having set etVoucher first.
     */
    private void getCacheVoucher() {
        if (loadCacheVoucher( Activity_AcquistaBiglietto.this ) != null && !loadCacheVoucher( Activity_AcquistaBiglietto.this ).isEmpty()) {
           etVoucher.setText(loadCacheVoucher( Activity_AcquistaBiglietto.this ));
        } else {
            AlertDialog.Builder a = new AlertDialog.Builder( Activity_AcquistaBiglietto.this );
            a.setTitle(getString(R.string.TICKET_REUSE_VOUCHER));
            a.setMessage(getString(R.string.VOUCHER_NON_TROVATO));
            a.setCancelable(false);
            a.setPositiveButton("Ok", null);
            a.show();
        }
       loadCacheVoucher( Activity_AcquistaBiglietto.this );
    }


    /**
     * Sends the code with a timestamp, a device object and an optional token as a POST to the
     * apply-voucher endpoint. The views and voucher fields change only later, inside the Volley
     * callbacks.
     */
    private void applicaVoucher(String codiceVoucher) {
        long currentTimestamp = System.currentTimeMillis();

        try {
            //creo l'oggetto json con parametro
            //"timestamp"
            //"device"
            //"token"
            //"codiceVoucher"
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", currentTimestamp);
            jsonRequest.put("device", Utils.getDeviceObject());

            // The token is added only when one exists in Globals. Without it the request is still
            // sent.
            if (Globals.getInstance().token != null)
            {
                jsonRequest.put("token", Globals.getInstance().token);
            }

            jsonRequest.put("codiceVoucher", codiceVoucher);

            //controllo (senza token)
            JSONObject jsonLog = new JSONObject(jsonRequest.toString());
            // The log copy is made by reparsing the JSON text, so removing the token here leaves
            // jsonRequest unchanged.
            jsonLog.remove("token");
            Log.v(Activity_AcquistaBiglietto.this.getApplicationInfo().processName, "" + jsonLog);



            //verifico se ho la finestra di progresso aperta e la chiudo
            if (updateProgressDialog != null) {
                // A second confirm while a request is pending replaces the progress dialog instead
                // of stacking another one on top.
                updateProgressDialog.dismiss();
            }
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

            //invio la richiesta http
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_applica_voucher)), jsonRequest, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject result) {
                    Log.v(Activity_AcquistaBiglietto.this.getApplicationInfo().processName, result.toString());
                    try {
                        // An empty reply changes nothing. Any earlier voucher stays applied and
                        // only the progress dialog is closed.
                        if (result.length() > 0) {
                            JSONObject voucher = Utils.getField(result, "voucher", Utils.JSON_OBJECT_EMPTY);
                            // A non-empty "voucher" object means the code was accepted. Otherwise
                            // the branch below clears any voucher applied earlier.
                            if (voucher.length() > 0) {

                                tvVoucherCodice.setVisibility(View.VISIBLE);

                                tvVoucherImportoDisponibile.setVisibility(View.VISIBLE);
                                tvVoucherImportoDaPagare.setVisibility(View.VISIBLE);

                                // dataValidita is read as a millisecond timestamp string. If it is
                                // missing, parsing "" throws NumberFormatException, which the
                                // catch below handles.
                                long tsDataEmissione = Long.parseLong(Utils.getField(voucher, "dataValidita", ""));
                                String dataEmissione = Utils.dateFormat.format(new Date(tsDataEmissione));

                                tvVoucherCodice.setText(getString(R.string.TICKET_VOUCHER_CODICE) + " " + Utils.getField(voucher, "codiceVoucher", "") + " (" + getString(R.string.TICKET_VOUCHER_DATA_SCADENZA) + " " + dataEmissione + ")");
                                // The available amount is shown exactly as the server sent it,
                                // while the amount to pay below is formatted to two decimals.
                                tvVoucherImportoDisponibile.setText(getString(R.string.TICKET_VOUCHER_IMPORTO_DISPONIBILE) + " " + Utils.getField(voucher, "importoDisponibile", "") + " €");

                                // The total is price times quantity at the moment the voucher is
                                // applied, and the amount to pay never goes below zero. For
                                // example, 1.50 × 3 = 4.50; with 2.00 available it shows 2.50, and
                                // with 5.00 available it shows 0.00. Changing the quantity
                                // afterwards updates this line through calcolaTotale.
                                double totale = (tariffa.getCosto() * quantita);
                                // Double.parseDouble throws NumberFormatException on a missing
                                // value, which jumps to the catch. By then the code and
                                // available-amount lines are already visible.
                                importoVoucher = Double.parseDouble(Utils.getField(voucher, "importoDisponibile", ""));
                                Double importoDaPagare = totale - importoVoucher;
                                if (importoDaPagare < 0) {
                                    importoDaPagare = 0.0;
                                }
                                tvVoucherImportoDaPagare.setText(getString(R.string.TICKET_VOUCHER_IMPORTO_PAGARE) + " " + String.format("%.2f", importoDaPagare) + " €");

                                // The purchase button forwards this id, not the typed code.
                                idVoucher = Utils.getField(voucher, "id", "");

                                // The accepted code is saved in SharedPreferences, so the reuse
                                // button can restore it later, in this session or after the app
                                // restarts.
                                saveCacheVoucher(Activity_AcquistaBiglietto.this, Utils.getField(voucher, "codiceVoucher", "") );


                            } else {
                                //annullo il codice del voucher
                                tvVoucherCodice.setVisibility(View.GONE);
                                // Hides all voucher lines and clears both voucher fields.
                                // calcolaTotale then stops updating the voucher line, and the
                                // purchase goes ahead with an empty voucher id.
                                tvVoucherImportoTotale.setVisibility(View.GONE);
                                tvVoucherImportoDisponibile.setVisibility(View.GONE);
                                tvVoucherImportoDaPagare.setVisibility(View.GONE);
                                idVoucher = "";
                                importoVoucher = null;


                                //controllo se ci sono errori
                                JSONObject error = Utils.getField(result, "error", Utils.JSON_OBJECT_EMPTY);
                                // A dialog appears only when the reply has an "error" object. A
                                // reply with neither voucher nor error clears the voucher
                                // silently.
                                if (error.length() > 0) {
                                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaBiglietto.this);
                                    a.setTitle(getString(R.string.TESTO_ERRORE));
                                    a.setMessage(Utils.getField(error, "message", ""));
                                    a.setCancelable(false);

                                    a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                                    a.show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Parsing failures are only printed. Execution then continues to close the
                        // progress dialog, so the wait dialog does not stay on screen.
                        e.printStackTrace();
                    }
                    // cancello la dialog
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();

                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    //cancello la dialog di attesa
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }

                    String msg = "";

                    // Compares exact classes rather than using instanceof, so each subclass gets
                    // its own name. For example, a NoConnectionError is logged as
                    // "NoConnectionError", not "NetworkError". The name is used only in the log
                    // line.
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

                    Log.v(Activity_AcquistaBiglietto.this.getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());


                    // Every error type shows the same generic download-error message. The voucher
                    // state from any earlier reply is left as it was.
                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_AcquistaBiglietto.this);
                    a.setTitle(getString(R.string.TESTO_ERRORE));
                    a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    a.setCancelable(false);

                    a.setPositiveButton("Ok", null);
                    a.show();
                }
            }
            );


            //inserisco il timeout
            int socketTimeout = Globals.K_TIMEOUT;
            // Uses Globals.K_TIMEOUT as the per-attempt timeout, with Volley's default retry count
            // and backoff multiplier.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);

            //invio la richiesta
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the quantity text and the total, plus the amount to pay when a voucher is
     * applied, clamped at zero. For example, a cost of 1.20 and a quantity of 4 give € 4.80. With
     * a 3.00 voucher it shows 1.80 to pay, and with 6.00 it shows 0.00.
     */
    private void calcolaTotale(){
        double totale = (tariffa.getCosto() * quantita);
        tvQuantita.setText(String.format("%d",quantita));
        tvTotale.setText(String.format("\u20ac %.2f",totale));
        if (importoVoucher != null) {
            // Math.max clamps the same way as the explicit check in the voucher response, so both
            // places always show the same figure for the same quantity.
            double importoDaPagare = Math.max(totale - importoVoucher, 0);
            tvVoucherImportoDaPagare.setText(getString(R.string.TICKET_VOUCHER_IMPORTO_PAGARE) + " " + String.format("%.2f", importoDaPagare) + " €");
        }
    }

}
