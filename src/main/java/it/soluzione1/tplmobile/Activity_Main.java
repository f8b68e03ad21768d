/*
 * Sets up the app-wide state in the Globals singleton, builds one button per top-level menu entry
 * and swaps the content area to match the selected entry. Data moves like this: assets/menu.json
 * becomes a VoceMenu tree in Globals, two background POSTs fill the service and stop maps, and
 * location fixes go to Globals.userLocation. The selected top-level index is stored in Globals by
 * mostraVoceMenu, and Fragment_MenuList reads it when it binds. A tapped sub-entry comes back
 * through onListFragmentInteraction, which records its position and opens the activity it names by
 * reflection.
 */
package it.soluzione1.tplmobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import it.soluzione1.tplmobile._model.AtbRouteStop;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.SecurePreferences;
import it.soluzione1.tplmobile._utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Home and recovery screen. Sets up what every screen reads from Globals, shows the splash once
 * per process, the top-level menu entries as a strip and the selected entry: its sub-entries in
 * Fragment_MenuList, or the fragment its destinazione names. A tapped sub-entry opens the class
 * its destinazione names (relative to the app package).
 */
public class Activity_Main extends AppCompatActivity implements Fragment_MenuList.OnListFragmentInteractionListener, LocationListener {

    /**
     * Horizontal strip that holds one inflated tab button per top-level entry, in menu order.
     */
    LinearLayout llMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null checks keep the request queue, preferences and service map for the life of the
        // process when the activity is recreated. Fonts and the menu are rebuilt on every
        // onCreate, and the menu must be loaded before the button loop below reads it.
        Globals g = Globals.getInstance();
        g.appContext = getApplicationContext();
        g.AtbMobile = Typeface.createFromAsset(getAssets(), "fonts/atb-mobile.ttf");
        g.RobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        g.RobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        if (g.connectionQueue == null) g.connectionQueue = Volley.newRequestQueue(g.appContext);
        // The key comes from a string resource, and SecurePreferences derives the AES key from it,
        // so changing that resource makes earlier stored values unreadable.
        if (g.preferences == null) g.preferences = new SecurePreferences(g.appContext, "tplmobile", getString(R.string.preferences_key));
        if (g.servizioMap == null) g.servizioMap = new HashMap<String, Servizio>();
        g.voceMenuArrayList = caricaMenu();

        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        llMenu = (LinearLayout) findViewById(R.id.llMenu);
        for (int i = 0; i < g.voceMenuArrayList.size(); i++) {
            // A final copy of the position, captured by the click listener so that each button
            // shows its own entry.
            final int indice = i;
            VoceMenu voceMenu = g.voceMenuArrayList.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.tab_menu_oriz, llMenu, false);
            Button btn = (Button) view.findViewById(R.id.btn);
            btn.setText(voceMenu.titolo);
            btn.setTypeface(g.RobotoMedium);
            // Color.parseColor throws IllegalArgumentException on malformed text. A missing
            // bgColor gets the default from leggiVoci.
            btn.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostraVoceMenu(indice);
                }
            });
            llMenu.addView(view);
        }

        // These calls only queue work. Services are refreshed on every onCreate, but stops only
        // while the map is empty, so a recreated activity does not download them again.
        aggiornaServizi();
        if (g.fermateHashMap.isEmpty()) aggiornaFermate();
        aggiornaPosizione();

        // The flag lives in Globals for the whole process, so the splash appears once per process,
        // not once per activity instance.
        if (!g.splashVisualizzata) {
            g.splashVisualizzata = true;
            startActivity(new Intent(this, Activity_SplashDinamica.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Showing the entry in onResume restores the last selected tab when the user returns from
        // an activity opened by a sub-entry.
        mostraVoceMenu(Globals.getInstance().selectedVoceMenuIndex);
    }

    /**
     * Shows the top-level entry: the fragment its destinazione names, else its sub-entries.
     */
    void mostraVoceMenu(int indice) {
        Globals g = Globals.getInstance();
        // An index past the end, for example 5 with 3 entries, falls back to the first entry.
        if (indice >= g.voceMenuArrayList.size()) indice = 0;
        // Must be stored before the fragment is created: Fragment_MenuList and
        // onListFragmentInteraction read this index.
        g.selectedVoceMenuIndex = indice;
        VoceMenu voceMenu = g.voceMenuArrayList.get(indice);
        // A non-empty destinazione is qualified with getPackageName(), for example "X" becomes
        // getPackageName() + ".X", and must name a Fragment subclass. An empty one shows the
        // sub-entry list.
        Fragment fragment = voceMenu.destinazione.length() > 0
                ? Fragment.instantiate(this, getPackageName() + "." + voceMenu.destinazione)
                : new Fragment_MenuList();
        findViewById(R.id.content).setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        // The commit can run from onResume or a click after state is saved, where commit() would
        // throw IllegalStateException; allowing state loss avoids that.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onListFragmentInteraction(VoceMenu item) {
        // indexOf gives -1 when the item is not in the selected entry's sub-list.
        Globals.getInstance().selectedVoceSottoMenuIndex = Globals.getInstance().voceMenuArrayList
                .get(Globals.getInstance().selectedVoceMenuIndex).array.indexOf(item);
        try {
            // Class.forName needs the fully qualified name. If the class is not found, the error
            // is logged and nothing opens.
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + item.destinazione)));
        } catch (ClassNotFoundException e) {
            Log.e(getApplicationInfo().processName, "destinazione " + item.destinazione, e);
        }
    }

    /**
     * The menu tree from the app's own data file (assets/menu.json).
     */
    ArrayList<VoceMenu> caricaMenu() {
        try {
            InputStream is = getAssets().open("menu.json");
            // The "\A" delimiter makes the whole stream one token. An empty file makes next()
            // throw, which the catch below turns into an empty menu.
            String testo = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            is.close();
            return leggiVoci(new JSONArray(testo));
        } catch (Exception e) {
            Log.e(getApplicationInfo().processName, "menu.json", e);
            return new ArrayList<VoceMenu>();
        }
    }

    /**
     * Recursive: each entry's "array" is read the same way, so the tree is as deep as the file. A
     * missing array gives JSON_ARRAY_EMPTY, which ends the recursion. Text fields default to ""
     * and bgColor to "#F28C00".
     */
    static ArrayList<VoceMenu> leggiVoci(JSONArray jsonArray) throws JSONException {
        ArrayList<VoceMenu> voci = new ArrayList<VoceMenu>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            VoceMenu voceMenu = new VoceMenu();
            voceMenu.titolo = Utils.getField(jo, "titolo", "");
            voceMenu.titoloLoggedIn = Utils.getField(jo, "titoloLoggedIn", "");
            voceMenu.icona = Utils.getField(jo, "icona", "");
            voceMenu.destinazione = Utils.getField(jo, "destinazione", "");
            voceMenu.bgColor = Utils.getField(jo, "bgColor", "#F28C00");
            voceMenu.array = leggiVoci(Utils.getField(jo, "array", Utils.JSON_ARRAY_EMPTY));
            voci.add(voceMenu);
        }
        return voci;
    }

    /**
     * The cache descriptors of the server's services, keyed by their network_uri path.
     */
    void aggiornaServizi() {
        richiedi(R.string.network_uri_servizi, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // A response without "servizi" loops zero times and still sets the flag below.
                JSONArray servizi = Utils.getField(result, "servizi", Utils.JSON_ARRAY_EMPTY);
                for (int i = 0; i < servizi.length(); i++) {
                    try {
                        Servizio servizio = new Servizio(servizi.getJSONObject(i));
                        // Entries without a path or a cache descriptor are skipped. A later entry
                        // with the same percorso replaces an earlier one.
                        if (servizio.percorso != null && servizio.cache != null)
                            Globals.getInstance().servizioMap.put(servizio.percorso, servizio);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Set after the whole list is processed, even when some entries failed to parse.
                // It is not set when the request itself fails.
                Globals.getInstance().primoAggiornamentoServizi = true;
            }
        });
    }

    /**
     * The stop list that a scanned stop QR is looked up in: the "andata" and then the "ritorno"
     * stops, keyed by stopCode, as the place picker builds it.
     */
    void aggiornaFermate() {
        richiedi(R.string.network_uri_routes_get_stops, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // "ritorno" is read after "andata", so a stopCode found in both directions keeps
                // the "ritorno" stop.
                for (String verso : new String[]{"andata", "ritorno"}) {
                    JSONArray stopArray = Utils.getField(result, verso, Utils.JSON_ARRAY_EMPTY);
                    for (int i = 0; i < stopArray.length(); i++) {
                        AtbRouteStop atbRouteStop = new AtbRouteStop(stopArray.optJSONObject(i));
                        Globals.getInstance().fermateHashMap.put(atbRouteStop.stopCode, atbRouteStop);
                    }
                }
            }
        });
    }

    /**
     * POSTs the timestamp, the device and the token, if any, to the server's uri.
     */
    void richiedi(final int uri, Response.Listener<JSONObject> listener) {
        try {
            JSONObject jRequest = new JSONObject();
            jRequest.put("timestamp", System.currentTimeMillis());
            jRequest.put("device", Utils.getDeviceObject());
            // The token is only sent when one is set, so requests before login carry only the
            // timestamp and the device.
            if (Globals.getInstance().token != null) {
                jRequest.put("token", Globals.getInstance().token);
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb),
                            getString(R.string.network_port), getString(uri)),
                    jRequest,
                    listener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(getApplicationInfo().processName, getString(uri) + ": " + error);
                        }
                    });
            // The request runs asynchronously. The listener runs later, after this method has
            // returned.
            Globals.getInstance().connectionQueue.add(request);
        } catch (JSONException e) {
            // Only a failing put lands here, and then nothing is sent.
            e.printStackTrace();
        }
    }

    /**
     * Without the permission this only asks for it and returns. onRequestPermissionsResult calls
     * back in here once it is granted.
     */
    void aggiornaPosizione() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are used. Each non-null last-known fix overwrites the previous
        // one, so the last provider that has a fix wins. Updates are asked for at most every 60 s
        // and after 50 m of movement.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) Globals.getInstance().userLocation = location;
            locationManager.requestLocationUpdates(provider, 60000, 50, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result is the only one checked. A denial
        // leaves userLocation as it was.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) aggiornaPosizione();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix replaces the shared location that other screens read.
        Globals.getInstance().userLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    /**
     * Removes the updates registered in aggiornaPosizione, so the LocationManager stops calling
     * this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }
}
