/*
 * Lets the user choose a start point, a destination, a date and time and whether that time is for
 * departure or arrival, then opens Activity_MostraPercorsi with those choices. Start and
 * destination are held as Address objects that come from Activity_SelezionaIndirizzo through
 * onActivityResult and are turned into button labels in onResume. onResume also enables the search
 * button once both are set. The map shares the screen with the form: its height is recomputed on
 * each window focus change and switched between full and quarter height. A horizontal tab menu,
 * built from shared Globals state, moves to sibling screens by tab index.
 */
package it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Poi;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari.Activity_LineeEdOrari;
import it.soluzione1.tplmobile.a_trasporti.c_orari_fermata.Activity_OrariFermata;
import it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto.Activity_ElencoTariffe;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MieiBiglietti;
import it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti.Activity_MieiAbbonamenti;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the shared menu state in Globals and forwards MapView lifecycle calls from its
 * own lifecycle methods.
 */
public class Activity_CalcolaTragitto extends AppCompatActivity {
    /**
     * Each of these codes is sent both as the "type" extra and as the request code, so
     * onActivityResult knows which address a result fills.
     */
    private static final int INSERT_DESTINATION_LOCATION = 1001;
    private static final int INSERT_SOURCE_LOCATION = 1002;
    /**
     * Null means not chosen yet; the search button is enabled in onResume only when both are
     * non-null.
     */
    private Address addressSource,addressDest;

    TextView tvFreccia,tvTitolo;
    Button btnBack;
    HorizontalScrollView horizontalScrollView;
    RelativeLayout rFisso;
    Button btnMappa,btnCloseMap,btnDa,btnA,btnSwap,btnCerca;
    ImageButton btnPartenzaArrivo;
    MapView mapView;
    TextView tvIconaData,tvIconaOra,tvData,tvOra,tvPartenza,tvArrivo,tvDa,tvA;
    Button btnOra;

