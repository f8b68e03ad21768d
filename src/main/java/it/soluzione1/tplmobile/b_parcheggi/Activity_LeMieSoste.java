/*
 * Shows the user's purchased parkings as a list, filled either from a cached JSON file or from a
 * POST to the parking-stops service. onCreate checks that the global menu is loaded, colours the
 * screen with the parking menu entry's colour and builds a horizontal tab bar from its submenu.
 * onWindowFocusChanged highlights the selected tab and scrolls to it. onResume picks cache or
 * network, and both paths end in decodifica, which builds the header/item list for the adapter.
 * Menu, selected indexes, token, service map and the Volley queue all live in the Globals
 * singleton, and onDestroy cancels requests tagged with this activity.
 */
package it.soluzione1.tplmobile.b_parcheggi;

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
import android.view.ViewGroup;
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
import it.soluzione1.tplmobile._adapters.Adapter_LeMieSoste;
import it.soluzione1.tplmobile._model.ParcheggioAcquistato;
import it.soluzione1.tplmobile._model.ParcheggioAcquistato_Class;
import it.soluzione1.tplmobile._model.ParcheggioAcquistato_Testata;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance loads its data again in every onResume, so returning from the detail screen
 * refreshes the list.
 */
public class Activity_LeMieSoste extends AppCompatActivity {


    Adapter_LeMieSoste adapter;
    Button btnBack;
    /**
     * Name of the cache file, set in onResume before decodifica can write to it.
     */
    String nomeFile;
    ParcheggioAcquistato parcheggioAcquistato;

    TextView tvTitolo, tvFreccia;
    ProgressDialog updateProgressDialog;
    ListView listView;
    HorizontalScrollView horizontalScrollView;

    /**
     * Backing list for the adapter, mixing section headers and purchases; its positions are the
     * ListView positions used by the click listener, and it stays null until decodifica runs.
     */
    ArrayList<ParcheggioAcquistato_Class> classArrayList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the menu loaded, go back to the main screen
        if(Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0){
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // Fixed indexes pick the parking entry of the main menu and this screen's tab; the code
        // needs voceMenuArrayList to hold at least four entries, since only emptiness is checked
        // above.
        Globals.getInstance().selectedVoceMenuIndex = 3;
        Globals.getInstance().selectedVoceSottoMenuIndex = 3;
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!= null)actionBar.hide();

        setContentView(R.layout.activity_le_mie_soste);

