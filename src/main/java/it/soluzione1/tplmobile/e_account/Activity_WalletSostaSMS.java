/*
 * Lists the phones the logged-in user has associated with SMS parking and, on tap, shows one
 * phone's plates in a dialog. onCreate prepares the header, the list click handler and the account
 * tabs, then aggiornaWallet posts the wallet request. Its success callback filters the returned
 * phones into cellulariTargheArrayList and builds the adapter from that same list, so a tapped
 * position indexes it directly. The static setupHorizontalScrollView builds the account tab row
 * and is also used by Activity_Voucher. onDestroy cancels the tagged request and any progress
 * dialog still open.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import it.soluzione1.tplmobile._adapters.Adapter_Cellulari;
import it.soluzione1.tplmobile._model.CellulariTarghe;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet della sosta SMS (tab 2 of the account menu): the user's phones associated with SMS
 * parking; tapping one lists its plates. Needs a logged-in user, otherwise it opens the account
 * tab, which asks to log in.
 */
public class Activity_WalletSostaSMS extends AppCompatActivity {

    ListView listView;
    /**
     * Replaced, not cleared, on each response, and the adapter receives that same instance, so
     * adapter rows and click positions stay aligned. It stays empty until the first response;
     * until then no adapter is set and no row can be tapped.
     */
    ArrayList<CellulariTarghe> cellulariTargheArrayList = new ArrayList<CellulariTarghe>();
    /**
     * Shown by aggiornaWallet and dismissed by either callback or by onDestroy.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The header and the tabs read the shared menu by index, so without it the screen restarts
        // from the main activity. The return skips the rest of onCreate.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            startActivity(new Intent(this, Activity_Main.class));
            finish();
            return;
        }
        // Marks the account entry and its tab 2 as current before the header reads the entry
        // through this index.
        Globals.getInstance().selectedVoceMenuIndex = 7;
        Globals.getInstance().selectedVoceSottoMenuIndex = 2;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(R.layout.activity_wallet_sosta_sms);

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

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes the field directly, which works because the adapter is built
                // from that same list.
                mostraTarghe(cellulariTargheArrayList.get(position));
            }
        });
        // Tab 2 is this screen.
        setupHorizontalScrollView(this, 2);

        if (Globals.getInstance().loggedIn) {
            // Only a logged-in user gets the request; anyone else is sent to the account screen.
            aggiornaWallet();
        } else {
            Toast.makeText(this, getString(R.string.ACCOUNT_LOGIN_RICHIESTO), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, Activity_Account.class));
            finish();
        }
    }

    void aggiornaWallet() {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", System.currentTimeMillis());
            jsonRequest.put("device", Utils.getDeviceObject());
            // The token is added only when present.
            if (Globals.getInstance().token != null) jsonRequest.put("token", Globals.getInstance().token);

            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol),
                    getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_wallet)), jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            updateProgressDialog.dismiss();
                            //si tengono solo i cellulari associati e non rimossi
                            cellulariTargheArrayList = new ArrayList<CellulariTarghe>();
                            JSONArray jsonArray = Utils.getField(result, "listaCellulari", Utils.JSON_ARRAY_EMPTY);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    CellulariTarghe c = new CellulariTarghe(jsonArray.getJSONObject(i));
                                    // Example: a phone with an association date and no removal
                                    // date is kept. A phone with both dates, or with neither, is
                                    // dropped.
                                    if (!c.getDataAssociazione().equals("") && c.getDataRimozione().equals(""))
                                        cellulariTargheArrayList.add(c);
                                } catch (JSONException e) {
                                    // A phone that fails to parse is skipped; the others are still
                                    // listed.
                                    e.printStackTrace();
                                }
                            }
                            // The toast explains the empty list, but the empty adapter is still
                            // set below.
                            if (cellulariTargheArrayList.size() == 0)
                                Toast.makeText(Activity_WalletSostaSMS.this, getString(R.string.TPL_NODATA), Toast.LENGTH_SHORT).show();
                            listView.setAdapter(new Adapter_Cellulari(Activity_WalletSostaSMS.this, cellulariTargheArrayList));
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    updateProgressDialog.dismiss();
                    Log.v(getApplicationInfo().processName, "ERRORE " + error.toString());
                    new AlertDialog.Builder(Activity_WalletSostaSMS.this).setTitle(getString(R.string.TESTO_ERRORE))
                            .setMessage(getString(R.string.DOWNLOAD_ERROR)).setPositiveButton("Ok", null).show();
                }
            });
            // One retry. With multiplier 1.0, Volley doubles the wait: K_TIMEOUT ms for the first
            // attempt, twice that for the retry.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f));
            // The tag lets onDestroy cancel this request before its callback touches the views.
            jsonObjectRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The title carries the phone number in international format. A phone with no plates gives a
     * dialog with only the title and the OK button.
     */
    void mostraTarghe(CellulariTarghe cellulare) {
        String[] targhe = new String[cellulare.listaTarghe.size()];
        // Copies each plate's targa in list order, because setItems takes an array.
        for (int i = 0; i < targhe.length; i++) targhe[i] = cellulare.listaTarghe.get(i).targa;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.WALLET_TARGHE) + " " + Utils.formattaNumeroDiTelefono(cellulare.numeroCellulare, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL))
                .setItems(targhe, null)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .show();
    }

    /**
     * The account menu's tabs: each opens the screen its menu entry names, in place of this one.
     */
    static void setupHorizontalScrollView(final AppCompatActivity activity, int selezionato) {
        // Needs llMenu in the calling activity's layout and entry 7 in the shared menu. That
        // entry's sub-entries become the tabs, in order.
        LinearLayout llMenu = (LinearLayout) activity.findViewById(R.id.llMenu);
        // Removes earlier tabs so a repeated call rebuilds the row instead of doubling it.
        llMenu.removeAllViews();
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(7);
        for (int indice = 0; indice < voceMenu.array.size(); indice++) {
            final VoceMenu voce = voceMenu.array.get(indice);
            // A final copy for the click listener, which runs after the loop has moved on.
            final int finalIndice = indice;
            View vTabMenu = activity.getLayoutInflater().inflate(R.layout.tab_menu_oriz, llMenu, false);
            Button btn = (Button) vTabMenu.findViewById(R.id.btn);
            // Removing the transformation drops the button's all-caps style, so the title keeps
            // its own case.
            btn.setTransformationMethod(null);
            // A logged-in user sees titoloLoggedIn when it is non-empty. Guests, and entries with
            // an empty titoloLoggedIn, show titolo.
            btn.setText(Globals.getInstance().loggedIn && voce.titoloLoggedIn.length() > 0 ? voce.titoloLoggedIn : voce.titolo);
            btn.setTypeface(Globals.getInstance().RobotoLight);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Stores the chosen tab before the target screen starts.
                    Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                    // The class name is the app's package name, a dot and destinazione. For
                    // destinazione "e_account.Activity_Voucher" it becomes the package name
                    // followed by ".e_account.Activity_Voucher".
                    Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + voce.destinazione);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    // With no animation and this screen finished, the switch looks like a tab
                    // change rather than a new screen on the back stack.
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
            });
            ((ImageView) vTabMenu.findViewById(R.id.iv)).setVisibility(indice == selezionato ? View.VISIBLE : View.INVISIBLE);
            llMenu.addView(vTabMenu);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels only this activity's tagged requests, then dismisses a still-open dialog before
        // the window goes away.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
