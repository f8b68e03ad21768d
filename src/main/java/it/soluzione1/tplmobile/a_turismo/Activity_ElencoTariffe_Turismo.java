/*
 * Shows the tourist-ticket fares downloaded from the server and opens the purchase screen for the
 * fare the user taps. onCreate checks the shared menu data in Globals, colours the header from
 * menu entry 2, binds the list to an adapter over tariffaArrayList and builds the sub-menu tab
 * strip. onResume posts the fare request each time the screen comes back, and decodifica refills
 * the list the adapter already holds. onWindowFocusChanged places the tab indicator once views
 * have real positions, and onDestroy cancels this screen's pending requests and closes the
 * progress dialog.
 */
package it.soluzione1.tplmobile.a_turismo;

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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_Ticket;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Elenco delle tariffe dei biglietti turistici (di gruppo): scelta una tariffa si passa
 * all'acquisto (Activity_AcquistaBiglietto_Turismo).
 */
public class Activity_ElencoTariffe_Turismo extends AppCompatActivity {

    TextView tvTitolo, tvFreccia;
    Button btnBack;

    HorizontalScrollView horizontalScrollView;
    ListView listView;

    /**
     * Created once in onCreate and handed to the adapter. decodifica clears and refills this same
     * object, so the adapter stays bound to it and item clicks can index it by position.
     */
    ArrayList<Tariffa> tariffaArrayList;
    Adapter_Ticket adapterTicket;

