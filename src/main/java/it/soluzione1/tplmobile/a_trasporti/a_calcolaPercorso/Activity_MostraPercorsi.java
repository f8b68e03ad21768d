/*
 * Shows the public-transport routes between two places: the addresses, time and arrive/depart flag
 * come from the intent, are posted to the routes endpoint, and the sorted answer fills an
 * expandable list. Expanding a group collapses the one open before it and stores the new index
 * both here and in Globals, then redraws the map. The map becoming ready and the server answering
 * are independent async events, so disegnaPercorso is called after each and returns early until
 * both have happened and a route is open. The MapView lifecycle is forwarded from the activity
 * callbacks, and onDestroy cancels the requests tagged with this activity.
 */
package it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.ExpandablePercorsiListViewAdapter;
import it.soluzione1.tplmobile._model.MapRoute;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.maps.MapStep;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes for the journey set in Activity_CalcolaTragitto. Its extras addressSource, addressDest,
 * dateTime (Utils.transitFormat) and timeType (true when dateTime is the arrival time) are sent to
 * network_uri_routes_get_percorsi. Each route found is a group of the list, its steps the children;
 * the open route is drawn on the map.
 */
public class Activity_MostraPercorsi extends AppCompatActivity {
    /**
     * Read once in onCreate and only used to build the request body and its arrive/depart flag.
     */
    Address addressSource, addressDest;
    String dateTime;
    boolean timeType;

