/*
 * Shows the scheduled trips of one route through a given stop, letting the user step through
 * departure times and view the selected trip's stops either as a list or as markers on a map.
 * onCreate reads the stop code, route id, start date, direction and long name from the launching
 * intent, wires the views and installs an empty adapter. onResume then posts a JSON request with
 * those values to the trips endpoint through the shared Volley queue. A successful reply fills
 * atbRouteTracks, and visualizza renders the trip at orarioSelezionato, fills the neighbouring
 * times, rebuilds the stop list, scrolls to the requested stop and asks aggiornaMappa to redraw
 * markers. The map is drawn only after the asynchronous map callback has set googleMap, and the
 * arrow buttons and visualizza share orarioSelezionato as the current position.
 */
package it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_OrariStop;
import it.soluzione1.tplmobile._model.AtbRouteTrack;
import it.soluzione1.tplmobile._model.AtbRouteTrackStop;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_LineeEdOrariRisultati extends AppCompatActivity {

    /**
     * Menu entry picked from the singleton by selectedVoceMenuIndex; its bgColor tints the header,
     * the status bar, the middle time slot and any arrow that has a neighbouring trip.
     */
    VoceMenu voceMenu;
    Button btnBack;
    TextView tvTitolo;
    TextView tvFreccia;
    /**
     * Filled only from intent extras, so any of them stays null when its extra is absent; stopCode
     * is also passed to the adapter and used to find the row to scroll to, and startDate is sent
     * as tripDateTime.
     */
    String stopCode, routeId, startDate, routeLongName;
    /**
     * Stays -1 when the intent has no direction extra; onResume inverts it before sending, so -1
     * is sent as 0.
     */
    int direzione = -1;
    /**
     * Index into atbRouteTracks of the trip shown in the middle slot; the response handler resets
     * it to 1 when there are several trips and to 0 otherwise, so an earlier departure can show on
     * the left.
     */
    int orarioSelezionato = 1;
    Button btnPercorso;
    Button btnMappa;
    Button btnSx;
    Button btnDx;
    ImageView ivSx;
    ImageView ivDx;
    TextView tvOra1;
    TextView tvOra2;
    TextView tvOra3;
    ListView listView;
    MapView mapView;
    GoogleMap googleMap;

    /**
     * Shown while each request is in flight and dismissed by the response, the error handler or
     * onDestroy.
     */
    ProgressDialog updateProgressDialog;

    Adapter_OrariStop adapterOrariStop;
    /**
     * Null until the first successful response, which is why visualizza and the right arrow test
     * it before indexing.
     */
    ArrayList<AtbRouteTrack> atbRouteTracks;
    /**
     * Stops of the selected trip; the same list backs both the adapter rows and the map markers,
     * so both views show the same trip.
     */
    ArrayList<AtbRouteTrackStop> atbRouteTrackStops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The selected menu entry lives in the shared singleton, so a null or empty menu list
        // sends the user back to Activity_Main and nothing below runs.
        if ((Globals.getInstance().voceMenuArrayList != null) && (Globals.getInstance().voceMenuArrayList.size() != 0)) {
            voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            setContentView(R.layout.activity_linee_ed_orari_risultati);
            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.r0);
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }
            // setStatusBarColor exists only from Lollipop, and the system-bar-backgrounds flag is
            // needed for the colour to be drawn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            // Placeholder title; it is replaced by the upper-cased routeLongName further down once
            // the extras are read.
            tvTitolo.setText(getString(R.string.ROUTE_SELEZIONE_LINEA));

            btnBack = (Button) findViewById(R.id.btnBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }

            Intent intent = getIntent();
            // Each extra is read only when present, so a missing one leaves the field's default in
            // place rather than overwriting it.
            if (intent.hasExtra("stopCode")) {
                stopCode = intent.getStringExtra("stopCode");
            }
            if (intent.hasExtra("routeId")) {
                routeId = intent.getStringExtra("routeId");
            }
            if (intent.hasExtra("startDate")) {
                startDate = intent.getStringExtra("startDate");
            }
            if (intent.hasExtra("direzione")) {
                direzione = intent.getIntExtra("direzione", 0);
            }
            if (intent.hasExtra("routeLongName")) {
                routeLongName = intent.getStringExtra("routeLongName");
            }

            btnPercorso = (Button) findViewById(R.id.btnPercorso);
            btnMappa = (Button) findViewById(R.id.btnMappa);
            ivSx = (ImageView) findViewById(R.id.ivSx);
            ivDx = (ImageView) findViewById(R.id.ivDx);
            btnSx = (Button) findViewById(R.id.btnSx);
            btnDx = (Button) findViewById(R.id.btnDx);
            tvOra1 = (TextView) findViewById(R.id.tvOra1);
            tvOra2 = (TextView) findViewById(R.id.tvOra2);
            tvOra3 = (TextView) findViewById(R.id.tvOra3);
            listView = (ListView) findViewById(R.id.listView);
            mapView = (MapView) findViewById(R.id.mapView);
            if (mapView != null) {
                // The MapView needs its lifecycle calls forwarded. Here it is created; it is
                // resumed in onResume.
                mapView.onCreate(savedInstanceState);
                // getMapAsync is posted with a 1 ms delay, so it runs after onCreate returns;
                // googleMap is set later still, and a visualizza call that comes earlier skips the
                // map until the next call.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap readyMap) {
                                //Inizializza mappa
                                MapsInitializer.initialize(getApplicationContext());
                                googleMap = readyMap;
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                // The location layer, the toolbar and zoom settings and the custom
                                // info window are applied only when fine or coarse location is
                                // granted; without either, the map keeps its default settings.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    googleMap.setMyLocationEnabled(true);
                                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                        @Override
                                        public View getInfoWindow(Marker marker) {
                                            return null;
                                        }

                                        @Override
                                        public View getInfoContents(Marker marker) {
                                            // Inner view is a single bold, centred black line with
                                            // the marker title, which aggiornaMappa sets to the
                                            // stop name.
                                            LinearLayout info = new LinearLayout(getApplicationContext());
                                            info.setOrientation(LinearLayout.VERTICAL);

                                            TextView title = new TextView(getApplicationContext());
                                            title.setTextColor(Color.BLACK);
                                            title.setGravity(Gravity.CENTER);
                                            title.setTypeface(null, Typeface.BOLD);
                                            title.setText(marker.getTitle());

                                            info.addView(title);
                                            return info;
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, 1);
            }

            tvTitolo.setText(routeLongName.toUpperCase());
            btnPercorso.setText(getString(R.string.ROUTE_PERCORSO));
            btnPercorso.setTextColor(Color.WHITE);
            btnPercorso.setTypeface(Globals.getInstance().RobotoLight);
            // The route tab shows the list and hides the map; ivSx and ivDx mark which of the two
            // tabs is active.
            btnPercorso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapView.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    ivSx.setVisibility(View.VISIBLE);
                    ivDx.setVisibility(View.INVISIBLE);
                }
            });
            // Triggering the listener once makes list mode the starting state before any data
            // arrives.
            btnPercorso.callOnClick();

            btnMappa.setText(getString(R.string.ROUTE_MAPPA));
            btnMappa.setTextColor(Color.WHITE);
            btnMappa.setTypeface(Globals.getInstance().RobotoLight);
            // The map tab is the mirror of the route tab: list hidden, map shown, the opposite
            // indicator lit.
            btnMappa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listView.setVisibility(View.INVISIBLE);
                    mapView.setVisibility(View.VISIBLE);

                    ivSx.setVisibility(View.INVISIBLE);
                    ivDx.setVisibility(View.VISIBLE);
                }
            });

            // Both arrows start grey; visualizza recolours each one with the menu colour only when
            // a trip exists on that side.
            btnSx.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro2));
            btnSx.setTypeface(Globals.getInstance().AtbMobile);
            btnDx.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro2));
            btnDx.setTypeface(Globals.getInstance().AtbMobile);

            // Three slots hold the previous, selected and next departure times; only the middle
            // one uses the menu colour.
            tvOra1.setText("");
            tvOra2.setText("");
            tvOra3.setText("");

            tvOra1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro2));
            tvOra2.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvOra3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro2));
            tvOra1.setTypeface(Globals.getInstance().RobotoLight);
            tvOra2.setTypeface(Globals.getInstance().RobotoLight);
            tvOra3.setTypeface(Globals.getInstance().RobotoLight);

            // An empty adapter gives the list something valid to draw before the reply; visualizza
            // swaps in a new adapter for each trip shown.
            atbRouteTrackStops = new ArrayList<>();
            adapterOrariStop = new Adapter_OrariStop(getApplicationContext(), atbRouteTrackStops, stopCode);
            listView.setAdapter(adapterOrariStop);
            listView.setDividerHeight(0);
            listView.setDivider(null);

            btnSx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left arrow never moves below index 0, and visualizza runs anyway so the
                    // display is refreshed even at the first trip.
                    if (orarioSelezionato > 0) {
                        orarioSelezionato--;
                    }
                    visualizza();
                }
            });

            btnDx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The right arrow stops at the last index; the null test covers a tap that
                    // comes before the reply has arrived.
                    if (atbRouteTracks != null && orarioSelezionato < (atbRouteTracks.size() - 1)) {
                        orarioSelezionato++;
                    }
                    visualizza();
                }
            });
        } else {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Renders the trip at orarioSelezionato with its neighbours; for example, with 3 trips and
     * index 1, the left slot shows trip 0, the middle trip 1 and the right trip 2, with both
     * arrows coloured, while at index 2 the right slot is blank and its arrow grey.
     */
    private void visualizza() {
        // Nessuna corsa caricata: niente da mostrare
        if (atbRouteTracks == null || atbRouteTracks.isEmpty()) {
            return;
        }

        if (orarioSelezionato > 0) {
            AtbRouteTrack item = atbRouteTracks.get(orarioSelezionato - 1);
            tvOra1.setText(Utils.timeFormat.format(item.getDepartureTime().getTime()));
            btnSx.setTextColor(Color.parseColor(voceMenu.bgColor));
        } else {
            tvOra1.setText("");
            btnSx.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro2));
        }

        // Index is kept within 0..size-1 by the arrows and the response handler, so this lookup is
        // in range once the list is non-empty.
        AtbRouteTrack itemSelected = atbRouteTracks.get(orarioSelezionato);
        tvOra2.setText(Utils.timeFormat.format(itemSelected.getDepartureTime().getTime()));

        if (orarioSelezionato < (atbRouteTracks.size() - 1)) {
            AtbRouteTrack item = atbRouteTracks.get(orarioSelezionato + 1);
            tvOra3.setText(Utils.timeFormat.format(item.getDepartureTime().getTime()));
            btnDx.setTextColor(Color.parseColor(voceMenu.bgColor));
        } else {
            tvOra3.setText("");
            btnDx.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro2));
        }

        // The stops are copied into a new list with a new adapter, and the field is reassigned so
        // aggiornaMappa places markers for this same trip.
        atbRouteTrackStops = new ArrayList<>(itemSelected.getTrackStops());
        adapterOrariStop = new Adapter_OrariStop(getApplicationContext(), atbRouteTrackStops, stopCode);
        listView.setAdapter(adapterOrariStop);

        // Linear search for the first stop whose code equals the requested stopCode; riga stays -1
        // when the trip does not pass it, and then no scrolling happens.
        int riga = -1;
        for (int i = 0; i < itemSelected.getTrackStops().size(); i++) {
            AtbRouteTrackStop trackStop = itemSelected.getTrackStops().get(i);
            if (trackStop.stopCode.equals(stopCode)) {
                riga = i;
                break;
            }
        }

        // Scrolla a Pos riga
        if (riga != -1) {
            try {
                // The offset centres the row: half the list height minus half of one measured row;
                // for example, an 800 px list with 100 px rows puts the row's top 350 px from the
                // top.
                listView.setSelectionFromTop(riga, listView.getHeight() / 2 - getItemHeightofListView(listView, 1) / 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Redrawn on every change of trip so the markers always match the list.
        aggiornaMappa();
    }

    /**
     * Does nothing until the map callback has set googleMap; otherwise it clears the old markers,
     * adds one marker per stop with a shared icon, collects each position into a bounds builder
     * and animates the camera to those bounds with 50 px of padding.
     */
    private void aggiornaMappa() {
        if (googleMap != null) {
            googleMap.clear();
            LatLngBounds.Builder builder = com.google.android.gms.maps.model.LatLngBounds.builder();
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_main_2x);
            for (int i = 0; i < atbRouteTrackStops.size(); i++) {
                AtbRouteTrackStop stopAt = atbRouteTrackStops.get(i);
                LatLng mark = new LatLng(stopAt.stopLat, stopAt.stopLon);
                builder.include(mark);
                googleMap.addMarker(new MarkerOptions().icon(icon).position(mark).title(stopAt.getStopName()));
            }
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * UNSPECIFIED ignores the size argument, so views measured with this spec report their natural
     * height.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /**
     * Sums the heights of the first items rows by asking the adapter for fresh, unattached views
     * and measuring each unbounded; visualizza calls it with 1 only after finding the stop, so row
     * 0 exists.
     */
    public static int getItemHeightofListView(ListView listView, int items) {
        ListAdapter mAdapter = listView.getAdapter();
        int grossElementHeight = 0;
        for (int i = 0; i < items; i++) {
            View mView = mAdapter.getView(i, null, listView);
            try {
                mView.measure(UNBOUNDED, UNBOUNDED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            grossElementHeight += mView.getMeasuredHeight();
        }
        return grossElementHeight;
    }

    /**
     * The MapView gets its pause before the activity's own pause, matching the order the map
     * expects.
     */
    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    /**
     * Requests are queued with this activity as tag, so cancelAll stops any reply from reaching
     * the listeners after destruction; the dialog is dismissed so its window is not left behind.
     */
    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Forwarded so the map can release its caches when the system is short of memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Runs on every resume, so coming back to the screen fetches the trips again and resets the
     * selected index.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        long timeMillis = System.currentTimeMillis();

        try {
            JSONObject tripData = new JSONObject();
            tripData.put("stopCode", stopCode);
            tripData.put("routeId", routeId);
            tripData.put("tripDateTime", startDate);

            // Direction is inverted before sending: 0 becomes 1, and every other value, including
            // the default -1, becomes 0.
            int direzioneCorretta = direzione;
            if (direzioneCorretta == 0) {
                direzioneCorretta = 1;
            } else {
                direzioneCorretta = 0;
            }
            tripData.put("direction", direzioneCorretta);

            // Request envelope: client timestamp, device description, the session token when one
            // exists, and the trip filter.
            JSONObject request = new JSONObject();
            request.put("timestamp", timeMillis);
            request.put("device", Utils.getDeviceObject());
            if (Globals.getInstance().token != null)
                request.put("token", Globals.getInstance().token);
            request.put("tripData", tripData);
            // Logga solo i dati della corsa, senza il token
            Log.v(getApplicationInfo().processName, "" + tripData);

            // An earlier dialog is dismissed first so repeated resumes do not stack dialogs; being
            // cancelable, it can be closed with back while the request continues.
            if (updateProgressDialog != null && updateProgressDialog.isShowing())
                updateProgressDialog.dismiss();
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
            updateProgressDialog.setCancelable(true);

            // POST to an address built from protocol, host, port and path string resources, with
            // the envelope as the JSON body.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_routes_get_trips)),
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            Log.v(getApplicationInfo().processName, result.toString());

                            try {
                                // An empty reply object only shows a no-data toast and leaves the
                                // activity open with an empty list.
                                if (result.length() > 0) {
                                    // A missing status counts as failure because the default
                                    // passed is false.
                                    boolean isSuccess = Utils.getField(result, "status", false);
                                    if (isSuccess) {
                                        // Each entry of corse is parsed on its own, so a malformed
                                        // entry is logged and skipped while the others are kept.
                                        JSONArray tracks = Utils.getField(result, "corse", new JSONArray());
                                        atbRouteTracks = new ArrayList<AtbRouteTrack>();
                                        for (int i=0; i<tracks.length(); i++) {
                                            try {
                                                atbRouteTracks.add(new AtbRouteTrack(tracks.getJSONObject(i)));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // With several trips the view starts at the second one so
                                        // the first is visible on the left; for example, 5 trips
                                        // start at index 1 with index 0 on the left.
                                        if (atbRouteTracks.size() > 1) {
                                            orarioSelezionato = 1;
                                        } else {
                                            orarioSelezionato = 0;
                                        }
                                        visualizza();
                                    } else {
                                        // If the reply has no error object this throws and is only
                                        // logged by the outer catch; the toast and finish happen
                                        // only for a non-empty message, otherwise the screen stays
                                        // open and empty.
                                        JSONObject error = result.getJSONObject("error");
                                        String message = Utils.getField(error, "message", "");
                                        if (message.length() > 0){
                                            Toast.makeText(Activity_LineeEdOrariRisultati.this, message, Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                    }
                                } else {
                                    Toast.makeText(Activity_LineeEdOrariRisultati.this, getString(R.string.TPL_NODATA), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Reached after any outcome above because every exception is caught
                            // within the block.
                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();

                            String msg = "";
                            // Classes are compared exactly rather than with instanceof, so
                            // NoConnectionError gets its own label even though it extends
                            // NetworkError, and any unlisted subclass is logged with an empty
                            // label.
                            if (error.getClass().equals(AuthFailureError.class)) msg = "AuthFailureError";
                            else if (error.getClass().equals(NetworkError.class)) msg = "NetworkError";
                            else if (error.getClass().equals(NoConnectionError.class)) msg = "NoConnectionError";
                            else if (error.getClass().equals(ParseError.class)) msg = "ParseError";
                            else if (error.getClass().equals(ServerError.class)) msg = "ServerError";
                            else if (error.getClass().equals(TimeoutError.class)) msg = "TimeoutError";
                            else if (error.getClass().equals(VolleyError.class)) msg = "VolleyError";
                            Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                            // A non-cancelable alert forces the user to press OK, which closes
                            // this screen.
                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_LineeEdOrariRisultati.this);
                            builder.setTitle(getString(R.string.TESTO_ERRORE));
                            builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    });
                            builder.show();
                        }
                    }
            );
            int socketTimeout = Globals.K_TIMEOUT;
            // One retry; with a backoff multiplier of 1.0 Volley adds the current timeout to
            // itself, so a timeout T gives a second attempt that waits 2T.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            jsonRequest.setRetryPolicy(policy);
            // This tag is what lets cancelAll in onDestroy find and cancel the request.
            jsonRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
