/*
 * Lists the user's subscriptions as tab 5 of menu entry 1, whose indices it writes into Globals.
 * The tab strip is built from that entry's sub-items, and the selected tab's marker and scroll are
 * applied once the window has focus and the tabs have positions. Each onResume posts to the
 * subscriptions endpoint, and decodifica turns the answer into one flat list: an in-progress
 * header, the non-expired subscriptions, an expired header, then the expired ones. Tapping a
 * subscription row opens its detail screen; header rows do nothing.
 */
package it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_MieiAbbonamenti;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.enums.SubscriptionStatus;
import it.soluzione1.tplmobile._model.tickets.Abbonamento;
import it.soluzione1.tplmobile._model.tickets.Abbonamento_Class;
import it.soluzione1.tplmobile._model.tickets.Abbonamento_Testata;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso.Activity_CalcolaTragitto;
import it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari.Activity_LineeEdOrari;
import it.soluzione1.tplmobile.a_trasporti.c_orari_fermata.Activity_OrariFermata;
import it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto.Activity_ElencoTariffe;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MieiBiglietti;

/**
 * Lists the user's subscriptions, in progress first and then expired. It is the tab with index 5
 * of the transport sub-menu. The list is never cached, so a renewal shows up right after payment.
 */
public class Activity_MieiAbbonamenti extends AppCompatActivity {