    TextView tvTitolo, tvFreccia;
    Button btnBack;
    MapView mapView;
    GoogleMap googleMap;
    ExpandableListView listView;
    ExpandablePercorsiListViewAdapter adapterPercorsi;
    /**
     * This same list object is handed to the adapter, so the response handler clears and refills
     * it in place; assigning a new list would leave the adapter showing the old one.
     */
    ArrayList<MapRoute> mapRoutes = new ArrayList<>();
    /**
     * -1 means no route is open; otherwise it is an index into mapRoutes.
     */
    int selectedGroupPosition = -1;
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen's colours come from the menu list (indexed below), so without it the screen
        // hands over to Activity_Main; the return stops onCreate before any layout or request is
        // made.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        setContentView(R.layout.activity_mostra_percorsi);

        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
        if (rFisso != null)
            rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        // setStatusBarColor exists only from API 21, and it takes effect only with the
        // system-bar-background flag set first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
        tvFreccia = (TextView) findViewById(R.id.tvFreccia);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.ROUTE_PERCORSI));
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        addressSource = intent.getParcelableExtra("addressSource");
        addressDest = intent.getParcelableExtra("addressDest");
        dateTime = intent.getStringExtra("dateTime");
        timeType = intent.getBooleanExtra("timeType", false);

        // one route open at a time; the open one is highlighted by the adapter and drawn on the map
        Globals.getInstance().selectedGroupPosition = -1;
        listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setGroupIndicator(null);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Only one group stays open: with group 0 open, expanding group 2 collapses 0 and
                // makes 2 the selection. Expanding the already selected group skips the collapse.
                if (selectedGroupPosition != -1 && groupPosition != selectedGroupPosition) {
                    listView.collapseGroup(selectedGroupPosition);
                }
                selectedGroupPosition = groupPosition;
                Globals.getInstance().selectedGroupPosition = groupPosition;
                disegnaPercorso();
            }
        });
        adapterPercorsi = new ExpandablePercorsiListViewAdapter(getApplicationContext(), mapRoutes);
        listView.setAdapter(adapterPercorsi);

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before getMapAsync; without it the map never
        // becomes ready.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap readyMap) {
                MapsInitializer.initialize(getApplicationContext());
                googleMap = readyMap;
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                // If the routes have already arrived and one is open, this draws it; otherwise
                // disegnaPercorso returns at once and the later expand will draw.
                disegnaPercorso();
            }
        });

        // Runs while the map is still loading; whichever of the two finishes second is the one
        // whose call actually draws.
        cercaPercorsi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onPause() {
        if (mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();
        // Drops requests tagged with this activity, so their callbacks never touch a destroyed
        // screen.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Asks the server for the routes between the two places at the given time. An answer without
     * routes shows TPL_NODATA; a network error shows the usual alert, whose Ok closes the screen.
     */
    void cercaPercorsi() {
        // If building the body throws, no dialog is shown and no request is sent.
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", System.currentTimeMillis());
            jsonRequest.put("device", Utils.getDeviceObject());
            if (Globals.getInstance().token != null)
                jsonRequest.put("token", Globals.getInstance().token);
            jsonRequest.put("origine", luogo(addressSource));
            jsonRequest.put("destinazione", luogo(addressDest));
            jsonRequest.put("dateTime", dateTime);
            // true means dateTime is the arrival time, false the departure time.
            jsonRequest.put("arrivo", timeType);
            Log.v(getApplicationInfo().processName, "" + jsonRequest);

            // Indeterminate dialog; each callback below dismisses it.
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_routes_get_percorsi)),
                    jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    Log.v(getApplicationInfo().processName, result.toString());
                    // A missing routes field gives an empty array, so the loop is skipped and the
                    // no-data toast is shown.
                    JSONArray routes = Utils.getField(result, "routes", Utils.JSON_ARRAY_EMPTY);
                    mapRoutes.clear();
                    for (int i = 0; i < routes.length(); i++) {
                        try {
                            // A route that fails to parse is skipped; the others are still shown.
                            mapRoutes.add(new MapRoute(routes.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Ordered by MapRoute's own comparison, so group 0 is the first route in that
                    // order.
                    Collections.sort(mapRoutes);
                    adapterPercorsi.notifyDataSetChanged();
                    if (mapRoutes.isEmpty()) {
                        Toast.makeText(Activity_MostraPercorsi.this, getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
                    } else {
                        // Expanding programmatically fires the expand listener, which selects and
                        // draws the first route once the map is ready.
                        listView.expandGroup(0);
                    }
                    if (updateProgressDialog.isShowing())
                        updateProgressDialog.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (updateProgressDialog.isShowing())
                        updateProgressDialog.dismiss();
                    Log.v(getApplicationInfo().processName, "ERRORE: " + error.toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_MostraPercorsi.this);
                    builder.setTitle(getString(R.string.TESTO_ERRORE));
                    builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    // Not cancellable, so the only way out is Ok, which closes the screen.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    builder.show();
                }
            });
            // The first attempt waits Globals.K_TIMEOUT; retry count and backoff are Volley's
            // defaults.
            RetryPolicy policy = new DefaultRetryPolicy(Globals.K_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);
            // The tag is what cancelAll in onDestroy matches.
            jsonObjectRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** {"lat", "lng", "indirizzo"} of a place chosen in the planner. */
    static JSONObject luogo(Address address) throws JSONException {
        // The server receives coordinates plus the first address line as the readable name.
        JSONObject jo = new JSONObject();
        jo.put("lat", address.getLatitude());
        jo.put("lng", address.getLongitude());
        jo.put("indirizzo", address.getAddressLine(0));
        return jo;
    }

    /**
     * Draws the open route: a line through its steps, coloured by travel mode, and the two ends;
     * the camera fits the route's bounds. Nothing happens until the map is ready.
     */
    void disegnaPercorso() {
        // Returns while the map is not ready, no route is open, or the index no longer fits the
        // refilled list.
        if (googleMap == null || selectedGroupPosition < 0 || selectedGroupPosition >= mapRoutes.size())
            return;
        MapRoute mapRoute = mapRoutes.get(selectedGroupPosition);
        // Removes the previous route's lines and markers before the new ones are added.
        googleMap.clear();
        for (MapStep mapStep : mapRoute.getMapLeg().getSteps()) {
            // Steps without a travel mode get no line; each drawn step is one straight segment
            // from its start to its end point.
            if (mapStep.getTravelMode() != null) {
                googleMap.addPolyline(new PolylineOptions()
                        .add(mapStep.getLocationStart(), mapStep.getLocationEnd())
                        .color(ContextCompat.getColor(getApplicationContext(), mapStep.getTravelMode().mapColor)));
            }
        }
        googleMap.addMarker(new MarkerOptions().position(mapRoute.getMapLeg().getLocationStart()).title(mapRoute.getMapLeg().getAddressStart())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_main_2x)));
        googleMap.addMarker(new MarkerOptions().position(mapRoute.getMapLeg().getLocationEnd()).title(mapRoute.getMapLeg().getAddressEnd())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_main_2x)));
        // 50 is the padding in pixels kept between the route bounds and the map edges.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(mapRoute.getBoundSouthWest(), mapRoute.getBoundNorthEast()), 50));
    }
}
