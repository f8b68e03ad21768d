/*
 * Lists the queues of the queue-ticket service and takes a ticket for a tapped queue. Each
 * onResume shows a progress dialog and fetches a token. The token callback calls caricaCode, which
 * sends that token to fetch the queues and refills the list in place. prendiTicket sends the token
 * and the tapped queue's id, stores the returned ticket in the default preferences and opens
 * Activity_Accodami_IMieiTicket. All three requests go through richiesta and share
 * updateProgressDialog and token.
 */
package it.soluzione1.tplmobile.h_accodami;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_CodaAccodami;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab 0 of the queue screens: the queues of the queue-ticket service with the people waiting in
 * each. Tapping a queue takes a ticket for it, stores it in the default SharedPreferences (the keys
 * Activity_Accodami_IMieiTicket reads) and opens that screen. While a ticket is held, a tap only
 * opens it: one ticket at a time.
 */
public class Activity_Accodami_Coda extends AppCompatActivity
{
    ListView lvCoda;
    /**
     * Backs the adapter and is refilled in place by caricaCode, so the adapter set in onCreate
     * stays valid and only needs notifyDataSetChanged.
     */
    ArrayList<String> listaCoda = new ArrayList<String>();
    Adapter_CodaAccodami adapter;
    /**
     * Shared by all three requests. richiesta's error handler calls isShowing on it, so it must be
     * set before richiesta is called.
     */
    ProgressDialog updateProgressDialog;
    /**
     * The default preferences of the app context, which hold the current ticket.
     */
    private SharedPreferences prefs;
    /**
     * Set by the token response in onResume and appended to the queue and ticket URLs.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size()==0)
        {
            startActivity(new Intent(this, Activity_Main.class));
            finish();
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(Globals.getInstance().appContext);
        // Marks entry 0 with tab 2 as current. The header color then comes from entry 0 through
        // this index.
        Globals.getInstance().selectedVoceMenuIndex = 0;
        Globals.getInstance().selectedVoceSottoMenuIndex = 2;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) actionBar.hide();

        setContentView(R.layout.activity_accodami_coda);
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        findViewById(R.id.rFisso).setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        TextView tvTitolo = (TextView)findViewById(R.id.tvTitolo);
        ((TextView)findViewById(R.id.tvFreccia)).setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.MENU_ACCODAMI).toUpperCase());

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Back goes explicitly to the main screen, closing any dialog first so it does not
                // outlive this activity.
                if (updateProgressDialog!=null) updateProgressDialog.dismiss();
                startActivity(new Intent(Activity_Accodami_Coda.this, Activity_Main.class));
                finish();
            }
        });
        ((HorizontalScrollView)findViewById(R.id.horizontalScrollView)).setHorizontalScrollBarEnabled(false);
        setupHorizontalScrollView();

        lvCoda = (ListView)findViewById(R.id.lvCoda);
        adapter = new Adapter_CodaAccodami(this, listaCoda);
        lvCoda.setAdapter(adapter);
        lvCoda.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // An empty idTicket means no ticket is held, so the tap takes one for this row.
                // Otherwise it only opens the held ticket.
                if ("".equals(prefs.getString("idTicket", ""))) prendiTicket(position);
                else apriIMieiTicket();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Dismisses a dialog left from an earlier pass, so each resume shows only one.
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
        updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
        // The queue list needs the token, so it is loaded from the token callback rather than in
        // parallel.
        richiesta(getString(R.string.network_uri_accodami_genera_token), new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // A response without a token gives an empty string, which is appended to the queue
                // URL as it is.
                token = Utils.getField(response, "token", "");
                caricaCode();
            }
        });
    }

    //  Elenco delle code: righe "nome;id$persone" per Adapter_CodaAccodami
    void caricaCode()
    {
        // The URL is the resource string with the token appended directly, with no separator added
        // here.
        richiesta(getString(R.string.network_uri_accodami_code) + token, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // The dialog opened in onResume is dismissed only here, so it stays up across both
                // requests.
                updateProgressDialog.dismiss();
                JSONArray servizi = Utils.getField(response, "Servizi", Utils.JSON_ARRAY_EMPTY);
                listaCoda.clear();
                for (int i=0; i<servizi.length(); i++)
                {
                    JSONObject servizio = servizi.optJSONObject(i);
                    // Example: a service with Nome "Uffici", Id 3 and Persone 5 becomes
                    // "Uffici;3$5". A missing field leaves its slot empty.
                    listaCoda.add(Utils.getField(servizio, "Nome", "") + ";" + Utils.getField(servizio, "Id", "") + "$" + Utils.getField(servizio, "Persone", ""));
                }
                // The list is cleared before refilling, so each resume shows only the latest
                // queues.
                adapter.notifyDataSetChanged();
            }
        });
    }

    void prendiTicket(final int position)
    {
        updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
        // The URL is the resource string, then the service id read from the tapped row, then
        // "&token=" and the token.
        richiesta(getString(R.string.network_uri_accodami_prendi_ticket) + adapter.getServizioID(position) + "&token=" + token, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                updateProgressDialog.dismiss();
                // commit writes before returning, so the ticket is stored before apriIMieiTicket
                // opens the screen that reads it. dataIlTuoTurno is reset to empty for the new
                // ticket.
                prefs.edit().putString("idTicket", Utils.getField(response, "IdTicket", ""))
                        .putString("numero", Utils.getField(response, "Numero", ""))
                        .putString("nomeServizio", adapter.getNomeServizio(position))
                        .putString("dataEmissione", Utils.getField(response, "DataEmissione", ""))
                        .putString("dataIlTuoTurno", "").commit();
                apriIMieiTicket();
            }
        });
    }

    void apriIMieiTicket()
    {
        // Tab 1 is the tickets screen. With no animation and this screen finished, the switch
        // looks like a tab change.
        Globals.getInstance().selectedVoceSottoMenuIndex = 1;
        startActivity(new Intent(this, Activity_Accodami_IMieiTicket.class));
        overridePendingTransition(0, 0);
        finish();
    }

    //  GET al servizio code; un errore mostra il messaggio di download fallito
    void richiesta(String url, Response.Listener<JSONObject> listener)
    {
        // GET with no body. Success handling belongs to the caller's listener, and every failure
        // goes to the handler below.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                AlertDialog.Builder a = new AlertDialog.Builder(Activity_Accodami_Coda.this);
                a.setTitle(getString(R.string.TESTO_ERRORE));
                a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                a.setPositiveButton("Ok", null);
                a.show();
            }
        });
        // One retry. With multiplier 1.0, Volley doubles the wait: K_TIMEOUT ms for the first
        // attempt, twice that for the retry.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f));
        Globals.getInstance().connectionQueue.add(getRequest);
    }

    //  Stesse tre schede di Activity_Accodami_IMieiTicket: 0 Coda (questa), 1 I miei ticket, 2 Prenota
    void setupHorizontalScrollView()
    {
        LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
        LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String[] menuAccodami = {getString(R.string.MENU_ACCODAMI_CODA), getString(R.string.MENU_ACCODAMI_I_MIEI_TICKET), getString(R.string.MENU_ACCODAMI_PRENOTA)};
        for (int indice=0; indice<menuAccodami.length; indice++)
        {
            RelativeLayout view = (RelativeLayout)mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            // Weight 1 on every tab splits the row evenly among the three.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            view.setLayoutParams(params);
            ((ImageView)view.findViewById(R.id.iv)).setVisibility(indice==0 ? View.VISIBLE : View.INVISIBLE);
            Button btn = (Button)view.findViewById(R.id.btn);
            // Removing the transformation drops the all-caps style, so the labels keep their own
            // case.
            btn.setTransformationMethod(null);
            btn.setText(menuAccodami[indice]);
            btn.setTypeface(Globals.getInstance().RobotoLight);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(14.0f);
            final int finalIndice = indice;
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tab 0 does nothing because this is its screen. Tab 2 opens the booking
                    // address in an outside app through ACTION_VIEW, leaving this screen open.
                    if (finalIndice==1) apriIMieiTicket();
                    else if (finalIndice==2) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.network_uri_accodami_prenota))));
                }
            });
            llMenu.addView(view);
        }
    }
}
