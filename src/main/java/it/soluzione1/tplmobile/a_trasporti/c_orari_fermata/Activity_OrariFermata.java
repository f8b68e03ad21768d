/*
 * Lets the user pick a bus stop and open its timetable in three ways: by typing a stop number, by
 * choosing a stop name from an autocomplete list, or by scanning a QR code with the camera through
 * zbar. onCreate builds the coloured header and the horizontal submenu from the Globals menu tree,
 * then wires listeners. The number and name fields clear each other, so only one search source is
 * active, and the search button opens Activity_OrariFermataRisultati with a "stopId" extra.
 * Scanning opens the camera, and previewCb decodes frames until a code is found; a decode, the
 * cancel button or onPause releases the camera. Name suggestions are debounced for 500 ms, then
 * AutoCompleteNomeFermata either filters the stops it already has or asks the server through the
 * shared Volley queue.
 */
package it.soluzione1.tplmobile.a_trasporti.c_orari_fermata;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.AtbRouteStop;
import it.soluzione1.tplmobile._model.Fermate;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.CameraPreview;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso.Activity_CalcolaTragitto;
import it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari.Activity_LineeEdOrari;
import it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto.Activity_ElencoTariffe;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MieiBiglietti;
import it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti.Activity_MieiAbbonamenti;

import java.util.ArrayList;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stop-timetable search screen; it is menu entry 1, submenu entry 2 in the Globals menu tree.
 */
public class Activity_OrariFermata extends AppCompatActivity{

    TextView tvTitolo, tvFreccia;
    HorizontalScrollView horizontalScrollView;
    Button btnBack;
    TextView tvNumeroFermata, tvPuoiTrovare, tvNomeFermata, 
             tvOppure, tvFotografa;
    EditText etNumeroFermata;
    AutoCompleteTextView etNomeFermata;
    Button btnScan;
    Button btnCerca;
    /**
     * Stops returned by the last successful name search; onItemClick resolves the chosen text
     * against this list by exact stopName, and each server reply replaces the list object.
     */
    ArrayList<Fermate> arrNomiFermate;
    ArrayAdapter autoCompleteAdapter;
    /**
     * Stop chosen from the dropdown; any edit of either text field resets it to null, so the
     * search button only sends a stopId picked through onItemClick.
     */
    Fermate selectedFermata;
    /**
     * Debounces name searches; each qualifying keystroke cancels the pending search and schedules
     * a new one.
     */
    Handler delayedHandler;
    /**
     * Created only on API 17 and above; btnScan checks the same level before attaching previewCb,
     * so frames reach previewCb only when the scanner exists.
     */
    ImageScanner scanner;

    /**
     * Starts false. Set true after a decode or a cancel; when true, a scan tap reopens the camera
     * even without checking previewing.
     */
    private boolean barcodeScanned = false;
    /**
     * True from startPreview until releaseCamera; releaseCamera and doAutoFocus act only while it
     * is true, which also ends the autofocus loop.
     */
    private boolean previewing = false;
    /**
     * Camera opened by btnScan and its preview view; both are replaced on every scan start and
     * dropped by releaseCamera or the cancel and pause paths.
     */
    private CameraPreview mPreview;
    private Camera mCamera;
    private Handler autoFocusHandler;
    /**
     * Request code passed to requestPermissions in onResume.
     */
    final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2000;
    /**
     * Not saved across recreation, so a new instance of this activity may ask for the camera
     * again.
     */
    private boolean cameraPermissionRequested = false;
    Button btnAnnulla;

