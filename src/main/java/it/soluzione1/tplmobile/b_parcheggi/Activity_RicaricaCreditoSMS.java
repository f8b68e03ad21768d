/*
 * Runs the SMS-parking top-up as a chain of steps. The user picks a number and an amount and
 * confirms; iniziaTransazione asks the server to open a payment, stores the returned qrCode in
 * Globals.qrCodeTicket and loads the payment page. When that page redirects to the app's return
 * address, the WebView intercepts it and either calls verificaPagamento, which sends the stored
 * code to the check endpoint and shows the new credit, or reports an error. Both requests are
 * built by richiesta and sent by invia, which owns the progress dialog and reports network
 * failures through errore. The tab strip and its indicator follow the same pattern as the other
 * parking tabs.
 */
package it.soluzione1.tplmobile.b_parcheggi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.enums.BuyedItemType;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab 4 of the parking menu: tops up the SMS-parking credit of a phone number. The amount is paid
 * like a stay, through the payment page (pagamenti_inizio_transazione, WebView, pagamenti_check),
 * with the purchasable item type SMSSOSTA_RICARICA.
 */
public class Activity_RicaricaCreditoSMS extends AppCompatActivity {

    /**
     * The top-up amounts offered, in euro.
     */
    final int[] IMPORTI = {5, 10, 20, 50};

    /**
     * Parking menu entry (main index 3), read in onCreate and used for colours, tab titles and the
     * number of tabs.
     */
    VoceMenu voceMenu;
    HorizontalScrollView horizontalScrollView;
    TextView tvTitolo, tvFreccia, tvNumeroDiTelefono, tvImporto;
    Button btnBack, btnNumeroDiTelefono, btnImporto, btnProsegui;
    WebView webView;
    /**
     * Created in onCreate so invia can call isShowing on the first request; invia then replaces it
     * with the dialog it shows.
     */
    ProgressDialog updateProgressDialog;

