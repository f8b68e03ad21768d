/*
 * Shows the list of trips for one stop, identified by the "stopId" intent extra. onCreate colours
 * the header from the menu entry selected in Globals and attaches an empty Adapter_Fermata to the
 * list. onResume then posts a JSON request through the shared Volley queue in Globals. The
 * response's "corse" array becomes Fermata items that replace the adapter, and the first item's
 * stop name fills the header. A server error shows a toast, a network failure shows a blocking
 * dialog, and both close the screen; onDestroy cancels pending requests tagged with this activity.
 */
package it.soluzione1.tplmobile.a_trasporti.c_orari_fermata;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import it.soluzione1.tplmobile._adapters.Adapter_Fermata;
import it.soluzione1.tplmobile._model.Fermata;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_OrariFermataRisultati extends AppCompatActivity {

    ListView listView;
    Adapter_Fermata adapter_fermata;
    /**
     * Replaced by a new list on each successful response instead of being cleared, so the adapter
     * is rebuilt along with it.
     */
    ArrayList<Fermata> arrayFermata;

    Button btnBack;

    TextView  tvIconaLinea, tvIconaOrario, tvIconaNome;
    TextView tvTitolo;
    TextView tvFreccia;
    TextView tvIcona;
    TextView tvNomeFermata;
    /**
     * Empty by default, and left empty when the intent has no "stopId" extra; onResume sends a
     * request only when this is non-empty.
     */
    String stopId = "";

    /**
     * Shared by onResume, both network callbacks and onDestroy; it holds only the most recent
     * dialog.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The selected menu entry supplies the colours below, so with a null or empty menu list
        // the activity hands over to Activity_Main and returns before any view is inflated.
        if((Globals.getInstance().voceMenuArrayList == null) || (Globals.getInstance().voceMenuArrayList.size()==0)) {
            Intent i = new Intent(Activity_OrariFermataRisultati.this, Activity_Main.class);
            startActivity(i);
            finish();
            return;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        android.support.v7.app.ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) actionbar.hide();

        setContentView(R.layout.activity_orari_fermata_risultati);

        // selectedVoceMenuIndex must be a valid index into the list, and bgColor must be a colour
        // string Color.parseColor accepts, or it throws IllegalArgumentException.
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
        if(rFisso!=null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // setStatusBarColor exists only from API 21, and the status bar draws that colour only
        // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvFreccia = (TextView) findViewById(R.id.tvFreccia);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.ORARI_FERMATA_DETTAGLIO_FERMATA));

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.listView);

        tvIcona = (TextView) findViewById(R.id.tvIcona);
        tvNomeFermata = (TextView) findViewById(R.id.tvNomeFermata);

        tvIconaLinea = (TextView) findViewById(R.id.tvIconaLinea);
        tvIconaOrario = (TextView) findViewById(R.id.tvIconaOrario);
        tvIconaNome = (TextView) findViewById(R.id.tvIconaNome);

        tvIcona.setTextColor(Color.WHITE);
        tvIcona.setTypeface(Globals.getInstance().AtbMobile);

        tvNomeFermata.setTextColor(Color.WHITE);
        tvNomeFermata.setTypeface(Globals.getInstance().RobotoMedium);
        // Stays blank until a response arrives and supplies the name from its first trip.
        tvNomeFermata.setText("");

        tvIconaLinea.setTextColor(Color.WHITE);
        tvIconaLinea.setTypeface(Globals.getInstance().AtbMobile);

        tvIconaOrario.setTextColor(Color.WHITE);
        tvIconaOrario.setTypeface(Globals.getInstance().AtbMobile);

        tvIconaNome.setTextColor(Color.WHITE);
        tvIconaNome.setTypeface(Globals.getInstance().AtbMobile);

        Intent i = getIntent();
        if(i.hasExtra("stopId")) stopId = i.getStringExtra("stopId");

        // An empty list is attached up front so the ListView has an adapter before the network
        // result arrives.
        arrayFermata = new ArrayList<Fermata>();
        adapter_fermata = new Adapter_Fermata(getApplicationContext(), arrayFermata);
        listView.setAdapter(adapter_fermata);
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs each time the activity returns to the foreground, so the trips are fetched
        // again and the list reloaded on every resume.
        if(!stopId.equals("")) {
            // Milliseconds since the epoch, sent as the request's timestamp field.
            long currentTimestamp = System.currentTimeMillis();

            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null) jsonRequest.put("token", Globals.getInstance().token);
                jsonRequest.put("stopId", stopId);
                // log the request without the session token
                JSONObject logRequest = new JSONObject(jsonRequest.toString());
                logRequest.remove("token");
                Log.v(getApplicationInfo().processName, "" + logRequest);

                // Closes a dialog left over from an earlier resume before the field is
                // overwritten, so no dialog is left on screen without a reference.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                // Shown only after every JSON call has succeeded, so a JSONException never leaves
                // a dialog open without a request behind it.
                updateProgressDialog = ProgressDialog.show(Activity_OrariFermataRisultati.this, getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_routes_get_trips_list)),
                        jsonRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                Log.v(getApplicationInfo().processName, result.toString());
                                try {
                                    // A non-null "error" object means the server reported a
                                    // failure: its "message" is shown and the screen closes
                                    // without touching the list.
                                    JSONObject error = Utils.getField(result, "error", Utils.JSON_OBJECT_NULL);
                                    if (error != null) {
                                        Toast.makeText(Activity_OrariFermataRisultati.this, error.getString("message"), Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        // DETTAGLIO DELLE FERMATE
                                        JSONArray jsonarray = Utils.getField(result, "corse", Utils.JSON_ARRAY_NULL);
                                        // Each element of the "corse" array becomes one Fermata.
                                        // Two trips produce two rows, and the header then shows
                                        // the first one's stop name.
                                        arrayFermata = new ArrayList<Fermata>();
                                        for (int i=0;i<jsonarray.length(); i++) arrayFermata.add(new Fermata(jsonarray.getJSONObject(i)));

                                        adapter_fermata = new Adapter_Fermata(getApplicationContext(), arrayFermata);
                                        listView.setAdapter(adapter_fermata);

                                        // With zero trips the header name stays blank and the list
                                        // is simply empty.
                                        if(arrayFermata.size()>0) tvNomeFermata.setText(arrayFermata.get(0).fermata);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Never null at this point, because it was assigned before the
                                // request was queued.
                                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                                String errType = "";
                                // Matching uses exact class equality, not instanceof. So
                                // NoConnectionError gets its own label even though Volley makes it
                                // a subclass of NetworkError, and any other subclass leaves
                                // errType empty.
                                if (error.getClass().equals(AuthFailureError.class)) errType = "AuthFailureError";
                                else if (error.getClass().equals(NetworkError.class)) errType = "NetworkError";
                                else if (error.getClass().equals(NoConnectionError.class)) errType = "NoConnectionError";
                                else if (error.getClass().equals(ParseError.class)) errType = "ParseError";
                                else if (error.getClass().equals(ServerError.class)) errType = "ServerError";
                                else if (error.getClass().equals(TimeoutError.class)) errType = "TimeoutError";
                                else if (error.getClass().equals(VolleyError.class)) errType = "VolleyError";
                                Log.v(getApplicationInfo().processName, "ERRORE " + errType + ": " + error.toString());

                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_OrariFermataRisultati.this);
                                builder.setTitle(getString(R.string.TESTO_ERRORE));
                                builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                // Not cancelable, so the only way out is the Ok button, which
                                // closes the activity.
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

                // Allows one retry. Volley grows the timeout by timeout times the multiplier, so
                // the first attempt waits K_TIMEOUT ms and the retry waits K_TIMEOUT plus
                // K_TIMEOUT times 1.0, that is twice K_TIMEOUT.
                RetryPolicy retryPolicy = new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f);
                jsonObjectRequest.setRetryPolicy(retryPolicy);
                // The activity itself is the tag, which lets cancelAll(this) in onDestroy find
                // exactly the requests sent from here.
                jsonObjectRequest.setTag(this);

                // Requests go through the queue held in Globals; callbacks are delivered back on
                // the main thread, where the views are updated.
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                // Reached only when building the request body fails; in that case nothing is sent
                // and no dialog has been shown.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Volley does not deliver responses for cancelled requests, so cancelling here keeps the
        // callbacks from touching a destroyed activity or its views.
        Globals.getInstance().connectionQueue.cancelAll(this);
        // The dialog belongs to this activity's window, so it is closed before destruction. The
        // null check covers the case where no request was ever started.
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
