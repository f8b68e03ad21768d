/*
 * Shows the parking areas from a cached or downloaded feed as a list and a map that can be
 * collapsed or expanded, with three toggle buttons that filter by parking type. onResume loads the
 * data, either from a local file or through a Volley POST request, and passes it to decodifica.
 * decodifica fills the unfiltered list, and filtra derives the visible list, sorts it by distance
 * and redraws the map. The map and list callbacks share those lists, the collapsed or expanded
 * flag and the map height measured in onWindowFocusChanged. Tapping a list row or a marker's info
 * window opens the detail screen for that parking area.
 */
package it.soluzione1.tplmobile.b_parcheggi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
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
import it.soluzione1.tplmobile._adapters.Adapter_ElencoParcheggi;
import it.soluzione1.tplmobile._model.Parcheggio;
import it.soluzione1.tplmobile._model.ParkTypeEnum;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for menu entry 3, which is the parking section; its sub-menu tabs switch between the
 * sibling parking screens.
 */
public class Activity_ElencoParcheggi extends AppCompatActivity {

    HorizontalScrollView horizontalScrollView;

    TextView tvTitolo;
    TextView tvFreccia;

    Button btnGestiti;
    Button btnParcometri;
    Button btnPubblici;
    ImageView ivGestiti;
    ImageView ivParcometri;
    ImageView ivPubblici;
    Button btnMappa;
    Button btnCloseMap;
    Button btnBack;
    RelativeLayout rFisso;

    ListView listView;
    LinearLayout lBottoni;

    ProgressDialog updateProgressDialog;

    Adapter_ElencoParcheggi adapter;
    /**
     * Every parking area decoded from the last feed, in feed order; the marker info-window lookup
     * searches this list.
     */
    ArrayList<Parcheggio> arrayNonFiltrato;
    /**
     * Parking areas that pass the current type filters, sorted nearest first. filtra replaces this
     * list with a new one rather than changing it in place, so it is re-read on each use.
     */
    ArrayList<Parcheggio> arrayFiltrato;

