/*
 * Shows the details of one parking location passed in the launching intent. It places a single
 * marker on an embedded map, fills a list with label-and-value rows chosen by parking type, and
 * opens an external map app for directions. On each resume it loads the parking-meter list, either
 * from a cached JSON file or by a POST through the shared Volley queue. decodificaParcometro
 * stores those meters in arrayParcometri, which the buy-parking button searches by id to open the
 * purchase screen. Menu entries, fonts, the service map, token and request queue all come from the
 * Globals singleton.
 */
package it.soluzione1.tplmobile.b_parcheggi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_DettaglioParcheggio;
import it.soluzione1.tplmobile._model.Parcheggio;
import it.soluzione1.tplmobile._model.Parcometro;
import it.soluzione1.tplmobile._model.ParkTypeEnum;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views and data for a single parking detail page; parcheggio and tipologia come from
 * the intent and drive the map marker, the list rows and the buy button's visibility.
 */
public class Activity_DettaglioParcheggio extends AppCompatActivity {

    Button btnAcquistaSosta;
    Button btnBack;
    Button btnIndicazioni;
    TextView tvTitolo;
    TextView tvFreccia;
    Parcheggio parcheggio;
    /**
     * Type key from the "Tipologia" extra, compared against ParkTypeEnum keys to pick the marker
     * icon, the rows shown and whether buying is offered; it is also copied into parcheggio.
     */
    String tipologia;
    /**
     * Assigned only inside the async map callback, so it stays null until the map is ready.
     */
    GoogleMap googleMap;
    MapView mapView;
    ListView listView;
    /**
     * Display strings for the detail list, built once in onCreate in the order the rows appear on
     * screen.
     */
    ArrayList<String> array;
    Adapter_DettaglioParcheggio adapterDettaglioParcheggio;
    /**
     * Created in onCreate and replaced by ProgressDialog.show in onResume; dismissed on response,
     * on error or in onDestroy.
     */
    ProgressDialog updateProgressDialog;
    /**
     * Meters with a positive hourly rate, filled by decodificaParcometro from cache or network;
     * until then it is empty, and the buy button's search finds nothing.
     */
    ArrayList<Parcometro> arrayParcometri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without menu entries there is no colour or selected item to style the screen, so the
        // main activity is started and this one closes; all setup lives in the else branch.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            setContentView(R.layout.activity_dettaglio_parcheggio);

            updateProgressDialog = new ProgressDialog(this);

