/*
 * Lets the user pick a destination and hands it back to the calling activity as either an Address
 * or a Poi. There are three ways to choose: type an address, which Google Place Autocomplete
 * completes and Google Geocoding resolves to coordinates; pick a point of interest from a category
 * list fetched with Volley or read from a timestamped cache file; or type or QR-scan a stop code
 * looked up in the shared stop map in Globals. Each input path writes the shared fields
 * selectedAddress and selectedPoi and enables btnImposta, whose click handler returns selectedPoi
 * first when both are set. The camera is opened only by the scan button, feeds a ZBar scanner
 * through a preview callback, and is released on cancel, after a successful scan and in onPause.
 */
package it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_CategoriaPoi;
import it.soluzione1.tplmobile._adapters.Adapter_Poi;
import it.soluzione1.tplmobile._model.AtbRouteStop;
import it.soluzione1.tplmobile._model.CategoriaPoi;
import it.soluzione1.tplmobile._model.Poi;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.CameraPreview;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SelezionaIndirizzo extends AppCompatActivity {
    /**
     * Debounces the address field: each keystroke removes every pending callback and posts a new
     * lookup 500 ms later, so only a pause in typing sends a request to the autocomplete service.
     */
    Handler delayedHandler;

    ImageView ivSx, ivDx;
    Button btnIndirizzo, btnPoi, btnBack, btnImposta;
    Button btnCategoriaPoi;
    AutoCompleteTextView etIndirizzo;
    ScrollView scrollView;
    RelativeLayout rPoi;

    ListView listViewPoi;
    TextView tvNumeroFermata, tvFotografa, tvPuoiTrovare, tvInserisciIndirizzo, tvTitolo, tvFreccia;
    Button btnScan;
    EditText etNumeroFermata;
    /**
     * The autocomplete adapter was built over the first list assigned here, but GoogleAutocomplete
     * and GoogleGeocode later replace this field with fresh lists of Address objects, while the
     * adapter itself is filled with plain address-line strings. The item-click handler maps a
     * chosen string back to an Address by comparing first address lines against this field.
     */
    ArrayList<Address> addrs;
    /**
     * Raw ArrayAdapter, so it accepts the String predictions that GoogleAutocomplete adds even
     * though it was created over an Address list.
     */
    ArrayAdapter autoCompleteAdapter;
    Adapter_CategoriaPoi adapterCategoriaPoi;
    Adapter_Poi adapterPoi;

    /**
     * ZBar scanner, created in onCreate only on API 17 and above; previewCb calls it for every
     * camera frame, so scanning needs that same API level.
     */
    ImageScanner scanner;

    /**
     * Drives the repeated autofocus cycle: autoFocusCB posts doAutoFocus here after each focus
     * pass.
     */
    private Handler autoFocusHandler;

    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * Together with previewing, decides whether the scan button may open the camera. It starts
     * false, and cancel or a decoded frame sets it true. When it is false and a preview is already
     * running, pressing scan does nothing.
     */
    private boolean barcodeScanned = false;
    /**
     * True from startPreview until releaseCamera runs; releaseCamera, onPause and doAutoFocus act
     * only while it is set.
     */
    private boolean previewing = false;

    ProgressDialog updateProgressDialog;
    /**
     * Cache file name, set by caricaFermate and by the POI button handler just before each load;
     * the stop response listener and decodificaPoi read this field at the moment they run.
     */
    String nomeFile;

    Button btnAnnulla;
    /**
     * Filled by GoogleGeocode in step with addrs, one formatted_address string per geocoding
     * result.
     */
    private String[] formattedAddress;
    /**
     * The address result: set by a geocoded autocomplete choice, by a known stop code typed or
     * scanned into etNumeroFermata, or by the "address" extra of the launching intent.
     */
    Address selectedAddress;
    final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2000;
    /**
     * Limits the camera permission request to one per activity instance, even though onResume runs
     * many times.
     */
    private boolean cameraPermissionRequested = false;

    /**
     * The POI result; btnImposta returns it in preference to selectedAddress, so typing a stop
     * code or geocoding an address sets it back to null.
     */
    Poi selectedPoi;
    /**
     * Builds the screen in one pass: it themes views from the selected menu entry, wires the
     * address, POI, stop-code and scan inputs, sets up the ZBar scanner, starts loading stops if
     * Globals has none, and finally applies the address passed in by the caller. The listeners are
     * registered before the intent prefill, so the prefill's setText already triggers the
     * autocomplete watcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu entry read below supplies every theme colour, so with no entries in Globals the
        // screen starts Activity_Main and finishes; all the setup below runs only in the else
        // branch.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            setContentView(R.layout.activity_seleziona_indirizzo);

            // selectedVoceMenuIndex must be a valid index into voceMenuArrayList. Its bgColor
            // string is passed to Color.parseColor several times, which throws
            // IllegalArgumentException if it cannot be parsed.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }

            // Status bar colouring needs API 21, so older devices keep the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            selectedPoi = null;
            delayedHandler = new Handler();
            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            btnBack = (Button)findViewById(R.id.btnBack);
            btnImposta = (Button) findViewById(R.id.btnSeleziona);
            etIndirizzo = (AutoCompleteTextView) findViewById(R.id.etIndirizzo);
            tvInserisciIndirizzo = (TextView) findViewById(R.id.tvInserisciIndirizzo);
            tvPuoiTrovare = (TextView) findViewById(R.id.tvPuoiTrovare);
            tvNumeroFermata = (TextView) findViewById(R.id.tvNumeroFermata);

            tvFotografa = (TextView) findViewById(R.id.tvFotografa);
            btnScan = (Button) findViewById(R.id.btnScan);
            etNumeroFermata = (EditText) findViewById(R.id.etNumeroFermata);
            btnIndirizzo = (Button) findViewById(R.id.btnIndirizzo);
            ivSx = (ImageView) findViewById(R.id.ivSx);
            btnPoi = (Button) findViewById(R.id.btnPoi);
            ivDx = (ImageView) findViewById(R.id.ivDx);

            tvInserisciIndirizzo.setTypeface(Globals.getInstance().RobotoLight);
            tvNumeroFermata.setTypeface(Globals.getInstance().RobotoLight);
            etIndirizzo.setTypeface(Globals.getInstance().RobotoLight);
            etNumeroFermata.setTypeface(Globals.getInstance().RobotoLight);
            tvFotografa.setTypeface(Globals.getInstance().RobotoLight);
            tvPuoiTrovare.setTypeface(Globals.getInstance().RobotoLight);

            btnIndirizzo.setText(getString(R.string.PLACE_INDIRIZZO));
            btnPoi.setText(getString(R.string.PLACE_PUNTI_DI_INTERESSE));

            tvNumeroFermata.setText(getString(R.string.PLACE_NUMERO_FERMATA));
            tvInserisciIndirizzo.setText(getString(R.string.PLACE_INSERISCI_INDIRIZZO));
            tvFotografa.setTextColor(Color.parseColor(voceMenu.bgColor));

            tvFotografa.setText(getString(R.string.PLACE_FOTOGRAFA_QR_CODE));
            tvPuoiTrovare.setText(getString(R.string.PLACE_PUOI_TROVARE));

            // The adapter initially shows nothing; suggestions arrive only through
            // GoogleAutocomplete.onPostExecute.
            addrs = new ArrayList<Address>();
            autoCompleteAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.row_googleseachplace, addrs);

            etIndirizzo.setAdapter(autoCompleteAdapter);
            // With a threshold of 1 the dropdown may appear after the first character, matching
            // the watcher, which starts a lookup for any non-empty text.
            etIndirizzo.setThreshold(1);

            etIndirizzo.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(final Editable editable) {

                    // Emptying the field greys out and disables btnImposta, so an earlier
                    // selection can no longer be confirmed from an empty box.
                    if (btnImposta.isEnabled() && editable.toString().length() < 1) {
                        btnImposta.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
                        btnImposta.setEnabled(false);
                    }

                    if (editable.toString().length() > 0) {
                        // Cancels the lookup scheduled by the previous keystroke. For example,
                        // typing "v", "i", "a" quickly schedules three runnables, but only the
                        // last one survives to run.
                        delayedHandler.removeCallbacksAndMessages(null);

                        // A new Handler is created after the reset; later keystrokes cancel
                        // callbacks on this one, since it becomes the field's value.
                        delayedHandler = new Handler();
                        // The Runnable below will be executed after the given delay:
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // The Editable is live, so the text sent is whatever the field
                                // holds when the runnable fires 500 ms later, not the text at the
                                // moment the keystroke was scheduled.
                                new GoogleAutocomplete().execute(editable.toString());
                            }
                        };

                        // Run the above code with a delay of half a second
                        delayedHandler.postDelayed(r, 500);
                    } else {
                        // An empty field drops all suggestions at once instead of waiting for a
                        // network round trip.
                        autoCompleteAdapter.clear();
                    }
                }

            });
            etIndirizzo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                        long id) {
                    // The adapter item is an address-line string. The loop finds the first Address
                    // in addrs with the same first line, so when two predictions share a
                    // description, the earlier one is chosen.
                    String s = autoCompleteAdapter.getItem(pos).toString();
                    selectedAddress = null;
                    for (int i=0; i<addrs.size(); i++) {
                        Address address = addrs.get(i);
                        if (address.getAddressLine(0).equals(s)) {
                            selectedAddress = address;
                            break;
                        }
                    }

                    if (selectedAddress != null) {
                        Log.v(getApplicationInfo().processName, "selezionato " + selectedAddress.getAddressLine(0));

                        // The place_id comes from the extras Bundle filled by buildAddress.
                        // Coordinates are still unknown at this point, and btnImposta is enabled
                        // only after GoogleGeocode returns a non-zero latitude and longitude.
                        String place_id = selectedAddress.getExtras().getString("place_id");
                        new GoogleGeocode().execute(place_id);
                    }

                    //Hide the soft keyboard
                    View view = getCurrentFocus();
                    // Hides the keyboard so the user can see the tabs and the confirm button after
                    // choosing a suggestion.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    etIndirizzo.clearFocus();
                }
            });

            scrollView = (ScrollView) findViewById(R.id.scrollView);
            listViewPoi = (ListView) findViewById(R.id.listViewPoi);
            btnCategoriaPoi = (Button) findViewById(R.id.btnCategoriaPoi);
            rPoi = (RelativeLayout) findViewById(R.id.rPoi);

            btnCategoriaPoi.setTextColor(Color.parseColor(voceMenu.bgColor));
            btnCategoriaPoi.setTypeface(Globals.getInstance().RobotoLight);

            btnCategoriaPoi.setText(getString(R.string.PLACE_SELEZIONA_CATEGORIA_POI));
            btnCategoriaPoi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The POI list is two levels deep in a single ListView. This click shows the
                    // categories; tapping a category swaps in that category's POIs and replaces
                    // the item listener, and pressing this button again rebuilds the category
                    // level.
                    adapterCategoriaPoi  = new Adapter_CategoriaPoi(getApplicationContext(), Globals.getInstance().categoriaPoiArrayList);
                    listViewPoi.setAdapter(adapterCategoriaPoi);
                    listViewPoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Copies the category's POIs so that the row index passed to the inner
                            // listener addresses the same list the adapter displays.
                            final ArrayList<Poi> arrayList = new ArrayList<Poi>(Globals.getInstance().categoriaPoiArrayList.get(i).poiArrayList);
                            adapterPoi = new Adapter_Poi(getApplicationContext(), arrayList);
                            listViewPoi.setAdapter(adapterPoi);
                            listViewPoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                                    // Only selectedPoi changes here; any earlier selectedAddress
                                    // stays but is ignored because btnImposta checks selectedPoi
                                    // first.
                                    selectedPoi = arrayList.get(index);
                                    view.setSelected(true);
                                    btnImposta.setEnabled(true);
                                    btnImposta.setTextColor(Color.WHITE);
                                    view.setEnabled(true);
                                }
                            });
                        }
                    });
                }
            });

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            btnIndirizzo.setTypeface(Globals.getInstance().RobotoLight);
            // Address tab: the left indicator and the scroll view with the address and stop fields
            // are shown, and the POI panel is hidden.
            btnIndirizzo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ivSx.setVisibility(View.VISIBLE);
                    ivDx.setVisibility(View.INVISIBLE);
                    rPoi.setVisibility(View.INVISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            });

            // Starts the screen on the address tab by running the handler just installed.
            btnIndirizzo.callOnClick();

            btnPoi.setTypeface(Globals.getInstance().RobotoLight);
            btnPoi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // POI tab: swaps visibility the opposite way to the address tab and keeps the
                    // keyboard hidden.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    ivSx.setVisibility(View.INVISIBLE);
                    ivDx.setVisibility(View.VISIBLE);
                    rPoi.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.INVISIBLE);

                    // Categories are loaded only while the shared list in Globals is empty, so
                    // after one successful load later visits reuse it without cache or network
                    // access.
                    if (Globals.getInstance().categoriaPoiArrayList.isEmpty()) {
                        // The dialog opens before the cache check. On the cache path decodificaPoi
                        // dismisses it; on the network path the response, error or JSON-exception
                        // branch does.
                        updateProgressDialog = ProgressDialog.show(Activity_SelezionaIndirizzo.this, getString(R.string.lbl_please_wait), "", true);

                        // Recupera lista punti di interesse dal web svc pubblico
                        long currentTimestamp = System.currentTimeMillis();
                        boolean scarica = true;

                        String uri = getString(R.string.network_uri_poi);
                        nomeFile = "poi_list.xml";

                        JSONObject jo = new JSONObject();
                        Servizio servizio = Globals.getInstance().servizioMap.get(uri);
                        // The cache is consulted only when the service entry for this URI exists
                        // and has cache enabled. An unreadable file parses to nothing, leaves jo
                        // empty, and so falls through to a download.
                        if (servizio != null && servizio.cache == true) {
                            String r = Utils.loadDataFrom(nomeFile);
                            if (!r.equals("")) {
                                try {
                                    jo = new JSONObject(r);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Without a "timestamp" key the cached data is treated as written
                                // now, so it is used unless the service's update date lies within
                                // the last two minutes or in the future.
                                long timestamp = (new Date()).getTime();
                                if (jo.has("timestamp")) {
                                    timestamp = Utils.getField(jo, "timestamp", (new Date()).getTime());
                                }

                                // Worked example: with a cached timestamp of 1,000,000 ms the
                                // limit is 1,000,000 − 120,000 = 880,000. A dataAggiornamento of
                                // 880,000 uses the cache, while 880,001 forces a download.
                                if (jo.length() > 0 && servizio.dataAggiornamento <= (timestamp - 2 * 60 * 1000)) { // Se data di aggiornamento <= timestamp della cache - 2 minuti usa la cache
                                    scarica = false;

                                    decodificaPoi(jo);
                                }
                            }
                        }

                        if (scarica) {
                            try {
                                JSONObject jsonRequest = new JSONObject();
                                // Request body: the current time and a device description, plus
                                // the session token when one exists.
                                jsonRequest.put("timestamp", currentTimestamp);
                                jsonRequest.put("device", Utils.getDeviceObject());
                                Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, "" + jsonRequest);
                                if (Globals.getInstance().token != null)
                                    jsonRequest.put("token", Globals.getInstance().token);

                                // POST to the URI built from the protocol, host and port resources
                                // and the POI service path; the listeners run on the main thread.
                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                                        Utils.composeRestUri(Globals.getInstance().appContext.getString(R.string.network_protocol),
                                                getString(R.string.network_host_atb), getString(R.string.network_port), uri),
                                        jsonRequest, new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject result) {
                                        Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, result.toString());
                                        try {
                                            // Categories are decoded only when "categoriePoi" is
                                            // non-empty. An empty response object shows the
                                            // no-data toast, and a non-empty object without
                                            // categories changes nothing apart from closing the
                                            // dialog.
                                            if (result.length() > 0) {
                                                JSONArray poiObjectArray = Utils.getField(result, "categoriePoi", Utils.JSON_ARRAY_EMPTY);
                                                if (poiObjectArray.length() > 0) {
                                                    decodificaPoi(result);
                                                }
                                            } else {
                                                Toast.makeText(Activity_SelezionaIndirizzo.this, Activity_SelezionaIndirizzo.this.getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (updateProgressDialog.isShowing())
                                            updateProgressDialog.dismiss();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (updateProgressDialog.isShowing())
                                            updateProgressDialog.dismiss();
                                        Toast.makeText(Activity_SelezionaIndirizzo.this, Activity_SelezionaIndirizzo.this.getString(R.string.TESTO_ERRORE) + error.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });

                                // Uses the shared timeout with Volley's default retry count and
                                // backoff multiplier.
                                int socketTimeout = Globals.K_TIMEOUT;
                                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                jsonObjectRequest.setRetryPolicy(policy);
                                // Tagged with the activity so that onDestroy can cancel the
                                // request through cancelAll.
                                jsonObjectRequest.setTag(Activity_SelezionaIndirizzo.this);

                                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                            } catch (JSONException e1) {
                                // A JSONException while building the request body would otherwise
                                // leave the dialog open, because no request is queued.
                                if (updateProgressDialog.isShowing())
                                    updateProgressDialog.dismiss();
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            });

            // Confirm starts greyed and disabled; the autocomplete geocode, a valid stop code, a
            // scanned stop or a POI tap enables it and turns the text white.
            btnImposta.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));

            btnImposta.setTypeface(Globals.getInstance().RobotoLight);
            btnImposta.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            btnImposta.setEnabled(false);
            btnImposta.setText(getString(R.string.PLACE_IMPOSTA));
            btnImposta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns the POI when one is set, otherwise the address; with neither set,
                    // the click does nothing. The -1 result code equals Activity.RESULT_OK.
                    if (selectedPoi != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("selectedPoi", selectedPoi);
                        setResult(-1, returnIntent);

                        Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, "lat lon selezionate: " + selectedPoi.lat + " " + selectedPoi.lng);
                        finish();
                    } else if (selectedAddress != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("selectedAddress", selectedAddress);
                        setResult(-1, returnIntent);

                        Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, "lat lon selezionate: " + selectedAddress.getLatitude() + " " + selectedAddress.getLongitude());

                        finish();
                    }
                }
            });

            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);

            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(getString(R.string.PLACE_TROVA_LOCALITA));

            autoFocusHandler = new Handler();

            // The ZBar scanner is created only on API 17 and above, the same level the scan button
            // checks. X and Y density 3 make ZBar examine every third pixel row and column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                scanner = new ImageScanner();
                scanner.setConfig(0, Config.X_DENSITY, 3);
                scanner.setConfig(0, Config.Y_DENSITY, 3);
            }

            btnAnnulla = (Button) findViewById(R.id.btnAnnulla);
            btnAnnulla.setTypeface(Globals.getInstance().RobotoLight);
            btnAnnulla.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnAnnulla.setTextColor(Color.WHITE);

            // Cancel closes the camera and its preview view, and sets barcodeScanned so that the
            // next scan press takes the first branch and opens the camera again.
            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    releaseCamera();
                    FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
                    preview.removeView(mPreview);
                    btnAnnulla.setVisibility(View.INVISIBLE);
                    barcodeScanned = true;
                }
            });

            // Opens the rear camera preview for QR scanning. Both branches perform the same setup;
            // the first runs after a cancel or a decoded code, the second when no preview is
            // running, and the button does nothing while a fresh preview is active.
            btnScan.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etIndirizzo.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(etNumeroFermata.getWindowToken(), 0);

                        // Clearing the stop field fires its watcher, which nulls selectedAddress
                        // and disables btnImposta until a new code is found.
                        etNumeroFermata.setText("");

                        if (barcodeScanned) {
                            barcodeScanned = false;

                            // Open the default i.e. the first rear facing camera.
                            mCamera = getCameraInstance_(getCameraId());
                            if (mCamera == null) {
                                Toast.makeText(Activity_SelezionaIndirizzo.this, "Camera not available", Toast.LENGTH_LONG).show();
                            } else {
                                // The preview callback is set before the preview starts, so every
                                // frame from the start reaches the ZBar scanner.
                                mCamera.setPreviewCallback(previewCb);

                                // Create our Preview view and add it to the preview frame.
                                mPreview = new CameraPreview(getApplicationContext(), mCamera, previewCb, autoFocusCB);
                                FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
                                preview.addView(mPreview);

                                // set the camera to the auto flash mode
                                Camera.Parameters p = mCamera.getParameters();
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

                                mCamera.setParameters(p);

                                mCamera.startPreview();

                                btnAnnulla.setVisibility(View.VISIBLE);

                                // previewing is set before autofocus begins, so doAutoFocus keeps
                                // re-triggering focus from this point on.
                                previewing = true;
                                try {
                                    // Starts the focus cycle; autoFocusCB re-posts doAutoFocus
                                    // after each pass.
                                    mCamera.autoFocus(autoFocusCB);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (!previewing) {
                            // Open the default i.e. the first rear facing camera.
                            mCamera = getCameraInstance_(getCameraId());
                            if (mCamera == null) {
                                Toast.makeText(Activity_SelezionaIndirizzo.this, "Camera not available", Toast.LENGTH_LONG).show();
                            } else {
                                mCamera.setPreviewCallback(previewCb);

                                // Create our Preview view and add it to the preview frame.
                                mPreview = new CameraPreview(getApplicationContext(), mCamera, previewCb, autoFocusCB);
                                FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
                                preview.addView(mPreview);

                                // set the camera to the auto flash mode
                                Camera.Parameters p = mCamera.getParameters();
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

                                mCamera.setParameters(p);

                                mCamera.startPreview();

                                btnAnnulla.setVisibility(View.VISIBLE);

                                previewing = true;
                                try {
                                    mCamera.autoFocus(autoFocusCB);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Below API 17 no scanner exists, so scanning is refused with a short
                        // message.
                        Toast.makeText(getApplicationContext(), "Funzione non disponibile con questa versione di Android", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            etNumeroFermata.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Looks up the exact text as a stop code in the shared map. A hit builds an
                    // Address from the stop's latitude, longitude and name, clears selectedPoi and
                    // enables confirm. Text that matches no code leaves the previous selection and
                    // button state unchanged, so while typing "123", an intermediate "12" that
                    // matches another stop selects that stop until the next keystroke.
                    if (etNumeroFermata.getText().toString().length() > 0) {
                        AtbRouteStop fermataSelezionata = Globals.getInstance().fermateHashMap.get(etNumeroFermata.getText().toString());

                        if (fermataSelezionata != null) {
                            selectedAddress = new Address(Locale.getDefault());
                            selectedAddress.setLatitude(fermataSelezionata.getStopLat());
                            selectedAddress.setLongitude(fermataSelezionata.getStopLon());
                            selectedAddress.setAddressLine(0, fermataSelezionata.getStopName());
                            selectedPoi = null;

                            btnImposta.setEnabled(true);
                            btnImposta.setTextColor(Color.WHITE);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        }
                    } else {
                        // An empty stop field withdraws the address, even if it came from
                        // autocomplete or the intent.
                        selectedAddress = null;

                        btnImposta.setEnabled(false);
                        btnImposta.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
                    }
                }
            });

            selectedAddress = null;

            // Scratch map that decodifica fills and then empties after copying it into Globals.
            fermateHashMap = new HashMap<>();

            // Stops are loaded only while the shared map is empty, so the stop-code watcher and
            // the scanner find nothing until that load finishes.
            if (Globals.getInstance().fermateHashMap.isEmpty()) {
                caricaFermate();
            }

            // Prefills with the caller's address. setText fires the address watcher, which
            // schedules an autocomplete lookup, while btnImposta stays disabled because the
            // watcher only ever disables it.
            Intent intent = getIntent();
            if (intent.hasExtra("address")) {
                selectedAddress = intent.getParcelableExtra("address");
                etIndirizzo.setText(selectedAddress.getAddressLine(0));
            }

            // The current-position label is moved into the hint, so the field starts empty but
            // still shows that label.
            if (etIndirizzo.getText().toString().equals(getString(R.string.ROUTE_CURRENT_POSITION))) {
                etIndirizzo.setText("");
                etIndirizzo.setHint(getString(R.string.ROUTE_CURRENT_POSITION));
            }

            // Puts the cursor after any prefilled text.
            etIndirizzo.setSelection(etIndirizzo.getText().length());
        }
    }

    HashMap<String, AtbRouteStop> fermateHashMap;

    /**
     * Loads the stop list with the same cache rule as the POI tab: a cached file is used when the
     * service's update date is at least two minutes older than the cache timestamp, and otherwise
     * a POST request is sent. Unlike the POI path, the progress dialog appears only when
     * downloading, and the file is written by the response listener rather than by the decoder.
     */
    protected void caricaFermate() {
        // Recupera lista fermate dal web svc pubblico
        long currentTimestamp = System.currentTimeMillis();
        boolean scarica = true;

        String uri = getString(R.string.network_uri_routes_get_stops);
        nomeFile = "routes_stop.xml";

        JSONObject jo = new JSONObject();
        Servizio servizio = Globals.getInstance().servizioMap.get(uri);
        if (servizio != null && servizio.cache == true) {
            String r = Utils.loadDataFrom(nomeFile);
            if (!r.equals("")) {
                try {
                    jo = new JSONObject(r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                long timestamp = (new Date()).getTime();
                if (jo.has("timestamp")) {
                    timestamp = Utils.getField(jo, "timestamp", (new Date()).getTime());
                }

                // Same two-minute rule as for POIs: for a cached timestamp T, the cache is used
                // when dataAggiornamento ≤ T − 120,000 ms.
                if (jo.length() > 0 && servizio.dataAggiornamento <= (timestamp - 2 * 60 * 1000)) { // Se data di aggiornamento <= timestamp della cache - 2 minuti usa la cache
                    scarica = false;

                    decodifica(jo);
                }
            }
        }

        if (scarica) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, "" + jsonRequest);
                if (Globals.getInstance().token != null)
                    jsonRequest.put("token", Globals.getInstance().token);

                // The dialog is shown only when a download is needed; decodifica does not touch
                // it, so the cache path never shows it.
                updateProgressDialog = ProgressDialog.show(Activity_SelezionaIndirizzo.this, Activity_SelezionaIndirizzo.this.getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                        Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri),
                        jsonRequest, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {
                        Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, result.toString());
                        try {
                            if (result.length() > 0) {
                                // A response counts as valid only when its "andata" array is
                                // non-empty; otherwise the user sees the line-data error toast and
                                // nothing is written or decoded.
                                JSONArray stopArray = Utils.getField(result, "andata", Utils.JSON_ARRAY_EMPTY);
                                if (stopArray.length() > 0) {
                                    // The whole response is written to the cache before decoding,
                                    // so its "timestamp" field, when the server sends one, drives
                                    // the next cache check.
                                    Utils.writeFile(result.toString(), nomeFile); // scrive su file

                                    decodifica(result);
                                } else {
                                    Toast.makeText(getApplicationContext(), Activity_SelezionaIndirizzo.this.getString(R.string.lbl_acquire_lines_data_error), Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (updateProgressDialog.isShowing())
                            updateProgressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (updateProgressDialog.isShowing())
                            updateProgressDialog.dismiss();

                        // Matches the exact error class, not subclasses, so NoConnectionError gets
                        // its own label even though it is a kind of NetworkError. Any other
                        // subclass logs an empty label.
                        String msg = "";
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
                        } else if ((error.getClass().equals(VolleyError.class))) {
                            msg = "VolleyError";
                        }

                        Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());
                        // Non-cancelable alert with a single Ok button that closes it; the screen
                        // stays usable, and the stop code and scanner will find no stops.
                        AlertDialog.Builder a = new AlertDialog.Builder(Activity_SelezionaIndirizzo.this);
                        a.setTitle((Activity_SelezionaIndirizzo.this.getString(R.string.TESTO_ERRORE)));
                        a.setMessage(Activity_SelezionaIndirizzo.this.getString(R.string.DOWNLOAD_ERROR));
                        a.setCancelable(false);
                        a.setPositiveButton("Ok", null);
                        a.show();
                    }
                });

                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                jsonObjectRequest.setTag(this);

                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds the stop map keyed by stopCode from the "andata" array and then the "ritorno" array.
     * A code present in both keeps the "ritorno" entry, because later puts overwrite earlier ones.
     * Globals receives a copy, and the scratch map is then reset.
     */
    private void decodifica(JSONObject result) {
        fermateHashMap = new HashMap<>();
        JSONArray stopArray = Utils.getField(result, "andata", Utils.JSON_ARRAY_EMPTY);
        for (int i = 0, dim = stopArray.length(); i < dim; i++) {
            AtbRouteStop atbRouteStop = null;
            try {
                atbRouteStop = new AtbRouteStop(stopArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fermateHashMap.put(atbRouteStop.stopCode, atbRouteStop);
        }

        stopArray = Utils.getField(result, "ritorno", Utils.JSON_ARRAY_EMPTY);
        for (int i = 0; i < stopArray.length(); i++) {
            AtbRouteStop atbRouteStop = null;
            try {
                atbRouteStop = new AtbRouteStop(stopArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fermateHashMap.put(atbRouteStop.stopCode, atbRouteStop);
        }

        Globals.getInstance().fermateHashMap = new HashMap<String, AtbRouteStop>(fermateHashMap);
        fermateHashMap = new HashMap<>();
    }

    /**
     * Turns the "categoriePoi" array into CategoriaPoi objects, skipping entries that fail to
     * parse, and publishes a copy of the list in Globals. An empty result shows the no-data toast
     * and writes nothing; otherwise the raw response is written to nomeFile, which on the cache
     * path rewrites the same content.
     */
    private void decodificaPoi(JSONObject result) {
        JSONArray poiObjectArray = Utils.getField(result, "categoriePoi", Utils.JSON_ARRAY_EMPTY);

        ArrayList<CategoriaPoi> categoriaPoiArrayList = new ArrayList<>();
        for (int i = 0; i < poiObjectArray.length(); i++) {
            try {
                categoriaPoiArrayList.add(new CategoriaPoi(poiObjectArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Globals.getInstance().categoriaPoiArrayList = new ArrayList<>(categoriaPoiArrayList);
        if (categoriaPoiArrayList.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.TPL_NODATA), Toast.LENGTH_LONG).show();
        } else {
            Utils.writeFile(result.toString(), nomeFile); // scrive su file
        }
        // Closes the dialog opened by the POI button. Both the cache path and a successful
        // download end here, and the response listener's later dismiss is skipped by its isShowing
        // check.
        if (updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission is requested at most once per activity instance, and only when no rationale
        // is due. Otherwise no request is made here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!cameraPermissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                cameraPermissionRequested = true;

                // The request code is the field's 2000; the request is made at most once per
                // instance because the flag is set just before it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
            }
        }
    }

    /**
     * Frees the camera whenever the screen leaves the foreground. The preview view is removed only
     * while previewing; barcodeScanned keeps its value, so after returning, the scan button opens
     * the camera through its second branch.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (previewing) {
            FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
            preview.removeView(mPreview);
            btnAnnulla.setVisibility(View.INVISIBLE);
        }
        releaseCamera();
    }

    /**
     * Opens the default camera, which Camera.open() treats as the first rear-facing one, returning
     * null when opening fails.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Acts only while a preview runs. The preview callback is cleared before release so that no
     * frame reaches previewCb afterwards, and previewing is reset first so that doAutoFocus stops
     * re-triggering focus.
     */
    private void releaseCamera() {
        if (mCamera != null && previewing) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Re-runs autofocus only while previewing, so a runnable that fires after release does
     * nothing.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing) {
                try {
                    mCamera.autoFocus(autoFocusCB);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Each preview frame goes to ZBar as a Y800 image, that is, the greyscale luminance bytes at
     * the start of the frame buffer, sized to the camera's preview size. A non-zero result means
     * at least one symbol was decoded, and the camera is closed before the symbols are read.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            if (result != 0) {
                releaseCamera();
                FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
                preview.removeView(mPreview);
                btnAnnulla.setVisibility(View.INVISIBLE);
                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                    String contents = sym.getData();

                    // Il codice della fermata segue "id=" nel QR code
                    String search = "id=";
                    // Everything after the first "id=" is taken as the stop code. For example,
                    // contents "x?id=1234" give "1234", and "x?id=12&y=3" give "12&y=3", which
                    // will not match any stop key.
                    int i = contents.indexOf(search);
                    if (i > -1) {
                        String s = contents.substring(i + search.length());
                        // Setting the text fires the stop watcher, which builds selectedAddress
                        // from the matching stop and clears selectedPoi.
                        etNumeroFermata.setText(s);
                        // Clearing the address field fires its watcher, which disables btnImposta
                        // again and empties the suggestions; that is why confirm is re-enabled
                        // below for a known stop.
                        etIndirizzo.setText("");

                        AtbRouteStop fermataSelezionata = Globals.getInstance().fermateHashMap.get(etNumeroFermata.getText().toString());
                        if (fermataSelezionata != null) {
                            btnImposta.setEnabled(true);
                            btnImposta.setTextColor(Color.WHITE);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        } else {
                            // An unknown code is reported and the field is cleared, which also
                            // nulls selectedAddress through the stop watcher.
                            Toast.makeText(getApplicationContext(), getString(R.string.PLACE_ID_FERMATA_SCONOSCIUTO), Toast.LENGTH_LONG).show();
                            etNumeroFermata.setText("");

                            btnImposta.setEnabled(false);
                            btnImposta.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        }
                    }

                    // Set for each decoded symbol, so the next scan press reopens the camera
                    // through the first branch.
                    barcodeScanned = true;
                }
            }

        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Schedules the next focus pass 10 s after each pass ends, whether it succeeded or not.
        // While previewing, focus therefore repeats roughly every ten seconds plus the focusing
        // time.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 10000);
        }
    };

    /**
     * Returns the index of the first rear-facing camera. A device with exactly one camera gets
     * index 0 whichever way it faces, and a device with no cameras, or several with none facing
     * back, gets -1.
     */
    public int getCameraId() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || numberOfCameras == 1) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Returns null when open throws, for example for id -1 or a camera already held elsewhere.
     * getParameters is called once inside the try, so a failure there is also caught, and the
     * camera opened by that point is returned.
     */
    public static Camera getCameraInstance_(int cameraId) {
        Camera c = null;
        try {
            c = Camera.open(cameraId); // attempt to get a Camera instance
            c.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Resolves an autocomplete place_id to coordinates. The HTTP GET runs in doInBackground, and
     * onPostExecute, on the main thread, replaces addrs with the results, selects the first one
     * and enables confirm when its coordinates are non-zero.
     */
    class GoogleGeocode extends AsyncTask<String, String, String> {

        public GoogleGeocode() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";

            // An empty place_id skips the request and returns an empty string; onPostExecute then
            // fails to parse it, catches the JSONException, and leaves addrs as a fresh empty
            // list.
            if (params[0].length() > 0) {
                try {
                    String query = getString(R.string.network_host_google) + "/maps/api/geocode/json?key=" + Activity_SelezionaIndirizzo.this.getString(R.string.google_place_autocomplete_key) + "&place_id=" +
                            params[0];

                    // The API key is masked before logging the query.
                    Log.v(getApplicationInfo().processName, query.replace(Activity_SelezionaIndirizzo.this.getString(R.string.google_place_autocomplete_key), "***"));

                    URL url = new URL(query);

                    // Reads the whole body line by line through an 8 KB buffer; the finally block
                    // closes the stream even when reading fails, and any exception leaves the
                    // response empty.
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    try {
                        BufferedReader r = new BufferedReader(new InputStreamReader(input));

                        StringBuilder total = new StringBuilder();
                        String line;
                        while ((line = r.readLine()) != null) {
                            total.append(line).append('\n');
                        }

                        response = total.toString();
                    } finally {
                        input.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            addrs = new ArrayList<Address>();

            try {
                JSONObject jsonObject = new JSONObject(s);
                // A status other than "OK" logs the service's error_message. If that key is
                // absent, getString throws and the outer catch ends processing, with addrs already
                // reset to an empty list.
                if (!jsonObject.getString("status").equals("OK")) {
                    String error_message = jsonObject.getString("error_message");
                    Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, error_message);
                } else { // decode string
                    JSONArray addresses = (JSONArray) jsonObject.get("results");
                    if (addresses != null) {
                        formattedAddress = new String[addresses.length()];
                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject currentAddress = addresses.getJSONObject(i);
                            Address addr = new Address(Locale.getDefault());

                            currentAddress.getJSONArray("address_components");

                            addr.setAddressLine(0, currentAddress.getString("formatted_address"));

                            // Coordinates default to 0.0 when the geometry block is missing, and
                            // the enable check below treats a zero latitude or longitude as
                            // unresolved.
                            Double lon = 0.0;
                            Double lat = 0.0;

                            try {
                                lat = currentAddress.getJSONObject("geometry").getJSONObject("location")
                                        .getDouble("lat");

                                lon = currentAddress.getJSONObject("geometry").getJSONObject("location")
                                        .getDouble("lng");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            addr.setLatitude(lat);
                            addr.setLongitude(lon);

                            formattedAddress[i] = currentAddress.getString("formatted_address");
                            addrs.add(addr);

                        }
                    }
                }

                // Only the first result is used; choosing it clears selectedPoi so that btnImposta
                // returns this address.
                if (addrs.size() > 0) {
                    selectedAddress = addrs.get(0);
                    selectedPoi = null;
                    if (selectedAddress.getLatitude() != 0.0 && selectedAddress.getLongitude() != 0.0) {
                        Log.v(getApplicationInfo().processName, "risultato: " + selectedAddress.getLatitude() + " " + selectedAddress.getLongitude());

                        btnImposta.setEnabled(true);
                        btnImposta.setTextColor(Color.WHITE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches Place Autocomplete predictions for the typed text and loads their descriptions into
     * the dropdown. Each prediction becomes an Address carrying its place_id, which the item-click
     * handler later passes to GoogleGeocode.
     */
    class GoogleAutocomplete extends AsyncTask<String, String, String> {

        public GoogleAutocomplete() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";

            if (params[0].length() > 0) {
                try {
                    // Results are biased toward a 14,000 m radius around the latitude and
                    // longitude resources, in the device's default language.
                    String query = getString(R.string.network_host_google) + "/maps/api/place/autocomplete/json?language=" + Locale.getDefault().getLanguage() + "&key=" + Activity_SelezionaIndirizzo.this.getString(R.string.google_place_autocomplete_key) +
                            "&location=" + Activity_SelezionaIndirizzo.this.getString(R.string.BergamoLat) + "," + Activity_SelezionaIndirizzo.this.getString(R.string.BergamoLon) + "&radius=14000";

                    // The typed text is URL-encoded, so "via roma" is sent as "via+roma".
                    query += "&input=" + URLEncoder.encode(params[0], "UTF-8");


                    Log.v(getApplicationInfo().processName, query.replace(Activity_SelezionaIndirizzo.this.getString(R.string.google_place_autocomplete_key), "***"));

                    URL url = new URL(query);

                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    try {
                        BufferedReader r = new BufferedReader(new InputStreamReader(input));

                        StringBuilder total = new StringBuilder();
                        String line;
                        while ((line = r.readLine()) != null) {
                            // Lines are joined without separators; the JSON parser does not need
                            // the line breaks.
                            total.append(line);
                        }

                        response = total.toString();
                    } finally {
                        input.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty response, from an empty input or a failed request, leaves the current
            // suggestions untouched.
            if (s.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // With any other status the previous addrs is kept, so the adapter below is
                    // cleared and refilled with the old predictions; a "ZERO_RESULTS" reply
                    // therefore keeps the last list.
                    if (jsonObject.getString("status").equals("OK")) {
                        addrs = new ArrayList<>();

                        JSONArray addresses = null;
                        if (jsonObject.has("predictions"))
                            addresses = (JSONArray) jsonObject.get("predictions");
                        if (addresses != null) {
                            for (int i = 0; i < addresses.length(); i++) {
                                try {
                                    // A prediction that fails to build is logged and skipped, and
                                    // the rest are still added.
                                    addrs.add(buildAddress(addresses.getJSONObject(i)));
                                } catch (JSONException e) {
                                    Log.v(getApplicationInfo().processName, e.getMessage());
                                    if (e.getCause() != null)
                                        Log.v(getApplicationInfo().processName, e.getCause().getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if (jsonObject.has("error_message")) {
                            String error_message = jsonObject.getString("error_message");
                            Log.v(Activity_SelezionaIndirizzo.this.getApplicationInfo().processName, error_message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be parsed sets addrs to null, so the adapter is cleared
                    // below and left empty.
                    addrs = null;
                }


                autoCompleteAdapter.clear();
                if (addrs != null) {
                    for (int i = 0; i < addrs.size(); i++) {
                        autoCompleteAdapter.add(addrs.get(i).getAddressLine(0));
                    }
                    // Filtering with an empty prefix makes the adapter pass every prediction,
                    // whatever text was typed, and the field, acting as the filter listener, shows
                    // the dropdown when filtering finishes.
                    autoCompleteAdapter.getFilter().filter("", etIndirizzo);
                    Log.v(getApplicationInfo().processName, "predictions " + addrs.size());
                }
            }
        }

        /**
         * The description becomes the first address line, which the item-click handler matches
         * against the adapter string. The place_id is stored in the extras Bundle for
         * GoogleGeocode, and a prediction without one makes getString throw, so that prediction is
         * skipped.
         */
        private Address buildAddress(JSONObject currentAddress) throws JSONException {
            Address addr = new Address(Locale.getDefault());
            addr.setAddressLine(0, currentAddress.getString("description"));

            Bundle dataExtra = new Bundle();
            if (currentAddress.getString("place_id") != null) {
                dataExtra.putString("place_id", currentAddress.getString("place_id"));
            }
            addr.setExtras(dataExtra);

            return addr;
        }
    }

    /**
     * Cancels every Volley request tagged with this activity, covering both the stop and POI
     * loads, so their listeners do not run for a destroyed screen. It also closes any open
     * progress dialog before the window goes away.
     */
    @Override
    protected void onDestroy() {
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
