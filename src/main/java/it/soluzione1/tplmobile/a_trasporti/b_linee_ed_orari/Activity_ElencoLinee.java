/*
 * Lets the user pick a transit line and one of its directions, then hands the choice back through
 * setResult and closes. onCreate tints the header from the selected menu entry and wires an
 * expandable list where each group is a line and each child a direction; the select button stays
 * disabled until a child is clicked. onResume either reads the line list from the cached file
 * routes_list.xml or posts a Volley request and caches a non-empty reply. Both paths end in
 * decodifica, which rebuilds listRoutes and the adapter. The fields written by the list listeners
 * decide what the select button returns, and onDestroy cancels the requests tagged with this
 * activity.
 */
package it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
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
import it.soluzione1.tplmobile._adapters.ExpandableLineeListViewAdapter;
import it.soluzione1.tplmobile._model.AtbRoute;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for choosing a line and direction; its result carries routeLongName, routeId, direzione
 * and capolinea.
 */
public class Activity_ElencoLinee extends AppCompatActivity {

    ExpandableListView expandableListView;
    Button btnSeleziona, btnBack;
    TextView tvTitolo, tvFreccia;
    ProgressDialog updateProgressDialog;

    List<AtbRoute> listRoutes;
    ExpandableLineeListViewAdapter expandableListViewAdapter;

    /**
     * Index of the currently expanded group, or -1 before any expansion; written by the expand
     * listener and used by the select button to index listRoutes.
     */
    int selectedGroupPosition = -1;
    /**
     * Child index last clicked inside a group; only used to derive direzione.
     */
    int selectedChildPosition = -1;
    /**
     * -1 until a child is clicked, then 0 or 1; it also picks which terminus string is returned.
     */
    int direzione = -1;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // se non mi e' stata inizializzata la variabile globale vuol dire che
        // l'applicazione e' stata killata (default del sistema operativo)
        // riparto dalla Main
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            // The return right after finish() stops the rest of onCreate, which indexes
            // voceMenuArrayList, from running on a null or empty list.
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // nascondo la barra dei titoli
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // setto il layout
        setContentView( R.layout.activity_elenco_linee );