            if (Globals.getInstance().voceMenuArrayList.size() == 0) {
                Intent intent = new Intent(this, Activity_Main.class);
                startActivity(intent);
                finish();
            }
            // selectedVoceMenuIndex must be a valid index into the menu list; the entry's bgColor
            // must be a string Color.parseColor accepts, and it tints the header, the status bar
            // and the buy button.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // Setting the status bar colour needs Lollipop or later, and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be on for setStatusBarColor to take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            btnIndicazioni = (Button) findViewById(R.id.btnIndicazioni);
            btnAcquistaSosta = (Button) findViewById(R.id.btnAcquistaSosta);

            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);

            tvTitolo.setText(getString(R.string.MENU_PARCHEGGI).toUpperCase());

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

            // parcheggio and tipologia are used later without null checks, so the launching intent
            // has to carry both "Parcheggio" and "Tipologia".
            if (intent.hasExtra("Parcheggio")) {
                parcheggio = intent.getParcelableExtra("Parcheggio");
            }
            if (intent.hasExtra("Tipologia")) {
                tipologia = intent.getStringExtra("Tipologia");
                parcheggio.setTipologia(tipologia);
            }

            mapView = (MapView) findViewById(R.id.mapView);
            listView = (ListView) findViewById(R.id.listView);

            // A MapView needs its host's lifecycle calls forwarded: onCreate with the saved state,
            // and onResume here so that it starts rendering.
            if (mapView != null) {
                // Gestione onCreate google Map
                mapView.onCreate(savedInstanceState);
                mapView.onResume();
                // The runnable is posted to the main looper, so getMapAsync runs only after
                // onCreate has returned and the layout is in place.
                Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap_) {

                                MapsInitializer.initialize(getApplicationContext());

                                googleMap_.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                googleMap = googleMap_;

                                // Four icons are loaded, and at most one is used, depending on
                                // tipologia.
                                BitmapDescriptor markerGestito = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_managed);
                                BitmapDescriptor markerParcometro = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_pay);
                                BitmapDescriptor markerPubblico = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_free);
                                BitmapDescriptor markerSmart = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_smart);

                                LatLng latLng = new LatLng(parcheggio.getLat(), parcheggio.getLon());

                                // Street parking whose name contains the given text, ignoring
                                // case, gets the smart icon. This test must stay before the plain
                                // STRADA branch, or it could never match. A type matching no
                                // branch gets no marker, but the camera still moves.
                                if (tipologia.equals(ParkTypeEnum.STRADA.getKey()) && parcheggio.getDenominazione().toLowerCase().contains("Mario Bianco".toLowerCase())) {
                                    googleMap.addMarker(new MarkerOptions().icon(markerSmart).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                                } else if (tipologia.equals(ParkTypeEnum.COPERTO.getKey())) {
                                    googleMap.addMarker(new MarkerOptions().icon(markerGestito).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                                } else if (tipologia.equals(ParkTypeEnum.STRADA.getKey())) {
                                    googleMap.addMarker(new MarkerOptions().icon(markerParcometro).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                                } else if (tipologia.equals(ParkTypeEnum.GRATUITO.getKey())) {
                                    googleMap.addMarker(new MarkerOptions().icon(markerPubblico).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                                }

                                // moveCamera applies each update at once, so zooming to 15 and
                                // then centring leaves the view on the parking at street-level
                                // zoom whatever the starting position.
                                CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
                                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

                                googleMap.moveCamera(zoom);
                                googleMap.moveCamera(center);

                                // The map toolbar and zoom buttons are hidden, leaving gestures as
                                // the only way to navigate.
                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                googleMap.getUiSettings().setZoomControlsEnabled(false);

                                // Because getInfoWindow returns null, the map keeps its default
                                // bubble frame and uses getInfoContents as the body: a bold black
                                // title over a grey snippet, both taken from the marker, whose
                                // text the Utils callout helpers built.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                    @Override
                                    public View getInfoWindow(Marker arg0) {
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker marker) {

                                        LinearLayout info = new LinearLayout(getApplicationContext());
                                        info.setOrientation(LinearLayout.VERTICAL);

                                        TextView title = new TextView(getApplicationContext());
                                        title.setTextColor(Color.BLACK);
                                        title.setGravity(Gravity.LEFT);
                                        title.setTypeface(null, Typeface.BOLD);
                                        title.setText(marker.getTitle());

                                        TextView snippet = new TextView(getApplicationContext());
                                        snippet.setTextColor(Color.GRAY);
                                        snippet.setText(marker.getSnippet());
                                        snippet.setGravity(Gravity.LEFT);

                                        info.addView(title);
                                        info.addView(snippet);

                                        return info;
                                    }
                                });

                                // The my-location layer is turned on only when either location
                                // permission is already granted; no permission is requested here,
                                // and setMyLocationEnabled would throw a SecurityException without
                                // one.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    googleMap_.setMyLocationEnabled(true);
                                }
                            }
                        });
                    }
                };
                handler.postDelayed(r, 1);
            }

            // Created here because onResume, which runs after onCreate, may call
            // decodificaParcometro, which clears and fills this list.
            arrayParcometri = new ArrayList<>();
            array = new ArrayList<>();
            // The name row is left out when the name equals the address, ignoring case, so the
            // same text does not appear twice.
            if (!parcheggio.getDenominazione().equalsIgnoreCase(parcheggio.getIndirizzo())) {
                array.add(parcheggio.getDenominazione());
            }
            if (tipologia.equals(ParkTypeEnum.COPERTO.getKey())) {
                array.add(getString(R.string.PARKINGTICKETDETAIL_ADDRESS) + " " + parcheggio.getIndirizzo());
                array.add(getString(R.string.PARKINGDETAIL_LABEL_CAPACITY) + " " + parcheggio.getCapienza());
                // A free-space count of -1 or lower means no figure is available; for example 0
                // still shows "0", while -1 shows no row at all.
                if (parcheggio.getPostiLiberi() > -1) {
                    array.add(getString(R.string.PARKINGDETAIL_LABEL_FREEPARK) + " " + parcheggio.getPostiLiberi());
                }
                array.add(getString(R.string.PARKINGDETAIL_LABEL_PRICE) + " " + parcheggio.getTariffaOraria());
                // The opening-hours row appears only when the hours string is not empty.
                if (parcheggio.getOrario().length() > 0) {
                    array.add(getString(R.string.SOSTA_ORARIO_DI_APERTURA) + " " + parcheggio.getOrario());
                }

                // non presente per parcheggi coperti
                btnAcquistaSosta.setVisibility(View.GONE);

            } else if (tipologia.equals(ParkTypeEnum.STRADA.getKey())) {

                // alcuni parcometri hanno inattivo il pagamento
                if (!parcheggio.isActive()) {
                    btnAcquistaSosta.setVisibility(View.GONE);
                }

                array.add(getString(R.string.PARKINGTICKETDETAIL_ADDRESS) + " " + parcheggio.getIndirizzo());
                array.add(getString(R.string.PARKINGDETAIL_LABEL_CAPACITY) + " " + parcheggio.getCapienza());
                if (parcheggio.getPostiLiberi() > -1) {
                    array.add(getString(R.string.PARKINGDETAIL_LABEL_FREEPARK) + " " + parcheggio.getPostiLiberi());
                }
                if (parcheggio.getTariffaZonaParcometro() != null) {
                    // The hourly rate row needs a rate above zero and is formatted with
                    // Utils.formatCurrency.
                    if (parcheggio.getTariffaZonaParcometro().getTariffaOraria() > 0d) {
                        array.add(getString(R.string.PARKINGFIND_PRICEHOUR) + " " + Utils.formatCurrency(parcheggio.getTariffaZonaParcometro().getTariffaOraria()));
                    }
                    // Hours are shown only if both start and end are non-empty, joined with a
                    // dash; start "08:00" and end "19:00" give "08:00-19:00".
                    if (parcheggio.getTariffaZonaParcometro().getInizioOraPagamentoAttivo().length() > 0 && parcheggio.getTariffaZonaParcometro().getFineOraPagamentoAttivo().length() > 0) {
                        array.add(getString(R.string.SOSTA_ORARIO_DI_APERTURA) + " " + parcheggio.getTariffaZonaParcometro().getInizioOraPagamentoAttivo() + "-" + parcheggio.getTariffaZonaParcometro().getFineOraPagamentoAttivo());
                    }

                    btnAcquistaSosta.setTypeface(Globals.getInstance().RobotoLight);
                    btnAcquistaSosta.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

                    // Does a linear search of arrayParcometri for the first meter whose id equals
                    // the parking's id. On a match, the meter goes as the "Parcometro" extra to
                    // the plate-entry screen, with no transition animation. If the list is still
                    // empty or no id matches, the tap does nothing.
                    btnAcquistaSosta.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent(Activity_DettaglioParcheggio.this, Activity_AcquistaSostaInserisciTarga.class);

                            Parcometro parcometro = null;

                            for (int indice = 0; indice < arrayParcometri.size(); indice++) {
                                Parcometro p = arrayParcometri.get(indice);
                                if (parcheggio.getId() == p.getId()) {
                                    parcometro = p;
                                    break;
                                }
                            }

                            if (parcometro != null) {
                                intent.putExtra("Parcometro", parcometro);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        }
                    });
                }

            } else if (tipologia.equals(ParkTypeEnum.GRATUITO.getKey())) {

                // Free parking shows only address, capacity and, when known, free spaces; purchase
                // is hidden because nothing is paid.
                array.add(getString(R.string.PARKINGTICKETDETAIL_ADDRESS) + " " + parcheggio.getIndirizzo());
                array.add(getString(R.string.PARKINGDETAIL_LABEL_CAPACITY) + " " + parcheggio.getCapienza());
                if (parcheggio.getPostiLiberi() > -1) {
                    array.add(getString(R.string.PARKINGDETAIL_LABEL_FREEPARK) + " " + parcheggio.getPostiLiberi());
                }
                // non presente per i pubblici
                btnAcquistaSosta.setVisibility(View.GONE);

            }
            // The adapter is built after every row has been added; array is not modified
            // afterwards.
            adapterDettaglioParcheggio = new Adapter_DettaglioParcheggio(getApplicationContext(), array);
            listView.setAdapter(adapterDettaglioParcheggio);
            btnIndicazioni.setTypeface(Globals.getInstance().AtbMobile);
            btnIndicazioni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Locale.ENGLISH keeps a dot as the decimal separator on any device locale. %f
                    // gives six decimals, so lat 45.5 and lon 9.25 produce
                    // "geo:0,0?q=45.500000,9.250000(Name\nAddress)", where the text in brackets is
                    // the label for the pin.
                    String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", parcheggio.getLat(), parcheggio.getLon(), parcheggio.getDenominazione() + "\n" + parcheggio.getIndirizzo());
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Runs after onCreate and on every return to the foreground, so the meter list is reloaded
     * from cache or the network each time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        long currentTimestamp = System.currentTimeMillis();
        // The same string resource is both the key into servizioMap and the REST path of the
        // request.
        String uri = getString(R.string.network_uri_parking_parkmeters);
        boolean scarica = true;
        JSONObject jo = new JSONObject();
        Servizio servizio = Globals.getInstance().servizioMap.get(uri);

        // se ho il servizio ed è abilitato allora determino se devo scaricare
        if (servizio != null && servizio.cache) {

            // Reads the last saved server response; an empty string means nothing has been saved
            // yet.
            String r = Utils.loadDataFrom("acquista_sosta.xml");
            if (!r.equals("")) {

                // If parsing fails, jo stays an empty object, so the jo.length() > 0 test below
                // fails and a download follows.
                try {
                    jo = new JSONObject(r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The default of now makes a cached file without a "timestamp" count as fresh.
                // With dataAggiornamento 1000, a cached timestamp of 900 fails 1000 <= 900 and
                // triggers a download, while 1200 uses the cache.
                long timestamp = new Date().getTime();

                if (jo.has("timestamp")) {
                    timestamp = Utils.getField(jo, "timestamp", new Date().getTime());
                }

                // scarico se i dati sono più vecchi dell'aggiornamento del servizio remoto
                if (jo.length() > 0 && servizio.dataAggiornamento <= timestamp) {
                    scarica = false;
                    decodificaParcometro(jo);
                }
            }
        }

        if (scarica) {
            try {
                // The request body carries the resume time in milliseconds, the device object and,
                // when present, the session token.
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null) {
                    jsonRequest.put("token", Globals.getInstance().token);
                }

                // prima di scaricare scrivo il json inviato
                Log.v(getApplicationInfo().processName, "" + jsonRequest);

                // Any dialog from an earlier resume is dismissed first, so repeated resumes never
                // leave an older spinner on screen.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri), jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        Log.v(getApplicationInfo().processName, result.toString());
                        // The reply is written to the cache file only when its "parcometri" array
                        // is non-empty, so an empty reply never overwrites earlier data; otherwise
                        // a no-data toast appears and arrayParcometri keeps its contents.
                        if (result.length() > 0) {
                            JSONArray jsArr = Utils.getField(result, "parcometri", Utils.JSON_ARRAY_EMPTY);
                            if (jsArr.length() > 0) {
                                // se non ci sono dati nella risposta non scrivo niente
                                Utils.writeFile(result.toString(), "acquista_sosta.xml");
                                decodificaParcometro(result);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
                        }
                        // The spinner is closed after either outcome of the response handling.
                        if (updateProgressDialog.isShowing()) {
                            updateProgressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (updateProgressDialog.isShowing()) {
                            updateProgressDialog.dismiss();
                        }
                        String msg = "";
                        // The check compares exact classes rather than using instanceof, so
                        // NoConnectionError, which extends NetworkError in Volley, gets its own
                        // label. Any other error subclass leaves msg empty.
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
                        // The alert cannot be cancelled, and its Ok button closes the activity, so
                        // a failed download always ends this screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_DettaglioParcheggio.this);
                        builder.setTitle(getString(R.string.TESTO_ERRORE));
                        builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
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

                // Globals.K_TIMEOUT is the initial socket timeout in milliseconds, used with
                // Volley's default retry count and backoff multiplier.
                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                // The tag lets onDestroy cancel this request with cancelAll(this).
                jsonObjectRequest.setTag(this);

                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                // A JSONException can only come from building the body; in that case no request is
                // queued and no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds arrayParcometri from the "parcometri" array. The list is cleared only when that
     * array is non-empty, so a missing or empty array keeps the previous meters. Entries whose
     * tariffaOraria is missing or not above zero are skipped, and one that fails to build is
     * skipped alone. For example, entries rated 1.5, 0 and 2.0 yield two meters.
     */
    void decodificaParcometro(JSONObject jo) {
        try {
            if (Utils.existFieldInJson(jo, "parcometri")) {
                JSONArray jsArr = jo.getJSONArray("parcometri");
                if (jsArr.length() > 0) {
                    arrayParcometri.clear();
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject joParcometro = jsArr.getJSONObject(i);
                        if (Utils.getField(joParcometro, "tariffaOraria", 0d) > 0d) {
                            try {
                                Parcometro p = new Parcometro(joParcometro);
                                p.computeDistanceToMe();
                                arrayParcometri.add(p);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Reached when "parcometri" is present but is not a JSON array, or an element is not
            // an object; meters added before the failure remain.
            e.printStackTrace();
        }
    }

    /**
     * Forwards destruction to the MapView and cancels queued requests tagged with this activity,
     * so their callbacks never reach a destroyed screen. The spinner is dismissed so its window
     * does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