        RelativeLayout rFisso = (RelativeLayout)findViewById(R.id.rFisso);
        // Color.parseColor throws IllegalArgumentException on a malformed colour string, so
        // bgColor must be a valid colour such as "#RRGGBB"; the same value colours the status bar
        // below.
        if(rFisso!=null)rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvFreccia = (TextView)findViewById(R.id.tvFreccia);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);


        listView = (ListView)findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position maps straight into classArrayList because the adapter is built from
                // that same list in decodifica.
                ParcheggioAcquistato_Class p = classArrayList.get(position);

                // Headers are not clickable, only purchased parkings open the detail
                if(p.getClass() == ParcheggioAcquistato.class){
                    Intent intent = new Intent(Activity_LeMieSoste.this, Activity_LeMieSosteDettaglio.class);
                    intent.putExtra("ParcheggioAcquistato",(ParcheggioAcquistato)p);
                    startActivity(intent);
                }

            }
        });


        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(voceMenu.titolo.toUpperCase());

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Activity_LeMieSoste.this, Activity_Main.class);
                startActivity(intent);
                finish();

            }
        });


        horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
        if(horizontalScrollView != null){
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
        }

        // Tabs are built here, but highlighting waits for onWindowFocusChanged, when the views
        // have been laid out and have real positions and widths.
        setupHorizontalScrollView();

    }

    /**
     * Runs on both gaining and losing focus; by then the tab views have been measured, so getX and
     * getWidth in selezionaElementoMenu are not zero.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }

    /**
     * Inflates one tab per submenu entry into llMenu, tagging each with its index; weight 1 with
     * WRAP_CONTENT width shares any spare width equally among the tabs.
     */
    void setupHorizontalScrollView(){

        final LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
        if(llMenu != null){
            llMenu.removeAllViews();
        }

        LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        for(int indice = 0; indice < voceMenu.array.size(); indice++) {

            VoceMenu voceMenu1 = voceMenu.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);
            final Button btn = (Button)view.findViewById(R.id.btn);
            if(btn != null){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                params.weight = 1;
                view.setLayoutParams(params);

                // Clearing the transformation method turns off the button's default all-caps text,
                // so titles show as written.
                btn.setTransformationMethod(null);

                // The logged-in title is used only when the user is logged in and that title is
                // non-empty; otherwise the plain title.
                if(Globals.getInstance().loggedIn && voceMenu1.titoloLoggedIn.length() > 0){
                    btn.setText(voceMenu1.titoloLoggedIn);
                }else {
                    btn.setText(voceMenu1.titolo);
                }

                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Maps tab index to screen: 0 parking list, 1 and 2 purchase screens, 3
                        // this activity again, 4 SMS credit top-up; any higher index does nothing.
                        // Each branch stores the index for the highlight, disables the transition
                        // animation and finishes this activity, so switching tabs looks like an
                        // in-place change.
                        if(finalIndice == 0){
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ElencoParcheggi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }else if(finalIndice == 1){
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_AcquistaSosta.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }else if(finalIndice == 2){
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_AcquistaSostaParcheggi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }else if(finalIndice == 3){
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_LeMieSoste.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }else if(finalIndice == 4){
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_RicaricaCreditoSMS.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }

                    }
                });

            }

            if(llMenu != null){
                llMenu.addView( view );
            }

        }

    }

    /**
     * Highlights the tab at selectedVoceSottoMenuIndex by showing its indicator image, then
     * scrolls the bar so that tab is on screen.
     */
    void selezionaElementoMenu(){

        final int selezionato[] = {Globals.getInstance().selectedVoceSottoMenuIndex};

        WindowManager wm;
        wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // size.x is the display width in pixels and is the reference for deciding whether the tab
        // fits.
        display.getSize(size);

        LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);


        // Hides every indicator first; each child is cast to RelativeLayout, so the root of
        // tab_menu_oriz must be a RelativeLayout.
        for(int i = 0; i < llMenu.getChildCount();i++){

            RelativeLayout rl = (RelativeLayout)llMenu.getChildAt(i);

            ImageView iv = (ImageView)rl.findViewById(R.id.iv);
            if(iv != null){
                iv.setVisibility(View.INVISIBLE);
            }

        }

        // An index beyond the number of tabs leaves every indicator hidden and the bar unscrolled.
        if(selezionato[0] < llMenu.getChildCount()) {

            View v = llMenu.getChildAt(selezionato[0]);
            RelativeLayout rl = (RelativeLayout) llMenu.getChildAt(selezionato[0]);

            ImageView iv = (ImageView)rl.findViewById(R.id.iv);
            if(iv != null){
                iv.setVisibility(View.VISIBLE);
            }

            final int x_view = (int)v.getX();
            final int w_view = v.getWidth();

            // Scroll so that the selected tab is visible, centered when possible
            final int finalX;
            // Example with a 1080 px screen: a tab at x=600 with width 300 ends at 900 and fits,
            // so scroll 0; a middle tab at x=900 with width 300 ends at 1200, so finalX = 900 +
            // 150 − 540 = 510, which centres it; for the last tab x+w overshoots and
            // HorizontalScrollView.scrollTo clamps it to the right end.
            if(w_view + x_view <= size.x){
                finalX = 0;
            }else{
                if(selezionato[0] == llMenu.getChildCount()-1){
                    finalX = x_view + w_view;
                }else{
                    finalX = x_view + (w_view / 2) - (size.x / 2);
                }
            }

            // Posting queues the scroll on the view's message queue, after any layout still
            // pending; the bar is first reset to 0 and then moved to finalX.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });


        }



    }


    @Override
    protected void onResume() {
        super.onResume();


        long currentTimestamp = System.currentTimeMillis();

        String request = getString(R.string.network_uri_parking_stops);
        boolean scarica = true;

        // The same file name is used to read the cache here and to write it in decodifica.
        nomeFile = "le_mie_soste.xml";

        // Use the cached file if the service has not been updated since it was saved
        JSONObject jo = new JSONObject();
        // The service is looked up by its request path, and the cache is consulted only when that
        // service exists and has its cache flag set.
        Servizio servizio = Globals.getInstance().servizioMap.get(request);
        if(servizio!=null && servizio.cache){

            String fileContent = Utils.loadDataFrom(nomeFile);
            // Empty file content skips the cache and leaves scarica true, so the data is
            // downloaded.
            if(fileContent.equals("")==false){
                try {
                    jo = new JSONObject(fileContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A saved JSON without a timestamp field is dated now, so it counts as fresh
                // unless dataAggiornamento is later. Example: cache stamped 1000 with
                // dataAggiornamento 1500 gives a download. Content that failed to parse leaves jo
                // empty, and length 0 also forces a download.
                long timestamp = new Date().getTime();
                if(jo.has("timestamp")){
                    timestamp = Utils.getField(jo, "timestamp", new Date().getTime());
                }
                if(jo.length() == 0 || servizio.dataAggiornamento > timestamp){
                    scarica = true;
                }else {
                    scarica = false;
                    // Cached data is shown with no progress dialog and no request.
                    decodifica(jo);
                }
            }
        }

        if(scarica == false)return;

        try {
            final JSONObject jsonRequest = new JSONObject();
            // Request body carries the current time, the device description and, when a token
            // exists, the token.
            jsonRequest.put("timestamp", currentTimestamp);
            jsonRequest.put("device", Utils.getDeviceObject());

            Log.v(getApplicationInfo().processName, "" + jsonRequest);

            if(Globals.getInstance().token!=null){
                jsonRequest.put("token", Globals.getInstance().token);
            }

            // Any dialog still showing is dismissed before a new one opens, so repeated onResume
            // calls do not stack dialogs; the last argument makes it indeterminate.
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, Utils.composeRestUri(
                            getString(R.string.network_protocol),
                            getString(R.string.network_host_atb),
                            getString(R.string.network_port),
                            request), jsonRequest, new Response.Listener<JSONObject>(){
                        @Override
                        public void onResponse(JSONObject result) {
                            Log.v(getApplicationInfo().processName, result.toString());

                            // On success decodifica rebuilds the list and, when at least one item
                            // parsed, overwrites the cache file with this response.
                            decodifica(result);

                            if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The dialog is closed first so the error alert is not hidden behind
                            // it.
                            if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                            String msg="";
                            // Exact class comparison means subclasses such as NoConnectionError
                            // get their own name rather than their parent's; any unlisted class
                            // leaves msg empty. The name goes only to the log.
                            if(error.getClass().equals(AuthFailureError.class)==true){
                                msg = "AuthFailureError";
                            }else if(error.getClass().equals(NetworkError.class)==true){
                                msg = "NetworkError";
                            }else if(error.getClass().equals(NoConnectionError.class)==true){
                                msg = "NoConnectionError";
                            }else if(error.getClass().equals(ParseError.class)==true){
                                msg = "ParseError";
                            }else if(error.getClass().equals(ServerError.class)==true){
                                msg = "ServerError";
                            }else if(error.getClass().equals(TimeoutError.class)==true){
                                msg = "TimeoutError";
                            }else if(error.getClass().equals(VolleyError.class)==true){
                                msg = "VolleyError";
                            }
                            Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": "+ error.toString());

                            // The user always sees the same generic download error, whatever the
                            // cause.
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Activity_LeMieSoste.this);
                            builder.setTitle(getString(R.string.TESTO_ERRORE));
                            builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", null);
                            builder.show();



                        }
                    });

                int socketTimeout = Globals.K_TIMEOUT;
                // Per-attempt timeout comes from Globals.K_TIMEOUT, with Volley's default retry
                // count and backoff multiplier.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                // Tagging with this activity lets onDestroy cancel the request through
                // cancelAll(this).
                jsonObjectRequest.setTag(this);

                Globals.getInstance().connectionQueue.add(jsonObjectRequest);

            } catch (JSONException e) {
                e.printStackTrace();
            }

    }

    /**
     * Turns the "data" array into list rows: an "last parking" header, the first purchase, a
     * "history" header, then the remaining purchases. Example: three valid items give [header, p0,
     * header, p1, p2]. An item that fails to parse is skipped alone; a missing or malformed "data"
     * leaves only the two headers.
     */
    void decodifica(JSONObject jo){

        ArrayList<ParcheggioAcquistato> array = new ArrayList<ParcheggioAcquistato>();

        try {

            if (Utils.existFieldInJson(jo, "data")) {
                JSONArray jsArr = jo.getJSONArray("data");
                if (jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        try {
                            ParcheggioAcquistato p = new ParcheggioAcquistato(jsArr.getJSONObject(i));
                            array.add(p);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        classArrayList = new ArrayList<>();

        // The first element is the last parking, the others are the history
        ParcheggioAcquistato_Testata testata = new ParcheggioAcquistato_Testata(getString(R.string.SOSTA_ULTIMA_SOSTA));
        classArrayList.add(testata);

        if(array.size() > 0) {
            // The cache is written only when at least one item parsed, so an empty or failed
            // response never replaces a good file; on the cache path this rewrites the same
            // content.
            Utils.writeFile(jo.toString(),nomeFile);
            ParcheggioAcquistato p = array.get(0);
            p.primoElementoDellaCategoria = true;
            classArrayList.add(p);
        }

        ParcheggioAcquistato_Testata testata1 = new ParcheggioAcquistato_Testata(getString(R.string.SOSTA_STORICO_DELLE_SOSTE));
        classArrayList.add(testata1);

        boolean fatto = false;
        // Starting at 1 skips the item already placed under the first header.
        for(int i = 1; i < array.size(); i++){
            ParcheggioAcquistato p = array.get(i);
            // The flag is set only on the first history item (index 1); later items are added
            // without changing it.
            if(fatto==false){
                p.primoElementoDellaCategoria = true;
                if(fatto == false){
                    fatto = true;
                }else {
                    fatto = false;
                }
            }
            classArrayList.add(p);
        }


        // A new adapter is built on every decode, replacing the previous list; it receives the
        // application context rather than the activity.
        adapter = new Adapter_LeMieSoste(getApplicationContext(), classArrayList);
        listView.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        // Cancelled Volley requests deliver no callbacks, so no response or error reaches a
        // destroyed activity. Dismissing the dialog keeps it from outliving its window.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if(updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
