/*
 * Shows the parking meters that charge an hourly rate, sorted by distance, in a list under a map
 * that switches between a compact strip and a taller view. The user picks one meter from a list
 * row or a marker's info window, and is then sent to Activity_AcquistaSostaInserisciTarga.
 * onResume loads the meters either from a cached file or with a Volley POST. decodifica fills the
 * shared array, and filtra sorts it, rebinds the list and posts a map redraw. The shared fields
 * array, parcometroSelezionato, googleMap, mappaON and altezzaMappa link the list, the map and the
 * buy button.
 */
package it.soluzione1.tplmobile.b_parcheggi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import it.soluzione1.tplmobile._adapters.Adapter_ElencoParcometri;
import it.soluzione1.tplmobile._model.Parcheggio;
import it.soluzione1.tplmobile._model.Parcometro;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_AcquistaSosta extends AppCompatActivity {

    TextView tvFreccia,tvTitolo;
    Button btnBack;
    RelativeLayout rFisso;
    MapView mapView;
    GoogleMap googleMap;
    ListView listView;
    HorizontalScrollView horizontalScrollView;
    Adapter_ElencoParcometri adapter;
    /**
     * Created in onResume and dismissed by the Volley callbacks and onDestroy, so each of them
     * checks its showing state first.
     */
    ProgressDialog updateProgressDialog;
    Button btnAcquista,btnMappa,btnCloseMap;
    /**
     * One list instance, filled by decodifica and read by the list adapter, by aggiornaMappa and
     * by the info-window click lookup; decodifica clears and refills it instead of replacing it.
     */
    ArrayList<Parcometro> array;
    /**
     * Null means nothing is selected. The list and info-window handlers keep btnAcquista enabled
     * only while this is non-null, and aggiornaMappa draws just this meter when it is set, or
     * every meter when it is null.
     */
    Parcometro parcometroSelezionato;
    /**
     * Full map height in pixels: screen height minus the buy button, the header bar and the status
     * bar. The compact map uses 30 percent of it.
     */
    int altezzaMappa;
    /**
     * A one-element array so the anonymous click listeners can flip it; true means the map is at
     * full height.
     */
    boolean mappaON[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the global menu the screen cannot be styled, so it hands over to the main
        // activity. Finishing inside onCreate makes Android skip straight to onDestroy, whose null
        // checks tolerate the views that were never found.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0)
        {
            Intent intent = new Intent(this,Activity_Main.class);
            startActivity(intent);
            finish();
        }
        else
        {
            // This screen is sub-item 1 of main item 3. setupHorizontalScrollView and
            // selezionaElementoMenu read these indices to build and highlight the tab strip.
            Globals.getInstance().selectedVoceMenuIndex = 3;
            Globals.getInstance().selectedVoceSottoMenuIndex = 1;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar!=null) actionBar.hide();

            setContentView(R.layout.activity_acquista_sosta);

            // Supplies the header colour and title. Color.parseColor throws
            // IllegalArgumentException if bgColor is not a valid colour string.
            final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso!=null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // The status bar colour can only be set on API 21 and later.
            if (Build.VERSION.SDK_INT >= 21){
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            btnBack = (Button) findViewById(R.id.btnBack);
            if (btnBack!=null)
            {
                btnBack.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        finish();
                    }
                });
            }

            array = new ArrayList<Parcometro>();

            listView = (ListView) findViewById(R.id.listView);

            btnAcquista = (Button) findViewById(R.id.btnAcquista);
            btnMappa = (Button) findViewById(R.id.btnMappa);
            mapView = (MapView) findViewById(R.id.mapView);
            btnCloseMap = (Button) findViewById(R.id.btnCloseMap);
            btnCloseMap.setTypeface(Globals.getInstance().AtbMobile);
            // The close button is shown only while the map is at full height; btnMappa's handler
            // swaps the two buttons.
            btnCloseMap.setVisibility(View.INVISIBLE);
            btnCloseMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btnMappa != null) btnMappa.callOnClick();
                }
            });

            // Starts at true so that the simulated click below switches the map to the compact
            // state.
            mappaON = new boolean[]{true};

            // Views are not measured yet during onCreate, so getHeight returns 0 here;
            // onWindowFocusChanged repeats this calculation once the layout has real sizes.
            android.view.Display display = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            int screenHeight = size.y;

            Rect rectangle= new Rect();
            Window window= this.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight= rectangle.top;
            int contentViewTop= window.findViewById(android.R.id.content).getTop();
            int titleBarHeight= contentViewTop - statusBarHeight;

            // For example, a 1920 px screen with a 150 px button, a 200 px header and a 75 px
            // status bar gives 1495, and the compact map then gets (int)(1495 * 0.3) = 448.
            altezzaMappa = screenHeight - btnAcquista.getHeight() - rFisso.getHeight() - statusBarHeight;

            if (btnMappa!=null)
            {
                btnMappa.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Full height to compact: shrink to 30 percent, show the expand button and
                        // hide the close button.
                        if (mappaON[0])
                        {
                            ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                            layoutParams.height = (int)(altezzaMappa * 0.3);
                            mapView.setLayoutParams(layoutParams);
                            mappaON[0] = false;
                            btnMappa.setVisibility(View.VISIBLE);
                            btnCloseMap.setVisibility(View.INVISIBLE);

                            // The redraw is delayed 150 ms so that the new height can be laid out
                            // before aggiornaMappa places the camera; the bounds-fitting camera
                            // move needs the map to have a size.
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    aggiornaMappa();
                                }
                            };

                            handler.postDelayed(r, 150);
                        }
                        else
                        {
                            // Compact to full height: use all of altezzaMappa and swap which
                            // toggle button is visible.
                            ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                            layoutParams.height = altezzaMappa;
                            mapView.setLayoutParams(layoutParams);
                            mappaON[0] = true;
                            btnMappa.setVisibility(View.INVISIBLE);
                            btnCloseMap.setVisibility(View.VISIBLE);

                            Handler handler = new Handler();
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
            }

            // Runs the toggle once so the map starts compact. Its delayed aggiornaMappa does
            // nothing if googleMap is still null.
            if (btnMappa != null) btnMappa.callOnClick();

            if (mapView!=null)
            {
                // A MapView needs its host's lifecycle calls forwarded; onResume, onPause and
                // onDestroy forward the rest.
                mapView.onCreate(savedInstanceState);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap mMap) {

                                // Initialises the Maps API so that BitmapDescriptorFactory, used
                                // in aggiornaMappa, can be called.
                                MapsInitializer.initialize(getApplicationContext());

                                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                // aggiornaMappa does nothing while this field is null, so markers
                                // appear only after a redraw runs after this assignment.
                                googleMap = mMap;

                                // The initial centre comes from string resources and is parsed as
                                // decimal degrees; a non-numeric value throws
                                // NumberFormatException.
                                LatLng coords = new LatLng(Double.parseDouble(getString(R.string.BergamoLat)), Double.parseDouble(getString(R.string.BergamoLon)));
                                CameraUpdate center = CameraUpdateFactory.newLatLng(coords);
                                CameraUpdate zoom = CameraUpdateFactory.zoomTo(19);

                                googleMap.moveCamera(center);
                                googleMap.moveCamera(zoom);

                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                googleMap.getUiSettings().setZoomControlsEnabled(false);

                                // Returning null from getInfoWindow keeps the default bubble
                                // frame, and getInfoContents fills it with a bold black title and
                                // a grey snippet whose lines are separated by newlines.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
                                {
                                    @Override
                                    public View getInfoWindow(Marker marker) {
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker marker)
                                    {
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

                                // Tapping an info window selects the meter behind it. The meter is
                                // found by comparing exact double coordinates, which matches
                                // because aggiornaMappa builds each marker from the same values.
                                // If two meters share a position, the first one wins. This path
                                // only selects; it does not redraw the map or change the list
                                // rows.
                                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
                                {
                                    @Override
                                    public void onInfoWindowClick(Marker marker)
                                    {
                                        Parcometro parcometro = null;

                                        for (int i = 0; i < array.size(); i = i + 1)
                                        {
                                            Parcometro p = array.get(i);

                                            if (p.getLatitudine() == marker.getPosition().latitude && p.getLongitudine() == marker.getPosition().longitude)
                                            {
                                                parcometro = p;
                                                break;
                                            }
                                        }

                                        if (parcometro != null)
                                        {
                                            btnAcquista.setEnabled(true);
                                            btnAcquista.setTextColor(Color.WHITE);
                                            parcometroSelezionato = parcometro;
                                        }
                                    }
                                });

                                // The my-location layer is enabled only if either location
                                // permission is already granted; no permission is requested here.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED
                                        || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED)
                                {
                                    mMap.setMyLocationEnabled(true);
                                }
                            }
                        });
                    }

                }, 1);
            }

            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView!=null) horizontalScrollView.setHorizontalScrollBarEnabled(false);

            setupHorizontalScrollView();

            // The buy button starts disabled with grey text until a meter is selected.
            btnAcquista.setText(getString(R.string.PARKINGFIND_GOTOPAY).toUpperCase());
            btnAcquista.setTypeface(Globals.getInstance().RobotoLight);
            btnAcquista.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnAcquista.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
            btnAcquista.setEnabled(false);

            adapter = new Adapter_ElencoParcometri(getApplicationContext(), array);
            listView.setAdapter(adapter);
            listView.setDivider(null);
            listView.setDividerHeight(0);

            // Tapping a row selects it, and tapping the row with the selected address again clears
            // the selection. Because rows are compared by address, two meters with the same
            // address count as one selection. For example, tap A to select it, tap A again to
            // clear it, or tap B to select B instead.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Parcometro p = array.get(position);

                    if (parcometroSelezionato == null)
                    {
                        btnAcquista.setEnabled(true);
                        btnAcquista.setTextColor(Color.WHITE);
                        parcometroSelezionato = p;
                        view.setSelected(true);
                    }
                    else if (!p.getIndirizzo().equals(parcometroSelezionato.getIndirizzo()))
                    {
                        btnAcquista.setEnabled(true);
                        btnAcquista.setTextColor(Color.WHITE);
                        parcometroSelezionato = p;
                        view.setSelected(true);
                    }
                    else
                    {
                        btnAcquista.setEnabled(false);
                        btnAcquista.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
                        parcometroSelezionato = null;
                        view.setSelected(false);
                    }

                    // Redraws the map to show either just the chosen meter or every meter.
                    aggiornaMappa();
                }
            });

            btnAcquista.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The button is enabled only while parcometroSelezionato is non-null, so the
                    // extra always carries a meter. The extra is read by
                    // Activity_AcquistaSostaInserisciTarga.
                    Intent intent = new Intent(Activity_AcquistaSosta.this, Activity_AcquistaSostaInserisciTarga.class);
                    intent.putExtra("Parcometro", (Parcometro) parcometroSelezionato);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    /**
     * Runs on every focus gain and loss. By then the views are measured, so altezzaMappa gets its
     * real value and the map is forced back to compact. It also refreshes the highlighted tab. It
     * does not call aggiornaMappa.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        selezionaElementoMenu();

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        int screenHeight = size.y;

        Rect rectangle= new Rect();
        Window window= this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight= rectangle.top;
        int contentViewTop= window.findViewById(android.R.id.content).getTop();
        int titleBarHeight= contentViewTop - statusBarHeight;

        altezzaMappa = screenHeight - btnAcquista.getHeight() - rFisso.getHeight() - statusBarHeight;
        Log.v(getApplicationInfo().processName,""+altezzaMappa);
        ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
        layoutParams.height = (int)(altezzaMappa * 0.3);
        mapView.setLayoutParams(layoutParams);
        mappaON[0] = false;
        btnCloseMap.setVisibility(View.INVISIBLE);
        btnMappa.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one tab for each sub-item of the selected main menu item, tagged with its index. On
     * click, indices 0 to 4 store that index globally, start the matching activity and finish this
     * one; other indices do nothing. Index 1 restarts this same screen.
     */
    void setupHorizontalScrollView()
    {
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        if (llMenu!=null) llMenu.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        VoceMenu voceMenuPrincipale = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        for(int indice = 0; indice < voceMenuPrincipale.array.size(); indice = indice + 1)
        {
            final int finalIndice = indice;

            VoceMenu voceSottoMenu = voceMenuPrincipale.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);

            Button btn = (Button) view.findViewById(R.id.btn);

            if (btn!=null)
            {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                // Weight 1 with a wrap-content width lets the tabs share any spare width in
                // llMenu.
                lp.weight = 1;

                view.setLayoutParams(lp);

                btn.setTransformationMethod(null);
                // A logged-in user sees titoloLoggedIn when it is not empty; otherwise the tab
                // shows the plain title.
                if (Globals.getInstance().loggedIn && voceSottoMenu.titoloLoggedIn.length() > 0) btn.setText(voceSottoMenu.titoloLoggedIn);
                else btn.setText(voceSottoMenu.titolo);
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14.0f);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (finalIndice == 0)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(),Activity_ElencoParcheggi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                            finish();
                        }
                        else if (finalIndice == 1)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(),Activity_AcquistaSosta.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                            finish();
                        }
                        else if (finalIndice == 2)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(),Activity_AcquistaSostaParcheggi.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                            finish();
                        }
                        else if (finalIndice == 3)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(),Activity_LeMieSoste.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                            finish();
                        }
                        else if (finalIndice == 4)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(),Activity_RicaricaCreditoSMS.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0,0);
                            finish();
                        }
                    }
                });
            }

            if (llMenu!=null) llMenu.addView(view);
        }
    }

    /**
     * Hides every tab's indicator, shows the one for selectedVoceSottoMenuIndex if that index
     * exists, and scrolls the strip so the tab is visible. Each tab's root view must be a
     * RelativeLayout; any other type makes the cast throw ClassCastException.
     */
    void selezionaElementoMenu()
    {
        final int [] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);

        for(int i=0;i<llMenu.getChildCount();i=i+1)
        {
            ImageView iv = (ImageView) ((RelativeLayout) llMenu.getChildAt(i)).findViewById(R.id.iv);
            if (iv!=null) iv.setVisibility(View.INVISIBLE);
        }

        // An index past the last tab leaves every indicator hidden and the strip unscrolled.
        if (indiceSelezionato[0] < llMenu.getChildCount())
        {
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = (ImageView) ((RelativeLayout) llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
            if (iv!=null) iv.setVisibility(View.VISIBLE);
            int x_view = (int)v.getX();
            int w_view = (int)v.getWidth();

            int x_scroll;

            // If the tab ends within the screen width, no scroll is needed. The last tab scrolls
            // to x + width, which HorizontalScrollView clamps to its maximum. Any other tab is
            // centred: with a 1080 px screen, x = 900 and width 300, it scrolls to 900 + 150 - 540
            // = 510.
            if ((x_view + w_view) <= size.x) x_scroll = 0;
            else
            {
                if (indiceSelezionato[0] == llMenu.getChildCount()-1) x_scroll = x_view+w_view;
                else x_scroll = x_view + (w_view/2) - (size.x / 2);
            }

            final int finalX = x_scroll;
                    // Posted so that the scroll runs after the strip has been laid out.
                    horizontalScrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                            horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                        }
                    });
        }
    }

    /**
     * Does nothing until the map is ready. It clears every marker, then either draws the selected
     * meter with its info window open, or draws all meters and frames them. An empty array with no
     * selection leaves the map blank and the camera where it was.
     */
    private void aggiornaMappa()
    {
        if (googleMap != null)
        {
            googleMap.clear();

            BitmapDescriptor markerIcon;
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_pay);

            if (parcometroSelezionato != null)
            {
                LatLng latLng = new LatLng(parcometroSelezionato.getLatitudine(), parcometroSelezionato.getLongitudine());
                String titolo = parcometroSelezionato.getIndirizzo();
                String snippet = "";
                parcometroSelezionato.toString();
                // Parking details are looked up by the meter id as a string in the global
                // parcheggioHashMap. Capacity is always listed when an entry is found, and free
                // spaces only when they are not negative.
                Parcheggio parcheggio = Globals.getInstance().parcheggioHashMap.get("" + parcometroSelezionato.getId());
                if (parcheggio != null)
                {
                    Utils.creaTestoCalloutParcheggio(parcheggio);

                    if (snippet.length() > 0) snippet = snippet + "\n";
                    snippet = snippet + Globals.getInstance().appContext.getString(R.string.PARKINGDETAIL_LABEL_CAPACITY) + " " + parcheggio.getCapienza();

                    if (parcheggio.getPostiLiberi() > -1)
                    {
                        if (snippet.length() > 0) snippet = snippet + "\n";
                        snippet = snippet + Globals.getInstance().appContext.getString(R.string.PARKINGDETAIL_LABEL_FREEPARK) + " " + parcheggio.getPostiLiberi();
                    }
                }

                if (parcometroSelezionato.getTariffaOraria() > 0.0)
                {
                    if (snippet.length() > 0) snippet = snippet + "\n";
                    snippet = snippet + Globals.getInstance().appContext.getString(R.string.PARKINGFIND_PRICEHOUR) + " " + Utils.formatCurrency(parcometroSelezionato.getTariffaOraria());
                }

                // Opening hours are shown only when both ends are present. Four-character "HHmm"
                // values become "HH:mm" (for example "0800" and "1930" give "08:00-19:30"); other
                // lengths are shown unchanged.
                if (parcometroSelezionato.getInizioOraPagamentoAttivo().length() > 0 && parcometroSelezionato.getFineOraPagamentoAttivo().length() > 0)
                {
                    if (snippet.length() > 0) snippet = snippet + "\n";

                    // "HHmm" -> "HH:mm"
                    String s1,s2;

                    s1 = parcometroSelezionato.getInizioOraPagamentoAttivo();
                    s2 = parcometroSelezionato.getFineOraPagamentoAttivo();

                    if (s1.length() == 4) s1 = s1.substring(0,2)+":"+s1.substring(2);
                    if (s2.length() == 4) s2 = s2.substring(0,2)+":"+s2.substring(2);

                    snippet = snippet + Globals.getInstance().appContext.getString(R.string.SOSTA_ORARIO_DI_APERTURA) + " " + s1 + "-" + s2;
                }

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .icon(markerIcon)
                        .position(latLng)
                        .title(titolo)
                        .snippet(snippet));

                marker.showInfoWindow();

                // Centres 0.0018 degrees of latitude north of the pin, which puts the pin below
                // the middle of the screen and leaves space above it for the opened info window.
                latLng = new LatLng(parcometroSelezionato.getLatitudine()+0.0018, parcometroSelezionato.getLongitudine());
                CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

                googleMap.moveCamera(center);
                googleMap.moveCamera(zoom);
            }
            else
            {
                // Here the title is prefixed with the address label, unlike the single-marker
                // title above, which is the bare address.
                if (array.size() > 0)
                {
                    LatLng latLng;

                    LatLngBounds.Builder builder = LatLngBounds.builder();

                    for (int i = 0; i < array.size(); i = i + 1)
                    {
                        Parcometro parcometro = array.get(i);
                        latLng = new LatLng(parcometro.getLatitudine(), parcometro.getLongitudine());
                        builder.include(latLng);
                        String titolo = getString(R.string.PARKINGDETAIL_LABEL_ADDRESS) + " " + parcometro.getIndirizzo();
                        String snippet = "";

                        Parcheggio parcheggio = Globals.getInstance().parcheggioHashMap.get(""+parcometro.getId());

                        if (parcheggio!=null)
                        {
                            if (snippet.length() > 0) snippet = snippet + "\n";
                            snippet = snippet + Globals.getInstance().appContext.getString(R.string.PARKINGDETAIL_LABEL_CAPACITY) + " " + parcheggio.getCapienza();

                            if (parcheggio.getPostiLiberi() > -1)
                            {
                                if (snippet.length() > 0) snippet = snippet + "\n";
                                snippet = snippet + Globals.getInstance().appContext.getString(R.string.PARKINGDETAIL_LABEL_FREEPARK) + " " + parcheggio.getPostiLiberi();
                            }
                        }

                        if (parcometro.getTariffaOraria() > 0.0)
                        {
                            if (snippet.length() > 0) snippet = snippet + "\n";
                            snippet = snippet + Globals.getInstance().appContext.getString(R.string.PARKINGFIND_PRICEHOUR) + " " + Utils.formatCurrency(parcometro.getTariffaOraria());
                        }

                        if (parcometro.getInizioOraPagamentoAttivo().length() > 0 && parcometro.getFineOraPagamentoAttivo().length() > 0)
                        {
                            if (snippet.length() > 0) snippet = snippet + "\n";

                            String s1,s2;

                            s1 = parcometro.getInizioOraPagamentoAttivo();
                            s2 = parcometro.getFineOraPagamentoAttivo();

                            if (s1.length() == 4) s1 = s1.substring(0,2)+":"+s1.substring(2);
                            if (s2.length() == 4) s2 = s2.substring(0,2)+":"+s2.substring(2);

                            snippet = snippet + Globals.getInstance().appContext.getString(R.string.SOSTA_ORARIO_DI_APERTURA) + " " + s1 + "-" + s2;
                        }

                        googleMap.addMarker(new MarkerOptions().icon(markerIcon).position(latLng).title(titolo).snippet(snippet));
                    }

                    // If there is a last GPS fix, the camera centres on it at zoom 17; otherwise
                    // it fits every meter with 50 px padding. The bounds variant needs the map
                    // view to have a size, which is why callers reach this method through delayed
                    // posts.
                    Location l = getMyLocation();

                    if (l!=null)
                    {
                        latLng = new LatLng(l.getLatitude(),l.getLongitude());
                        CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(17);

                        googleMap.moveCamera(center);
                        googleMap.moveCamera(zoom);
                    }
                    else
                    {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                    }
                }
            }
        }
    }

    /**
     * Reads only the GPS provider's last fix and may return null, including when no location
     * permission is granted.
     */
    @SuppressLint("MissingPermission")
    public Location getMyLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location myLocation;
        try {
            myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            myLocation = null;
        }
        return myLocation;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Volley and the map lifecycle both restart here. This runs on every resume, including
        // returning from the plate screen, so the list is reloaded each time.
        if (mapView != null) mapView.onResume();

        boolean scarica = true;

        long currentTimestamp = System.currentTimeMillis();

        String uri = getString(R.string.network_uri_parking_parkmeters);

        JSONObject jo = new JSONObject();

        // Service settings are keyed by the endpoint path. Only a service marked cache may be
        // served from acquista_sosta.xml.
        Servizio servizio = Globals.getInstance().servizioMap.get(uri);

        if (servizio!=null && servizio.cache)
        {
            String r = Utils.loadDataFrom("acquista_sosta.xml");

            // If the cached file fails to parse, jo stays empty and the length check below forces
            // a download.
            if (!r.equals(""))
            {
                try {
                    jo = new JSONObject(r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The cache counts as fresh when the service's dataAggiornamento is not later than
                // the stored timestamp. For example, an update time of 1000 against a stored 1200
                // uses the cache, while 1500 downloads. A file with no timestamp field is compared
                // against the current time instead.
                long timestamp = new Date().getTime();
                if (jo.has("timestamp")) timestamp = Utils.getField(jo,"timestamp",new Date().getTime());
                if (servizio.dataAggiornamento <= timestamp && jo.length() > 0)
                {
                    scarica = false;
                    decodifica(jo);
                }
            }
        }

        if (scarica)
        {
            try
            {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                Log.v(getApplicationInfo().processName,""+jsonRequest);
                // The token is sent only when one is present in Globals.
                if (Globals.getInstance().token !=null) jsonRequest.put("token", Globals.getInstance().token);

                // Dismisses any previous dialog so that repeated resumes do not stack spinners.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri), jsonRequest, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {

                                Log.v(getApplicationInfo().processName,result.toString());

                                if (result.length()>0)
                                {
                                    JSONArray jsArr = Utils.getField(result,"parcometri",Utils.JSON_ARRAY_EMPTY);

                                    // The reply is cached and decoded only when it holds at least
                                    // one meter, so an empty reply never overwrites a good cache
                                    // and the current list stays as it was.
                                    if (jsArr.length() > 0)
                                    {
                                        Utils.writeFile(result.toString(), "acquista_sosta.xml");
                                        decodifica(result);
                                    }
                                    else
                                    {
                                        Toast.makeText(getApplicationContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(getApplicationContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
                                }

                                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                            }
                        }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                                String msg = "";

                                // The classes are compared exactly, so a subclass matches only its
                                // own branch; any error type not listed leaves msg empty in the
                                // log line.
                                if (error.getClass().equals(AuthFailureError.class)) msg = "AuthFailureError"; else
                                if (error.getClass().equals(NetworkError.class)) msg = "NetworkError"; else
                                if (error.getClass().equals(NoConnectionError.class)) msg = "NoConnectionError"; else
                                if (error.getClass().equals(ParseError.class)) msg = "ParseError"; else
                                if (error.getClass().equals(ServerError.class)) msg = "ServerError"; else
                                if (error.getClass().equals(TimeoutError.class)) msg = "TimeoutError"; else
                                if (error.getClass().equals(VolleyError.class)) msg = "VolleyError";

                                Log.v(getApplicationInfo().processName,"ERRORE " + msg + ": " + error.toString());

                                // The error dialog cannot be dismissed without pressing Ok, and
                                // pressing Ok closes the screen, because there is no data to show.
                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSosta.this);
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
                        });

                int socketTimeout = Globals.K_TIMEOUT;
                // Gives one retry with the same timeout each time, since the backoff multiplier is
                // 1.0.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                jsonObjectRequest.setRetryPolicy(policy);
                // Tagged with this activity so that onDestroy can cancel it, which stops Volley
                // from delivering callbacks to a destroyed screen.
                jsonObjectRequest.setTag(this);
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Resets the toggle buttons to the compact-map state.
        btnCloseMap.setVisibility(View.INVISIBLE);
        btnMappa.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels this activity's pending requests and dismisses its dialog before teardown, so no
        // callback or window outlives the activity.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
    }

    /**
     * Rebuilds the meter list from a server reply or the cached copy. A missing or empty
     * "parcometri" array leaves the current list untouched. Only entries with a positive
     * tariffaOraria are kept, and an entry whose Parcometro constructor throws is skipped without
     * stopping the loop.
     */
    void decodifica(JSONObject json)
    {
        Parcometro parcometro;
        HashMap<String,Parcometro> parcometroHashMap = new HashMap<String,Parcometro>();

        try
        {
            if (Utils.existFieldInJson(json,"parcometri"))
            {
                JSONArray jsArr = json.getJSONArray("parcometri");

                if (jsArr.length() > 0)
                {
                    array.clear();

                    for (int i = 0; i < jsArr.length(); i = i + 1)
                    {
                        JSONObject joParcometro = jsArr.getJSONObject(i);

                        double tariffaOraria = Utils.getField(joParcometro,"tariffaOraria",0.0);

                        if (tariffaOraria > 0)
                        {
                            try
                            {
                                parcometro = new Parcometro(joParcometro);
                                // The distance is computed now because filtra sorts by
                                // distanzaMetri.
                                parcometro.computeDistanceToMe();
                                array.add(parcometro);
                                // If ids repeat, the map keeps only the last entry while the array
                                // keeps them all.
                                parcometroHashMap.put("" + parcometro.getId(), parcometro);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    filtra();

                    // The global lookup is replaced with a copy of this pass's map.
                    Globals.getInstance().parcometroHashMap = new HashMap<String,Parcometro>(parcometroHashMap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the shared array nearest first, binds a fresh adapter to it and redraws the map after
     * 150 ms, the same delay the map toggle uses.
     */
    void filtra()
    {
        Collections.sort(array, new DistanceComparator());

        adapter = new Adapter_ElencoParcometri(getApplicationContext(), array);
        listView.setAdapter(adapter);

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                aggiornaMappa();
            }
        };

        handler.postDelayed(r, 150);
    }

    /**
     * Orders meters by ascending distanzaMetri. For example, 120 against 450 returns -330, so the
     * 120 m meter comes first.
     */
    public class DistanceComparator implements java.util.Comparator<Parcometro>
    {
        @Override
        public int compare(Parcometro o1, Parcometro o2) {
            return (o1.distanzaMetri - o2.distanzaMetri);
        }
    }
}
