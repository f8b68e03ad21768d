/*
 * Runs the account registration screen: onCreate sends the user back to Activity_Main when the
 * global menu list is null or empty; otherwise it styles the header, binds the form, wires the
 * privacy dialog, the date picker and the submit button, and starts loading provinces. Province
 * names come from the cached file list_province.xml or from a GET request, and they fill the
 * etCitta spinner. Each selection there loads that province's municipalities the same way, from a
 * per-province cache file or the network, into etComune. Submitting runs checkValidate and, when
 * it returns "OK", posts the form as JSON through the shared Volley queue in Globals, then shows
 * the server's message before returning to the main screen.
 */
package it.soluzione1.tplmobile.e_account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Comuni;
import it.soluzione1.tplmobile._model.Provincia;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Registrazione extends AppCompatActivity {

    /**
     * Hex colour string passed to Color.parseColor for the header background, the status bar and
     * the submit button, so all three stay the same colour.
     */
    private static final String COLOR_REGISTRATION = "#e30513";

    TextView tvTitolo, tvFreccia, tvDatiAccount, tvDatiPersonali, tvCondizioni;
    Button btnBack, btnRegistrati;

    EditText etEmail,etPassword, etConfermaPassword, etNome, etCognome, etRagSociale, etPIVA,etCodFiscale,
             etDataNascita, etCellulare, etTelefono, etIndirizzo, etCAP;
    Spinner etCitta, etComune;

    RadioGroup etGender;



    /**
     * updateProgressDialog is shared by callLoginService and callProvince, while
     * updateProgressDialog2 belongs to callComuni; each response listener dismisses the dialog
     * that its own request showed.
     */
    ProgressDialog updateProgressDialog , updateProgressDialog2;
    /**
     * gender is 1 for radio_woman and 0 for radio_man, and typeUser is 1 for radio_company and 0
     * for radio_private; both start at 0, the values of radio_man and radio_private.
     */
    int gender = 0, typeUser = 0;

    /**
     * Holds the birth date being edited: it starts at the current date, the date listener writes
     * the chosen day into it, and the picker reopens on whatever it holds.
     */
    Calendar myCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener date;

    /**
     * Last municipality array handled for the selected province, whether it was read from its
     * cache file or received from the server.
     */
    JSONArray listaComuniSelezionati;
    /**
     * Maps a province name, taken from provinciaSelezionata, to the Comuni objects that
     * decodificaComune built for it.
     */
    final Map<String, List<Comuni>> province = new HashMap<String, List<Comuni>>();
    /**
     * Keys are the province names shown in etCitta, and every value is put as null, so only the
     * key set is used; a repeated name collapses into one entry.
     */
    final Map<String, List<String>> comuni = new HashMap<String, List<String>>();
    /**
     * Set by the etCitta listener before it calls callComuni, and read by decodificaComune as the
     * key into province.
     */
    String provinciaSelezionata = "";
    String comuneSelezionato = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the global menu list this screen cannot read the selected menu entry, so it
        // starts Activity_Main and finishes; no layout is set and nothing below runs.
        if (Globals.getInstance().voceMenuArrayList == null ||
                Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            // Keeps the soft keyboard closed when the form opens, until the user taps a field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_registrazione);

            // selectedVoceMenuIndex must lie inside the list checked above, otherwise get throws
            // IndexOutOfBoundsException.
            VoceMenu menu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            // findViewById returns null when the layout has no view with this id, so the colour is
            // applied only when the view exists.
            if (rFisso != null)
                rFisso.setBackgroundColor(Color.parseColor(COLOR_REGISTRATION));

            // cambio il colore della status bar se android >= lollipop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Window.setStatusBarColor exists only from API 21, and it takes effect only once
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which is why the flag is added first.
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(COLOR_REGISTRATION));
            }

            //region header
            // Intestazione
            tvTitolo = (TextView) findViewById(R.id.tvTitolo);
            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(R.string.REGISTRAZIONE);

            btnBack = (Button) findViewById(R.id.btnBack);
            // Starts Activity_Main and finishes this screen instead of just popping it; the
            // success dialog in callLoginService runs this same listener through callOnClick.
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_Registrazione.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });
            //endregion
            //region fields
            tvDatiAccount = (TextView) findViewById(R.id.tvDatiAccount);
            tvDatiPersonali = (TextView) findViewById(R.id.tvDatiPersonali);
            tvCondizioni = (TextView) findViewById(R.id.tvCondizioni);

            etEmail = (EditText) findViewById(R.id.etEmail);
            etCAP = (EditText) findViewById(R.id.etCAP);
            etCellulare = (EditText) findViewById(R.id.etCellulare);
            // etCitta and etComune are spinners despite the et prefix, and their adapters are set
            // later by decodificaProvincia and decodificaComune.
            etCitta = (Spinner) findViewById(R.id.etCitta);
            etCodFiscale = (EditText) findViewById(R.id.etCodFiscale);
            etComune = (Spinner) findViewById(R.id.etComune);

             etConfermaPassword = (EditText) findViewById(R.id.etConfermaPassword);
            etDataNascita = (EditText) findViewById(R.id.etDataNascita);
            etIndirizzo = (EditText) findViewById(R.id.etIndirizzo);
            etNome = (EditText) findViewById(R.id.etNome);

            etCognome = (EditText) findViewById(R.id.etCognome);
            etPassword = (EditText) findViewById(R.id.etPassword);
            etTelefono = (EditText) findViewById(R.id.etTelefono);

            etRagSociale = (EditText) findViewById(R.id.etRagSociale);
            etPIVA = (EditText) findViewById(R.id.etPIva);

            etGender = (RadioGroup) findViewById(R.id.etGender);

            tvDatiAccount.setTypeface(Globals.getInstance().RobotoLight);
            tvDatiPersonali.setTypeface(Globals.getInstance().RobotoLight);
            tvCondizioni.setTypeface(Globals.getInstance().RobotoLight);
            etEmail.setTypeface(Globals.getInstance().RobotoLight);
            etCAP.setTypeface(Globals.getInstance().RobotoLight);
            etCellulare.setTypeface(Globals.getInstance().RobotoLight);
            etCodFiscale.setTypeface(Globals.getInstance().RobotoLight);
            etCognome.setTypeface(Globals.getInstance().RobotoLight);
            etConfermaPassword.setTypeface(Globals.getInstance().RobotoLight);
            etDataNascita.setTypeface(Globals.getInstance().RobotoLight);
            etIndirizzo.setTypeface(Globals.getInstance().RobotoLight);
            etNome.setTypeface(Globals.getInstance().RobotoLight);
            etPassword.setTypeface(Globals.getInstance().RobotoLight);
            etTelefono.setTypeface(Globals.getInstance().RobotoLight);
            etRagSociale.setTypeface(Globals.getInstance().RobotoLight);
            etPIVA.setTypeface(Globals.getInstance().RobotoLight);

            // Opens the privacy text in a WebView inside an AlertDialog that has only a close
            // button; the page address comes from the network_uri_data_privacy string resource.
            tvCondizioni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Activity_Registrazione.this);

                    alert.setTitle(getString(R.string.FIELD_INFORMATIVA));

                    WebView wv = new WebView(Activity_Registrazione.this);
                    wv.loadUrl(getString(R.string.network_uri_data_privacy));
                    // Returning true after loading the URL into the same view keeps followed links
                    // inside the dialog instead of handing them to another app.
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });

                    alert.setView(wv);
                    alert.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();

                }
            });

            // DatePicker months are zero-based like Calendar.MONTH, so the values pass straight
            // through; picking 7 May 1990 arrives as 1990, 4, 7 and updateLabel shows 07/05/1990.
            date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel();
                }

            };

            etDataNascita.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on the date held in myCalendar, so after a first pick it
                    // reopens on that date rather than on today.
                    new DatePickerDialog(Activity_Registrazione.this, date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });

            // bottone di registrazione
            btnRegistrati = (Button) findViewById(R.id.btnSeleziona);
            btnRegistrati.setTypeface(Globals.getInstance().RobotoLight);
            btnRegistrati.setBackgroundColor(Color.parseColor(COLOR_REGISTRATION));
            btnRegistrati.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioChiaro1));
            btnRegistrati.setText(getString(R.string.REGISTRAZIONE));
            btnRegistrati.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // checkValidate returns either "OK" or the text of the first check that
                    // failed, so only one message is shown and the user fixes fields one at a
                    // time.
                    String check = checkValidate();
                    if (check.contains("OK")) {
                        callLoginService();
                    } else {
                        AlertDialog.Builder a = new AlertDialog.Builder(Activity_Registrazione.this);

                        a.setMessage(check);
                        a.setPositiveButton("OK", null);
                        a.setTitle(getString(R.string.TESTO_ATTENZIONE));
                        a.show();
                    }
                }
            });

            // Runs on every creation of the screen; callProvince reads the cache first, so only a
            // first visit or an unreadable cache needs the network.
            callProvince();
            //endregion

        }
    }
    /**
     * Locale.US keeps the digits and separators ASCII whatever the device language, so the field
     * always holds text in the dd/MM/yyyy shape.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        etDataNascita.setText(sdf.format(myCalendar.getTime()));
    }


    //region eventi della validazione dei dati
    public void onRadioButtonClicked(View view) {
        // Shared click handler for the four radio buttons, which are told apart by view id; each
        // case acts only when the clicked button ended up checked.
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.radio_woman:
                if (checked)
                    gender = 1;
                break;
            case R.id.radio_man:
                if (checked)
                    gender = 0;
                break;
            case R.id.radio_company:
                // Company accounts show etRagSociale and etPIVA and hide the gender group;
                // radio_private reverses all three, so switching back and forth restores the
                // previous visibility.
                if (checked) {
                    typeUser = 1;
                    etRagSociale.setVisibility(View.VISIBLE);
                    etPIVA.setVisibility(View.VISIBLE);
                    etGender.setVisibility(View.GONE);
                }
                break;
            case R.id.radio_private:
                if (checked) {
                    typeUser = 0;
                    etRagSociale.setVisibility(View.GONE);
                    etPIVA.setVisibility(View.GONE);
                    etGender.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Only email, both password fields, name and surname are checked, in that fixed order, and the
     * first failure returns its message string.
     */
    public String checkValidate () {

        if (etEmail.getText().toString().equals("") || !isValidEmail(etEmail.getText()))
            return getString(R.string.ERR_MAIL);

        // Length is counted in chars and both bounds are inclusive: a 5-character password fails,
        // 6 to 20 characters pass, and 21 fails.
        if (etPassword.getText().toString().equals("") ||
            etPassword.getText().length() < 6 || etPassword.getText().length() > 20)
            return getString(R.string.ERR_PWD);

        // An empty confirmation is caught before the comparison so that it gets its own message
        // instead of the mismatch one.
        if (etConfermaPassword.getText().toString().equals(""))
            return getString(R.string.ERR_CONF_PWD);

        // Exact, case-sensitive string comparison of the two password fields.
        if (!etPassword.getText().toString().equals(etConfermaPassword.getText().toString()))
            return getString(R.string.ERR_PWD_NO_UGUALI);

        //nome e cognome sono obbligatori

        if (etNome.getText().toString().equals(""))
            return getString(R.string.ERR_NOME);

        if (etCognome.getText().toString().equals(""))
            return getString(R.string.ERR_COGNOME);

        // The submit listener tests the result for "OK", so this literal is what marks success.
        return "OK";
    }

    /**
     * Returns true only when target is non-empty and all of it matches Patterns.EMAIL_ADDRESS;
     * TextUtils.isEmpty treats null as empty, so null gives false.
     */
    public static final boolean isValidEmail(CharSequence target) {

        return !(TextUtils.isEmpty(target) || !(Patterns.EMAIL_ADDRESS.matcher(target).matches()));
    }
    //endregion

    //region chiamate service registration
    public JSONObject callJSONLogin() {
        // Builds the request body from email, both passwords, name, surname and a lingua value
        // from the FIELD_LANG string resource; a JSONException is only logged, and the object
        // built so far is still returned.
        final JSONObject datiLogin = new JSONObject();

        try {
            datiLogin.put("email", etEmail.getText().toString());
            datiLogin.put("password", etPassword.getText().toString());
            datiLogin.put("confermaPassword", etConfermaPassword.getText().toString());
            datiLogin.put("nome", etNome.getText().toString());
            datiLogin.put("cognome", etCognome.getText().toString());
            datiLogin.put("lingua", getString(R.string.FIELD_LANG));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return datiLogin;
    }

    /**
     * Posts the body from callJSONLogin to the registration endpoint and reports the outcome in
     * dialogs; the submit listener calls it only after checkValidate returns "OK".
     */
    protected void callLoginService() {
        // Timer
        long t1 = System.currentTimeMillis();
        String uri = getString(R.string.network_uri_registrazione);

        boolean scarica = true;

        if (scarica) {
            final JSONObject jsonRequest;
            jsonRequest = callJSONLogin();

            // Indeterminate progress dialog stored in updateProgressDialog; both response
            // listeners below dismiss it.
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, getString(R.string.network_protocol) + "://" + getString(R.string.network_host_atb) + ":" + getString(R.string.network_port) + uri,

                            jsonRequest,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject result) {
                                    Log.v(getApplicationInfo().processName, result.toString());

                                    // Utils.getField is given "" as its default for the message
                                    // field, and that text is shown as it is, whatever outcome it
                                    // describes.
                                    final String message = Utils.getField(result, "message", "");

                                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_Registrazione.this);

                                    a.setTitle(getString(R.string.LOGIN_REGISTRAZIONE));
                                    a.setMessage(message);
                                    // The dialog cannot be cancelled, so the only way out is Ok,
                                    // which runs btnBack's listener to start Activity_Main and
                                    // finish.
                                    a.setCancelable(false);
                                    a.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            btnBack.callOnClick();
                                        }
                                    });
                                    a.show();

                                    if (updateProgressDialog.isShowing())
                                        updateProgressDialog.dismiss();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The progress dialog is dismissed first so that it does not
                                    // stay on screen under the error alert.
                                    if (updateProgressDialog.isShowing())
                                        updateProgressDialog.dismiss();

                                    String msg = "";

                                    // Error classes are matched by exact getClass equality, so a
                                    // class that is not listed leaves msg empty; msg is used only
                                    // in the log line.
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

                                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_Registrazione.this);
                                    a.setTitle(getString(R.string.TESTO_ERRORE));
                                    // The user sees the same DOWNLOAD_ERROR text whatever the
                                    // error class.
                                    a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                    a.setCancelable(false);
                                    a.setPositiveButton("Ok", null);
                                    a.show();
                                }
                            }
                    );

            // Aggiungo la richiesta alla coda
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f));
            // The retry policy set above allows one retry, and Volley grows the timeout by timeout
            // times the 1.0 multiplier before it, so with a K_TIMEOUT of 10000 ms the first
            // attempt waits 10 s and the retry 20 s.
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);

        }

    }
    //endregion

    //region chiamate per le province e comuni

    protected void callProvince() {
        // Timer
        long t1 = System.currentTimeMillis();
        // Loads the province list, trying the cache file before the network.
        String uri = getString(R.string.network_uri_get_province);

        boolean scarica = true;

        // An empty string from Utils.loadDataFrom means there is no cache; a cached string that
        // fails to parse leaves scarica true, so the download below still runs.
        String r = Utils.loadDataFrom("list_province.xml");
        if (!r.equals("")) {
            JSONArray jo = new JSONArray();

            try {
                jo = new JSONArray(r);
                decodificaProvincia(jo);
                scarica = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (scarica) {

            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                    (Request.Method.GET, getString(R.string.network_protocol) + "://" + getString(R.string.network_host_atb) + ":" + getString(R.string.network_port) + "/" + uri, null,
                            new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray result) {
                                    Log.v(getApplicationInfo().processName, result.toString());

                                    final List<String> jsonValues = new ArrayList<String>();
                                    JSONArray jsArr = result;
                                    // Each element is copied out as a string; for an object
                                    // element, Android's JSONArray.getString returns its JSON
                                    // text, so the sort below orders the elements by that text.
                                    for (int i = 0; i < jsArr.length(); i++) {
                                        try {
                                            jsonValues.add(jsArr.getString(i));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Collections.sort(jsonValues);
                                    // sortedJsonArray holds strings, not objects, so getJSONObject
                                    // in decodificaProvincia throws on its first element and the
                                    // text branch builds each Provincia from the string.
                                    JSONArray sortedJsonArray = new JSONArray(jsonValues);

                                    if (sortedJsonArray.length() > 0) {
                                        decodificaProvincia(sortedJsonArray);
                                        // The unsorted server array is what gets cached, so a
                                        // later cache read passes object elements and
                                        // decodificaProvincia takes its object branch; an empty
                                        // reply is neither decoded nor cached.
                                        Utils.writeFile(result.toString(),"list_province.xml");
                                    }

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

                                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_Registrazione.this);
                                    a.setTitle(getString(R.string.TESTO_ERRORE));
                                    a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                    a.setCancelable(false);
                                    a.setPositiveButton("Ok", null);
                                    a.show();
                                }
                            }
                    );

            // Aggiungo la richiesta alla coda
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f));
            Globals.getInstance().connectionQueue.add(jsonArrayRequest);

        }
    }

    /**
     * Fills the comuni key set with province names and binds them, sorted, to etCitta. Elements
     * are read as JSON objects first; if one is not an object, the outer catch runs the whole
     * array again as text, and names already put by the first pass fall onto the same keys. A null
     * name becomes the key "null" through the string concatenation.
     */
    void decodificaProvincia(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                try {
                    Provincia p = new Provincia(jsonObject);
                    comuni.put(""+p.getNomeProvincia(), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // gli elementi non sono oggetti: li leggo come testo
            e.printStackTrace();
            for (int i=0; i<jsonArray.length(); i++){
                try {
                    String elementText = jsonArray.get(i).toString();
                    Provincia p = new Provincia(elementText);
                    comuni.put(""+p.getNomeProvincia(), null);
                } catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }
        }

        // HashMap keys have no order, so they are copied and sorted; with the names "Roma" and
        // "Ancona", the spinner lists Ancona first.
        List<String> sortedKeys=new ArrayList<String>(comuni.keySet());
        Collections.sort(sortedKeys);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sortedKeys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        etCitta.setAdapter(adapter);

        // Each selection stores the chosen name and loads that province's municipalities; the
        // listener is replaced each time decodificaProvincia runs.
        etCitta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                Object item = adapterView.getItemAtPosition(position);
                if (item != null) {
                    provinciaSelezionata = item.toString();
                    if (provinciaSelezionata != null) {
                        callComuni(item.toString());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Loads the municipalities of one province, preferring its own cache file; the province name
     * is appended to the uri resource and embedded in the file name, so province X uses
     * list_comuniX.xml.
     */
    protected void callComuni(String provincia) {
        // Timer
        long t1 = System.currentTimeMillis();
        String uri = getString(R.string.network_uri_get_comuni) + provincia;

        boolean scarica = true;
        final String nomeFile = "list_comuni" + provincia + ".xml";

        String r = Utils.loadDataFrom(nomeFile);
        // The same cache rule as callProvince applies: empty or unparsable cached text leaves
        // scarica true and leads to a download.
        if (!r.equals("")) {
            listaComuniSelezionati = new JSONArray();

            try {
                listaComuniSelezionati = new JSONArray(r);
                decodificaComune(listaComuniSelezionati);
                scarica = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (scarica) {

            // Uses updateProgressDialog2 so that this request's dialog has its own reference,
            // separate from the one that callProvince and callLoginService store in
            // updateProgressDialog.
            updateProgressDialog2 = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                    (Request.Method.GET, getString(R.string.network_protocol) + "://" + getString(R.string.network_host_atb) + ":" + getString(R.string.network_port) + "/" + uri, null,
                            new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray result) {
                                    Log.v(getApplicationInfo().processName, result.toString());

                                    final List<Comuni> jsonValues = new ArrayList<Comuni>();
                                    // The raw reply is kept in listaComuniSelezionati and, when it
                                    // is non-empty, decoded and cached under nomeFile; an empty
                                    // reply leaves etComune unchanged.
                                    listaComuniSelezionati = result;

                                    if (listaComuniSelezionati.length() > 0) {
                                        decodificaComune(listaComuniSelezionati);
                                        Utils.writeFile(result.toString(), nomeFile);
                                    }
                                    if (updateProgressDialog2.isShowing())
                                        updateProgressDialog2.dismiss();

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Dismissed before the alert, exactly as in the other error
                                    // listeners.
                                    if (updateProgressDialog2.isShowing())
                                        updateProgressDialog2.dismiss();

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
                                    } else if (error.getClass().equals(VolleyError.class)) {
                                        msg = "VolleyError";
                                    }

                                    Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_Registrazione.this);
                                    a.setTitle(getString(R.string.TESTO_ERRORE));
                                    a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                    a.setCancelable(false);
                                    a.setPositiveButton("Ok", null);
                                    a.show();
                                }
                            }
                    );

            // Aggiungo la richiesta alla coda
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.K_TIMEOUT, 1, 1.0f));
            // Same policy as the other requests: one retry, with the timeout doubled for it.
            Globals.getInstance().connectionQueue.add(jsonArrayRequest);

        }
    }

    /**
     * Builds Comuni objects from the array, stores the list in province under
     * provinciaSelezionata, and binds the sorted names to etComune. A Comuni whose constructor
     * throws is skipped on its own, but an element that is not a JSON object makes getJSONObject
     * throw into the outer catch, which ends the method before province or the spinner is updated.
     */
    void decodificaComune(JSONArray jsonArray) {

        try {
            final ArrayList<Comuni> listaComuni = new ArrayList<Comuni>();
            final ArrayList<String> listaNomiComuni = new ArrayList<String>();

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                try {
                    // Each element is parsed again from its own text into a fresh JSONObject
                    // before it is passed to the Comuni constructor.
                    JSONObject jsonObj = new JSONObject(jsonObject.toString());
                    Comuni p = new Comuni(jsonObj);

                    listaComuni.add(p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // An existing list stored under the same province name is replaced, not merged.
            province.put(provinciaSelezionata, listaComuni);

            for (int i=0; i<listaComuni.size(); i++) {
                Comuni t = listaComuni.get(i);
                listaNomiComuni.add(t.getNomeComune());
            }

            // Only the names are sorted; listaComuni keeps the array's order, so a spinner
            // position does not index into the stored list.
            Collections.sort(listaNomiComuni);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listaNomiComuni);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            etComune.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion
}