    /**
     * Builds the screen only when the global menu list is loaded and not empty, because the header
     * colour, title and tabs all come from it; otherwise it returns to Activity_Main and finishes.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if ((Globals.getInstance().voceMenuArrayList!=null)&&(Globals.getInstance().voceMenuArrayList.size()!=0)){

            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Index 2 matches the "Orari fermata" branch of the submenu click handler;
            // selezionaElementoMenu reads this value to highlight the tab for this screen.
            Globals.getInstance().selectedVoceMenuIndex = 1;
            Globals.getInstance().selectedVoceSottoMenuIndex = 2;
            // Nasconde la action bar
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.hide();
            }

            setContentView(R.layout.activity_orari_fermata);

            // Entry 1 supplies the colour used for the header, status bar, buttons and QR hint;
            // Color.parseColor throws IllegalArgumentException if bgColor is not a valid colour
            // string.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
            RelativeLayout rFisso = (RelativeLayout)this.findViewById(R.id.rFisso);
            if (rFisso!=null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }
            // Handler in grado di cancellare le chiamate post-ritardate in precedenza
            delayedHandler = new Handler();

            // Intestazione
            tvTitolo = (TextView)this.findViewById(R.id.tvTitolo);
            tvFreccia = (TextView)this.findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            // Barra di navigazione
            horizontalScrollView = (HorizontalScrollView)this.findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView!=null) horizontalScrollView.setHorizontalScrollBarEnabled(false);
            // Tabs are built here, but their highlight and scroll position are set in
            // onWindowFocusChanged, once the views have been laid out and have positions.
            setupHorizontalScrollView();

            // Bottone di back
            btnBack = (Button)this.findViewById(R.id.btnBack);
            // Back starts Activity_Main and finishes, so this screen does not stay behind it.
            btnBack.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_OrariFermata.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });

            // Corpo
            tvNumeroFermata = (TextView)this.findViewById(R.id.tvNumeroFermata);
            etNumeroFermata = (EditText)this.findViewById(R.id.etNumeroFermata);
            tvPuoiTrovare = (TextView)this.findViewById(R.id.tvPuoiTrovare);
            tvNomeFermata = (TextView)this.findViewById(R.id.tvNomeFermata);
            etNomeFermata = (AutoCompleteTextView)this.findViewById(R.id.etNomeFermata);
            RelativeLayout rScan = (RelativeLayout)this.findViewById(R.id.rScan);
            rScan.setVisibility(View.VISIBLE);
            tvOppure = (TextView)this.findViewById(R.id.tvOppure);
            tvFotografa = (TextView)this.findViewById(R.id.tvFotografa);
            btnScan = (Button) this.findViewById(R.id.btnScan);
            btnCerca = (Button)this.findViewById(R.id.btnSeleziona);

            tvFotografa.setTextColor(Color.parseColor(voceMenu.bgColor));
            tvFotografa.setText(this.getString(R.string.PLACE_FOTOGRAFA_QR_CODE));
            tvFotografa.setTypeface(Globals.getInstance().RobotoLight);
            tvPuoiTrovare.setText(this.getString(R.string.PLACE_PUOI_TROVARE));
            tvPuoiTrovare.setTypeface(Globals.getInstance().RobotoLight);
            etNumeroFermata.setTypeface(Globals.getInstance().RobotoLight);
            tvNumeroFermata.setTypeface(Globals.getInstance().RobotoLight);
            etNomeFermata.setTypeface(Globals.getInstance().RobotoLight);
            tvNomeFermata.setTypeface(Globals.getInstance().RobotoLight);
            tvOppure.setText(this.getString(R.string.PLACE_OPPURE));
            tvOppure.setTypeface(Globals.getInstance().RobotoLight);
            btnCerca.setTypeface(Globals.getInstance().RobotoLight);
            btnCerca.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnCerca.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.grigioScuro));
            // The button starts disabled; the number watcher, the dropdown pick and a recognised
            // QR code are the paths that enable it.
            btnCerca.setEnabled(false);
            btnCerca.setText(this.getString(R.string.ROUTE_CALCULATE_SEARCH));
            // A typed stop number takes precedence over the name; the name path also needs
            // selectedFermata, so free text that was never picked from the dropdown does nothing.
            // This activity is not finished, so it stays under the results screen.
            btnCerca.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (etNumeroFermata.getText().toString().length()>0){
                        // Click handlers already run on the UI thread, so this runs at once; it
                        // marks the soft keyboard as hidden for when this window regains focus.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            }
                        });
                        Intent intent = new Intent(Activity_OrariFermata.this, Activity_OrariFermataRisultati.class);
                        intent.putExtra("stopId", etNumeroFermata.getText().toString());
                        startActivity(intent);
                    }
                    else if ((etNomeFermata.getText().toString().length()>0)&&(selectedFermata!=null)){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run(){
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            }
                        });
                        Intent intent = new Intent(Activity_OrariFermata.this, Activity_OrariFermataRisultati.class);
                        intent.putExtra("stopId", selectedFermata.stopId);
                        startActivity(intent);
                    }
                }
            });

            // Oltre alla task che visualizza il contenuto della camera,
            // occorre la gestione dell'autofocus..
            autoFocusHandler = new Handler();

            if (Build.VERSION.SDK_INT >= 17){
                scanner = new ImageScanner();
                // Sets zbar's horizontal and vertical scan density to 3 for symbology 0.
                scanner.setConfig(0, Config.X_DENSITY, 3);
                scanner.setConfig(0, Config.Y_DENSITY, 3);
            }

            btnAnnulla = (Button) this.findViewById(R.id.btnAnnulla);
            btnAnnulla.setTypeface(Globals.getInstance().RobotoLight);
            btnAnnulla.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            btnAnnulla.setTextColor(Color.WHITE);
            // Cancel releases the camera and removes the preview view. Setting barcodeScanned
            // makes the next scan tap go through the branch that reopens the camera.
            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view){
                    // stop preview and release camera
                    releaseCamera();

                    // Cancella l'anteprima della camera
                    FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
                    preview.removeView(mPreview);

                    btnAnnulla.setVisibility(View.INVISIBLE);
                    barcodeScanned = true;
                }
            });

            // Al click della scansione, viene istanziata la Camera e ne viene avviata l'anteprima
            btnScan.setOnClickListener(new View.OnClickListener() {
                // Clearing the number first also disables the search button through the number
                // watcher; the keyboard is then hidden so it does not cover the preview.
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 17){
                        etNumeroFermata.setText("");
                        // Nasconde la tastiera
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etNumeroFermata.getWindowToken(), 0);
                        if (barcodeScanned) {
                            barcodeScanned = false;
                            // getCameraId can return -1 when no usable camera exists;
                            // getCameraInstance_ then returns null and the toast is shown instead
                            // of a preview.
                            mCamera = getCameraInstance_(getCameraId());
                            if (mCamera == null){
                                Toast.makeText(Activity_OrariFermata.this, "Camera not available", Toast.LENGTH_LONG).show();
                            }
                            else {
                                // The same preview callback is set on the camera and handed to
                                // CameraPreview together with the focus callback.
                                mCamera.setPreviewCallback(previewCb);
                                mPreview = new CameraPreview(getApplicationContext(), mCamera, previewCb, autoFocusCB);
                                FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
                                preview.addView(mPreview);

                                // Flash automatico durante l'anteprima
                                Camera.Parameters p = mCamera.getParameters();
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                                mCamera.setParameters(p);
                                // Autofocus is started only after startPreview; a failure there is
                                // printed and scanning goes on without the 10-second focus loop.
                                mCamera.startPreview();
                                btnAnnulla.setVisibility(View.VISIBLE);
                                previewing = true;
                                try{
                                    mCamera.autoFocus(autoFocusCB);
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        else {
                            // With barcodeScanned false (the first scan, or after a pause), the
                            // camera is opened only when no preview is running, so repeated taps
                            // do not open a second camera.
                            if (!previewing){
                                mCamera = getCameraInstance_(getCameraId());
                                if (mCamera == null){
                                    Toast.makeText(Activity_OrariFermata.this, "Camera not available", Toast.LENGTH_LONG).show();
                                }
                                else {
                                    mCamera.setPreviewCallback(previewCb);
                                    mPreview = new CameraPreview(getApplicationContext(), mCamera, previewCb, autoFocusCB);
                                    FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
                                    preview.addView(mPreview);
                                    // Flash automatico durante l'anteprima
                                    Camera.Parameters p = mCamera.getParameters();
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                                    mCamera.setParameters(p);
                                    mCamera.startPreview();
                                    btnAnnulla.setVisibility(View.VISIBLE);
                                    previewing = true;
                                    try{
                                        mCamera.autoFocus(autoFocusCB);
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(Activity_OrariFermata.this.getApplicationContext(), "Funzione non disponibile con questa versione di Android", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Listener sui cambiamenti di valore nel campo di testo
            etNumeroFermata.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){
                    if (s.length()>0){
                        // The name field is cleared before the button is enabled, because clearing
                        // it fires the name watcher, which disables the button; in this order the
                        // button ends up enabled.
                        etNomeFermata.setText("");
                        selectedFermata = null;
                        btnCerca.setTextColor(Color.WHITE);
                        btnCerca.setEnabled(true);
                    }
                    else {
                        btnCerca.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
                        btnCerca.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s){}
            });

            // AutoComplete per il dropdown dei nomi fermata
            arrNomiFermate = new ArrayList<Fermate>();
            // Built on the first arrNomiFermate list; later fills add stop-name strings through
            // the adapter, while the field itself is reassigned by each server reply.
            autoCompleteAdapter = new ArrayAdapter(getApplicationContext(), R.layout.row_googleseachplace, arrNomiFermate);
            etNomeFermata.setAdapter(autoCompleteAdapter);
            etNomeFermata.setThreshold(3); // Scatena il menu dei suggerimenti al terzo carattere
            // Listener sui cambiamenti di valore nel campo di testo
            etNomeFermata.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){
                    // Typing a name clears the number, and that empties the number field, whose
                    // watcher disables the button until a dropdown item is picked.
                    if (s.length()>0){
                        etNumeroFermata.setText("");
                    }
                    else {
                        btnCerca.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
                        btnCerca.setEnabled(false);
                    }
                    selectedFermata = null;
                }

                // Waits until at least 3 characters, matching setThreshold(3) and the check in
                // doInBackground.
                @Override
                public void afterTextChanged(final Editable editable){
                    // Ritarda la ricerca per non lanciarne una ad ogni carattere digitato
                    if (editable.toString().length()>=3){
                        // Rimuove tutte le chiamate al Runnable lanciate al gestore.
                        delayedHandler.removeCallbacksAndMessages(null);
                        // The runnable reads the live Editable when it runs. Typing "Por" and then
                        // "Port" within 500 ms therefore starts one search, for "Port".
                        delayedHandler = new Handler();
                        // Lancia la nuova ricerca 500 ms dopo
                        Runnable r = new Runnable() {
                            public void run() {
                                new AutoCompleteNomeFermata().execute(editable.toString());
                            }
                        };
                        delayedHandler.postDelayed(r, 500);
                    }
                    else {
                        // Emptying the adapter below 3 characters also makes the next search query
                        // the server, since doInBackground filters locally only when the adapter
                        // is not empty.
                        autoCompleteAdapter.clear();
                    }
                }
            });
            // Maps the picked text back to a Fermate by exact stopName; the first match wins when
            // names repeat, and with no match selectedFermata stays null and the button is left as
            // it was.
            etNomeFermata.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
                    String s = autoCompleteAdapter.getItem(pos).toString();
                    selectedFermata = null;
                    for (int i=0; i < arrNomiFermate.size(); i++){
                        Fermate fermata = arrNomiFermate.get(i);
                        if (fermata.stopName.equals(s)){
                            selectedFermata = fermata;
                            btnCerca.setTextColor(Color.WHITE);
                            btnCerca.setEnabled(true);
                            break;
                        }
                    }
                }
            });
        }
        else {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs on every focus change, gained or lost, so the tab highlight and scroll are reapplied
     * after layout, when getX and getWidth hold real values.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }

    /**
     * Clears llMenu and inflates one equal-weight tab per submenu entry of the current menu item;
     * a logged-in user sees titoloLoggedIn when it is not empty. Tabs are added even when their
     * button is missing from the layout.
     */
    void setupHorizontalScrollView(){
        LinearLayout llMenu = (LinearLayout)this.findViewById(R.id.llMenu);
        if (llMenu!=null) llMenu.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        // Aggiunge una cella per ogni elemento di menu secondario
        for (int indice=0; indice<voceMenu.array.size(); indice++){
            VoceMenu voceMenu2 = voceMenu.array.get(indice);
            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);

            Button btn = (Button)view.findViewById(R.id.btn);

            if (btn!=null){
                LinearLayout.LayoutParams param =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        ); // Parametri della view
                param.weight = 1;
                view.setLayoutParams(param);

                // Removing the transformation method keeps the button from showing the title in
                // capitals, so it keeps the case from the menu data.
                btn.setTransformationMethod(null);
                if ((Globals.getInstance().loggedIn)&&(voceMenu2.titoloLoggedIn.length()>0))
                    btn.setText(voceMenu2.titoloLoggedIn);
                else
                    btn.setText(voceMenu2.titolo);
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                // Copied into a final local so the click listener can capture the loop index.
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    // Al Click si identifica il tasto e si decide il da farsi
                    public void onClick(View view) {
                        // Indices 0 to 5 each open one screen; any other index does nothing. Every
                        // branch stores the chosen index, starts the screen with no transition
                        // animation and finishes this one; index 2 restarts this same screen.
                        if (finalIndice==0){ // Calcola un percorso
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_CalcolaTragitto.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish(); // Non salva l'activity nel backstack
                        }
                        if (finalIndice==1){ // Linee e orari
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_LineeEdOrari.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish(); // Non salva l'activity nel backstack
                        }
                        if (finalIndice==2){ // Orari fermata
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_OrariFermata.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish(); // Non salva l'activity nel backstack
                        }
                        if (finalIndice==3){ // Tariffe
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ElencoTariffe.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish(); // Non salva l'activity nel backstack
                        }
                        if (finalIndice==4){ // Biglietti
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_MieiBiglietti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish(); // Non salva l'activity nel backstack
                        }
                        if (finalIndice==5){ // Abbonamenti
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_MieiAbbonamenti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish(); // Non salva l'activity nel backstack
                        }
                    }
                });
            }

            if (llMenu!=null) llMenu.addView(view);
        }
    }

    /**
     * Hides every tab indicator, shows the one for selectedVoceSottoMenuIndex, and scrolls so that
     * tab is visible. An index at or past the tab count leaves all indicators hidden and does not
     * scroll.
     */
    void selezionaElementoMenu(){
        final int[] indiceSelezionato = new int[1];
        indiceSelezionato[0] = Globals.getInstance().selectedVoceSottoMenuIndex;
        // Trova le dimensioni dello schermo...
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout llMenu = (LinearLayout)this.findViewById(R.id.llMenu);
        for (int i=0; i<llMenu.getChildCount(); i++){
            // Assumes each inflated tab root is a RelativeLayout; another root type would throw
            // ClassCastException here.
            ImageView iv = (ImageView)((RelativeLayout)llMenu.getChildAt(i)).findViewById(R.id.iv);
            if (iv!=null) iv.setVisibility(View.INVISIBLE);
        }
        if (indiceSelezionato[0] < llMenu.getChildCount()){
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = (ImageView)((RelativeLayout)llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
            if (iv!=null) iv.setVisibility(View.VISIBLE);
            int x_view = (int)v.getX();
            int w_view = v.getWidth();
            final int x_scroll;

            // Example with a 1080 px wide display: a tab at x=900 with width 300 ends at 1200,
            // past 1080; if it is not the last tab it is centred with 900 + 150 − 540 = 510, and
            // if it is the last the target is 1200.
            if (x_view + w_view <= size.x){ // Se il tab selezionato sta completamente dentro il display, non scrolla..
                x_scroll = 0;
            }
            else {
                // E' l'ultimo tab?
                if (indiceSelezionato[0] == llMenu.getChildCount()-1){
                    x_scroll = x_view + w_view;
                }
                else { // Centra il tab nel display
                    x_scroll = x_view + w_view/2 - (size.x/2);
                }
            }
            // Posting defers the scroll until pending layout and drawing finish;
            // HorizontalScrollView.scrollTo clamps the target to the content range, so 1200 in the
            // last-tab case scrolls fully right.
            horizontalScrollView.post(new Runnable() { // run scrollTo after previous drawing finish
                @Override
                public void run(){ // first scroll down, then scroll to x_scroll
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(x_scroll, horizontalScrollView.getBottom());
                }
            });
        }
    }

    // Others
    @Override
    public void onPause(){
        // barcodeScanned is left unchanged here, but releaseCamera clears previewing, so after a
        // resume the next scan tap can open the camera again.
        super.onPause();
        // The preview view is removed only while previewing, which is also the only case in which
        // releaseCamera has anything to release.
        if (previewing){
            FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
            preview.removeView(mPreview);
            btnAnnulla.setVisibility(View.INVISIBLE);
        }
        releaseCamera(); // Rilascia la camera quando la view dell'activity non è in primo piano
    }

    /**
     * Opens the default camera with Camera.open(); returns null if opening throws, and prints the
     * error.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try{
            c = Camera.open(); // Attempt to get a Camera instance
        }
        catch (Exception e){ // Camera is not available (in use or does not exist)
            // Note: Prints the error info
            e.printStackTrace();
        }
        return c; // Returns null when no camera..
    }

    // PREVIEW
    private void releaseCamera(){
        // Stop and release camera
        if (mCamera != null && previewing){
            // Clearing the flag first also stops the doAutoFocus loop, since its next run sees
            // previewing false.
            previewing = false;

            // The preview callback is detached before release so no further frame reaches
            // previewCb with a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns the first back-facing camera index. When the device has exactly one camera, that
     * camera is used even if it faces front; otherwise, with no back camera, -1 is returned. For
     * example, two front cameras give -1.
     */
    public int getCameraId(){
        int cameraId = -1;

        // Search for Back Camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                cameraId = i;
                break;
            }
            else{ // Se c'è una sola camera, usa quella
                if (numberOfCameras == 1)
                    cameraId = i;
            }
        }

        return cameraId;
    }

    // A safe way to get an instance of the Camera object
    public static Camera getCameraInstance_(int cameraId){
        // Returns null when opening fails; Camera.open with -1 or a camera already in use ends up
        // in the catch.
        Camera c = null;
        try{
            c = Camera.open(cameraId); // attempt to get a Camera instance
            Camera.Parameters params = c.getParameters();
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();;
        }
        return c; // Returns null if camera is unavailable
    }

    // Mi preoccupo solo al momento del ritorno... Durante il
    // pause la Camera viene automaticamente rilasciata
    @Override
    protected void onResume(){
        // The camera permission is requested once per activity instance while missing, but only
        // when no rationale should be shown. Otherwise nothing is requested.
        super.onResume();
        // Firstly, I manage the permission for the Camera
        // on Android 6.0 and over
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) && !cameraPermissionRequested) {
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // No explanation needed, we can request the permission.
                cameraPermissionRequested = true;
                // The request is asynchronous; the permission dialog can pause and resume this
                // activity, and the flag keeps that resume from asking again.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
            }
        }
    }

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Called after each focus attempt, successful or not; it schedules doAutoFocus 10
            // seconds later, and together they repeat focusing while the preview runs.
            autoFocusHandler.postDelayed(doAutoFocus, 10000);
        }
    };

    // Handler che autofocussa ogni 10 secondi;
    // viene lanciato dall'AutoFocusCallback
    private Runnable doAutoFocus = new Runnable(){
        public void run(){
            // Once previewing is false no new autoFocus is issued, so no callback follows and the
            // loop stops; an exception from autoFocus ends it the same way.
            if (previewing)
                try {
                    mCamera.autoFocus(autoFocusCB);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
        }
    };

    // Mimic continuous camera previewing.
    private Camera.PreviewCallback previewCb = new Camera.PreviewCallback(){
        // Each preview frame is wrapped in a zbar Image of the current preview size with format
        // "Y800"; scanImage returns 0 when no code is found, and the frame is then simply dropped.
        public void onPreviewFrame(byte[] data, Camera camera){
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            Image barcode = new Image(size.width, size.height, "Y800"); // ZBAR
            barcode.setData(data);

            int result = scanner.scanImage(barcode);
            if (result != 0){
                // stop preview and release camera
                releaseCamera();

                // Cancella l'anteprima della camera
                FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
                preview.removeView(mPreview);

                btnAnnulla.setVisibility(View.INVISIBLE);

                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms){

                    // Prende il contenuto del QRCode e,
                    // se riconosce il formato con id= ...
                    // ... setta il numero della fermata
                    String contents = sym.getData();
                    // Everything after the first "id=" is taken as the stop number, so "…?id=1234"
                    // gives "1234"; content without "id=" leaves the field untouched.
                    String search = "id=";
                    int i = contents.indexOf(search);
                    if (i>-1){
                        String s = contents.substring(i+search.length());
                        // Setting the text fires the number watcher, which clears the name and
                        // enables the button; the lookup below then confirms or undoes that.
                        etNumeroFermata.setText(s);
                        // The stop is checked against the global fermateHashMap using the text as
                        // stored in the field; an unknown id shows a toast, clears the field and
                        // disables the button.
                        AtbRouteStop fermataSelezionata = Globals.getInstance().fermateHashMap.get(etNumeroFermata.getText().toString());
                        if (fermataSelezionata!=null){
                            btnCerca.setEnabled(true);
                            btnCerca.setTextColor(Color.WHITE);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // Nasconde la tastiera !
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.PLACE_ID_FERMATA_SCONOSCIUTO), Toast.LENGTH_LONG).show();
                            etNumeroFermata.setText("");
                            btnCerca.setEnabled(false);
                            btnCerca.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // Nasconde la tastiera !
                        }
                    }
                    // Set for each decoded symbol, so the next scan tap takes the branch that
                    // reopens the camera.
                    barcodeScanned = true;
                }
            }
        }
    };

    // ASYNCH RETRIEVE
    class AutoCompleteNomeFermata extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute(){
        }

        // This is run in a background thread
        @Override
        protected String doInBackground(final String... params){
            final String[] response = {""};
            // Second guard for the 3-character minimum; shorter keywords return "" with no UI
            // work.
            if (params[0].length()>=3){
                // (String)params[0] contiene la stringa di ricerca (nome fermata)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        // A non-empty adapter means earlier results exist, so they are filtered
                        // locally. Example: after a server search for "Por", typing "Port" filters
                        // those stops; if no name matches, the adapter stays empty and the next
                        // keystroke goes back to the server.
                        if (!autoCompleteAdapter.isEmpty()){
                            autoCompleteAdapter.clear();
                            for (int i=0; i<arrNomiFermate.size(); i++){
                                // Case-insensitive substring match, so "porta" matches "Porta
                                // Nuova".
                                if (arrNomiFermate.get(i).stopName.toLowerCase().contains(params[0].toLowerCase())){ // Case Insensitive
                                    autoCompleteAdapter.add(arrNomiFermate.get(i).stopName);
                                }
                            }
                            // Filtering with an empty string makes the dropdown show every item
                            // currently in the adapter.
                            autoCompleteAdapter.getFilter().filter("", etNomeFermata);
                        }
                        else {
                            // 1 - Bundle
                            final long currentTimestamp = System.currentTimeMillis();
                            String uri = getString(R.string.network_uri_routes_get_stops_list);

                            try {
                                JSONObject jsonRequest = new JSONObject();
                                jsonRequest.put("timestamp", currentTimestamp);
                                jsonRequest.put("device", Utils.getDeviceObject());
                                if (Globals.getInstance().token != null)
                                    jsonRequest.put("token", Globals.getInstance().token);
                                jsonRequest.put("keyword", params[0]);
                                Log.v(getApplicationInfo().processName, "keyword: " + params[0]);

                                // 2 - SEND
                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                        Request.Method.POST,
                                        Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri), // Url
                                        jsonRequest,                        // Params
                                        new Response.Listener<JSONObject>(){
                                            @Override
                                            public void onResponse(JSONObject result){
                                                Log.v(getApplicationInfo().processName, result.toString());
                                                try{
                                                    // A missing "fermate" field falls back to
                                                    // Utils.JSON_ARRAY_EMPTY; each array entry becomes
                                                    // one Fermate, replacing the previous list.
                                                    JSONArray jsArr = Utils.getField(result, "fermate", Utils.JSON_ARRAY_EMPTY);
                                                    if (jsArr!=null){
                                                        arrNomiFermate = new ArrayList<Fermate>();
                                                        for (int i=0; i<jsArr.length(); i++){
                                                            arrNomiFermate.add(new Fermate(jsArr.getJSONObject(i)));
                                                        }
                                                        response[0] = arrNomiFermate.toString();
                                                    }
                                                    // Forza il visualizzarsi del dropdown !
                                                    autoCompleteAdapter.clear();
                                                    if (arrNomiFermate!=null){
                                                        for (int i=0; i<arrNomiFermate.size(); i++){
                                                            autoCompleteAdapter.add(arrNomiFermate.get(i).stopName);
                                                        }
                                                        autoCompleteAdapter.getFilter().filter("", etNomeFermata);
                                                    }
                                                }
                                                catch (Exception e){
                                                    e.printStackTrace();
                                                    // After any parsing failure arrNomiFermate is empty
                                                    // and the dropdown is not refilled.
                                                    arrNomiFermate = new ArrayList<Fermate>();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener(){
                                            @Override
                                            public void onErrorResponse(VolleyError error){
                                                // Only logs the error; the dropdown keeps its
                                                // previous contents. Classes are compared exactly,
                                                // so NoConnectionError, a NetworkError subclass,
                                                // gets its own name, and any unlisted subclass
                                                // leaves msg empty.
                                                String msg = "";
                                                if (error.getClass().equals(AuthFailureError.class)) msg = "AuthFailureError";
                                                else if (error.getClass().equals(NetworkError.class)) msg = "NetworkError";
                                                else if (error.getClass().equals(NoConnectionError.class)) msg = "NoConnectionError";
                                                else if (error.getClass().equals(ParseError.class)) msg = "ParseError";
                                                else if (error.getClass().equals(ServerError.class)) msg = "ServerError";
                                                else if (error.getClass().equals(TimeoutError.class)) msg = "TimeoutError";
                                                else if (error.getClass().equals(com.android.volley.VolleyError.class)) msg = "VolleyError";
                                                Log.v(getApplicationInfo().processName, "ERRORE "+msg+": "+error.toString());
                                            }
                                        }
                                );
                                // Uses the global timeout with Volley's default retry count and
                                // backoff multiplier; the request goes into the app-wide queue
                                // kept in Globals.
                                int socketTimeout = Globals.K_TIMEOUT;
                                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                jsonObjectRequest.setRetryPolicy(policy);
                                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            // Usually still "" here, because the Volley response is delivered later on the main
            // thread.
            return response[0];
        }

        @Override
        protected void onPostExecute(String result){

        }
    }
}
