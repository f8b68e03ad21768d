/*
 * Lets the user pick a reference stop on one route and direction, from a list or from map markers,
 * and returns that stop to the calling screen. onCreate builds the header, the collapsible map and
 * the list. onResume loads stops from a cached file or a POST request; decodifica filters them
 * into atbRouteStopArrayList, and aggiornaMarkers draws them on the map. The list, the marker
 * lookup and the markers all read that shared list. googleMap stays null until the map is ready,
 * so markers are drawn both on map ready and after each load. Choosing a stop fills stopCode and
 * stopName and enables the select button, which returns them as the activity result.
 */
package it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_Fermate;
import it.soluzione1.tplmobile._model.AtbRouteStop;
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
 * Expects the "routeId" and "direzione" extras and answers with a RESULT_OK intent carrying
 * "stopCode" and "stopName".
 */
public class Activity_ElencoFermate extends AppCompatActivity {
    /**
     * Height left for the map between the header and the select button; the expanded map uses all
     * of it and the collapsed map a quarter.
     */
    int altezzaMappa;
    /**
     * Nonzero selects the "andata" array in decodifica, zero selects "ritorno"; stays 0 when the
     * extra is missing.
     */
    int direzione;
    /**
     * Only stops whose routeId equals this value are kept by decodifica.
     */
    String routeId;
    /**
     * Set together with stopName by a list tap or an info-window tap, and returned by
     * btnSeleziona.
     */
    String stopCode;
    String stopName;

    RelativeLayout rFisso;
    TextView tvTitolo, tvFreccia;
    Button btnBack, btnSeleziona;

    ListView listView;
    Adapter_Fermate adapterFermate;
    ArrayList<AtbRouteStop> atbRouteStopArrayList;
    /**
     * Last stop tapped in the list; marker selection does not update it.
     */
    AtbRouteStop atbRouteStop = null;

    Button btnMappa, btnCloseMap;
    MapView mapView;
    /**
     * Assigned in onMapReady; aggiornaMarkers does nothing while it is null.
     */
    GoogleMap googleMap;