    /**
     * The moment used for the search. It starts as now and is replaced only when both pickers in
     * showDateTimePicker are confirmed.
     */
    Date startDate;
    /**
     * Calendar that the two chained picker callbacks fill in; a new one is created each time the
     * pickers open.
     */
    Calendar date;
    /**
     * Height in pixels of the full-size map, computed in onWindowFocusChanged. It is 0 until the
     * first focus change, so the map height set from onCreate is 0 until that recompute.
     */
    int altezzaMappa;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the shared menu list the screen cannot read its colour and title, so it goes
        // back to Activity_Main and finishes instead of building the UI.
        if (Globals.getInstance().voceMenuArrayList == null ||
                Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            // Marks this screen in the shared menu state as top-level entry 1, sub-entry 0;
            // setupHorizontalScrollView and selezionaElementoMenu read these indexes.
            Globals.getInstance().selectedVoceMenuIndex = 1;
            Globals.getInstance().selectedVoceSottoMenuIndex = 0;
            startDate = new Date();
            addressSource = null;
            addressDest = null;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            setContentView(R.layout.activity_calcola_tragitto);

            // Supplies the background colour string, which is parsed with Color.parseColor in
            // several places below, and the title shown in the header.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) {
                // colore sfondo
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }
            // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
            // status bar colour.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            btnBack = (Button) findViewById(R.id.btnBack);
            // Back always returns to Activity_Main and closes this screen rather than popping the
            // back stack.
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_CalcolaTragitto.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);

            // titolo
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView != null) {
                horizontalScrollView.setHorizontalScrollBarEnabled(false);
            }
            // menu orizzontale
            setupHorizontalScrollView();

            btnMappa = (Button) findViewById(R.id.btnMappa);
            mapView = (MapView) findViewById(R.id.mapView);
            btnCloseMap = (Button) findViewById(R.id.btnCloseMap);
            btnDa = (Button) findViewById(R.id.btnDa);
            btnA = (Button) findViewById(R.id.btnA);
            btnSwap = (Button) findViewById(R.id.btnSwap);
            tvIconaData = (TextView) findViewById(R.id.tvIconaData);
            tvIconaOra = (TextView) findViewById(R.id.tvIconaOra);
            tvData = (TextView) findViewById(R.id.tvData);
            tvOra = (TextView) findViewById(R.id.tvOra);
            btnCerca = (Button) findViewById(R.id.btnSeleziona);
            tvPartenza = (TextView) findViewById(R.id.tvPartenza);
            tvArrivo = (TextView) findViewById(R.id.tvArrivo);
            btnOra = (Button) findViewById(R.id.btnOra);
            btnPartenzaArrivo = (ImageButton) findViewById(R.id.btnPartenzaArrivo);
            tvDa = (TextView) findViewById(R.id.tvDa);
            tvA = (TextView) findViewById(R.id.tvA);

            btnCloseMap.setTypeface(Globals.getInstance().AtbMobile);
            btnCloseMap.setVisibility(View.INVISIBLE);
            // Delegates to btnMappa's listener so that the expanded or collapsed state lives only
            // in its mappaON flag.
            btnCloseMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (btnMappa != null) {
                        btnMappa.callOnClick();
                    }
                }
            });

            // swap
            btnSwap.setTypeface(Globals.getInstance().AtbMobile);
            // Exchanges the two addresses and rebuilds both labels; a null side ends with an empty
            // label. A swap never changes whether both are set, so btnCerca's enabled state stays
            // correct without a recheck.
            btnSwap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Address tempAddress = addressSource;
                    addressSource = addressDest;
                    addressDest = tempAddress;

                    btnDa.setText("");
                    btnA.setText("");
                    if (addressSource != null) {
                        btnDa.setText(addressSource.getAddressLine(0));
                    }
                    if (addressDest != null) {
                        btnA.setText(addressDest.getAddressLine(0));
                    }
                }
            });

            // da
            btnDa.setText(R.string.ROUTE_CURRENT_POSITION);
            btnDa.setTypeface(Globals.getInstance().RobotoLight);
            // Opens the address picker, passing the current start address when there is one. The
            // pick comes back through onActivityResult, and onResume then updates the label.
            // overridePendingTransition(0, 0) suppresses the transition animation.
            btnDa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Activity_SelezionaIndirizzo.class);
                    intent.putExtra("type", INSERT_SOURCE_LOCATION);
                    if (addressSource != null) {
                        intent.putExtra("address", addressSource);
                    }
                    startActivityForResult(intent, INSERT_SOURCE_LOCATION);
                    overridePendingTransition(0, 0);
                }
            });

            // a
            btnA.setText("");
            btnA.setTypeface(Globals.getInstance().RobotoLight);
            btnA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Activity_SelezionaIndirizzo.class);
                    intent.putExtra("type", INSERT_DESTINATION_LOCATION);
                    if (addressDest != null) {
                        intent.putExtra("address", addressDest);
                    }
                    startActivityForResult(intent, INSERT_DESTINATION_LOCATION);
                    overridePendingTransition(0, 0);
                }
            });

            // data ora
            tvIconaData.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvIconaData.setTypeface(Globals.getInstance().AtbMobile);
            tvIconaOra.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvIconaOra.setTypeface(Globals.getInstance().AtbMobile);
            tvData.setTypeface(Globals.getInstance().RobotoLight);
            tvOra.setTypeface(Globals.getInstance().RobotoLight);

            btnCerca.setText(getString(R.string.ROUTE_CALCULATE_SEARCH));
            btnCerca.setTypeface(Globals.getInstance().RobotoLight);
            btnCerca.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            // Starts disabled and greyed; onResume turns it on and white once both addresses
            // exist.
            btnCerca.setEnabled(false);
            btnCerca.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));

            tvPartenza.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvPartenza.setTypeface(Globals.getInstance().RobotoLight);
            tvPartenza.setText(getString(R.string.ROUTE_PARTENZA));
            tvArrivo.setTypeface(Globals.getInstance().RobotoLight);
            tvArrivo.setText(getString(R.string.ROUTE_ARRIVO));

            // imposto date e ora con quelle correnti
            String s = DateFormat.getDateInstance(DateFormat.SHORT).format(startDate);
            tvData.setText(s);
            s = DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate);
            tvOra.setText(s);

            tvDa.setTypeface(Globals.getInstance().RobotoLight);
            tvA.setTypeface(Globals.getInstance().RobotoLight);
            tvDa.setText(getString(R.string.ROUTE_INPUT_FROM));
            tvA.setText(getString(R.string.ROUTE_INPUT_TO));

            btnOra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateTimePicker();
                }
            });

            // Screen density used below to convert dp offsets into pixels.
            final DisplayMetrics metrics = getResources().getDisplayMetrics();

            // selettore partenza/arrivo
            final boolean[] partenza = {false};
            final ImageView ivPartenzaArrivo = (ImageView) findViewById(R.id.ivPartenzaArrivo);
            if (btnPartenzaArrivo != null) {
                btnPartenzaArrivo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewGroup.LayoutParams ivLayoutParams = ivPartenzaArrivo.getLayoutParams();
                        // The indicator image must sit in a RelativeLayout for this cast to
                        // succeed.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivLayoutParams;

                        if (partenza[0]) {
                            // mostrava il cursore su "partenza", ora devo farlo mostrare su "arrivo"
                            if (Build.VERSION.SDK_INT >= 17) {
                                // Moves the indicator under "arrivo": 93 × density × 0.5 px, i.e.
                                // 46.5 dp, so at density 2.0 the margin is 93 px. Below API 17
                                // only the text colours change.
                                lp.setMarginStart((int) (93 * metrics.density * 0.5));
                            }
                            tvPartenza.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTesto));
                            tvArrivo.setTextColor(Color.parseColor(voceMenu.bgColor));
                            partenza[0] = false;
                        } else {
                            // mostrava il cursore su "arrivo", ora devo farlo mostrare su "partenza"
                            if (Build.VERSION.SDK_INT >= 17) {
                                // Moves the indicator under "partenza": 6 dp, e.g. 12 px at
                                // density 2.0.
                                lp.setMarginStart((int) (6 * metrics.density));
                            }
                            tvPartenza.setTextColor(Color.parseColor(voceMenu.bgColor));
                            tvArrivo.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTesto));
                            partenza[0] = true;
                        }

                        ivPartenzaArrivo.setLayoutParams(lp);
                    }
                });

                // Runs the toggle once so the initial colours and indicator position match
                // partenza[0] == true.
                btnPartenzaArrivo.callOnClick();
            }

            // apertura/chiusura mappa
            final boolean[] mappaON = {true};
            if (btnMappa != null) {
                btnMappa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mappaON[0]) {
                            // riduco l'altezza della mappa
                            ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                            // Collapsed map is a quarter of the full height, truncated:
                            // altezzaMappa 1398 gives 349.
                            layoutParams.height = (int) (altezzaMappa * 0.25);
                            mapView.setLayoutParams(layoutParams);
                            mappaON[0] = false;
                            btnMappa.setVisibility(View.VISIBLE);
                            btnCloseMap.setVisibility(View.INVISIBLE);
                        } else {
                            // mappa a piena altezza
                            ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                            layoutParams.height = altezzaMappa;
                            mapView.setLayoutParams(layoutParams);
                            mappaON[0] = true;
                            btnMappa.setVisibility(View.INVISIBLE);
                            btnCloseMap.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            if (btnMappa != null) {
                btnMappa.callOnClick();
            }

            if (mapView != null) {
                // MapView needs its host's lifecycle calls forwarded, starting with onCreate here
                // and continuing in onResume, onPause, onDestroy and onLowMemory.
                mapView.onCreate(savedInstanceState);

                Handler handler = new Handler();
                // Posting with a 1 ms delay runs getMapAsync on a later turn of the main looper,
                // after onCreate has returned.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                MapsInitializer.initialize(getApplicationContext());
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                // Centres the map on coordinates read from string resources at
                                // zoom 15; Double.parseDouble throws NumberFormatException if
                                // those strings are not numbers.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                                        Double.parseDouble(getString(R.string.BergamoLat)),
                                        Double.parseDouble(getString(R.string.BergamoLon)))));
                                googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));

                                // disabilito toolbar e controlli zoom
                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                googleMap.getUiSettings().setZoomControlsEnabled(false);

                                // When a user location is known, it overrides the default centre
                                // at the closer zoom of 16.
                                if (Globals.getInstance().userLocation != null) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                            Globals.getInstance().userLocation.getLatitude(),
                                            Globals.getInstance().userLocation.getLongitude()), 16f));
                                }

                                // setMyLocationEnabled requires a granted location permission, so
                                // the blue dot is turned on only if fine or coarse location has
                                // been granted.
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                                        PackageManager.PERMISSION_GRANTED ||
                                        ActivityCompat.checkSelfPermission(getApplicationContext(),
                                                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                                PackageManager.PERMISSION_GRANTED) {
                                    googleMap.setMyLocationEnabled(true);
                                }
                            }
                        });
                    }
                }, 1l);
            }

            // cerca
            btnCerca.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Activity_MostraPercorsi.class);
                    intent.putExtra("addressSource", addressSource);
                    intent.putExtra("addressDest", addressDest);
                    intent.putExtra("dateTime", Utils.transitFormat.format(startDate.getTime()));
                    intent.putExtra("timeType", !partenza[0]);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });

            // utilizzo la posizione corrente dell'utente se disponibile
            if (Globals.getInstance().userLocation != null) {
                // preimposto btnDa con currentPosition
                btnDa.setText(getString(R.string.ROUTE_CURRENT_POSITION));
                addressSource = new Address(Locale.getDefault());
                addressSource.setAddressLine(0, btnDa.getText().toString());
                addressSource.setLatitude(Globals.getInstance().userLocation.getLatitude());
                addressSource.setLongitude(Globals.getInstance().userLocation.getLongitude());
            }
        }
    }

    /**
     * Builds one tab per sub-entry of the selected top-level menu entry. Each tab gets equal
     * layout weight, and the tab's index decides which screen its click opens.
     */
    void setupHorizontalScrollView() {
        final LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        if (llMenu != null) {
            // Clears tabs left from an earlier call before inflating new ones, so they do not
            // appear twice.
            llMenu.removeAllViews();
        }

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        VoceMenu selectedMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        for (int indice = 0; indice < selectedMenu.array.size(); indice++) {
            final VoceMenu subMenu = selectedMenu.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);

            final Button btn = (Button) view.findViewById(R.id.btn);
            if (btn != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;

                view.setLayoutParams(params);

                // Removes any text transformation on the button, such as a theme's all-caps, so
                // titles show in their own case.
                btn.setTransformationMethod(null);
                // When logged in, a non-empty titoloLoggedIn replaces the normal title; an empty
                // one falls back to titolo.
                if (Globals.getInstance().loggedIn && subMenu.titoloLoggedIn.length() > 0) {
                    btn.setText(subMenu.titoloLoggedIn);
                } else {
                    btn.setText(subMenu.titolo);
                }
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Indexes 0 to 5 each store the chosen sub-entry and replace this screen
                        // with the matching one; index 0 restarts this screen with fresh state.
                        // Any higher index does nothing on click.
                        if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_CalcolaTragitto.class);
                            // The intent is built from the application context, which is not an
                            // Activity, so the new-task flag is added to this start request.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_LineeEdOrari.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 2) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_OrariFermata.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 3) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_ElencoTariffe.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 4) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_MieiBiglietti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 5) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_MieiAbbonamenti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                });
            }

            if (llMenu != null) {
                llMenu.addView(view);
            }
        }
    }

    /**
     * Chains a date picker into a 24-hour time picker, both pre-set to the current moment rather
     * than to startDate. Cancelling either dialog leaves startDate unchanged.
     */
    public void showDateTimePicker() {
        final Calendar currentDate = Calendar.getInstance();
        date = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set(year, month, day) keeps the hour, minute, second and millisecond taken when
                // the pickers opened; only the hour and minute are overwritten below, so seconds
                // come from that moment.
                date.set(year, monthOfYear, dayOfMonth);
                new TimePickerDialog(Activity_CalcolaTragitto.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date.set(Calendar.MINUTE, minute);
                        // Only here does a picked time replace startDate; the labels are then
                        // reformatted with the same short formats used in onCreate.
                        startDate = date.getTime();
                        System.out.print("\n strdate: " + startDate + "\n");
                        String s = DateFormat.getDateInstance(DateFormat.SHORT).format(startDate);
                        tvData.setText(s);
                        s = DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate);
                        tvOra.setText(s);
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE),
                        true).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DATE)).show();
    }

    /**
     * Runs on every focus change, including when the picker dialogs or other screens close. Each
     * run recomputes altezzaMappa and sets the map to a quarter height, or to full height while it
     * is expanded. The views have been
     * laid out by then, so the heights read here are real.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Updates the tab highlight and scroll before recalculating the map.
        selezionaElementoMenu();

        // calcolo altezza mappa (schermo meno pulsante cerca, barra fissa e status bar)
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight; //altezza barra del titolo
        // Full map height is the display height minus the search button, the fixed header and the
        // status bar. For example, 1920 − 150 − 300 − 72 = 1398.
        altezzaMappa = size.y - btnCerca.getHeight() - rFisso.getHeight() - statusBarHeight;
        Log.v(getApplicationInfo().processName, "" + altezzaMappa);
        ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
        // btnCloseMap is visible only while the map is expanded, so its visibility picks the same
        // height the btnMappa toggle last chose.
        layoutParams.height = btnCloseMap.getVisibility() == View.VISIBLE
                ? altezzaMappa : (int) (altezzaMappa * 0.25); // riduco l'altezza della mappa
        mapView.setLayoutParams(layoutParams);
    }

    /**
     * When returning from the address picker, onActivityResult runs before this method, so the
     * labels below already show the new choice.
     */
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        if(addressSource != null) {
            btnDa.setText(addressSource.getAddressLine(0));
        }
        if(addressDest != null) {
            btnA.setText(addressDest.getAddressLine(0));
        }
        // If the start is anything other than the current position, the destination is still empty
        // and a user location is known, the destination becomes the current position. For example,
        // picking a POI as the start fills the destination automatically.
        if(!btnDa.getText().toString().equals(getString(R.string.ROUTE_CURRENT_POSITION))) {
            if(btnA.getText().toString().length() == 0) {
                if(Globals.getInstance().userLocation != null) {
                    // preimposto btnA con currentPosition
                    btnA.setText(getString(R.string.ROUTE_CURRENT_POSITION));
                    addressDest = new Address(Locale.getDefault());
                    addressDest.setLatitude(Globals.getInstance().userLocation.getLatitude());
                    addressDest.setLongitude(Globals.getInstance().userLocation.getLongitude());
                    addressDest.setAddressLine(0, btnA.getText().toString());
                }
            }
        }
        // Both endpoints are required for a search; this is the only place btnCerca is enabled.
        if(addressSource!= null && addressDest != null)
        {
            btnCerca.setEnabled(true);
            btnCerca.setTextColor(Color.WHITE);
        } else {
            btnCerca.setEnabled(false);
            btnCerca.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
        }
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity's own onPause, mirroring onResume, where it
        // resumes after super.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            if (data.getParcelableExtra("selectedAddress") != null) {
                Address selectedAddress = (Address) data.getParcelableExtra("selectedAddress");
                switch (requestCode) {
                    case INSERT_DESTINATION_LOCATION:
                        if (selectedAddress != null) {
                            addressDest = selectedAddress;
                        }
                        break;
                    case INSERT_SOURCE_LOCATION:
                        if (selectedAddress != null) {
                            addressSource = selectedAddress;
                        }
                        break;

                    // Request codes other than the two address codes go to the superclass
                    // unchanged.
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
            } else if (data.getParcelableExtra("selectedPoi") != null) {
                Poi selectedPoi = (Poi) data.getParcelableExtra("selectedPoi");
                switch (requestCode) {
                    case INSERT_DESTINATION_LOCATION:
                        if (selectedPoi != null) {
                            addressDest = new Address(Locale.getDefault());
                            addressDest.setLatitude(selectedPoi.lat);
                            addressDest.setLongitude(selectedPoi.lng);
                            addressDest.setAddressLine(0, selectedPoi.nome);
                        }
                        break;
                    case INSERT_SOURCE_LOCATION:
                        if (selectedPoi != null) {
                            addressSource = new Address(Locale.getDefault());
                            addressSource.setLatitude(selectedPoi.lat);
                            addressSource.setLongitude(selectedPoi.lng);
                            addressSource.setAddressLine(0, selectedPoi.nome);
                        }
                        break;

                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
            }
        }
    }

    // fa scorrere l'hscrollview in modo che l'elemento menu selezionato sia centrato, se possibile
    void selezionaElementoMenu() {
        final int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        // Each child is a tab_menu_oriz root, cast to RelativeLayout, whose image with id iv marks
        // the selected tab.
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            RelativeLayout rl = (RelativeLayout) llMenu.getChildAt(i);
            ImageView iv = (ImageView) rl.findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        // A selected index at or beyond the tab count leaves all indicators hidden and skips
        // scrolling.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);

            ImageView iv = (ImageView) ((RelativeLayout) llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }

            // faccio scorrere l'hscrollview in modo che l'elemento menu selezionato sia centrato, se possibile
            int x_view = (int) v.getX(), x_scroll;
            int w_view = v.getWidth();
            // On a 1080 px screen, a tab at x 900 with width 300 ends at 1200, past the edge. If
            // it is not the last tab, the scroll is 900 + 150 − 540 = 510, which centres it. If it
            // is the last tab, the scroll is x + width, pushing the view fully right.
            if (w_view + x_view <= size.x) {
                // la vista e' completamente visibile, non devo fare niente
                x_scroll = 0;
            } else if (indiceSelezionato[0] == llMenu.getChildCount() - 1) {
                // ultimo elemento, lo scroll deve essere tutta a destra
                x_scroll = x_view + w_view;
            } else {
                // non e' l'ultimo elemento, va centrato
                x_scroll = x_view + w_view / 2 - size.x / 2;
            }

            final int finalX = x_scroll;
            // Posted so the scroll runs after pending layout. It first resets to the left edge,
            // then moves to the computed position.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }
}