    MapView mapView;
    GoogleMap googleMap;
    /**
     * Full height in pixels the map gets when expanded; it is recomputed on every window focus
     * change, and the collapsed map uses a quarter of it.
     */
    int altezzaMappa;
    /**
     * Single element flag: true means the map is expanded to full height, false means it is
     * collapsed to a quarter.
     */
    boolean[] mappaON = {false};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a loaded menu there is no section colour or title to show, so the screen goes
        // back to the main activity and finishes instead of building itself.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }
        else {
            // Marks this screen as section 3, sub-tab 0 in the shared state; the sub-menu
            // highlight and the colour lookup below both read these indices.
            Globals.getInstance().selectedVoceMenuIndex = 3;
            Globals.getInstance().selectedVoceSottoMenuIndex = 0;
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();

            setContentView(R.layout.activity_elenco_parcheggi);

            // Requires the global menu list to hold at least four entries, because index 3 is read
            // here; bgColor must be a string that Color.parseColor accepts or it throws.
            final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            rFisso = (RelativeLayout)findViewById(R.id.rFisso);
            if (rFisso != null)
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // Colouring the status bar needs API 21 or later, so older devices keep their default
            // bar.
            if (Build.VERSION.SDK_INT >= 21) {
                final Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView)findViewById(R.id.tvTitolo);
            tvFreccia = (TextView)findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            btnBack = (Button)findViewById(R.id.btnBack);
            if (btnBack != null)
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

            btnGestiti = (Button)findViewById(R.id.btnGestiti);
            btnParcometri = (Button)findViewById(R.id.btnParcometri);
            btnPubblici = (Button)findViewById(R.id.btnPubblici);
            ivGestiti = (ImageView)findViewById(R.id.ivGestiti);
            ivParcometri = (ImageView)findViewById(R.id.ivParcometri);
            ivPubblici = (ImageView)findViewById(R.id.ivPubblici);

            // Covered car parks start as the only type shown; the indicators for metered and free
            // parking start hidden, so those types are filtered out until toggled.
            ivParcometri.setVisibility(View.INVISIBLE);
            ivPubblici.setVisibility(View.INVISIBLE);

            btnMappa = (Button)findViewById(R.id.btnMappa);
            mapView = (MapView)findViewById(R.id.mapView);
            btnCloseMap = (Button) findViewById(R.id.btnCloseMap);
            btnCloseMap.setTypeface(Globals.getInstance().AtbMobile);
            btnCloseMap.setVisibility(View.INVISIBLE);
            // The close button reuses the map button's toggle handler, so both paths go through
            // the same resize and redraw logic.
            btnCloseMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btnMappa != null)
                        btnMappa.callOnClick();
                }
            });

            btnGestiti.setTypeface(Globals.getInstance().RobotoLight);
            btnParcometri.setTypeface(Globals.getInstance().RobotoLight);
            btnPubblici.setTypeface(Globals.getInstance().RobotoLight);

            listView = (ListView)findViewById(R.id.listView);

            lBottoni = (LinearLayout)findViewById(R.id.lBottoni);

            // Each filter button's indicator image is the filter state itself: its visibility is
            // flipped here and then read back by filtra.
            btnGestiti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ivGestiti.getVisibility() == View.VISIBLE)
                        ivGestiti.setVisibility(View.INVISIBLE);
                    else
                        ivGestiti.setVisibility(View.VISIBLE);
                    filtra();
                }
            });

            btnParcometri.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ivParcometri.getVisibility() == View.VISIBLE)
                        ivParcometri.setVisibility(View.INVISIBLE);
                    else
                        ivParcometri.setVisibility(View.VISIBLE);
                    filtra();
                }
            });

            btnPubblici.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ivPubblici.getVisibility() == View.VISIBLE)
                        ivPubblici.setVisibility(View.INVISIBLE);
                    else
                        ivPubblici.setVisibility(View.VISIBLE);
                    filtra();
                }
            });

            // The initial expanded state is short-lived, because onWindowFocusChanged and onResume
            // both force the map back to collapsed.
            mappaON[0] = true;

            if (btnMappa != null)
                btnMappa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapses an expanded map to a quarter of altezzaMappa; for example,
                        // 1600 px becomes 400 px. The expand button is then shown and the close
                        // button hidden.
                        if (mappaON[0]) {
                            ViewGroup.LayoutParams params = mapView.getLayoutParams();
                            params.height = (int) (altezzaMappa * 0.25);
                            mapView.setLayoutParams(params);

                            mappaON[0] = false;
                            btnMappa.setVisibility(View.VISIBLE);
                            btnCloseMap.setVisibility(View.INVISIBLE);

                            // The redraw is delayed by 150 ms so the new map height takes effect
                            // before the markers are drawn again and the camera is fitted.
                            final Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    aggiornaMappa();
                                }
                            };
                            handler.postDelayed(r, 150);
                        } else {
                            // Expands a collapsed map to the full measured height and swaps the
                            // buttons, so only the close control is visible.
                            ViewGroup.LayoutParams params = mapView.getLayoutParams();
                            params.height = altezzaMappa;
                            mapView.setLayoutParams(params);

                            mappaON[0] = true;
                            btnMappa.setVisibility(View.INVISIBLE);
                            btnCloseMap.setVisibility(View.VISIBLE);

                            final Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    aggiornaMappa();
                                }
                            };
                            handler.postDelayed(r, 150);
                        }
                    }
                });

            if (mapView != null) {
                // A MapView created by hand needs the activity lifecycle forwarded to it; without
                // onCreate and onResume the map would not render.
                mapView.onCreate(savedInstanceState);
                mapView.onResume();

                final Handler mHandler = new Handler();

                // Map setup is posted to the handler instead of being run directly, so the
                // asynchronous map request starts after onCreate has returned.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(final GoogleMap map) {
                                googleMap = map;
                                MapsInitializer.initialize(getApplicationContext());
                                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                // Initial centre comes from latitude and longitude stored as
                                // string resources, at zoom 15; aggiornaMappa may move the camera
                                // again once parking data exists.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(getString(R.string.BergamoLat)), Double.parseDouble(getString(R.string.BergamoLon)))));
                                googleMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));

                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                googleMap.getUiSettings().setZoomControlsEnabled(false);

                                // Returning null from getInfoWindow keeps the default bubble
                                // frame, and getInfoContents supplies a bold title with a grey
                                // snippet beneath it.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoWindow(Marker marker) {
                                        return null;
                                    }

                                    // Defines the contents of the InfoWindow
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
                                        snippet.setGravity(Gravity.LEFT);
                                        snippet.setText(marker.getSnippet());
                                        info.addView(title);
                                        info.addView(snippet);
                                        return info;
                                    }
                                });

                                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {
                                        // The marker is mapped back to its parking area by exact
                                        // equality of its coordinates, searched across the
                                        // unfiltered list; if two areas share a position, the
                                        // first one in feed order is opened.
                                        Parcheggio parcheggio = null;

                                        for (int i = 0; i < arrayNonFiltrato.size(); i++) {
                                            Parcheggio p = arrayNonFiltrato.get(i);

                                            if (p.getLat() == marker.getPosition().latitude && p.getLon() == marker.getPosition().longitude) {
                                                parcheggio = p;
                                                break;
                                            }
                                        }

                                        if (parcheggio != null) {
                                            Intent intent = new Intent(Activity_ElencoParcheggi.this, Activity_DettaglioParcheggio.class);
                                            intent.putExtra("Parcheggio", parcheggio);
                                            intent.putExtra("Tipologia", parcheggio.getTipologia().getKey());
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        }
                                    }
                                });

                                // The blue my-location layer is enabled only when fine or coarse
                                // location permission is already granted; no permission is
                                // requested here.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                    map.setMyLocationEnabled(true);

                                // Draws whatever data is already loaded; if the cached feed was
                                // decoded before the map became ready, this is when its markers
                                // first appear.
                                aggiornaMappa();
                            }
                        });
                    }
                }, 1);
            }

            horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView != null)
                horizontalScrollView.setHorizontalScrollBarEnabled(false);
            // Builds the sub-menu tabs at once; the selected tab is highlighted later, in
            // onWindowFocusChanged, once the views have sizes.
            setupHorizontalScrollView();

            arrayNonFiltrato = new ArrayList<>();
            arrayFiltrato = new ArrayList<>();

            // The first adapter is bound to an empty list; filtra swaps in a new adapter each time
            // the filtered list is rebuilt.
            adapter = new Adapter_ElencoParcheggi(getApplicationContext(), arrayFiltrato);
            listView.setAdapter(adapter);
            listView.setDivider(null);
            listView.setDividerHeight(0);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(Activity_ElencoParcheggi.this, Activity_DettaglioParcheggio.class);
                    // The row position indexes the current filtered list, which is the list the
                    // adapter on screen was built from.
                    Parcheggio parcheggio = arrayFiltrato.get(position);
                    intent.putExtra("Parcheggio", parcheggio);
                    intent.putExtra("Tipologia", parcheggio.getTipologia().getKey());
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    /**
     * Rebuilds the visible list from the unfiltered one using the three indicator images, sorts it
     * nearest first, rebinds the list view and schedules a map redraw.
     */
    void filtra() {
        arrayFiltrato = new ArrayList<>();
        for (int i = 0; i < arrayNonFiltrato.size(); i++) {
            Parcheggio p = arrayNonFiltrato.get(i);
            // Covered parks follow the first filter button, street parking the second and free
            // parking the third; areas of any other type are never shown.
            if (p.getTipologia().equals(ParkTypeEnum.COPERTO) && ivGestiti.getVisibility() == View.VISIBLE)
                arrayFiltrato.add(p);
            else if (p.getTipologia().equals(ParkTypeEnum.STRADA) && ivParcometri.getVisibility() == View.VISIBLE)
                arrayFiltrato.add(p);
            else if (p.getTipologia().equals(ParkTypeEnum.GRATUITO) && ivPubblici.getVisibility() == View.VISIBLE)
                arrayFiltrato.add(p);
        }
        // Sorts ascending by distance in metres, so the nearest parking area is the first row.
        Collections.sort(arrayFiltrato, new DistanceComparator());
        adapter = new Adapter_ElencoParcheggi(getApplicationContext(), arrayFiltrato);
        listView.setAdapter(adapter);

        // The map redraw is delayed by 150 ms, the same delay used by the map toggle.
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                aggiornaMappa();
            }
        };
        handler.postDelayed(r, 150);
    }

    /**
     * Clears every marker and, if the filtered list is not empty, draws one marker per area and
     * moves the camera; with an empty list the map is left empty and the camera stays where it
     * was.
     */
    private void aggiornaMappa() {
        if (googleMap != null) {
            googleMap.clear();
            // A bounds builder with no points cannot be built, so the camera fit below is only
            // reached when at least one marker was added.
            if (arrayFiltrato.size() > 0) {
                final LatLngBounds.Builder builder = LatLngBounds.builder();

                BitmapDescriptor markerGestito = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_managed);
                BitmapDescriptor markerParcometro = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_pay);
                BitmapDescriptor markerPubblico = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_free);
                BitmapDescriptor markerSmart = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_smart);

                for(int i = 0; i < arrayFiltrato.size(); i++) {
                    Parcheggio parcheggio = arrayFiltrato.get(i);
                    LatLng latLng = new LatLng(parcheggio.getLat(), parcheggio.getLon());
                    builder.include(latLng);

                    // This test comes before the plain street-parking case, so a street area whose
                    // name contains the fixed text gets the special pin instead of the metered
                    // one.
                    if (parcheggio.getTipologia().equals(ParkTypeEnum.STRADA) && parcheggio.getDenominazione().toLowerCase().contains("Mario Bianco".toLowerCase()))
                        googleMap.addMarker(new MarkerOptions().icon(markerSmart).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                    else if (parcheggio.getTipologia().equals(ParkTypeEnum.COPERTO))
                        googleMap.addMarker(new MarkerOptions().icon(markerGestito).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                    else if (parcheggio.getTipologia().equals(ParkTypeEnum.STRADA))
                        googleMap.addMarker(new MarkerOptions().icon(markerParcometro).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                    else if (parcheggio.getTipologia().equals(ParkTypeEnum.GRATUITO))
                        googleMap.addMarker(new MarkerOptions().icon(markerPubblico).position(latLng).title(Utils.creaTestoCalloutParcheggio(parcheggio)).snippet(Utils.creaSnippetCalloutParcheggio(parcheggio)));
                }

                final Handler handler = new Handler();

                // The camera move is delayed by 150 ms after the markers are added, and runs on
                // the main thread through the handler.
                Runnable r = new Runnable() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                        Location myLocation = null;
                        // Only the GPS provider's last known fix is used, and only with fine
                        // permission; coarse permission alone leads to the bounds fit.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            myLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        // With a known fix the camera centres on the user at zoom 17; otherwise it
                        // frames every filtered marker with 50 px of padding.
                        if (myLocation != null) {
                            LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                            CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
                            CameraUpdate zoom = CameraUpdateFactory.zoomTo(17);
                            googleMap.moveCamera(center);
                            googleMap.moveCamera(zoom);
                        }
                        else
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                    }
                };

                handler.postDelayed(r, 150);
            }
        }
    }

    /**
     * Runs on every focus change, gaining or losing, so it re-highlights the sub-menu, re-measures
     * the map height and collapses the map each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The tab highlight needs laid-out views for its scroll position, which is why it runs
        // here and not in onCreate.
        selezionaElementoMenu();

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;

        // Map height is the screen height minus the filter bar, the header and the status bar; for
        // example, 1920 - 150 - 200 - 72 = 1498 px, which collapses to 374 px.
        altezzaMappa = screenSize.y - lBottoni.getHeight() - rFisso.getHeight() - statusBarHeight;

        Log.v(getApplicationInfo().processName, "" + altezzaMappa);

        // Forces the collapsed state and the button visibility that matches it, whatever state the
        // toggle was in before.
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        params.height = (int) (altezzaMappa * 0.25);
        mapView.setLayoutParams(params);
        mappaON[0] = false;
        btnMappa.setVisibility(View.VISIBLE);
        btnCloseMap.setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates one tab per sub-menu entry of the current section into the horizontal menu, first
     * removing any tabs already there.
     */
    void setupHorizontalScrollView() {
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);

        if (llMenu != null)
            llMenu.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reads the same global section index set in onCreate, so it must run after that
        // assignment.
        VoceMenu voceMenuCorrente = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        for(int indice = 0; indice < voceMenuCorrente.array.size(); indice++) {

            VoceMenu voceSottomenu = voceMenuCorrente.array.get(indice);
            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            // The tag records the tab's index, which is its position in the sub-menu list.
            view.setTag(indice);

            final Button btn = (Button)view.findViewById(R.id.btn);
            if (btn != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                view.setLayoutParams(params);

                btn.setTransformationMethod(null);
                // The logged-in title is used only when the user is logged in and that title is
                // not empty; otherwise the normal title is shown.
                if (Globals.getInstance().loggedIn && voceSottomenu.titoloLoggedIn.length() > 0)
                    btn.setText(voceSottomenu.titoloLoggedIn);
                else
                    btn.setText(voceSottomenu.titolo);
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                // Copied to a final local so the click listener can capture the index for this
                // tab.
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tab 0 restarts this same screen. Tabs 1 to 4 open the other parking
                        // screens, and any higher index does nothing. Each branch stores the new
                        // sub-tab index first and finishes this activity without a transition.
                        if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ElencoParcheggi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_AcquistaSosta.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 2) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_AcquistaSostaParcheggi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 3) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_LeMieSoste.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 4) {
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

            // If the container is not found, the tabs are inflated but never attached.
            if (llMenu != null)
                llMenu.addView(view);
        }
    }

    /**
     * Shows the indicator of the selected sub-tab, hides the rest, and scrolls the tab strip so
     * the selected tab is visible.
     */
    void selezionaElementoMenu() {
        final int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        // Each tab's root view must be a RelativeLayout, because every child of the container is
        // cast to one.
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            RelativeLayout rLayout = (RelativeLayout) llMenu.getChildAt(i);
            final ImageView iv = (ImageView) rLayout.findViewById(R.id.iv);
            if (iv != null)
                iv.setVisibility(View.INVISIBLE);
        }

        // An out-of-range stored index leaves every indicator hidden and the strip unscrolled.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            final ImageView iv = (ImageView) ((RelativeLayout)llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
            if (iv != null)
                iv.setVisibility(View.VISIBLE);

            int x_view =  (int) v.getX();
            int w_view = v.getWidth();

            int x_scroll;
            // No scroll is needed when the tab ends within the screen width. Otherwise the tab is
            // centred; for example, with a 1080 px screen, x = 900 and width 300, the offset is
            // 150 + 900 - 540 = 510.
            if (w_view + x_view <= size.x)
                x_scroll = 0; // scroll non necessario, 0
            else {
                // For the last tab the offset x + width is past the end of the strip, and the
                // scroll view clamps it to its rightmost position.
                if (indiceSelezionato[0] == llMenu.getChildCount()-1)
                    x_scroll = x_view + w_view; // e' l'ultimo item
                else
                    x_scroll = (w_view / 2) + x_view - (size.x / 2); // va centrato per quanto fisicamente possibile
            }

            final int finalX = x_scroll;
            // Posted so the scroll happens after the pending layout pass.
            horizontalScrollView.post(new Runnable() {
                public void run() {
                    // Resets to the start before jumping to the target, so the final position does
                    // not depend on where the strip was scrolled before.
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }

    /**
     * Decides between the cached feed and a fresh download on every resume, then resets the map
     * toggle to collapsed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        long currentTimestamp = System.currentTimeMillis();
        final String uri = getString(R.string.network_uri_parking);
        boolean scarica = true;

        JSONObject jo = new JSONObject();

        // The service entry is looked up by its endpoint path; caching is tried only when that
        // entry exists and has the cache flag set.
        Servizio servizio = Globals.getInstance().servizioMap.get(uri);
        if (servizio != null && servizio.cache) {
            String r = Utils.loadDataFrom("parking_parcheggi.xml");
            // An empty file or invalid JSON leaves jo empty, which fails the length check below
            // and falls through to a download.
            if (r.equals("") == false) {
                try {
                    jo = new JSONObject(r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without a stored timestamp the cache counts as written now, so it passes as long
                // as the service's update time is not in the future.
                long timestamp = new Date().getTime();
                if (jo.has("timestamp"))
                    timestamp = Utils.getField(jo, "timestamp", new Date().getTime());

                // The cache is used only if the service was last updated no later than the time
                // the cache was written; for example, an update at 1000 with a cache time of 1200
                // uses the cache.
                if (jo.length() > 0 && servizio.dataAggiornamento <= timestamp) {
                    scarica = false;
                    decodifica(jo);
                }
            }
        }

        // The request body carries the current time, the device descriptor and the session token
        // when one exists.
        if (scarica) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null)
                    jsonRequest.put("token", Globals.getInstance().token);

                // Any dialog still showing from an earlier resume is dismissed before a new one is
                // shown, so two are never stacked.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri), jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        Log.v(getApplicationInfo().processName, result.toString());

                        // A response is saved to the cache file and decoded only when its data
                        // array is not empty; an empty object or an empty array shows the no-data
                        // toast, and the list and map keep their current contents.
                        if (result.length() > 0) {
                            JSONArray jsArr = Utils.getField(result, "data", Utils.JSON_ARRAY_EMPTY);
                            if (jsArr.length() > 0) {
                                Utils.writeFile(result.toString(), "parking_parcheggi.xml");
                                decodifica(result);
                            }
                            else
                                Toast.makeText(getApplicationContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();

                        // The dialog is dismissed after decoding, on both the data and the no-data
                        // paths.
                        if (updateProgressDialog.isShowing())
                            updateProgressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (updateProgressDialog.isShowing())
                            updateProgressDialog.dismiss();

                        // Errors are labelled by exact class, so a subclass such as
                        // NoConnectionError gets its own label rather than NetworkError's; any
                        // other class leaves the label empty in the log.
                        String msg ="";
                        if (error.getClass().equals(AuthFailureError.class))
                            msg = "AuthFailureError";
                        else if (error.getClass().equals(NetworkError.class))
                            msg = "NetworkError";
                        else if (error.getClass().equals(NoConnectionError.class))
                            msg = "NoConnectionError";
                        else if (error.getClass().equals(ParseError.class))
                            msg = "ParseError";
                        else if (error.getClass().equals(ServerError.class))
                            msg = "ServerError";
                        else if (error.getClass().equals(TimeoutError.class))
                            msg = "TimeoutError";
                        else if (error.getClass().equals(VolleyError.class))
                            msg = "VolleyError";
                        Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                        // The error dialog shows the same generic download message whatever the
                        // error class was.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Activity_ElencoParcheggi.this);
                        builder.setTitle(getString(R.string.TESTO_ERRORE));
                        builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", null);
                        builder.show();
                    }
                });
                // The socket timeout is the shared K_TIMEOUT; the retry count and backoff use
                // Volley's defaults.
                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                // Tagging the request with this activity lets onDestroy cancel it with cancelAll.
                jsonObjectRequest.setTag(this);
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        btnCloseMap.setVisibility(View.INVISIBLE);
        btnMappa.setVisibility(View.VISIBLE);
        mappaON[0] = false;
    }

    /**
     * Replaces the unfiltered list with the areas in the feed's data array, publishes them in a
     * global map keyed by id, then re-runs filtra.
     */
    void decodifica(JSONObject jo) {
        HashMap<String, Parcheggio> parcheggioHashMap = new HashMap<>();

        try {

            // A missing or empty data array leaves the previous list, the global map and the
            // screen unchanged.
            if (Utils.existFieldInJson(jo, "data")) {
                JSONArray jsArr = jo.getJSONArray("data");
                if (jsArr.length() > 0) {
                    // Cleared only after the array is known to be non-empty, so a bad response
                    // does not wipe the data already shown.
                    arrayNonFiltrato.clear();
                    for (int i = 0; i < jsArr.length(); i++) {
                        try {
                            // An entry that fails to parse is logged and skipped while the rest
                            // still load; with duplicate ids, both copies go in the list but the
                            // global map keeps the last one.
                            Parcheggio t = new Parcheggio(jsArr.getJSONObject(i));
                            arrayNonFiltrato.add(t);
                            parcheggioHashMap.put("" + t.getId(), t);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The global map is replaced with a copy of this feed's map, so entries from
                    // earlier feeds do not remain.
                    Globals.getInstance().parcheggioHashMap = new HashMap<>(parcheggioHashMap);
                    // Filtering again applies the current toggle state to the new data and redraws
                    // the list and the map.
                    filtra();
                }
            }
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Releases the map, cancels this screen's pending feed request and dismisses the progress
     * dialog before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();
        // Cancelling by tag stops the callbacks from running against this destroyed screen.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Orders parking areas by distance in metres, nearest first.
     */
    public class DistanceComparator implements Comparator<Parcheggio> {
        @Override
        public int compare(Parcheggio o1, Parcheggio o2) {
            // A negative result puts o1 first; for example, 120 - 300 = -180, so the area at 120 m
            // sorts ahead of the one at 300 m.
            return (o1.getDistanzaMetri() - o2.getDistanzaMetri());
        }
    }
}