    /**
     * Kept in a field so a later onResume, the response callbacks and onDestroy can dismiss the
     * same dialog.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rest of onCreate reads the selected menu entry, so with no menu data the main screen
        // is opened instead and this one finishes.
        if(Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
                actionBar.hide();

            setContentView(R.layout.activity_elenco_fermate);

            // The entry's bgColor tints the header, the status bar and the select button;
            // Color.parseColor throws IllegalArgumentException on an unrecognised colour string.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if(rFisso != null)
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // setStatusBarColor exists only from API 21, and it only takes effect with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            btnSeleziona = (Button) findViewById(R.id.btnSeleziona);

            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(getString(R.string.ROUTE_FERMATA_DI_RIFERIMENTO));

            btnBack = (Button) findViewById(R.id.btnBack);
            if(btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            Intent intent = this.getIntent();
            // Without "routeId" the field stays null, and decodifica then keeps no stops.
            if(intent.hasExtra("routeId")) {
                routeId = intent.getStringExtra("routeId");
            }
            if(intent.hasExtra("direzione")) {
                direzione = intent.getIntExtra("direzione", 0);
            }

            btnMappa = (Button) findViewById(R.id.btnMappa);
            mapView = (MapView) findViewById(R.id.mapView);
            btnCloseMap = (Button) findViewById(R.id.btnCloseMap);

            listView = (ListView) findViewById(R.id.listView);

            btnSeleziona.setText(getString(R.string.ROUTE_SELEZIONA));
            btnSeleziona.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnSeleziona.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
            // Grey and disabled until a stop is chosen, so the result can only be sent after
            // stopCode and stopName are set.
            btnSeleziona.setEnabled(false);
            btnSeleziona.setTypeface(Globals.getInstance().RobotoLight);

            btnCloseMap.setTypeface(Globals.getInstance().AtbMobile);
            btnCloseMap.setVisibility(View.INVISIBLE);
            // The close button is shown only while the map is expanded; it reuses btnMappa's
            // listener, so the toggle state lives in one place.
            btnCloseMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(btnMappa != null) {
                        btnMappa.callOnClick();
                    }
                }
            });

            // One-element array so the anonymous listener can flip a value captured from this
            // method; it starts true so the simulated click below leaves the map collapsed.
            final boolean mappaON[] = {true};

            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight = rectangle.top;
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            int titleBarHeight = contentViewTop - statusBarHeight;

            // Before the first layout pass getHeight returns 0, so this first value is the screen
            // height minus the status bar top; onWindowFocusChanged recomputes it with measured
            // views.
            altezzaMappa = size.y - btnSeleziona.getHeight() - rFisso.getHeight() - statusBarHeight;
            Log.v(getApplicationInfo().processName, "" + altezzaMappa);
            ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
            // Collapsed height is a quarter of the available height; for example altezzaMappa 1600
            // gives 400 pixels.
            layoutParams.height = (int) (altezzaMappa * 0.25);
            mapView.setLayoutParams(layoutParams);

            if(btnMappa != null) {
                btnMappa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // True means the map is expanded, so this branch collapses it and shows
                        // btnMappa again.
                        if(mappaON[0]) {
                            ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                            layoutParams.height = (int) (altezzaMappa * 0.25);
                            mapView.setLayoutParams(layoutParams);
                            mappaON[0] = false;

                            btnMappa.setVisibility(View.VISIBLE);
                            btnCloseMap.setVisibility(View.INVISIBLE);

                            // The 50 ms delay lets the new height be applied before
                            // aggiornaMarkers fits the camera to the markers within it.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    aggiornaMarkers();
                                }
                            }, 50);
                        } else {
                            // Expands the map to the full available height and swaps which of the
                            // two buttons is visible.
                            ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                            layoutParams.height = altezzaMappa;
                            mapView.setLayoutParams(layoutParams);
                            mappaON[0] = true;

                            btnMappa.setVisibility(View.INVISIBLE);
                            btnCloseMap.setVisibility(View.VISIBLE);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    aggiornaMarkers();
                                }
                            }, 50);
                        }
                    }
                });
            }
            // Runs the toggle once with mappaON true to set the initial collapsed height and the
            // matching button visibility.
            if(btnMappa != null) {
                btnMappa.callOnClick();
            }

            if(mapView != null) {
                // MapView needs the activity lifecycle forwarded to it; onResume, onPause and
                // onDestroy below forward the rest.
                mapView.onCreate(savedInstanceState);

                Handler handler = new Handler();
                // The map is requested 50 ms later; until onMapReady runs, googleMap is null and
                // marker refreshes are skipped.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap readyMap) {
                                MapsInitializer.initialize(getApplicationContext());
                                readyMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                googleMap = readyMap;

                                // Centres on coordinates read from string resources at zoom 15;
                                // this view holds until stops arrive and aggiornaMarkers refits
                                // the camera.
                                LatLng latLng = new LatLng(Double.parseDouble(getString(R.string.BergamoLat)), Double.parseDouble(getString(R.string.BergamoLon)));
                                CameraUpdate c1 = CameraUpdateFactory.newLatLng(latLng);
                                CameraUpdate c2 = CameraUpdateFactory.zoomTo(15);

                                googleMap.moveCamera(c1);
                                googleMap.moveCamera(c2);
                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                googleMap.getUiSettings().setZoomControlsEnabled(false);

                                // Returning null from getInfoWindow keeps the default bubble
                                // frame, filled with the view from getInfoContents: one bold,
                                // centred, black title holding the stop name.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoWindow(Marker marker) {
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker marker) {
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

                                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {
                                        AtbRouteStop tempStop = null;
                                        // Finds the stop by exact latitude and longitude equality,
                                        // which works because markers are built from the same
                                        // getStopLat and getStopLon values; if two stops share a
                                        // position, the first in the list wins.
                                        for (int i = 0; i < atbRouteStopArrayList.size(); i++) {
                                            AtbRouteStop tempAtb = atbRouteStopArrayList.get(i);
                                            if(tempAtb.getStopLat() == marker.getPosition().latitude && tempAtb.getStopLon() == marker.getPosition().longitude) {
                                                tempStop = tempAtb;
                                                break;
                                            }
                                        }

                                        // A marker with no matching stop leaves the current
                                        // selection and the button state unchanged.
                                        if(tempStop != null) {
                                            stopCode = tempStop.stopCode;
                                            stopName = tempStop.getStopName();

                                            btnSeleziona.setTextColor(Color.WHITE);
                                            btnSeleziona.setEnabled(true);
                                        }
                                    }
                                });

                                // Draws markers for stops that loaded before the map was ready.
                                aggiornaMarkers();

                                // The my-location layer is enabled only if fine or coarse location
                                // permission is already granted; no permission is requested here.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    readyMap.setMyLocationEnabled(true);
                                }
                            }
                        });
                    }
                }, 50);
            }

            // The list starts empty so the view has an adapter before any data arrives; decodifica
            // replaces both the list and the adapter.
            atbRouteStopArrayList = new ArrayList<>();
            adapterFermate = new Adapter_Fermate(getApplicationContext(), atbRouteStopArrayList);
            listView.setAdapter(adapterFermate);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the list the current adapter was built from, since both
                    // are replaced together in decodifica.
                    atbRouteStop = atbRouteStopArrayList.get(position);

                    stopCode = atbRouteStop.stopCode;
                    stopName = atbRouteStop.getStopName();

                    btnSeleziona.setTextColor(Color.WHITE);
                    btnSeleziona.setEnabled(true);

                    view.setSelected(true);
                }
            });

            btnSeleziona.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The caller receives the code and name of the stop chosen last, whether from
                    // the list or from a marker.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("stopCode", stopCode);
                    returnIntent.putExtra("stopName", stopName);
                    setResult(Activity.RESULT_OK, returnIntent);

                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mapView != null) {
            // Forwarded before loading, so the map is active when the markers get drawn.
            mapView.onResume();
        }

        // Captured before the request and sent in its body.
        long timestamp = System.currentTimeMillis();

        // The same resource string is both the key into servizioMap and the path of the request.
        String url = getString(R.string.network_uri_routes_get_stops);

        boolean appDownload = true;

        JSONObject result = new JSONObject();
        Servizio servizio = Globals.getInstance().servizioMap.get(url);
        // The cache path is taken only when the service is known and flagged as cacheable;
        // otherwise appDownload stays true.
        if(servizio != null && servizio.cache) {
            String rawData = Utils.loadDataFrom("routes_stop.xml");
            if(!rawData.equals("")) {
                try {
                    // A parse failure leaves result empty, so the length check below fails and the
                    // stops are downloaded.
                    result = new JSONObject(rawData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without a stored "timestamp" field the cache counts as saved now; for example
                // dataAggiornamento 1,000,000 against now 1,200,000 gives 1,000,000 <= 1,080,000,
                // so the cache is used.
                long locale_timestamp = new Date().getTime();
                if(result.has("timestamp")) {
                    locale_timestamp = Utils.getField(result, "timestamp", new Date().getTime());
                }

                // cached stops are used when saved at least two minutes after the service's last update
                if(result.length() > 0 && servizio.dataAggiornamento <= locale_timestamp - 2 * 60 * 1000) {
                    appDownload = false;

                    decodifica(result);
                }
            }
        }

        if(appDownload) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The request body carries the send time, a device descriptor and, only when one
                // is held, the token.
                jsonObject.put("timestamp", timestamp);
                jsonObject.put("device", Utils.getDeviceObject());
                if(Globals.getInstance().token != null) {
                    jsonObject.put("token", Globals.getInstance().token);
                }

                Log.v(getApplicationInfo().processName, "" + jsonObject);

                // Any dialog from an earlier resume is dismissed first, so repeated resumes do not
                // stack dialogs.
                if(updateProgressDialog != null && updateProgressDialog.isShowing())
                    updateProgressDialog.dismiss();
                updateProgressDialog = ProgressDialog.show(Activity_ElencoFermate.this, getString(R.string.lbl_please_wait), "", true);
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (
                                Request.Method.POST,
                                Utils.composeRestUri(
                                        getString(R.string.network_protocol),
                                        getString(R.string.network_host_atb),
                                        getString(R.string.network_port),
                                        url
                                ),
                                jsonObject,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.v(getApplicationInfo().processName, response.toString());

                                        try {
                                            // A response counts as valid only when "andata" has
                                            // items, even when this direction reads "ritorno"; an
                                            // empty response is ignored without a message.
                                            if (response.length() > 0) {
                                                JSONArray andata = Utils.getField(response, "andata", Utils.JSON_ARRAY_EMPTY);

                                                if (andata.length() > 0) {
                                                    // The whole response is written to the cache file,
                                                    // so a later onResume can decode either direction
                                                    // from it.
                                                    Utils.writeFile(response.toString(), "routes_stop.xml");

                                                    decodifica(response);
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.lbl_acquire_lines_data_error), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any decoding exception is only logged, so control
                                            // still reaches the dismiss below.
                                            e.printStackTrace();
                                        }

                                        // Reached in every outcome of onResponse, so the dialog is
                                        // always closed.
                                        if(updateProgressDialog.isShowing())
                                            updateProgressDialog.dismiss();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if(updateProgressDialog.isShowing())
                                            updateProgressDialog.dismiss();

                                        String errore = "";
                                        // Exact class comparison: a subclass that is not listed
                                        // leaves errore empty, and the name is only used in the
                                        // log line.
                                        if(error.getClass().equals(AuthFailureError.class)) {
                                            errore = "AuthFailureError";
                                        }else if(error.getClass().equals(NetworkError.class)) {
                                            errore = "NetworkError";
                                        }else if(error.getClass().equals(NoConnectionError.class)) {
                                            errore = "NoConnectionError";
                                        }else if(error.getClass().equals(ParseError.class)) {
                                            errore = "ParseError";
                                        }else if(error.getClass().equals(ServerError.class)) {
                                            errore = "ServerError";
                                        }else if(error.getClass().equals(TimeoutError.class)) {
                                            errore = "TimeoutError";
                                        }else if(error.getClass().equals(VolleyError.class)) {
                                            errore = "VolleyError";
                                        }

                                        Log.v(getApplicationInfo().processName, "ERRORE " + errore + ": " + error.toString());
                                        // Without stops there is nothing to choose, so this
                                        // non-cancelable dialog's OK button closes the screen.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ElencoFermate.this);
                                        builder.setTitle(getString(R.string.TESTO_ERRORE));
                                        builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                        );
                int socketTimeout = Globals.K_TIMEOUT;
                // Each attempt waits Globals.K_TIMEOUT ms, using Volley's default retry count and
                // backoff multiplier.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsObjRequest.setRetryPolicy(policy);
                // Tagging with the activity lets onDestroy cancel this request through
                // cancelAll(this).
                jsObjRequest.setTag(this);

                Globals.getInstance().connectionQueue.add(jsObjRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        if(mapView != null) {
            // The map is paused before the activity's own pause runs.
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mapView != null) {
            // Frees the map's resources before the activity is torn down.
            mapView.onDestroy();
        }
        // Cancelling by tag stops pending stop requests from delivering callbacks to a destroyed
        // activity.
        Globals.getInstance().connectionQueue.cancelAll(this);
        // A progress dialog still showing at this point would outlive its window, so it is
        // dismissed here.
        if(updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }

    private void aggiornaMarkers() {
        if(googleMap != null) {
            // Clears every earlier marker so that reloads and resize refreshes do not draw
            // duplicates.
            googleMap.clear();

            // LatLngBounds.Builder.build throws IllegalStateException if no point was included, so
            // an empty list only clears the map.
            if(atbRouteStopArrayList.size() > 0) {
                BitmapDescriptor mIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_main_2x);

                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (int i = 0; i < atbRouteStopArrayList.size(); i++) {
                    // This local shadows the field of the same name; the field keeps the list
                    // selection and is not touched here.
                    AtbRouteStop atbRouteStop = atbRouteStopArrayList.get(i);
                    LatLng latLng = new LatLng(atbRouteStop.getStopLat(), atbRouteStop.getStopLon());

                    builder.include(latLng);

                    googleMap.addMarker(
                            new MarkerOptions()
                                    .icon(mIcon)
                                    .position(latLng)
                                    .title(atbRouteStop.getStopName())
                    );
                }

                // Fits every stop in view with 50 pixels of padding, measured against the map's
                // current height.
                CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                googleMap.animateCamera(bounds);
            }
        }
    }

    private void decodifica(JSONObject result) {
        JSONArray items;
        // direzione decides which array is read; the default 0 reads "ritorno".
        if(direzione != 0) {
            items = Utils.getField(result, "andata", Utils.JSON_ARRAY_EMPTY);
        } else {
            items = Utils.getField(result, "ritorno", Utils.JSON_ARRAY_EMPTY);
        }
        // A new list object rather than clear(): the adapter, the info-window lookup and
        // aggiornaMarkers all read this field, so it is replaced here and the adapter is rebuilt
        // below.
        atbRouteStopArrayList = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            AtbRouteStop tempRouteStop = null;
            try {
                tempRouteStop = new AtbRouteStop(items.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The cached or downloaded data can hold other routes; only stops of this activity's
            // routeId are kept.
            if(tempRouteStop != null && tempRouteStop.routeId.equals(routeId)) {
                atbRouteStopArrayList.add(tempRouteStop);
            }
        }
        // A new adapter is needed because the old one still holds the previous list object.
        adapterFermate = new Adapter_Fermate(getApplicationContext(), atbRouteStopArrayList);
        listView.setAdapter(adapterFermate);

        // Redraws the markers if the map is already ready; otherwise onMapReady draws them.
        aggiornaMarkers();
    }

    /**
     * Runs on every focus gain and loss, when the views already have their real heights. It
     * recomputes the available height and keeps the map at its current collapsed or expanded height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;

        // For example, a screen height of 1920, a select button of 150, a header of 170 and a
        // status bar of 60 give 1540, so the collapsed map is 385.
        altezzaMappa = size.y - btnSeleziona.getHeight() - rFisso.getHeight() - statusBarHeight;
        Log.v(getApplicationInfo().processName, "" + altezzaMappa);
        ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
        // The close button's visibility marks the expanded state, because mappaON is local to
        // onCreate and cannot be read here.
        if(btnCloseMap.getVisibility() == View.VISIBLE)
            layoutParams.height = altezzaMappa;
        else
            layoutParams.height = (int) (altezzaMappa * 0.25);
        mapView.setLayoutParams(layoutParams);
    }
}