    HorizontalScrollView horizontalScrollView;
    ListView listView;
    /**
     * Holds headers and subscriptions together; since the adapter gets this same list, a row
     * position in the ListView is the same index here. decodifica replaces it, and the click
     * listener reads the field afresh each time.
     */
    ArrayList<Abbonamento_Class> arrayAbbonamenti_e_Testate = new ArrayList<>();
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            startActivity(new Intent(this, Activity_Main.class));
            finish();
            return;
        }
        // Fixed here so the colours, title and tab marker are those of the transport entry and
        // this tab, however the screen was reached.
        Globals.getInstance().selectedVoceMenuIndex = 1;
        Globals.getInstance().selectedVoceSottoMenuIndex = 5;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The layout is shared with the tickets screen; the ids used below come from it.
        setContentView(R.layout.activity_miei_biglietti);
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        ((RelativeLayout) findViewById(R.id.rFisso)).setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        ((TextView) findViewById(R.id.tvFreccia)).setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(voceMenu.titolo.toUpperCase());
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back opens Activity_Main explicitly instead of returning to whatever screen came
                // before.
                startActivity(new Intent(Activity_MieiAbbonamenti.this, Activity_Main.class));
                finish();
            }
        });

        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        setupHorizontalScrollView();

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Header rows are Abbonamento_Testata and are ignored; only subscription rows open
                // the detail.
                if (arrayAbbonamenti_e_Testate.get(i) instanceof Abbonamento) {
                    Intent intent = new Intent(Activity_MieiAbbonamenti.this, Activity_MioAbbonamento.class);
                    intent.putExtra("Abbonamento", (Abbonamento) arrayAbbonamenti_e_Testate.get(i));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Tab positions exist only after layout, which is why the marker and scroll are set here;
        // this runs on both gaining and losing focus.
        selezionaElementoMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", System.currentTimeMillis());
            jsonRequest.put("device", Utils.getDeviceObject());
            if (Globals.getInstance().token != null) {
                jsonRequest.put("token", Globals.getInstance().token);
            }
            // onResume runs on every return to the screen, so an earlier dialog is closed before a
            // new one is shown.
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb),
                            getString(R.string.network_port), getString(R.string.network_uri_abbonamenti)),
                    jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                    decodifica(result);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MieiAbbonamenti.this);
                    builder.setTitle(getString(R.string.TESTO_ERRORE));
                    builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    // Ok only closes the alert; the list keeps whatever it showed before.
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            });
            // One retry, and a backoff multiplier of 1.0 keeps the same timeout for it.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f));
            jsonObjectRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A subscription whose status is RINNOVARE is marked daRinnovare, which the detail screen needs
     * to offer the voucher and the renewal. One that starts in a later month counts as next.
     */
    void decodifica(JSONObject result) {
        // The error is only reported; any data in the same answer is still decoded.
        if (Utils.existFieldInJson(result, getString(R.string.field_error))) {
            Toast.makeText(this, getString(R.string.lbl_acquire_data_error), Toast.LENGTH_SHORT).show();
        }
        JSONArray jsArr = Utils.getField(result, "data", Utils.JSON_ARRAY_EMPTY);
        // Fixed-width yyyyMM strings sort like calendar months because the year digits come first,
        // so the compareTo below finds a start in a later month, including any month of a later
        // year.
        String meseCorrente = new SimpleDateFormat("yyyyMM", Locale.ITALY).format(new Date());
        ArrayList<Abbonamento> correnti = new ArrayList<>();
        ArrayList<Abbonamento> scaduti = new ArrayList<>();
        for (int i = 0; i < jsArr.length(); i++) {
            try {
                Abbonamento abbonamento = new Abbonamento(jsArr.getJSONObject(i));
                // A subscription with no start month never counts as next.
                boolean isNext = abbonamento.annoMeseInizioValidita != null && abbonamento.annoMeseInizioValidita.compareTo(meseCorrente) > 0;
                // i is the position in the server array, counting entries that later fail to
                // parse.
                abbonamento.status = SubscriptionStatus.getStatusForSubscription(abbonamento, i, isNext);
                abbonamento.daRinnovare = abbonamento.status == SubscriptionStatus.RINNOVARE;
                (abbonamento.status == SubscriptionStatus.SCADUTO ? scaduti : correnti).add(abbonamento);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Both headers are always added, so an empty section still shows its header.
        arrayAbbonamenti_e_Testate = new ArrayList<>();
        arrayAbbonamenti_e_Testate.add(new Abbonamento_Testata(getString(R.string.ABBONAMENTO_IN_CORSO)));
        for (int i = 0; i < correnti.size(); i++) {
            // Only the first row of each section is flagged: three in-progress subscriptions get
            // true, false, false.
            correnti.get(i).primoElementoDellaCategoria = i == 0;
            arrayAbbonamenti_e_Testate.add(correnti.get(i));
        }
        arrayAbbonamenti_e_Testate.add(new Abbonamento_Testata(getString(R.string.ABBONAMENTO_SCADUTI)));
        for (int i = 0; i < scaduti.size(); i++) {
            scaduti.get(i).primoElementoDellaCategoria = i == 0;
            arrayAbbonamenti_e_Testate.add(scaduti.get(i));
        }
        // A new adapter on each answer, bound to the freshly built list.
        listView.setAdapter(new Adapter_MieiAbbonamenti(getApplicationContext(), arrayAbbonamenti_e_Testate));
        listView.setDivider(null);
    }

    /** The transport tabs, 0 to 5, as on the other transport screens. */
    void setupHorizontalScrollView() {
        // Array index matches tab index, and 5 is this screen itself.
        final Class[] schermate = {Activity_CalcolaTragitto.class, Activity_LineeEdOrari.class, Activity_OrariFermata.class,
                Activity_ElencoTariffe.class, Activity_MieiBiglietti.class, Activity_MieiAbbonamenti.class};
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        llMenu.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        for (int indice = 0; indice < voceMenu.array.size(); indice++) {
            VoceMenu voceMenuSotto = voceMenu.array.get(indice);
            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            view.setLayoutParams(params);
            Button btn = (Button) view.findViewById(R.id.btn);
            btn.setTransformationMethod(null);
            // The logged-in title is used only when logged in and when that title is not empty.
            btn.setText(Globals.getInstance().loggedIn && voceMenuSotto.titoloLoggedIn.length() > 0 ? voceMenuSotto.titoloLoggedIn : voceMenuSotto.titolo);
            btn.setTypeface(Globals.getInstance().RobotoLight);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(14.0f);
            final int finalI = indice;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tabs beyond the six known screens do nothing when tapped.
                    if (finalI < schermate.length) {
                        Globals.getInstance().selectedVoceSottoMenuIndex = finalI;
                        Intent intent = new Intent(getApplicationContext(), schermate[finalI]);
                        // The target is started from the application context, which needs
                        // NEW_TASK; with zero transitions and finish, the tab switch replaces this
                        // screen with no animation.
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

    void selezionaElementoMenu() {
        int indice = Globals.getInstance().selectedVoceSottoMenuIndex;
        Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            // Only the selected tab shows its marker image; the others stay invisible but keep
            // their space.
            ImageView iv = (ImageView) llMenu.getChildAt(i).findViewById(R.id.iv);
            iv.setVisibility(i == indice ? View.VISIBLE : View.INVISIBLE);
        }
        if (indice < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indice);
            // A tab whose right edge fits the screen leaves the strip at 0; otherwise the tab is
            // centred. Screen 1080, tab at x 1000 and width 200: 1200 > 1080, so 1000 + 100 - 540
            // = 560.
            final int finalX = (int) v.getX() + v.getWidth() <= size.x ? 0 : (int) v.getX() + (v.getWidth() / 2) - (size.x / 2);
            // Posted so the scroll happens after any pending layout of the strip.
            horizontalScrollView.post(new Runnable() {
                public void run() {
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the request tagged in onResume, so its callbacks do not reach a destroyed screen.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