    /**
     * Kept as a field so onResume can close a dialog left open by an earlier request and onDestroy
     * can close it on exit.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu data lives in Globals. When it is null or empty, the screen goes back to
        // Activity_Main and returns before setContentView, so none of the code below runs.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // Main-menu index 2 supplies this screen's colour, title and sub-entries. Sub-index 0
        // marks this tab for selezionaElementoMenu.
        Globals.getInstance().selectedVoceMenuIndex = 2;
        Globals.getInstance().selectedVoceSottoMenuIndex = 0;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        setContentView(R.layout.activity_elenco_tariffe_turismo);

        // bgColor must be a string that Color.parseColor accepts, otherwise the calls below throw
        // IllegalArgumentException.
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
        if (rFisso != null)
            rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // setStatusBarColor exists only from API 21. The window must also draw the system bar
        // backgrounds for the colour to show.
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

        // Back starts Activity_Main and then finishes, instead of simply popping this screen.
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Activity_ElencoTariffe_Turismo.this, Activity_Main.class);
                startActivity(intent);
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        tariffaArrayList = new ArrayList<>();
        adapterTicket = new Adapter_Ticket(getApplicationContext(), tariffaArrayList);
        listView.setAdapter(adapterTicket);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(Activity_ElencoTariffe_Turismo.this, Activity_AcquistaBiglietto_Turismo.class);
                // putExtra takes the fare as a Serializable or Parcelable, so Tariffa must be one
                // of the two. The purchase screen reads it under the key "ticket".
                intent.putExtra("ticket", tariffaArrayList.get(position));
                startActivity(intent);
            }
        });

        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        if (horizontalScrollView != null)
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
        // The tabs are built now, but the indicator and scroll wait for onWindowFocusChanged,
        // because tab positions are still zero before layout.
        setupHorizontalScrollView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus. By then the tabs are laid out, so getX and
        // getWidth in selezionaElementoMenu return real values.
        selezionaElementoMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The request is sent from onResume, so the fare list is downloaded again each time the
        // user returns, for example from the purchase screen.
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", System.currentTimeMillis());
            jsonRequest.put("device", Utils.getDeviceObject());
            if (Globals.getInstance().token != null)
                jsonRequest.put("token", Globals.getInstance().token);

            // Closes any dialog still showing from an earlier onResume whose reply has not
            // arrived, so dialogs do not stack.
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_biglietti_tariffe_turismo)),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            Log.v(getApplicationInfo().processName, result.toString());
                            // The list is refilled before the dialog is closed, so the user never
                            // sees an empty list without the wait indicator.
                            decodifica(result);
                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();
                            Log.v(getApplicationInfo().processName, "ERRORE " + error.toString());

                            // On a network or server error the list keeps whatever it showed
                            // before, and the user only gets this alert.
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_ElencoTariffe_Turismo.this);
                            alertBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                            alertBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                            alertBuilder.setCancelable(false);
                            alertBuilder.setPositiveButton("Ok", null);
                            alertBuilder.show();
                        }
                    });
            // Arguments are timeout, one retry and backoff 1.0, so a failed request is tried once
            // more with the same timeout.
            RetryPolicy policy = new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f);
            jsonObjectRequest.setRetryPolicy(policy);
            // The tag lets onDestroy call cancelAll(this). Volley then delivers no callback to
            // this activity after it is gone.
            jsonObjectRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "data" array, which defaults to empty, so a reply without it empties the list.
     * Each element becomes a Tariffa; an element that fails to parse is skipped and the rest are
     * kept. For example, 3 elements with a bad second one give a list of 2.
     */
    void decodifica(JSONObject result) {
        JSONArray jsArr = Utils.getField(result, "data", Utils.JSON_ARRAY_EMPTY);
        tariffaArrayList.clear();
        for (int i = 0; i < jsArr.length(); i++) {
            try {
                tariffaArrayList.add(new Tariffa(jsArr.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Tells the ListView to redraw from the refilled list.
        adapterTicket.notifyDataSetChanged();
    }

    /**
     * Builds one tab per sub-entry of the current menu entry. removeAllViews makes a repeated call
     * replace the tabs instead of adding more.
     */
    void setupHorizontalScrollView() {
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        llMenu.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        VoceMenu voceMenu1 = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        for (int indice = 0; indice < voceMenu1.array.size(); indice++) {
            final VoceMenu voceMenu2 = voceMenu1.array.get(indice);
            final int finalIndice = indice;
            // Inflated with attachToRoot false so the layout params set below apply, then added at
            // the end of the loop.
            View v = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            v.setTag(indice);
            Button btn = (Button) v.findViewById(R.id.btn);
            // Width WRAP_CONTENT with weight 1 lets the tabs share any space left over in the
            // strip.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            v.setLayoutParams(params);
            // Clearing the transformation method drops any all-caps styling a button theme
            // applies, so titles show as written.
            btn.setTransformationMethod(null);
            // The logged-in title is used only when the user is logged in and that title is
            // non-empty; otherwise the normal title shows.
            if (Globals.getInstance().loggedIn && voceMenu2.titoloLoggedIn.length() > 0)
                btn.setText(voceMenu2.titoloLoggedIn);
            else
                btn.setText(voceMenu2.titolo);
            btn.setTypeface(Globals.getInstance().RobotoLight);
            btn.setTextColor(Color.WHITE);
            btn.setTextSize(14);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only tabs 0 (this screen) and 1 map to a screen; any other tab does nothing
                    // when tapped. Tapping tab 0 restarts this activity.
                    Class<?> target = finalIndice == 0 ? Activity_ElencoTariffe_Turismo.class : finalIndice == 1 ? Activity_MieiBiglietti_Turismo.class : null;
                    if (target != null) {
                        Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                        Intent intent = new Intent(getApplicationContext(), target);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Zero transition animations plus finish make switching screens look like
                        // changing tab, and the tab screens do not pile up on the back stack.
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            });
            llMenu.addView(v);
        }
    }

    /**
     * Shows the indicator only under the selected tab, then scrolls the strip so that tab is
     * visible.
     */
    void selezionaElementoMenu() {
        int indiceSelezionato = Globals.getInstance().selectedVoceSottoMenuIndex;
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            ImageView iv = (ImageView) llMenu.getChildAt(i).findViewById(R.id.iv);
            if (iv != null)
                iv.setVisibility(i == indiceSelezionato ? View.VISIBLE : View.INVISIBLE);
        }
        if (indiceSelezionato < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato);
            // A tab whose right edge fits on screen gives scroll 0; otherwise the tab is centred.
            // Example: screen 1080, tab at x=900 with width 300 has right edge 1200 > 1080, so the
            // scroll is 900 + 150 - 540 = 510.
            final int x_scroll = (int) v.getX() + v.getWidth() <= size.x ? 0 : (int) v.getX() + v.getWidth() / 2 - size.x / 2;
            // Posting runs the scroll after the pending layout pass, when the scroll view knows
            // its content width.
            horizontalScrollView.post(new Runnable() {
                public void run() {
                    horizontalScrollView.scrollTo(x_scroll, horizontalScrollView.getBottom());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Drops requests tagged in onResume so their listeners never touch views or the dialog of
        // a destroyed activity.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