        // The menu entry at selectedVoceMenuIndex supplies the one bgColor used for the header,
        // the status bar and the select button.
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
        if (rFisso != null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        // setStatusBarColor only exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be
        // set for the window to paint that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        // setto la label
        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvFreccia =(TextView) findViewById(R.id.tvFreccia);
        btnSeleziona = (Button) findViewById(R.id.btnSeleziona);

        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.ROUTE_SELEZIONE_LINEA));

        btnBack = (Button) findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // btn seleziona
        btnSeleziona.setText(getString(R.string.ROUTE_SELEZIONA));
        btnSeleziona.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        btnSeleziona.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
        // The button starts disabled with dark grey text; the child click listener turns the text
        // white and enables it once a direction is chosen.
        btnSeleziona.setEnabled(false);
        btnSeleziona.setTypeface(Globals.getInstance().RobotoLight);


        // Resets the shared toggle used by the group click listener, so a stale value from an
        // earlier visit does not make the first click look like a second click.
        Globals.getInstance().selectedGroupPosition = -1;

        expandableListView = (ExpandableListView) findViewById(android.R.id.list);
        expandableListView.setClickable(true);
        expandableListView.setGroupIndicator(null);

        // when we expand a group, all the others are collapsed
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Only one group stays open: expanding a different group collapses the previous
                // one and disables the button, because the direction chosen belonged to the other
                // line and a new child must be clicked.
                if (selectedGroupPosition != -1 && groupPosition != selectedGroupPosition) {
                    expandableListView.collapseGroup(selectedGroupPosition);
                    btnSeleziona.setEnabled(false);
                }
                selectedGroupPosition = groupPosition;
            }
        });

        // when a group is click for the second time, it'll be also collapsed
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // Toggles the global value between the clicked group and -1, for example clicking
                // group 3 gives 3, clicking it again gives -1, and a third click gives 3 again.
                int newGroupPosition = (groupPosition == Globals.getInstance().selectedGroupPosition) ? -1 : groupPosition;
                Globals.getInstance().selectedGroupPosition = newGroupPosition;

                // Returning false lets the list run its default expand or collapse, which in turn
                // fires the expand listener above.
                return false;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // il child position indica la direzione
                selectedChildPosition = childPosition;

                btnSeleziona.setTextColor(Color.WHITE);
                btnSeleziona.setEnabled(true);

                // Child 0 is direction 0 when capolineaAndata is non-empty; any other child is
                // direction 1. This value also picks capolineaAndata or capolineaRitorno below.
                if (selectedChildPosition == 0 && !listRoutes.get(groupPosition).capolineaAndata.equals("")) {
                    direzione = 0;
                } else {
                    direzione = 1;
                }

                // Marks the clicked child view as selected so the row can show it as the chosen
                // direction.
                v.setSelected(true);

                // Returning false leaves the click to the list's default handling.
                return false;
            }
        });

        // The adapter starts over an empty list; decodifica later replaces both list and adapter,
        // and the select button reads the listRoutes field, so it always indexes the current list.
        listRoutes = new LinkedList<>();
        expandableListViewAdapter = new ExpandableLineeListViewAdapter(this.getApplicationContext(), listRoutes);
        expandableListView.setAdapter( expandableListViewAdapter );


        btnSeleziona.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The route is taken from selectedGroupPosition, the last expanded group, while
                // the terminus follows direzione: 0 returns capolineaAndata, anything else
                // capolineaRitorno.
                returnIntent.putExtra("routeLongName", listRoutes.get(selectedGroupPosition).getRouteLongName());
                returnIntent.putExtra("routeId", listRoutes.get(selectedGroupPosition).getRouteId());
                returnIntent.putExtra("direzione", direzione);
                if (direzione == 0) {
                   returnIntent.putExtra("capolinea", listRoutes.get(selectedGroupPosition).capolineaAndata);
                } else {
                    returnIntent.putExtra("capolinea", listRoutes.get(selectedGroupPosition).capolineaRitorno);
                }

                // RESULT_OK with these extras is the only result this screen sets before
                // finishing.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Captured once and sent as the request's timestamp field.
        long now = System.currentTimeMillis();

        String serviceName;

        // Stays true unless a usable cached copy is found, so a missing service entry, a disabled
        // cache or an empty file all lead to a download.
        boolean downloadNeeded = true;

        // controllo se l'url per il servizio e' presente nella mappa
        serviceName = getString(R.string.network_uri_routes_get_lines);

        JSONObject jo = new JSONObject();
        // The service entry is looked up by the same string resource that is later used as the
        // request path.
        Servizio servizio = Globals.getInstance().servizioMap.get(serviceName);
        if (servizio != null) {
            // E' UN SERVIZIO CHE VIENE UTILIZZATO
            if (servizio.cache) {
                // Runs on every resume, so coming back to the screen re-reads the cache or
                // downloads again.
                String text = Utils.loadDataFrom("routes_list.xml");

                // CONTROLLO SE C'E' IL FILE DELLE LINEE
                if (!text.equals("")) {
                    // If the saved text is not valid JSON, the cache is not used and the lines
                    // are downloaded.
                    try {
                        jo = new JSONObject(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // When the file has no timestamp, the current time is used,
                    // so the cache wins unless the service was updated in the last two minutes.
                    long timestamp = new Date().getTime();
                    if (jo.has("timestamp")) {
                        timestamp =  Utils.getField(jo, "timestamp", new Date().getTime());
                    }
                    // Example: a stored timestamp of 1,000,000 ms gives a limit of 880,000; a
                    // dataAggiornamento of 850,000 uses the cache, while 900,000 forces a download
                    // because the service changed too close to when the file was saved.
                    if (jo.length() > 0 && servizio.dataAggiornamento <= timestamp-(1000*60*2)) { // tolgo due minuti
                        downloadNeeded = false;
                        // Decodes straight from the cached object, so no progress dialog is shown
                        // on this path.
                        decodifica(jo);
                    }
                }
            }
        }


        if (downloadNeeded) {
            try {
                JSONObject jsonRequest = new JSONObject();

                jsonRequest.put("timestamp", now);

                JSONObject jsonDevice = Utils.getDeviceObject();

                jsonRequest.put("device", jsonDevice);

                // The token is added only when one is held; the device object is always sent.
                if (Globals.getInstance().token != null) {
                    jsonRequest.put("token", Globals.getInstance().token);
                }

                Log.v(getApplicationInfo().processName, "" + jsonRequest);
                // Any dialog still showing from an earlier resume is closed first, so only one
                // progress dialog is on screen at a time.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) { updateProgressDialog.dismiss(); }
                updateProgressDialog = ProgressDialog.show(Activity_ElencoLinee.this, getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        Utils.composeRestUri(
                                getString(R.string.network_protocol),
                                getString(R.string.network_host_atb),
                                getString(R.string.network_port),
                                serviceName
                        ),
                        jsonRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                Log.v(getApplicationInfo().processName, result.toString());

                                try {
                                    if (result.length() > 0) {

                                        JSONArray linesArray =  Utils.getField(result, "linee", Utils.JSON_ARRAY_EMPTY);
                                        if (linesArray.length() > 0) {
                                            // The whole reply is written to the cache only when it
                                            // has a non-empty linee array, so an empty answer
                                            // never overwrites a good cached copy.
                                            Utils.writeFile(result.toString(), "routes_list.xml");

                                            decodifica(result);
                                        } else {
                                            // Empty linee and an empty reply both end in the same
                                            // no-data toast, and the list keeps whatever it showed
                                            // before.
                                            Toast toast = Toast.makeText(Activity_ElencoLinee.this, getString(R.string.TPL_NODATA), Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(Activity_ElencoLinee.this, getString(R.string.TPL_NODATA), Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                } catch (Exception e) { e.printStackTrace(); }

                                // Placed after the try/catch so the dialog closes even when
                                // writing or decoding throws.
                                if (updateProgressDialog.isShowing()) { updateProgressDialog.dismiss(); }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // FINE DOWNLOAD -->> DISABILITARE PROGRESSBAR
                                if (updateProgressDialog.isShowing()) { updateProgressDialog.dismiss(); }

                                // Each check compares the exact class, so at most one matches, and
                                // an error of any other subclass leaves err empty in the log line.
                                String err = "";

                                if (error.getClass().equals(AuthFailureError.class)) err = "AuthFailureError";
                                if (error.getClass().equals(NetworkError.class)) err = "NetworkError";
                                if (error.getClass().equals(NoConnectionError.class)) err = "NoConnectionError";
                                if (error.getClass().equals(ParseError.class)) err = "ParseError";
                                if (error.getClass().equals(ServerError.class)) err = "ServerError";
                                if (error.getClass().equals(TimeoutError.class)) err = "TimeoutError";
                                if (error.getClass().equals(VolleyError.class)) err = "VolleyError";

                                Log.v(getApplicationInfo().processName, "ERRORE " + err + ": " + error.toString());

                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ElencoLinee.this);
                                builder.setTitle(getString(R.string.TESTO_ERRORE));
                                builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                // The dialog cannot be dismissed by back or outside taps, so Ok,
                                // which finishes the activity, is the only way out after a failed
                                // download.
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        "Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        });
                                builder.show();
                            }
                        }
                );

                // Volley's default retry count and backoff are kept; only the per-attempt timeout
                // comes from Globals.K_TIMEOUT.
                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                // The tag is what onDestroy passes to cancelAll, so only this activity's pending
                // requests are dropped.
                jsonObjectRequest.setTag(this);

                Globals.getInstance().connectionQueue.add(jsonObjectRequest);

            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the linee array of a reply or cached object into AtbRoute items; a missing or
     * non-array field yields the empty default and so an empty list.
     */
    private void decodifica(JSONObject result) {
        JSONArray linesArray =  Utils.getField(result, "linee", Utils.JSON_ARRAY_EMPTY);

        listRoutes = new LinkedList<>();
        int i;
        for (i=0; i<linesArray.length(); i++) {
            try {
                // An entry that throws JSONException while being read or converted is logged and
                // skipped, so the list can be shorter than the array.
                listRoutes.add(new AtbRoute(linesArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new adapter is built instead of updating the old one, because listRoutes now points at
        // a new list that the previous adapter does not hold.
        expandableListViewAdapter = new ExpandableLineeListViewAdapter (getApplicationContext(), listRoutes);
        expandableListView.setAdapter( expandableListViewAdapter );
    }

    @Override
    protected void onDestroy() {
        // Cancelling by this activity's tag stops Volley from delivering a queued response to
        // listeners of a destroyed activity.
        Globals.getInstance().connectionQueue.cancelAll(this);
        // The progress dialog is dismissed here too, so its window does not outlive the activity
        // when it is destroyed mid-download.
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