    /**
     * Raw number as typed or loaded from preferences; an empty string means none is set, which
     * btnProsegui rejects. Formatting is applied only for display and when sending.
     */
    String numero;
    /**
     * Always one of IMPORTI, set below and by the picker. It is held as a double for
     * formatCurrency and the payment JSON.
     */
    double importo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu data lives in Globals. When it is missing, the screen goes back to
        // Activity_Main and returns before any view is set up.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // Sub-index 4 is this screen's tab in the strip built by setupHorizontalScrollView.
        Globals.getInstance().selectedVoceMenuIndex = 3;
        Globals.getInstance().selectedVoceSottoMenuIndex = 4;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_ricarica_credito_sms);

        voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
        if (rFisso != null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // API 21 is where setStatusBarColor first exists; the flag lets the window paint the
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        updateProgressDialog = new ProgressDialog(getApplicationContext());

        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvFreccia = (TextView) findViewById(R.id.tvFreccia);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        // The title comes from a string resource rather than from the menu entry's title.
        tvTitolo.setText(getString(R.string.SOSTA_RICARICA_TITOLO).toUpperCase());

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes, returning to whichever screen started this one.
                finish();
            }
        });

        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        if (horizontalScrollView != null) horizontalScrollView.setHorizontalScrollBarEnabled(false);
        setupHorizontalScrollView();

        tvNumeroDiTelefono = (TextView) findViewById(R.id.tvNumeroDiTelefono);
        btnNumeroDiTelefono = (Button) findViewById(R.id.btnNumeroDiTelefono);
        tvImporto = (TextView) findViewById(R.id.tvImporto);
        btnImporto = (Button) findViewById(R.id.btnImporto);
        btnProsegui = (Button) findViewById(R.id.btnProsegui);
        webView = (WebView) findViewById(R.id.webView);

        tvNumeroDiTelefono.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvImporto.setTextColor(Color.parseColor(voceMenu.bgColor));
        btnProsegui.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // The number saved by the other parking screens is offered first.
        numero = Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO);
        // With no saved number, the label shows the insert-number prompt, and numero stays empty
        // so Prosegui shows an error until one is entered.
        if (numero == null) {
            numero = "";
            tvNumeroDiTelefono.setText(getString(R.string.MIO_NUMERO_INSERISCI_TESTO));
        } else {
            tvNumeroDiTelefono.setText(Utils.formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        }

        // The first offered amount is the default; the picker dialog below can change it.
        importo = IMPORTI[0];
        tvImporto.setText(Utils.formatCurrency(importo));

        btnNumeroDiTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(Activity_RicaricaCreditoSMS.this);
                dialog.setContentView(R.layout.dialog_digita_numero_sms);
                dialog.setTitle("");

                final EditText etNumero = (EditText) dialog.findViewById(R.id.etNumero);
                Button btnFatto = (Button) dialog.findViewById(R.id.btnFatto);
                btnFatto.setTextColor(Color.WHITE);
                btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
                btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));
                etNumero.setHint(getString(R.string.MIO_NUMERO_DI_TELEFONO));
                etNumero.setText(numero);

                btnFatto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank input keeps the dialog open and leaves the number unchanged.
                        // Otherwise the trimmed number replaces it, is shown in international
                        // format and is saved to the preference the other parking screens read.
                        if (etNumero.getText().toString().trim().length() > 0) {
                            numero = etNumero.getText().toString().trim();
                            tvNumeroDiTelefono.setText(Utils.formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                            Globals.getInstance().preferences.put(Globals.PREFERENCES_MIO_NUMERO, numero);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });

        btnImporto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(Activity_RicaricaCreditoSMS.this);
                // Reuses the stay-duration dialog layout; only its NumberPicker and Done button
                // are used here.
                dialog.setContentView(R.layout.dialog_durata_sosta);
                dialog.setTitle("");

                final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
                Button btnFatto = (Button) dialog.findViewById(R.id.btnFatto);
                btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
                btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

                // Picker values 0 to length-1 index IMPORTI, with formatted strings shown in place
                // of the numbers. The current amount's index goes in the tag so the picker opens
                // on it; for example, importo 20 gives tag 2. The int-to-double comparison is
                // exact for these whole amounts.
                String[] elencoImporti = new String[IMPORTI.length];
                for (int indice = 0; indice < IMPORTI.length; indice++) {
                    elencoImporti[indice] = Utils.formatCurrency(IMPORTI[indice]);
                    if (IMPORTI[indice] == importo) numberPicker.setTag(indice);
                }
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(IMPORTI.length - 1);
                numberPicker.setDisplayedValues(elencoImporti);
                // The tag stays null only if importo matches no entry; the picker then opens on
                // its minimum, index 0.
                if (numberPicker.getTag() != null) numberPicker.setValue((Integer) numberPicker.getTag());

                btnFatto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getValue is an index into IMPORTI, not an amount.
                        importo = IMPORTI[numberPicker.getValue()];
                        tvImporto.setText(Utils.formatCurrency(importo));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        btnProsegui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment cannot start without a number; the alert title resource is reused as the
                // message.
                if (numero.length() == 0) {
                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_RicaricaCreditoSMS.this);
                    a.setTitle(getString(R.string.TESTO_ERRORE));
                    a.setMessage(getString(R.string.MIO_NUMERO_INSERISCI_TITOLO));
                    a.setPositiveButton("Ok", null);
                    a.show();
                    return;
                }
                AlertDialog.Builder a = new AlertDialog.Builder(Activity_RicaricaCreditoSMS.this);
                a.setTitle(getString(R.string.TESTO_ATTENZIONE));
                a.setMessage(getString(R.string.PARKINGBUY_PRE_PAY));
                a.setCancelable(false);
                // The notice cannot be cancelled and has only Ok, so closing it is the only way to
                // reach iniziaTransazione.
                a.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        iniziaTransazione();
                    }
                });
                a.show();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once views are laid out, so selezionaElementoMenu can read real tab positions.
        selezionaElementoMenu();
    }

    /**
     * Starts the payment of the top-up and opens the payment page in the WebView. The page comes
     * back to the app through the atbmobile://ricaricacreditosms address with res=OK or res=KO.
     */
    void iniziaTransazione() {
        try {
            JSONObject paymentData = new JSONObject();
            // Both field names come from string resources; the item type is the enum constant's
            // name.
            paymentData.put(getString(R.string.field_typeOfPayment), BuyedItemType.SMSSOSTA_RICARICA.name());
            paymentData.put(getString(R.string.field_amount), importo);
            // Digits only, as the SMS check sends them.
            paymentData.put("numeroTelefono", Utils.formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.E164).replace("+", ""));

            // The common body from richiesta, with the payment details nested under "paymentData".
            JSONObject jsonRequest = richiesta();
            jsonRequest.put("paymentData", paymentData);

            invia(getString(R.string.network_uri_pagamenti_inizio_transazione), jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    // A missing or false status stops here. The server's error.message is shown if
                    // present, otherwise the generic transaction-error title, and the WebView is
                    // not opened.
                    if (!Utils.getField(result, "status", false)) {
                        errore(Utils.getField(Utils.getField(result, "error", Utils.JSON_OBJECT_EMPTY), "message", getString(R.string.TRANSACTION_ERROR_TITLE)));
                        return;
                    }
                    // The code is held globally until verificaPagamento sends it as paymentCode;
                    // it is empty when the reply has none.
                    Globals.getInstance().qrCodeTicket = Utils.getField(result, "qrCode", "");
                    // Appends the two return addresses as extra query parameters to the page URL
                    // the server sent, so the page can redirect back with res=KO or res=OK.
                    String urlWebView = Utils.getField(result, "urlWebView", "")
                            + "&url_back=atbmobile://ricaricacreditosms?res=KO&url_ok=atbmobile://ricaricacreditosms?res=OK";

                    // The payment page needs JavaScript to run.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Compares after removing any "unsafe:" prefix, ignoring case.
                            // Addresses that do not start with the app scheme return false and
                            // load normally inside the WebView.
                            if (!url.replace("unsafe:", "").regionMatches(true, 0, "atbmobile://", 0, "atbmobile://".length()))
                                return false;
                            // A return address hides the page and returns true, so the WebView
                            // never tries to load the custom scheme.
                            webView.setVisibility(View.GONE);
                            // Only res equal to ok (any case) triggers the check. res=KO, a
                            // missing res or any other value shows the transaction error.
                            if ("ok".equalsIgnoreCase(Uri.parse(url.replace("unsafe:", "")).getQueryParameter("res")))
                                verificaPagamento();
                            else
                                errore(getString(R.string.TRANSACTION_ERROR_TITLE));
                            return true;
                        }
                    });
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(urlWebView);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the outcome of the transaction; a paid one answers with the new credit.
     */
    void verificaPagamento() {
        // Sends the code saved by iniziaTransazione with an empty paymentStatus; the server reply
        // carries the outcome.
        try {
            JSONObject paymentStatus = new JSONObject();
            paymentStatus.put("paymentCode", Globals.getInstance().qrCodeTicket);
            paymentStatus.put("paymentStatus", "");

            JSONObject jsonRequest = richiesta();
            jsonRequest.put("paymentStatus", paymentStatus);

            invia(getString(R.string.network_uri_pagamenti_check), jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    // A failed check gives only a short toast, not the alert used for other
                    // errors.
                    if (!Utils.getField(result, "status", false)) {
                        Toast.makeText(Activity_RicaricaCreditoSMS.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The new credit is read from the "ricarica" object; a missing field shows 0.0
                    // formatted as currency.
                    JSONObject ricarica = Utils.getField(result, "ricarica", Utils.JSON_OBJECT_EMPTY);
                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_RicaricaCreditoSMS.this);
                    a.setTitle(getString(R.string.SOSTA_RICARICA_TITOLO));
                    a.setMessage(getString(R.string.SOSTA_RICARICA_OK, Utils.formatCurrency(Utils.getField(ricarica, "credito", 0.0))));
                    a.setCancelable(false);
                    a.setPositiveButton("Ok", null);
                    a.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new body on each call with a timestamp and device data, plus the token only when
     * Globals holds one.
     */
    JSONObject richiesta() throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("timestamp", System.currentTimeMillis());
        jsonRequest.put("device", Utils.getDeviceObject());
        if (Globals.getInstance().token != null)
            jsonRequest.put("token", Globals.getInstance().token);
        return jsonRequest;
    }

    /**
     * Keeps one progress dialog at a time: it closes the previous one and shows a new one. On
     * success it closes the dialog before passing the result to the caller's listener, so the
     * listener can open its own dialogs. On a network error the caller's listener is never called;
     * the user sees DOWNLOAD_ERROR instead.
     */
    void invia(String uri, JSONObject jsonRequest, final Response.Listener<JSONObject> listener) {
        if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
        updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri),
                jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        Log.v(getApplicationInfo().processName, result.toString());
                        if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                        listener.onResponse(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                        Log.v(getApplicationInfo().processName, "ERRORE " + error.toString());
                        errore(getString(R.string.DOWNLOAD_ERROR));
                    }
                });
        // One retry with the same timeout, using Volley's default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Globals.getInstance().connectionQueue.add(jsonObjectRequest);
    }

    /**
     * Every error in this screen ends in this alert; closing it changes no state.
     */
    void errore(String messaggio) {
        AlertDialog.Builder a = new AlertDialog.Builder(this);
        a.setTitle(getString(R.string.TESTO_ERRORE));
        a.setMessage(messaggio);
        a.setPositiveButton("Ok", null);
        a.show();
    }

    /**
     * One tab per sub-entry of the parking menu, with the same screens as the other parking tabs.
     */
    void setupHorizontalScrollView() {
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        // Clearing first means a repeated call rebuilds the tabs instead of adding to them.
        llMenu.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int indice = 0; indice < voceMenu.array.size(); indice++) {
            VoceMenu voceSottomenu = voceMenu.array.get(indice);
            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            view.setLayoutParams(params);

            Button btn = (Button) view.findViewById(R.id.btn);
            btn.setTransformationMethod(null);
            // The logged-in title is used only when the user is logged in and that title is
            // non-empty.
            if (Globals.getInstance().loggedIn && voceSottomenu.titoloLoggedIn.length() > 0)
                btn.setText(voceSottomenu.titoloLoggedIn);
            else
                btn.setText(voceSottomenu.titolo);
            btn.setTypeface(Globals.getInstance().RobotoLight);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(14);

            final int finalIndice = indice;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indices 0 to 4 map one-to-one to the parking screens, with 4 being this one;
                    // any higher index leaves destinazione null and the tap does nothing.
                    Class<?> destinazione = null;
                    if (finalIndice == 0) destinazione = Activity_ElencoParcheggi.class;
                    else if (finalIndice == 1) destinazione = Activity_AcquistaSosta.class;
                    else if (finalIndice == 2) destinazione = Activity_AcquistaSostaParcheggi.class;
                    else if (finalIndice == 3) destinazione = Activity_LeMieSoste.class;
                    else if (finalIndice == 4) destinazione = Activity_RicaricaCreditoSMS.class;
                    if (destinazione != null) {
                        // The index is stored before launching. The zero animation and finish make
                        // the switch look like a tab change without stacking screens.
                        Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                        Intent intent = new Intent(getApplicationContext(), destinazione);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            llMenu.addView(view);
        }
    }

    /**
     * Shows the indicator under this screen's tab and scrolls the strip to it.
     */
    void selezionaElementoMenu() {
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        int indice = Globals.getInstance().selectedVoceSottoMenuIndex;
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            ImageView iv = (ImageView) llMenu.getChildAt(i).findViewById(R.id.iv);
            if (iv != null) iv.setVisibility(i == indice ? View.VISIBLE : View.INVISIBLE);
        }
        if (indice < llMenu.getChildCount()) {
            // Scrolls so the selected tab's left edge is at the strip's start;
            // HorizontalScrollView.scrollTo clamps to the content. For example, a tab at x=800
            // scrolls by 800, or by the largest offset the content allows.
            final int finalX = (int) llMenu.getChildAt(indice).getX();
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.scrollTo(finalX, 0);
                }
            });
        }
    }
}
