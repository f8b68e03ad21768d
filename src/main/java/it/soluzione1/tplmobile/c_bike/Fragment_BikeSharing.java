/*
 * Shows bike-sharing stations as a list and a map, loaded from a SOAP web service. onCreateView
 * builds the views, wires the availability toggle and the map-size toggle, requests the map
 * asynchronously and posts a SOAP request through the shared Volley queue. The response goes to
 * decodifica, which parses the XML and splits the embedded result into StazioneBike objects in
 * arrayNonFiltrato. filtra derives arrayFiltrato from that list by the availability flag, sorts it
 * by distance, rebinds the list and schedules aggiornaMappa. aggiornaMappa draws markers for
 * either the selected station or all filtered stations. The two arrays, the selected station and
 * googleMap are state shared between these callbacks.
 */
package it.soluzione1.tplmobile.c_bike;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_BikeSharing;
import it.soluzione1.tplmobile._model.StazioneBike;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Fragment_BikeSharing extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RelativeLayout r0;
    Adapter_BikeSharing adapter;
    /**
     * Every station from the last decoded response; decodifica replaces it with a new list rather
     * than editing it in place.
     */
    ArrayList<StazioneBike> arrayNonFiltrato;
    /**
     * Stations currently shown. filtra replaces this list, and the adapter built on it, on every
     * call, so positions in the item-click handler index into it.
     */
    ArrayList<StazioneBike> arrayFiltrato;

    ProgressDialog updateProgressDialog; // finestra di caricamento (rotella)

    TextView tvSoloDisponibili;
    ImageButton btnSoloDisponibili;
    ListView listView;
    MapView mapView;
    Button btnMappa, btnCloseMap;

    ImageView bgOFF, bgON;

    GoogleMap googleMap;
    /**
     * Station chosen in the list, or null when none is. Stations are compared by address, and when
     * this is non-null aggiornaMappa draws only this station.
     */
    StazioneBike stazioneBikeSelezionato;

    // extra x i bottoni e la mappa
    RelativeLayout rSolo;
    /**
     * altezzaMappa is the height the map sizes are derived from and altezzaSolo is the height of
     * the filter row; both get their final values once layout completes in onActivityCreated.
     */
    int altezzaMappa, altezzaSolo;



    private String mParam1;
    private String mParam2;

    /**
     * Receiver for onButtonPressed, cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Declares XmlPullParserException because the field initializers for xmlFactoryObject and
     * myParser call XmlPullParserFactory.newInstance and newPullParser, which can throw it while
     * the fragment is constructed.
     */
    public Fragment_BikeSharing() throws XmlPullParserException {    }

    /**
     * Stores the two strings in the argument bundle, which onCreate reads back.
     */
    public static Fragment_BikeSharing newInstance(String param1, String param2) {
        Fragment_BikeSharing fragment = null;
        try {
            fragment = new Fragment_BikeSharing();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    /**
     * One factory and one parser per fragment; decodifica reuses myParser for every response, and
     * setInput restarts it on new input.
     */
    private XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
    private XmlPullParser myParser = xmlFactoryObject.newPullParser();
    /**
     * One-element array so the anonymous click listener can change the flag. In filtra, false
     * keeps only stations with bikes present and true keeps every station.
     */
    boolean[] soloDisponibili = new boolean[]{false};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bikesharing, container, false);

        // The colour of the selected menu entry sets the background here and the toggle's text
        // colour below.
        final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        r0 = (RelativeLayout) v.findViewById(R.id.r0);
        if (r0 != null) {
            r0.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        }

        rSolo = (RelativeLayout) v.findViewById(R.id.rSolo);
        btnSoloDisponibili = (ImageButton) v.findViewById(R.id.btnSoloDisponibili);

        arrayNonFiltrato = new ArrayList<>();
        arrayFiltrato = new ArrayList<>();
        btnMappa = (Button) v.findViewById(R.id.btnMappa);
        mapView = (MapView) v.findViewById(R.id.mapView);
        btnCloseMap = (Button) v.findViewById(R.id.btnCloseMap);
        listView = (ListView) v.findViewById(R.id.listView);

        btnCloseMap.setTypeface(Globals.getInstance().AtbMobile);
        btnCloseMap.setVisibility(View.INVISIBLE);

        // The close button reuses the map button's handler, so both share the mappaON state.
        btnCloseMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnMappa != null) {
                    btnMappa.callOnClick();
                }
            }
        });

        bgOFF = (ImageView) v.findViewById(R.id.bgOFF);
        bgON = (ImageView) v.findViewById(R.id.bgON);
        tvSoloDisponibili = (TextView) v.findViewById(R.id.tvSoloDisponibili);
        tvSoloDisponibili.setText(getString(R.string.BIKE_SHARING_SOLO_DISPONIBILI));
        tvSoloDisponibili.setTypeface(Globals.getInstance().RobotoLight);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final ImageView ivSoloDisponibili = (ImageView) v.findViewById(R.id.ivSoloDisponibili);
        if (btnSoloDisponibili != null) {

            // Each click flips soloDisponibili, swaps the ON/OFF backgrounds, moves the knob image
            // and reruns filtra. The knob's start margin is half of 93 dp or 6 dp; at density 2.0
            // that is (int)(186 * 0.5) = 93 px versus 12 px. Margins are set only from API 17,
            // where setMarginStart exists.
            btnSoloDisponibili.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGroup.LayoutParams relativeLayout = ivSoloDisponibili.getLayoutParams();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) relativeLayout;

                    if (soloDisponibili[0]) {
                        if (Build.VERSION.SDK_INT >= 17) {
                            lp.setMarginStart((int)( (93 * metrics.density) * 0.5));
                        }

                        soloDisponibili[0] = false;
                        tvSoloDisponibili.setTextColor(Color.parseColor(voceMenu.bgColor));
                        bgON.setVisibility(View.VISIBLE);
                        bgOFF.setVisibility(View.INVISIBLE);
                        filtra();
                    } else {
                        if (Build.VERSION.SDK_INT >= 17) {
                            lp.setMarginStart((int) (6 * metrics.density));
                        }
                        soloDisponibili[0] = true;
                        tvSoloDisponibili.setTextColor(ContextCompat.getColor(getContext(), R.color.coloreTesto));
                        bgON.setVisibility(View.INVISIBLE);
                        bgOFF.setVisibility(View.VISIBLE);
                        filtra();
                    }
                    ivSoloDisponibili.setLayoutParams(lp);
                }
            });

            // The simulated click applies the initial state. The flag starts false, so this first
            // click takes the else branch, sets it to true and runs filtra on the still-empty
            // list.
            btnSoloDisponibili.callOnClick();
        }

        WindowManager wm = (WindowManager) Globals.getInstance().appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size_ = new Point();
        display.getSize(size_);
         // Before layout rSolo has not been measured and its height is 0, so this is a provisional
         // screen-height value. The global layout listener in onActivityCreated overwrites it with
         // r0's height.
         altezzaMappa = size_.y - rSolo.getHeight(); // altezza finale mappa

        // Starts true so that the first click, triggered after layout, shrinks the map.
        final boolean[] mappaON = new boolean[]{true};
        if (btnMappa != null) {
            btnMappa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mappaON[0]) {
                        // mappa ridotta al 25%
                        ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                        // Compact mode uses a quarter of altezzaMappa, floored at 150 px. With
                        // altezzaMappa 1600 the map gets 400 px; with 400 it gets 150 instead of
                        // 100.
                        layoutParams.height = (int) (altezzaMappa * 0.25);
                        if (layoutParams.height < 150) layoutParams.height = 150;
                        mapView.setLayoutParams(layoutParams);
                        mappaON[0] = false;
                        // mostro e fisso la mapView sotto la lista
                        btnMappa.setVisibility(View.VISIBLE);
                        btnCloseMap.setVisibility(View.INVISIBLE);
                        // Refiltering also schedules aggiornaMappa, so the markers and camera are
                        // refit to the new map size.
                        filtra();

                    } else {
                        // mappa a tutta altezza
                        ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                        // Full mode subtracts the filter row's height, for example 1600 - 120 =
                        // 1480 px, again floored at 150.
                        layoutParams.height = altezzaMappa - altezzaSolo; // manca la riga in alto
                        if (layoutParams.height < 150) layoutParams.height = 150;
                        mapView.setLayoutParams(layoutParams);
                        mappaON[0] = true;
                        // nascondo e fisso la mapView sotto la riga
                        btnMappa.setVisibility(View.INVISIBLE);
                        btnCloseMap.setVisibility(View.VISIBLE);
                        filtra();
                    }
                }
            });
        }

        if (mapView != null) {
            // A MapView needs its lifecycle calls forwarded to it. It is created here and resumed
            // in onResume so that the map renders.
            mapView.onCreate(savedInstanceState);

            Handler handler = new Handler();
            // Posting with a 1 ms delay runs getMapAsync after onCreateView has returned rather
            // than inside it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap readyMap) {
                            MapsInitializer.initialize(Globals.getInstance().appContext.getApplicationContext());
                            readyMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                            // The map is kept in googleMap only when a location permission is
                            // granted. Otherwise googleMap stays null and aggiornaMappa draws
                            // nothing.
                            if (ActivityCompat.checkSelfPermission(Globals.getInstance().appContext.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(Globals.getInstance().appContext.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                readyMap.setMyLocationEnabled(true);
                                googleMap = readyMap;
                                // getString needs an attached fragment, hence the isAdded check
                                // before the default coordinates are read.
                                if (isAdded()) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(getString(R.string.BergamoLat)), Double.parseDouble(getString(R.string.BergamoLon)))));
                                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                                }
                                googleMap.getUiSettings().setMapToolbarEnabled(false); // nasconde la barra che appare in basso con due icone
                                googleMap.getUiSettings().setZoomControlsEnabled(false); // nasconde il pulsante con i due simboli +e -

                                // finestra sul marker
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoWindow(Marker arg0) {
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(final Marker marker) {
                                        LinearLayout info = new LinearLayout(Globals.getInstance().appContext);
                                        info.setOrientation(LinearLayout.VERTICAL);

                                        TextView title = new TextView(Globals.getInstance().appContext);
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

        adapter = new Adapter_BikeSharing(Globals.getInstance().appContext, arrayFiltrato); // qui non serve perche' appena fa il filtra() si aggiorna lui
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes arrayFiltrato because the list's current adapter was built
                // from that same list in filtra.
                StazioneBike stazioneBike = arrayFiltrato.get(i);

                if (stazioneBikeSelezionato == null) {
                    stazioneBikeSelezionato = stazioneBike;
                    view.setSelected(true);
                } else {
                    // Stations are matched by address, so tapping the selected station again
                    // clears the selection and the map goes back to showing all filtered stations.
                    if (!(stazioneBike.getIndirizzo().equals(stazioneBikeSelezionato.getIndirizzo()))) { // e' diverso tra di loro
                        stazioneBikeSelezionato = stazioneBike;
                        view.setSelected(true);
                    } else { // era uguale
                        stazioneBikeSelezionato = null;
                        view.setSelected(false);
                    }
                }
                aggiornaMappa();
            }
        });


        // The endpoint comes from a string resource; the body below is a SOAP envelope posted as
        // text/xml.
        String uri = getString(R.string.network_host_tobike);

        try {
            final String BIKE_USERNAME = "YOUR_BIKE_USERNAME";
            final String BIKE_PASSWORD = "YOUR_BIKE_PASSWORD";
            final String BIKE_USERCODE = "5029";

            final String BIKE_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ElencoStazioniPerComuneJSON xmlns=\"c://inetub/wwwroot/webservice/Service.asmx\"><UsernameRivenditore>%@</UsernameRivenditore><PasswordRivenditore>%@</PasswordRivenditore><CodiceComune>%@</CodiceComune></ElencoStazioniPerComuneJSON></soap:Body></soap:Envelope>";

            // Each replace includes the opening tag, so only the placeholder inside that element
            // is filled and each value lands in its own element.
            String finalBIKE_XML = BIKE_XML.replace("<UsernameRivenditore>%@", "<UsernameRivenditore>" + BIKE_USERNAME);
            finalBIKE_XML = finalBIKE_XML.replace("<PasswordRivenditore>%@", "<PasswordRivenditore>" + BIKE_PASSWORD);
            finalBIKE_XML = finalBIKE_XML.replace("<CodiceComune>%@", "<CodiceComune>" + BIKE_USERCODE);

            // Indeterminate dialog that stays up until onResponse or onErrorResponse dismisses it.
            updateProgressDialog = ProgressDialog.show(getContext(), getString(R.string.lbl_please_wait), "", true);

            final String finalBIKE_XML1 = finalBIKE_XML;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, uri, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // decodifica and filtra call getString and getContext, so a response that
                    // arrives after the fragment is detached is ignored.
                    if (!isAdded()) return;
                    try {
                        // A parse exception still falls through to closing the dialog. decodifica
                        // itself already runs filtra, which installs a new adapter.
                        decodifica(response);
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }
                    adapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error only the dialog is closed; the lists keep their previous
                    // contents, which are empty on first load.
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "text/xml";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // Volley's default params encoding is UTF-8, which matches the encoding
                        // declared in the envelope.
                        return finalBIKE_XML1 == null ? null : finalBIKE_XML1.getBytes(getParamsEncoding());
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }
            };

            int socketTimeout = Globals.K_TIMEOUT;
            // One retry with a backoff multiplier of 1, so the second attempt keeps the same
            // K_TIMEOUT.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            stringRequest.setRetryPolicy(policy);
            Globals.getInstance().connectionQueue.add(stringRequest);



        } catch (Exception e1) {
            // Any exception while building or queueing the request is only logged, and the view is
            // returned without data.
            e1.printStackTrace();
        }

        return v;
    }

    /**
     * Forwards the URI only when a listener is set; otherwise nothing happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Heights are only known after the first layout pass. The listener reads r0 and rSolo at
        // that point, and its btnMappa click switches the map to compact size using those values.
        // Below API 17 no listener is added, so the map keeps its layout height.
        if (Build.VERSION.SDK_INT >= 17) {
            // dopo che lo schermo e' stato creato e sappiamo le dimensioni finali di mappa, lista e pulsanti
            r0.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    altezzaMappa = r0.getHeight(); // altezza finale mappa
                    altezzaSolo = rSolo.getHeight();
                    btnMappa.callOnClick();

                    if (Build.VERSION.SDK_INT >= 17) {
                        // Removed after the first call so that later layouts, including those
                        // caused by resizing the map, do not toggle the map again.
                        r0.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle calls forwarded to it to keep rendering. Pause is
        // forwarded before super.onPause.
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to this fragment's view, so it is destroyed together with the view.
        if (mapView != null) mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach onButtonPressed does nothing.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Orders stations by ascending distance in metres. For 120 and 300 the result is -180, so the
     * 120 m station comes first.
     */
    public class DistanceComparator implements Comparator<StazioneBike> {
        @Override
        public int compare(StazioneBike o1, StazioneBike o2) {
            return o1.getDistanzaMetri() - o2.getDistanzaMetri();
        }
    }

    void filtra() {
        // A new list on each call, so the adapter built below never shares a list with the next
        // call.
        arrayFiltrato = new ArrayList<>();
        for (int i = 0; i < arrayNonFiltrato.size(); i++) {
            StazioneBike p = arrayNonFiltrato.get(i);

            // Keeps a station when the flag is false and it has at least one bike present, or
            // whenever the flag is true. With the flag false, a station with 0 bikes is dropped.
            if ((soloDisponibili[0] == false && p.getBikePresenti() > 0) || (soloDisponibili[0] == true)) {
                arrayFiltrato.add(p);
            }
        }

        Collections.sort(arrayFiltrato, new DistanceComparator());

        // A new adapter is built over the new list instead of notifying the old one, because the
        // old adapter still holds the previous list.
        adapter = new Adapter_BikeSharing(getContext(), arrayFiltrato);
        listView.setAdapter(adapter);

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                aggiornaMappa();
            }
        };
        // Markers are refreshed 150 ms after the list is rebound, and only if googleMap is set by
        // then.
        handler.postDelayed(r, 150);
    }


    /**
     * Clears and rebuilds every marker. When a station is selected it draws that station alone
     * with its info window open; otherwise it draws one marker per filtered station.
     */
    private void aggiornaMappa() {
        if (googleMap != null) {
            googleMap.clear();

            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_bike);

            if (stazioneBikeSelezionato != null) {
                LatLng latLng = new LatLng(stazioneBikeSelezionato.getLat(), stazioneBikeSelezionato.getLon());
                Marker marker = googleMap.addMarker(new MarkerOptions().icon(markerIcon).position(latLng).title(stazioneBikeSelezionato.getNome() + "\n" +
                        stazioneBikeSelezionato.getBikePresenti() + " " + getString(R.string.BIKE_LABEL_BIKEAVAILABLE).toLowerCase() + " / " +
                        stazioneBikeSelezionato.getBikeDisponibili() + " " + getString(R.string.BIKE_LABEL_FREEPLACE).toLowerCase()));

                marker.showInfoWindow();

                // zoom adeguato alla vista
                LatLng latLng2 = new LatLng(stazioneBikeSelezionato.getLat() + 0.0015, stazioneBikeSelezionato.getLon()); // per mettere il centro della mappa nella posizione giusta
                CameraUpdate center = CameraUpdateFactory.newLatLng(latLng2);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                if (isAdded()) {
                    googleMap.moveCamera(center);
                    googleMap.moveCamera(zoom);
                }
            } else { // metto tutte le stazioni
                // With an empty filtered list nothing is drawn and the camera does not move.
                if (arrayFiltrato.size() > 0) {
                    LatLngBounds.Builder b = LatLngBounds.builder();

                    for (int i = 0; i < arrayFiltrato.size(); i++) {
                        StazioneBike stazioneBike = arrayFiltrato.get(i);
                        LatLng latLng = new LatLng(stazioneBike.getLat(), stazioneBike.getLon());
                        b.include(latLng);

                        googleMap.addMarker(new MarkerOptions().icon(markerIcon).position(latLng).title(stazioneBike.getNome() + "\n" +
                                stazioneBike.getBikePresenti() + " " + getString(R.string.BIKE_LABEL_BIKEAVAILABLE).toLowerCase() + " / " +
                                stazioneBike.getBikeDisponibili() + " " + getString(R.string.BIKE_LABEL_FREEPLACE).toLowerCase()));
                    }

                    if (isAdded()) { // se sono ancora nella Fragment
                        // Prefers the last GPS fix at zoom 17. Without a fix, the camera fits the
                        // bounds of all markers with 50 px padding.
                        Location myLoc = getMyLocation();
                        if (myLoc != null) {
                            LatLng latLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
                            CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
                            CameraUpdate zoom = CameraUpdateFactory.zoomTo(17);
                            googleMap.moveCamera(center);
                            googleMap.moveCamera(zoom);
                        } else {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
                        }

                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    public Location getMyLocation() {
        LocationManager locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }


    void decodifica(String sXml) throws XmlPullParserException {
        // Previous stations are discarded before parsing, so an unreadable response leaves an
        // empty list.
        arrayNonFiltrato = new ArrayList<>();

        String ElencoStazioniPerComuneJSONResult = "";

        try {
            String name = "";
            // The response is re-encoded as UTF-8, and a null encoding lets the parser take the
            // encoding from the XML declaration.
            InputStream is = new ByteArrayInputStream(sXml.getBytes("UTF-8"));

            myParser.setInput(is, null);

            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Text events carry no name, so name keeps the last element seen and a TEXT event
                // is attributed to the element opened or closed just before it.
                if (myParser.getName() != null) {
                    name = myParser.getName();
                }

                if (name != null) {
                    Log.v(Globals.getInstance().appContext.getApplicationInfo().processName, name);
                }
                switch (event) {
                    case XmlPullParser.START_TAG:
                        Log.v(Globals.getInstance().appContext.getApplicationInfo().processName, "start tag " + name);
                        break;

                    case XmlPullParser.END_TAG:
                        Log.v(Globals.getInstance().appContext.getApplicationInfo().processName, "end tag " + name);
                        break;
                    case XmlPullParser.TEXT:
                        Log.v(Globals.getInstance().appContext.getApplicationInfo().processName, "text " + name);
                        // The text of ElencoStazioniPerComuneJSONResult is the whole station
                        // payload; the other cases only log.
                        if (name.equals("ElencoStazioniPerComuneJSONResult")) {
                            ElencoStazioniPerComuneJSONResult = myParser.getText();
                        }
                        break;
                }

                event = myParser.next();
            }

        } catch (Exception e) {
            // A parse error stops reading but keeps any result text already captured.
            e.printStackTrace();
        }

        Log.v(Globals.getInstance().appContext.getApplicationInfo().processName, ElencoStazioniPerComuneJSONResult);

        // Double quotes are stripped and the payload is split on '|', one piece per station. For a
        // payload of a|b|c, three StazioneBike constructions are attempted.
        ElencoStazioniPerComuneJSONResult = ElencoStazioniPerComuneJSONResult.replace("\"", "");
        if (ElencoStazioniPerComuneJSONResult.length() > 0) {
            String riga[] = ElencoStazioniPerComuneJSONResult.split("\\|");
            for (int i = 0; i < riga.length; i++) {
                try{
                    StazioneBike stazioneBike = new StazioneBike(riga[i]);
                    arrayNonFiltrato.add(stazioneBike);
                }catch (Exception e){
                    // A piece that the StazioneBike constructor rejects is skipped, so one bad row
                    // does not drop the others.
                    e.printStackTrace();
                }
            }
        }
        // Refilters on every response, so the list and map update even when no station was parsed.
        filtra();
    }

}
