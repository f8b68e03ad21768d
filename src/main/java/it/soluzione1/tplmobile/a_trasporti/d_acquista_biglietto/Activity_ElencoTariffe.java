/*
 * Shows the list of ticket fares, lets the user open the purchase screen for one of them, and
 * offers a horizontal tab bar for moving to sibling transport screens. onCreate checks the menu
 * data held in the Globals singleton, records this screen's menu and submenu indices, and builds
 * the views and the tabs. onResume either decodes a recent cached copy of the fares from disk or
 * POSTs a request and caches the reply; both paths go through decodifica, which refills the list
 * shared with the adapter. onWindowFocusChanged runs after layout, so tab positions and widths are
 * known when selezionaElementoMenu highlights the current tab and scrolls to it. The request is
 * tagged with the activity so onDestroy can cancel it.
 */
package it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto;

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
import it.soluzione1.tplmobile._adapters.Adapter_Ticket;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso.Activity_CalcolaTragitto;
import it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari.Activity_LineeEdOrari;
import it.soluzione1.tplmobile.a_trasporti.c_orari_fermata.Activity_OrariFermata;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MieiBiglietti;
import it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti.Activity_MieiAbbonamenti;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ElencoTariffe extends AppCompatActivity {

    TextView tvTitolo, tvFreccia;
    Button btnBack;

    HorizontalScrollView horizontalScrollView;
    ListView listView;

    /**
     * The same list instance is handed to the adapter in onCreate, and decodifica mutates it in
     * place so the adapter sees the changes; assigning a new list here would detach it from the
     * adapter.
     */
    ArrayList<Tariffa> tariffaArrayList;
    Adapter_Ticket adapterTicket;

    /**
     * Only one dialog is kept: onResume dismisses the old one before showing a new one, and the
     * response, error and destroy paths dismiss it.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Menu data lives in Globals; when it is null or empty, the screen cannot be built, so it
        // redirects to the main activity and finishes instead of indexing into the list.
        if (Globals.getInstance().voceMenuArrayList != null
                && Globals.getInstance().voceMenuArrayList.size() != 0) {

            // Index 1 selects the top menu entry whose colour, title and submenu this screen uses;
            // index 3 is this screen's slot in that submenu, the same slot the tab handler maps
            // back to this class, and selezionaElementoMenu reads it to pick the tab to highlight.
            Globals.getInstance().selectedVoceMenuIndex = 1;
            Globals.getInstance().selectedVoceSottoMenuIndex = 3;


            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_elenco_tariffe);

            // Needs at least two entries in voceMenuArrayList, because index 1 is read here and
            // again in setupHorizontalScrollView.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if(rFisso != null) {
                // bgColor must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise
                // it throws IllegalArgumentException and onCreate fails.
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }

            // setStatusBarColor exists only from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // must be set for the window to paint the status bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }


            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            btnBack =(Button)findViewById(R.id.btnBack);
            if(btnBack!=null){
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Back opens the main activity and finishes this one, so this screen does
                        // not stay on the back stack.
                        Intent intent = new Intent(Activity_ElencoTariffe.this, Activity_Main.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            listView = (ListView) findViewById(R.id.listView);
            tariffaArrayList = new ArrayList<>();
            adapterTicket = new Adapter_Ticket(getApplicationContext(), tariffaArrayList);
            listView.setAdapter(adapterTicket);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent(Activity_ElencoTariffe.this, Activity_AcquistaBiglietto.class);
                    // position indexes tariffaArrayList directly, which matches the rows because
                    // the adapter was built on that same list; putExtra with an object needs
                    // Tariffa to be Serializable or Parcelable.
                    intent.putExtra("ticket", tariffaArrayList.get(position));
                    startActivity(intent);
                }
            });

            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView != null) {
                horizontalScrollView.setHorizontalScrollBarEnabled(false);
            }
            // Only the tabs are built here; highlighting waits for onWindowFocusChanged, because
            // getX and getWidth are still zero before the first layout.
            setupHorizontalScrollView();

        } else {

            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gaining or losing, for example after a dialog closes; it
        // re-applies the highlight and scroll from the stored submenu index each time.
        selezionaElementoMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent as the request's "timestamp" field; it is not used in the cache check.
        long currentTimestamp = System.currentTimeMillis();
        String uri = getString(R.string.network_uri_biglietti_tariffe);
        boolean scarica = true;
        JSONObject jo = new JSONObject();
        // servizioMap is keyed by the service URI; with no entry for this URI the cache is skipped
        // and a download follows.
        Servizio servizio = Globals.getInstance().servizioMap.get(uri);

        if (servizio != null) {
            if (servizio.cache) {
                // The file name ends in .xml, but it holds the JSON reply that the response
                // listener writes.
                String r = Utils.loadDataFrom("list_tariffs.xml");
                if (!r.equals("")) {
                    try {
                        jo = new JSONObject(r);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A cached copy with no "timestamp" field counts as written now, so only an
                    // update within the last two minutes forces a download. If parsing fails, the
                    // cache is not used and a download follows.
                    long timestamp = (new java.util.Date()).getTime();
                    if(jo.has("timestamp")) {
                        timestamp = Utils.getField(jo, "timestamp", new java.util.Date().getTime());
                    }
                    // Example: with a cached timestamp of 1,000,000,000 ms, the threshold is
                    // 999,880,000. A dataAggiornamento of 999,800,000 passes and the cache is
                    // decoded; 999,900,000 fails and a download follows. jo.length() > 0 also
                    // rejects the empty object left by a failed parse.
                    if (jo.length() > 0 && servizio.dataAggiornamento <= timestamp - (2 * 60 * 1000)) {
                        scarica = false;
                        decodifica(jo);
                    }
                }
            }
        }

        // When the cache was used, no request is sent and no progress dialog is shown.
        if (scarica) {

            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null) {
                    jsonRequest.put("token", Globals.getInstance().token);
                }
                // the token is kept out of the log
                JSONObject jsonLog = new JSONObject(jsonRequest.toString());
                jsonLog.remove("token");
                Log.v(getApplicationInfo().processName, "" + jsonLog);

                // onResume runs on each return to the screen, so a dialog still showing from an
                // earlier call is dismissed before the reference is replaced.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait),
                        "", true);

                // Volley delivers both listeners on the main thread, which lets them touch the
                // views, the dialog and the adapter's list directly.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                        Utils.composeRestUri(
                                getString(R.string.network_protocol),
                                getString(R.string.network_host_atb),
                                getString(R.string.network_port),
                                uri),
                        jsonRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                Log.v(getApplicationInfo().processName, result.toString());

                                // An empty array is passed as the fallback. Only a reply with at
                                // least one element is cached and decoded, so an empty reply
                                // leaves both the shown list and the file unchanged.
                                JSONArray jsArr = Utils.getField(result, "data", Utils.JSON_ARRAY_EMPTY);
                                if (jsArr.length() > 0) {
                                    // The whole reply is stored, including any top-level
                                    // "timestamp" field, which the cache check in the next
                                    // onResume reads back.
                                    Utils.writeFile(result.toString(), "list_tariffs.xml");
                                    decodifica(result);
                                }

                                //progress dialog
                                if (updateProgressDialog.isShowing()) {
                                    updateProgressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //progress dialog
                        if (updateProgressDialog.isShowing()) {
                            updateProgressDialog.dismiss();
                        }
                        String msg = "";
                        // getClass().equals matches exact classes only, so each listed type lands
                        // in its own branch even when one extends another; any other subclass
                        // leaves msg empty.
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

                        //dialog box
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_ElencoTariffe.this);
                        alertBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                        alertBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                        alertBuilder.setCancelable(false);
                        alertBuilder.setPositiveButton("Ok", null);
                        alertBuilder.show();
                    }
                });
                int socketTimeout = Globals.K_TIMEOUT;
                // Volley's DefaultRetryPolicy with one retry and multiplier 1.0 adds the current
                // timeout to itself before retrying. With a 10 s timeout, the first attempt waits
                // 10 s and the retry 20 s.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                jsonObjectRequest.setRetryPolicy(policy);
                // The tag matches the cancelAll(this) in onDestroy; a cancelled request gets no
                // callback, so the listeners do not touch the dialog after the activity is
                // destroyed.
                jsonObjectRequest.setTag(this);
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (Globals.getInstance().connectionQueue != null) {
            Globals.getInstance().connectionQueue.cancelAll(this);
        }
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    void setupHorizontalScrollView() {

        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        if (llMenu != null) {
            // Clears earlier tabs so that calling this again does not duplicate them.
            llMenu.removeAllViews();
        }

        // Tabs are inflated with llMenu as parent but not attached, so the layout params resolve
        // against it, and each tab is added explicitly at the end of the loop.
        LayoutInflater mInflater = (LayoutInflater) (getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        //definizione del menù orizzontale
        final VoceMenu voceMenuSelezionata = Globals.getInstance().voceMenuArrayList
                .get(Globals.getInstance().selectedVoceMenuIndex);

        // One tab per submenu entry of the selected top menu entry; the view tag records the
        // entry's index.
        for (int indice = 0; indice < voceMenuSelezionata.array.size(); indice++) {

            VoceMenu voceMenuSotto = voceMenuSelezionata.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);

            Button btn = (Button) view.findViewById(R.id.btn);
            if (btn != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Weight 1 on every tab splits any leftover row width equally among them.
                params.weight = 1.0f;
                view.setLayoutParams(params);
                // Clearing the transformation method turns off the button's default all-caps text,
                // so titles show as written.
                btn.setTransformationMethod(null);
                // The logged-in title is used only when the user is logged in and that title is
                // non-empty; otherwise the plain title is shown.
                if (Globals.getInstance().loggedIn && voceMenuSotto.titoloLoggedIn.length() > 0) {
                    btn.setText(voceMenuSotto.titoloLoggedIn);
                } else {
                    btn.setText(voceMenuSotto.titolo);
                }
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The tab index maps to a fixed screen: 0 route, 1 lines, 2 stop times, 3
                        // this list, 4 my tickets, 5 my passes; a higher index does nothing. Each
                        // branch stores the index first so the new screen highlights the same tab,
                        // and overridePendingTransition(0, 0) removes the animation so the switch
                        // looks like a tab change.
                        if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_CalcolaTragitto.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_LineeEdOrari.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 2) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_OrariFermata.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 3) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ElencoTariffe.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 4) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_MieiBiglietti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 5) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_MieiAbbonamenti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                });
            }

            if (llMenu != null) {
                llMenu.addView(view);
            }
        }
    }

    //metodo che seleziona l'elemento indicato nel menù
    void selezionaElementoMenu() {

        final int[] indiceSelezionato = new int[1];

        indiceSelezionato[0] = Globals.getInstance().selectedVoceSottoMenuIndex;   //indice di default

        //prende la larghezza dello schermo
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);

        //rifai sempre tutti gli ImageView non visibili
        for (int i = 0; i < llMenu.getChildCount(); i++) {

            // Each tab's root is cast to RelativeLayout, so the tab_menu_oriz layout must have one
            // as its root or this throws ClassCastException.
            RelativeLayout rl_ = (RelativeLayout) llMenu.getChildAt(i);
            ImageView iv = (ImageView) rl_.findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        final int x_scroll;
        // An index past the last tab, for example a submenu with three entries, leaves every
        // marker hidden and skips the scroll.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {

            View v = llMenu.getChildAt(indiceSelezionato[0]);  //Voce di menù da selezionare

            //scrolla alla voce di menù selezionata
            RelativeLayout rl_ = (RelativeLayout) llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = (ImageView) rl_.findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }

            //il menù non ha una barra di scorrimento orizzontale
            if ((int) v.getX() + v.getWidth() <= size.x) {
                x_scroll = 0;
            }

            //è l'ultimo elemento del menù
            else if (indiceSelezionato[0] == llMenu.getChildCount() - 1) {
                x_scroll = (int) v.getX() + v.getWidth();
            }

            //un elemento a metà menù
            else {
                x_scroll = (int) v.getX() + (v.getWidth() / 2) - (size.x / 2);
            }

            // Posting defers the scroll until after pending layout work; it first resets to 0 and
            // then moves to the computed offset.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(x_scroll, horizontalScrollView.getBottom());
                }
            });
        }
    }

    /**
     * Called from onResume with the cached object and from the response listener with the
     * downloaded one; it needs the list and the adapter created in onCreate.
     */
    private void decodifica(JSONObject response) {

        try {
            if (Utils.existFieldInJson(response, "data")) {

                JSONArray jsArr = response.getJSONArray("data");

                // A missing or empty "data" array leaves the current list untouched; only a
                // non-empty one replaces the contents.
                if (jsArr.length() > 0) {
                    tariffaArrayList.clear(); //svuota l'arraylist

                    for (int i = 0; i < jsArr.length(); i++) {
                        try {

                            // An element that fails to parse is skipped and the loop continues, so
                            // one bad entry does not drop the others.
                            Tariffa t = new Tariffa(jsArr.getJSONObject(i));
                            tariffaArrayList.add(t);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The adapter is told of the change after each element, so the list
                        // refreshes as it fills.
                        adapterTicket.notifyDataSetChanged();
                    }
                }
            }

            if (Utils.existFieldInJson(response, getApplicationContext().getString(R.string.field_error))) {

            }
        } catch (JSONException e) {
        }
    }
}
