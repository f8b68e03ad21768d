/*
 * Shows the logged-in user's vouchers as a text summary above a list of their transactions.
 * onCreate checks that the shared menu is loaded, builds the header and the account tabs, then
 * either posts a voucher-list request or sends the user to the account screen. aggiornaVoucher
 * posts the request behind a modal progress dialog. Its success callback hands the JSON to
 * decodificaVoucher, which writes one text line per voucher into tvVoucher and puts the
 * transactions of every voucher into a single list. The request is tagged with the activity, so
 * onDestroy can cancel it along with any dialog still showing.
 */
package it.soluzione1.tplmobile.e_account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_Voucher;
import it.soluzione1.tplmobile._model.TransazioniVoucher;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.Voucher;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * I miei voucher (tab 4 of the account menu): each voucher of the user with its available amount
 * and expiry, and below the transactions made with them. Needs a logged-in user, otherwise it
 * opens the account tab, which asks to log in.
 */
public class Activity_Voucher extends AppCompatActivity {

    /**
     * Receives the text built by decodificaVoucher: one line per voucher, or a single message when
     * the server returns no vouchers.
     */
    TextView tvVoucher;
    ListView listView;
    /**
     * Shown by aggiornaVoucher and dismissed by whichever comes first: one of the request
     * callbacks, or onDestroy.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step reads the shared menu list by index, so without it the screen restarts
        // from the main activity. The return stops the rest of onCreate from running on the
        // finishing activity.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            startActivity(new Intent(this, Activity_Main.class));
            finish();
            return;
        }
        // These indices mark the account entry and its tab 4 as current. The header below reads
        // its entry through selectedVoceMenuIndex, so the index must be set first.
        Globals.getInstance().selectedVoceMenuIndex = 7;
        Globals.getInstance().selectedVoceSottoMenuIndex = 4;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(R.layout.activity_voucher);

        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        ((RelativeLayout) findViewById(R.id.rFisso)).setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(voceMenu.titolo.toUpperCase());
        ((TextView) findViewById(R.id.tvFreccia)).setTypeface(Globals.getInstance().AtbMobile);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        tvVoucher = (TextView) findViewById(R.id.tvVoucher);
        tvVoucher.setTypeface(Globals.getInstance().RobotoLight);
        listView = (ListView) findViewById(R.id.listView);
        // Builds the shared account tab row, with tab 4 marked as this screen.
        Activity_WalletSostaSMS.setupHorizontalScrollView(this, 4);

        // Only a logged-in user gets the request. Otherwise the account screen is opened and this
        // one closes.
        if (Globals.getInstance().loggedIn) {
            aggiornaVoucher();
        } else {
            Toast.makeText(this, getString(R.string.ACCOUNT_LOGIN_RICHIESTO), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, Activity_Account.class));
            finish();
        }
    }

    void aggiornaVoucher() {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", System.currentTimeMillis());
            jsonRequest.put("device", Utils.getDeviceObject());
            // The token is added only when present. Timestamp and device data are sent either way.
            if (Globals.getInstance().token != null) jsonRequest.put("token", Globals.getInstance().token);

            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol),
                    getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_voucher_elenco)), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            updateProgressDialog.dismiss();
                            decodificaVoucher(result);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    updateProgressDialog.dismiss();
                    Log.v(getApplicationInfo().processName, "ERRORE " + error.toString());
                    new AlertDialog.Builder(Activity_Voucher.this).setTitle(getString(R.string.TESTO_ERRORE))
                            .setMessage(getString(R.string.DOWNLOAD_ERROR)).setPositiveButton("Ok", null).show();
                }
            });
            // Allows one retry. Volley grows the timeout by the current timeout times the
            // multiplier, so with 1.0 the first attempt waits K_TIMEOUT ms and the retry waits
            // twice that.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f));
            // The tag lets onDestroy cancel this request, so no callback runs against a destroyed
            // activity.
            jsonObjectRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            // The puts that can throw run before the dialog is shown, so a failure here leaves no
            // dialog to dismiss.
            e.printStackTrace();
        }
    }

    /**
     * Each line has the form code, available amount, VOUCHER_DISPONIBILE, "/", total amount, then
     * VOUCHER_SCADENZA and the expiry date. The transactions of all vouchers are appended in
     * server order to one list for Adapter_Voucher.
     */
    void decodificaVoucher(JSONObject result) {
        StringBuilder testo = new StringBuilder();
        ArrayList<TransazioniVoucher> transazioni = new ArrayList<TransazioniVoucher>();
        // A missing array gives the empty default, which leads to the message branch below.
        JSONArray jsonArray = Utils.getField(result, "listaVoucher", Utils.JSON_ARRAY_EMPTY);
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jo = jsonArray.getJSONObject(i);
                Voucher voucher = new Voucher(jo);
                // The newline goes before every line except the first, so the text never ends with
                // a blank line. With two vouchers, testo is line1 + "\n" + line2.
                if (testo.length() > 0) testo.append("\n");
                testo.append(voucher.codiceVoucher).append(": ").append(Utils.formatCurrency(voucher.importoDisponibile))
                        .append(" ").append(getString(R.string.VOUCHER_DISPONIBILE)).append(" / ").append(Utils.formatCurrency(voucher.importo))
                        .append(", ").append(getString(R.string.VOUCHER_SCADENZA)).append(" ").append(Utils.fromDBStringDateToUserStringDate(voucher.dataValidita));
                JSONArray jsonTransazioni = Utils.getField(jo, "listaTransazioni", Utils.JSON_ARRAY_EMPTY);
                for (int j = 0; j < jsonTransazioni.length(); j++)
                    transazioni.add(new TransazioniVoucher(jsonTransazioni.getJSONObject(j)));
            } catch (JSONException e) {
                // A malformed entry stops only its own voucher. If the Voucher constructor throws,
                // no line is added. If a transaction fails, the voucher's line and the
                // transactions read before it stay.
                e.printStackTrace();
            }
        }
        // With no vouchers, the text is the server's error.message when a non-empty error object
        // is present, and TPL_NODATA otherwise. A non-empty error object without a message field
        // leaves the text empty.
        if (jsonArray.length() == 0) {
            JSONObject error = Utils.getField(result, "error", Utils.JSON_OBJECT_EMPTY);
            testo.append(error.length() > 0 ? Utils.getField(error, "message", "") : getString(R.string.TPL_NODATA));
        }
        tvVoucher.setText(testo.toString());
        // A new adapter is set on each call, so a repeated call replaces the transaction list
        // instead of adding to it.
        listView.setAdapter(new Adapter_Voucher(this, transazioni));
    }

    @Override
    protected void onDestroy() {
        // Cancels only the requests tagged with this activity; other screens' requests on the
        // shared queue keep running.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
