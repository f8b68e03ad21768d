/*
 * Shows the user's purchased tickets as one list: a "valid" header followed by tickets that have
 * not expired, then a "history" header followed by the rest. It also builds a tab bar of sibling
 * screens. onCreate builds the screen only when the global menu list is loaded, and otherwise
 * sends the user back to Activity_Main. onResume either decodes the cached JSON from
 * "list_ticket.xml" or posts a Volley request whose answer also goes to decodifica, which rebuilds
 * the list and its adapter. onWindowFocusChanged highlights the current tab once the tabs have
 * been measured, and onDestroy cancels requests tagged with this activity.
 */
package it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import it.soluzione1.tplmobile._adapters.Adapter_MieiBiglietti;
import it.soluzione1.tplmobile._model.BigliettoAcquistato;
import it.soluzione1.tplmobile._model.BigliettoAcquistato_Class;
import it.soluzione1.tplmobile._model.BigliettoAcquistato_Testata;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso.Activity_CalcolaTragitto;
import it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari.Activity_LineeEdOrari;
import it.soluzione1.tplmobile.a_trasporti.c_orari_fermata.Activity_OrariFermata;
import it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto.Activity_ElencoTariffe;
import it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti.Activity_MieiAbbonamenti;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_MieiBiglietti extends AppCompatActivity {
    TextView tvTitolo;
    TextView tvFreccia;
    Button btnBack;
    HorizontalScrollView horizontalScrollView;
    ListView listView;
    Adapter_MieiBiglietti adapter_mieiBiglietti;
    /**
     * Created in onCreate so that the isShowing calls without a null check, in decodifica and in
     * both Volley callbacks, always find an object; onResume replaces it with a dialog shown on
     * this activity.
     */
    ProgressDialog updateProgressDialog;

    /**
     * Headers (BigliettoAcquistato_Testata) and tickets (BigliettoAcquistato) in display order;
     * the item click listener indexes it by list position, so it must be the same list the current
     * adapter shows, which decodifica keeps true by replacing both together.
     */
    ArrayList<BigliettoAcquistato_Class> arrayBiglietti_e_Testate;

    /**
     * decodifica writes the raw response here when at least one ticket was parsed; it is a
     * different file from "list_ticket.xml", which onResume reads as its cache.
     */
    private static String nomeFile = "biglietti_acquistati.xml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header colour, the title and the tab bar all come from voceMenuArrayList; when it is
        // null or empty, nothing is built and the user is redirected to the main screen.
        if(Globals.getInstance().voceMenuArrayList!=null && Globals.getInstance().voceMenuArrayList.size()!=0){
            // These indices mark this screen as sub-item 4 of menu item 1;
            // setupHorizontalScrollView and selezionaElementoMenu read them back from Globals.
            Globals.getInstance().selectedVoceMenuIndex = 1;
            Globals.getInstance().selectedVoceSottoMenuIndex = 4;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            setContentView(R.layout.activity_miei_biglietti);
            updateProgressDialog = new ProgressDialog(getApplicationContext());
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) {
                // Color.parseColor throws IllegalArgumentException if bgColor is not a colour
                // string it understands.
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }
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
            btnBack = (Button) findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_MieiBiglietti.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });
            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView != null) {
                horizontalScrollView.setHorizontalScrollBarEnabled(false);
            }
            setupHorizontalScrollView();
            listView = (ListView) findViewById(R.id.listView);
            arrayBiglietti_e_Testate = new ArrayList<>();
            // The adapter starts on an empty list; decodifica later installs a new adapter on the
            // filled list.
            adapter_mieiBiglietti = new Adapter_MieiBiglietti(getApplicationContext(), arrayBiglietti_e_Testate);
            listView.setAdapter(adapter_mieiBiglietti);
            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                    BigliettoAcquistato_Class b = arrayBiglietti_e_Testate.get(i);
                    // An exact class comparison: header rows, or any other class in the list, do
                    // nothing on tap; only tickets open the detail screen, receiving the ticket
                    // object as an intent extra.
                    if (b.getClass() == BigliettoAcquistato.class) {
                        Intent intent = new Intent(Activity_MieiBiglietti.this, Activity_MioBiglietto.class);
                        intent.putExtra("BigliettoAcquistato", (BigliettoAcquistato) b);
                        startActivity(intent);
                    }
                }
            });
        }else{
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Rebuilds the tab bar from the sub-items of the selected menu item, removing old tabs first
     * so a second call does not duplicate them; each tab is tagged with its position and given
     * weight 1 so the tabs share the width when they fit.
     */
    void setupHorizontalScrollView(){
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        if (llMenu != null) {
            llMenu.removeAllViews();
        }
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        VoceMenu voceMenu1 = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        for(int indice=0; indice<voceMenu1.array.size(); indice++) {
            VoceMenu voceMenu2 = voceMenu1.array.get(indice);
            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);
            Button btn = (Button) view.findViewById(R.id.btn);
            if (btn != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                view.setLayoutParams(params);
                btn.setTransformationMethod(null);
                // Logged-in users see titoloLoggedIn, but only when it is non-empty; otherwise the
                // plain title is used.
                if(Globals.getInstance().loggedIn && voceMenu2.titoloLoggedIn.length()>0){
                    btn.setText(voceMenu2.titoloLoggedIn);
                }else{
                    btn.setText(voceMenu2.titolo);
                }
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14.0f);
                // The tab position alone chooses the target: positions 0 to 5 map to fixed
                // activities, so the order of voceMenu1.array must match this mapping, and tabs
                // past 5 do nothing.
                final int finalI = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each branch stores the new sub-menu index before starting its screen,
                        // removes the transition animation so the switch looks like an in-place
                        // tab change, and finishes this activity so tabs do not pile up on the
                        // back stack; position 4 restarts this same screen.
                        if (finalI == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalI;
                            Intent intent = new Intent(getApplicationContext(), Activity_CalcolaTragitto.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalI == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalI;
                            Intent intent = new Intent(getApplicationContext(), Activity_LineeEdOrari.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalI == 2) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalI;
                            Intent intent = new Intent(getApplicationContext(), Activity_OrariFermata.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalI == 3) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalI;
                            Intent intent = new Intent(getApplicationContext(), Activity_ElencoTariffe.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalI == 4) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalI;
                            Intent intent = new Intent(getApplicationContext(), Activity_MieiBiglietti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }else if (finalI == 5) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalI;
                            Intent intent = new Intent(getApplicationContext(), Activity_MieiAbbonamenti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                });
            }
            // When llMenu is missing the tabs are still inflated but never shown.
            if(llMenu!=null)llMenu.addView(view);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Taken before the cache check and sent as the request's "timestamp".
        long currentTimestamp = System.currentTimeMillis();

        boolean scarica = true;
        String uri = getString(R.string.network_uri_biglietti_acquistati);

        JSONObject jo = new JSONObject();
        Servizio servizio = Globals.getInstance().servizioMap.get(uri);
        // the cached list is used unless the service was updated after it was saved
        if(servizio!=null && servizio.cache){
            // An empty string skips the cache and forces a download.
            String r = Utils.loadDataFrom("list_ticket.xml");
            if(!r.equals("")) {
                try {
                    // If the text does not parse, jo stays an empty object, which has no
                    // "timestamp", so it counts as stale.
                    jo = new JSONObject(r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A cache without a "timestamp" field counts as stale, so it is downloaded again.
                long timestamp = 0;
                if (jo.has("timestamp")) {
                    // The cache holds the server response as saved, so this is whatever timestamp
                    // the response carried; if the field cannot be read, the current time is used
                    // and the cache counts as fresh. Example: dataAggiornamento 1000 with a saved
                    // timestamp of 1500 gives 1000 <= 1500, so no download.
                    timestamp = Utils.getField(jo, "timestamp", (new Date()).getTime());
                }
                if (servizio.dataAggiornamento <= timestamp) {
                    scarica = false;
                    decodifica(jo);
                }
            }
        }
        if(scarica) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null) {
                    jsonRequest.put("token", Globals.getInstance().token);
                }
                // A copy made through toString, so the token is removed only from the logged
                // version; jsonRequest still sends it.
                JSONObject logRequest = new JSONObject(jsonRequest.toString());
                logRequest.remove("token");
                Log.v(getApplicationInfo().processName, "" + logRequest);
                // onResume runs on every return to the screen, so an earlier dialog is closed
                // before a new modal one, which cannot be cancelled, covers the download.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
                // POSTs jsonRequest to the address built from the protocol, host and port
                // resources plus the service path; the listener runs on the main thread with the
                // parsed JSON body.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri), jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        Log.v(getApplicationInfo().processName, "" + result.toString());
                        try {
                            // The cache is overwritten only when "data" is a non-empty array. An
                            // empty answer leaves both the list and the previous cache untouched;
                            // an error answer shows its message.
                            if (result.length() > 0) {
                                // A missing or non-array "data" gives the empty array, so it falls
                                // to the error check.
                                JSONArray jsArr = Utils.getField(result, "data", Utils.JSON_ARRAY_EMPTY);
                                if (jsArr.length() > 0) {
                                    Utils.writeFile(result.toString(), "list_ticket.xml");
                                    decodifica(result);
                                } else if (Utils.existFieldInJson(result, getString(R.string.field_error)))
                                    decodifica(result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(Activity_MieiBiglietti.this, Activity_MieiBiglietti.this.getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                        }
                        // decodifica may already have closed the dialog; the isShowing check makes
                        // the second dismiss a no-op.
                        if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                        String msg = "";
                        // Exact class comparisons: a subclass of these errors that is not listed
                        // leaves msg empty. The text is only used in the log line.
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
                        Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MieiBiglietti.this);
                        builder.setTitle(getString(R.string.TESTO_ERRORE));
                        builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                        // The dialog cannot be cancelled, so the user must press Ok, which closes
                        // this screen.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                });
                int socketTimeout = Globals.K_TIMEOUT;
                // Uses the shared timeout from Globals with Volley's default retry count and
                // backoff multiplier.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                // The activity is the tag so that onDestroy can cancel this request by tag.
                jsonObjectRequest.setTag(this);
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Parses the "data" array into tickets, splits them into unexpired and expired by their expiry
     * time, and rebuilds the list with one header before each group. It is called both for the
     * cached JSON and for fresh responses.
     */
    void decodifica(JSONObject result){
        ArrayList<BigliettoAcquistato> arrayBiglietti = new ArrayList<BigliettoAcquistato>();
        if(Utils.existFieldInJson(result, "data")){
            JSONArray jsArr = null;
            try {
                jsArr = result.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsArr.length() > 0) {
                for (int i = 0; i < jsArr.length(); i++) {
                    try {
                        BigliettoAcquistato b = new BigliettoAcquistato(jsArr.getJSONObject(i));
                        // Entries without a ticket status are dropped, as are entries whose JSON
                        // cannot be read.
                        if(b.getIdStatoBiglietto()!=null) arrayBiglietti.add(b);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The response is saved only if at least one ticket was kept.
                if(arrayBiglietti.size()>0)Utils.writeFile(result.toString(), nomeFile);
            }
        }else if(Utils.existFieldInJson(result, getApplicationContext().getString(R.string.field_error))){
            Toast.makeText(this, getString(R.string.lbl_acquire_data_error), Toast.LENGTH_SHORT).show();
        }
        // A new list is assigned, so the click listener, which reads this field, sees it from now
        // on; both headers are always added, even when there are no tickets.
        arrayBiglietti_e_Testate = new ArrayList<>();

        BigliettoAcquistato_Testata bigliettoAcquistatoTestata = new BigliettoAcquistato_Testata(getString(R.string.TICKET_BIGLIETTI_VALIDI));
        arrayBiglietti_e_Testate.add(bigliettoAcquistatoTestata);
        boolean fatto = false;
        // Loops over a copy because matching tickets are removed from arrayBiglietti inside the
        // loop; removing from the list being walked by the for-each would throw
        // ConcurrentModificationException.
        ArrayList<BigliettoAcquistato> arrayTmp = new ArrayList<>(arrayBiglietti);
        for(BigliettoAcquistato bigliettoAcquistato:arrayTmp){
            // If the expiry string does not parse, the date stays at epoch zero and the ticket
            // goes to history.
            Date dataOraScadenza = new Date(0);
            // Expiry is fourteen digits, year to seconds with no separators, read in the device's
            // default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                dataOraScadenza = (Date) simpleDateFormat.parse(bigliettoAcquistato.getDataOraScadenza());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date adesso = new Date();
            // Strictly later than now: a ticket that expires at this very millisecond counts as
            // expired. Valid tickets keep the server's order.
            if( dataOraScadenza.getTime() > adesso.getTime() ) {
                // Only the first ticket of the section gets primoElementoDellaCategoria set; the
                // flag then stays true for the rest of the loop.
                if (!fatto) {
                    if(!fatto)fatto = true;
                    else fatto = false;
                    bigliettoAcquistato.primoElementoDellaCategoria = true;
                }
                arrayBiglietti_e_Testate.add(bigliettoAcquistato);
                arrayBiglietti.remove(bigliettoAcquistato);
            }
        }

        BigliettoAcquistato_Testata bigliettoAcquistatoTestata1 = new BigliettoAcquistato_Testata(getString(R.string.TICKET_STORICO_BIGLIETTI));
        arrayBiglietti_e_Testate.add(bigliettoAcquistatoTestata1);
        fatto = false;
        // What remains are the expired tickets and those with unparseable dates, in their original
        // order, with the same first-item marking.
        for(BigliettoAcquistato bigliettoAcquistato:arrayBiglietti) {
            if (!fatto) {
                if (!fatto) fatto = true;
                else fatto = false;
                bigliettoAcquistato.primoElementoDellaCategoria = true;
            }
            arrayBiglietti_e_Testate.add(bigliettoAcquistato);
        }

        // A new adapter is installed because the list reference was replaced; the old adapter
        // still holds the previous list.
        adapter_mieiBiglietti = new Adapter_MieiBiglietti(getApplicationContext(), arrayBiglietti_e_Testate);
        listView.setAdapter(adapter_mieiBiglietti);
        // Removes the row separators entirely.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        if(updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
    }
    /**
     * Hides the indicator image on every tab, shows it on the selected one, and scrolls the bar so
     * the selected tab is visible.
     */
    void selezionaElementoMenu(){
        final int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // size.x is the display width in pixels; it is compared with tab positions inside the bar.
        display.getSize(size);
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        for(int i=0; i<llMenu.getChildCount(); i++) {
            // Each tab root is cast to RelativeLayout, so the root of the tab_menu_oriz layout
            // must be one.
            RelativeLayout relativeLayout = (RelativeLayout) llMenu.getChildAt(i);
            ImageView iv = (ImageView) relativeLayout.findViewById(R.id.iv);
            if(iv!=null)iv.setVisibility(View.INVISIBLE);
        }
        // An index outside the tab count leaves every tab unmarked and the bar unscrolled.
        if(indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            RelativeLayout relativeLayout = (RelativeLayout) llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = (ImageView) relativeLayout.findViewById(R.id.iv);
            if(iv!=null)iv.setVisibility(View.VISIBLE);
            int x_view = (int) v.getX();
            int w_view = v.getWidth();
            final int finalX;
            // Example on a 1080 px display with the tab at x 900 and width 300: 1200 is more than
            // 1080, so it does not fit. As the last tab, the target is 1200, and scrollTo stops at
            // the bar's maximum. Otherwise the target is 900 + 150 - 540 = 510, which centres it.
            // A tab whose right edge is at or before 1080 gives 0.
            if (x_view + w_view <= size.x) {
                finalX = 0;
            } else if (indiceSelezionato[0] == llMenu.getChildCount() - 1) {
                finalX = x_view + w_view;
            } else {
                finalX = (x_view + (w_view / 2)) - (size.x / 2);
            }
            // Posted so that it runs after the pending layout pass; the first scrollTo resets the
            // bar to the start before the jump to finalX.
            horizontalScrollView.post(new Runnable() {
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag stops Volley from delivering the pending request's callbacks after
        // this activity is destroyed; the dialog is dismissed so it does not outlive its window.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
