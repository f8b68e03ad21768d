/*
 * Shows the detail of one purchased parking session: name, cost, start and end time, plate, and a
 * map with a marker on the parking spot. onCreate sends the user to Activity_Main when the global
 * menu list is empty. Otherwise it colors the screen from the selected menu entry, fills the text
 * fields from the "ParcheggioAcquistato" intent extra, and posts the map setup to a Handler. That
 * posted runnable runs only after onCreate has returned, so the map callback sees parcheggio
 * already read. The MapView's lifecycle is then forwarded from onResume, onPause and onDestroy.
 */
package it.soluzione1.tplmobile.b_parcheggi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.ParcheggioAcquistato;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Activity_LeMieSosteDettaglio extends AppCompatActivity {
    /**
     * Views whose names end in an underscore, plus tvTargaAssociata, receive fixed label strings;
     * the others receive values from parcheggio.
     */
    TextView tvTitolo, tvFreccia, tvNome, tvPrezzo, tvInizioSosta_, tvInizioSosta, tvFineSosta_, tvFineSosta, tvTargaAssociata, tvTarga;
    Button btnBack;
    MapView mapView;

    /**
     * Assigned only inside onMapReady, so it stays null until the map has loaded.
     */
    GoogleMap googleMap = null;

    /**
     * Read from the intent near the end of onCreate and later used by the map callback to place
     * the marker; it stays null when the extra is absent.
     */
    ParcheggioAcquistato parcheggio = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title and colors come from the list entry at selectedVoceMenuIndex, so without
        // entries there is nothing to style the screen with. finish() removes this screen, and the
        // else branch, including mapView, never runs.
        if ((Globals.getInstance().voceMenuArrayList == null) || (Globals.getInstance().voceMenuArrayList.size() == 0)) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
            setContentView(R.layout.activity_le_mie_soste_dettaglio);

            // Color.parseColor throws IllegalArgumentException if vm.bgColor is not a recognized
            // color string, so each parseColor call below depends on that value being valid.
            VoceMenu vm = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) rFisso.setBackgroundColor(Color.parseColor(vm.bgColor));

            // Window.setStatusBarColor exists only from API 21 (Lollipop), and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the color to be drawn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(vm.bgColor));
            }

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);                          tvFreccia = (TextView) findViewById(R.id.tvFreccia);                                tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);                   tvTitolo.setText(vm.titolo.toUpperCase());

            btnBack = (Button) findViewById(R.id.btnBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            tvNome = (TextView) findViewById(R.id.tvNome);
            tvPrezzo = (TextView) findViewById(R.id.tvPrezzo);
            tvInizioSosta_ = (TextView) findViewById(R.id.tvInizioSosta_);
            tvInizioSosta = (TextView) findViewById(R.id.tvInizioSosta);
            tvFineSosta_ = (TextView) findViewById(R.id.tvFineSosta_);
            tvFineSosta = (TextView) findViewById(R.id.tvFineSosta);
            tvTargaAssociata = (TextView) findViewById(R.id.tvTargaAssociata);
            tvTarga = (TextView) findViewById(R.id.tvTarga);

            mapView = (MapView) findViewById(R.id.mapView);

            tvNome.setTypeface(Globals.getInstance().RobotoLight);
            tvPrezzo.setTypeface(Globals.getInstance().RobotoLight);
            tvInizioSosta_.setTypeface(Globals.getInstance().RobotoLight);
            tvInizioSosta.setTypeface(Globals.getInstance().RobotoMedium);
            tvFineSosta_.setTypeface(Globals.getInstance().RobotoLight);
            tvFineSosta.setTypeface(Globals.getInstance().RobotoMedium);
            tvTargaAssociata.setTypeface(Globals.getInstance().RobotoMedium);
            tvTarga.setTypeface(Globals.getInstance().RobotoMedium);

            tvNome.setTextColor(Color.parseColor(vm.bgColor));
            tvPrezzo.setTextColor(Color.parseColor(vm.bgColor));
            tvTargaAssociata.setTextColor(Color.parseColor(vm.bgColor));
            tvTarga.setTextColor(Color.parseColor(vm.bgColor));

            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

            // altezza dello schermo
            Context context = getApplicationContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // otteniamo l'altezza de-facto
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenHeight = 0;
            // size.y is the display height in pixels as reported by getSize, which can exclude
            // system decorations such as the navigation bar.
            screenHeight = size.y;

            // Example: a 1920 px display with a 168 px fixed header gives 1752.
            int mapHeight = screenHeight - rFisso.getLayoutParams().height;

            // The MapView draws only once its lifecycle calls are forwarded, so onCreate comes
            // before getMapAsync; onResume forwards the resume.
            mapView.onCreate(savedInstanceState);

            Handler handler = new Handler();
            // Even with a 1 ms delay, the runnable waits in the main looper until onCreate has
            // finished, so the intent extra below is already loaded when the map callback checks
            // parcheggio.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            // Updates the location and zoom of the MapView

                            MapsInitializer.initialize(getApplicationContext());
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                            googleMap = map;

                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                            googleMap.getUiSettings().setZoomControlsEnabled(false);

                            // Without a purchased parking, the map keeps its default camera and
                            // shows no marker.
                            if (parcheggio != null) {
                                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_park_pay);

                                LatLng position = new LatLng(parcheggio.getLatitudine(), parcheggio.getLongitudine());
                                MarkerOptions markerOptions = new MarkerOptions().icon(icon).position(position).title(parcheggio.getNomeParcheggio());
                                googleMap.addMarker(markerOptions);

                                // The camera center is shifted 0.0001 degrees of latitude north of
                                // the spot, about 11 m, so the pin's icon sits slightly below the
                                // screen center. For example, latitude 45.6950 gives a center of
                                // 45.6951.
                                LatLng scostato = new LatLng(parcheggio.getLatitudine() + 0.0001, parcheggio.getLongitudine());
                                CameraUpdate updCam = CameraUpdateFactory.newLatLng(scostato);
                                CameraUpdate updZoom = CameraUpdateFactory.zoomTo(17f);

                                // The pan and the zoom are applied as separate updates; zoomTo
                                // keeps the center set by the first move and brings the view to
                                // street level 17.
                                googleMap.moveCamera(updCam);
                                googleMap.moveCamera(updZoom);
                            }
                            // se il permesso alla localizzazione è concesso, evidenziare la posizione dell'utente sulla mappa
                            if ((ActivityCompat.checkSelfPermission(Activity_LeMieSosteDettaglio.this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                    (ActivityCompat.checkSelfPermission(Activity_LeMieSosteDettaglio.this.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                // GoogleMap.setMyLocationEnabled throws a SecurityException
                                // without fine or coarse location permission, hence the check
                                // above. This screen does not ask for the permission itself, so
                                // the location layer appears only if it was granted beforehand.
                                map.setMyLocationEnabled(true);
                            }
                        }
                    });
                }
            }, 1);

            // The values are cleared first, so nothing from the layout remains if the extra is
            // missing or a date fails to parse.
            tvNome.setText("");
            tvPrezzo.setText("");
            tvInizioSosta_.setText(getString(R.string.PARKINGTICKETDETAIL_STARTDATE));
            tvInizioSosta.setText("");
            tvFineSosta_.setText(getString(R.string.PARKINGTICKETDETAIL_ENDDATE));
            tvFineSosta.setText("");
            tvTargaAssociata.setText(getString(R.string.PARKINGTICKETDETAIL_CARNUMBER));
            tvTarga.setText("");

            Intent intent = getIntent();
            if (intent.hasExtra("ParcheggioAcquistato")) {
                parcheggio = intent.getParcelableExtra("ParcheggioAcquistato");

                tvNome.setText(parcheggio.getNomeParcheggio());
                tvPrezzo.setText(Utils.formatCurrency(parcheggio.getCosto()));

                // Timestamps are expected as 14 digits: year, month, day, hour, minute and second
                // with no separators. They are parsed with the device's default locale and time
                // zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    Date data = format.parse(parcheggio.getDataOraInizio());
                    // A ParseException leaves this field empty, as set above, while the rest of
                    // the screen is still filled.
                    tvInizioSosta.setText(Utils.dateFormat.format(data) + " " + Utils.timeFormat.format(data));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                try {
                    Date data = format.parse(parcheggio.getDataOraFine());
                    tvFineSosta.setText(Utils.dateFormat.format(data) + " " + Utils.timeFormat.format(data));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                tvTarga.setText(parcheggio.getTarga());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mapView is assigned only in onCreate's normal branch, so it is null when the activity
        // redirected to Activity_Main.
        if (mapView != null) mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity's own pause, mirroring the resume order in
        // reverse.
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Forwarding onDestroy lets the MapView release its map resources before the activity is
        // torn down.
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }
}
