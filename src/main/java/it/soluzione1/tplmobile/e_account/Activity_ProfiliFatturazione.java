/*
 * Shows the signed-in user's invoice profiles in a list, under a colored header with a horizontal
 * submenu that links to the sibling account screens. Each onResume calls checkLogin. If the shared
 * Globals login flag is set, the list is fetched at once. Otherwise a login dialog posts encrypted
 * credentials, stores the returned session fields in Globals on success, and then fetches the
 * list. Both requests go through the shared Volley queue tagged with this activity, and they share
 * one progress dialog field, so onDestroy can cancel them and close it. The submenu is built once
 * in onCreate, and its selected tab is marked and scrolled into view each time the window focus
 * changes.
 */
package it.soluzione1.tplmobile.e_account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._adapters.Adapter_ProfiliFatturazione;
import it.soluzione1.tplmobile._model.AuthenticationATB;
import it.soluzione1.tplmobile._model.Profilo;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the invoice-profile section, reached as sub-entry 5 of menu entry 7 in the shared
 * Globals menu data.
 */
public class Activity_ProfiliFatturazione extends AppCompatActivity {

    Button btnBack, btnNuovo;
    /**
     * Set only by checkLogin when it inflates the login dialog; checkBtnOk and the text watchers
     * read them, so they must be assigned before checkBtnOk is first called.
     */
    EditText etLogin, etPassword;
    Button btnOk;

    TextView tvTitolo, tvFreccia;

    HorizontalScrollView horizontalScrollView;
    ListView listView;

    /**
     * Replaced with a fresh list at the start of every getInvoiceProfileList call, so a reload
     * never appends to the previous results.
     */
    ArrayList<Profilo> profiliArrayList;
    Adapter_ProfiliFatturazione adapterProfili;
    /**
     * Shared by the login request and the list request; each flow dismisses it in its own
     * callbacks, and onDestroy dismisses it if it is still showing.
     */
    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu data lives only in the Globals singleton; when it is absent or empty, this
        // screen cannot pick its colors or tabs. It therefore hands control to Activity_Main and
        // returns before any layout is set.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // Fixed indices that mark this screen as sub-entry 5 of menu entry 7;
        // setupHorizontalScrollView and selezionaElementoMenu both read them to build and
        // highlight the tabs.
        Globals.getInstance().selectedVoceMenuIndex = 7;
        Globals.getInstance().selectedVoceSottoMenuIndex = 5;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_profili_fatturazione);

        // Requires the menu list to hold at least 8 entries; otherwise get(7) throws
        // IndexOutOfBoundsException.
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout rFisso = findViewById(R.id.rFisso);
        if (rFisso != null) {
            // Color.parseColor throws IllegalArgumentException if bgColor is not a valid color
            // string, and the same value is parsed again for the status bar.
            rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        }

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = findViewById(R.id.tvTitolo);
        tvFreccia = findViewById(R.id.tvFreccia);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);

        // toUpperCase() without an argument uses the device's default locale for the case mapping.
        tvTitolo.setText(voceMenu.titolo.toUpperCase());

        btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back starts Activity_Main explicitly and finishes this screen, rather than
                    // returning to whatever activity opened it.
                    Intent intent = new Intent(Activity_ProfiliFatturazione.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        btnNuovo = findViewById(R.id.btnNuovo);
        btnNuovo.setBackgroundColor(Color.parseColor(COLOR_REGISTRATION));
        if (btnNuovo != null) {
            btnNuovo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the registration form for a new profile and finishes this screen, so
                    // this list is not left on the back stack behind it.
                    Intent intent = new Intent(Activity_ProfiliFatturazione.this, Activity_ProfiliFatturazioneRegistra.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        listView = findViewById(R.id.listView);

        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        if (horizontalScrollView != null) {
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
        }
        // Builds the submenu tabs now; they are highlighted later, in onWindowFocusChanged, once
        // their positions are measured.
        setupHorizontalScrollView();
    }

    /**
     * Returns true at once when Globals says the user is logged in. Otherwise it shows a
     * non-cancelable login dialog and returns false, so onResume does not fetch the list yet; the
     * dialog's OK handler fetches it after a successful login.
     */
    public boolean checkLogin() {
        if (!Globals.getInstance().loggedIn) {
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(Activity_ProfiliFatturazione.this);
            View view = layoutInflaterAndroid.inflate(R.layout.dialog_login, null);

            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Activity_ProfiliFatturazione.this);
            alertDialogBuilderUserInput.setView(view);

            TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
            TextView tvPerVisualizzare = (TextView) view.findViewById(R.id.tvPerVisualizzare);
            etLogin = (EditText) view.findViewById(R.id.etLogin);
            etPassword = (EditText) view.findViewById(R.id.etPassword);

            tvTitolo.setText(getString(R.string.LOGIN_TITOLO));
            tvPerVisualizzare.setText(getString(R.string.LOGIN_TESTO));

            // Pre-fills the fields with the credentials saved by the last successful login, which
            // the success branch below stores.
            String user = Globals.getInstance().preferences.getString(Globals.PREFERENCES_LOGIN);
            if (user != null) {
                etLogin.setText(user);
            }
            String password = Globals.getInstance().preferences.getString(Globals.PREFERENCES_PASSWORD);
            if (password != null) {
                etPassword.setText(password);
            }

            btnOk = (Button) view.findViewById(R.id.btnOk);
            // Sets the OK button's starting enabled state from the pre-filled text; the watchers
            // added further down keep it current.
            checkBtnOk(btnOk);
            alertDialogBuilderUserInput.setCancelable(false);

            // The dialog is created before the button listeners so each listener can capture it as
            // a final variable and dismiss it.
            final Dialog dialog = alertDialogBuilderUserInput.create();
            dialog.show();

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The button gate counts raw characters, but this check uses trimmed text. For
                    // example, "   a" passes the gate with 4 characters but is sent as "a", while
                    // "    " passes the gate and then falls to the empty-input toast.
                    final String username = etLogin.getText().toString().trim();
                    final String password = etPassword.getText().toString().trim();
                    if (username.length() > 0 && password.length() > 0) {

                        // One timestamp reading feeds both the key derivation and the request's
                        // timestamp field, so the two values always match.
                        final long currentTimestamp = System.currentTimeMillis();

                        // the encryption key is the first 16 chars of the SHA1 of the timestamp
                        String key = "";
                        try {
                            key = Utils.SHA1("" + currentTimestamp);
                            if (key.length() > 16) {
                                key = key.substring(0, 16);
                            }
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Removes any line breaks from the encoded output so each credential is a
                        // single-line string in the JSON body.
                        String u = EncryptionHelper.aes64BaseStringEncrypt(username, key).replace("\n", "");
                        String p = EncryptionHelper.aes64BaseStringEncrypt(password, key).replace("\n", "");

                        try {
                            JSONObject jsonRequest = new JSONObject();
                            jsonRequest.put("timestamp", currentTimestamp);
                            jsonRequest.put("device", Utils.getDeviceObject());
                            jsonRequest.put("token", AuthenticationATB.getInstance().getToken());
                            jsonRequest.put("username", u);
                            jsonRequest.put("password", p);

                            // Closes any earlier progress dialog before the field is overwritten;
                            // otherwise it would stay on screen with no reference left to dismiss
                            // it.
                            if (updateProgressDialog != null) {
                                updateProgressDialog.dismiss();
                            }
                            updateProgressDialog = ProgressDialog.show(Activity_ProfiliFatturazione.this, getString(R.string.lbl_please_wait), "", true);
                            // POSTs to the login path built from the protocol, host, port and URI
                            // string resources; the callbacks below run on the main thread, so
                            // they can update the UI directly.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port),
                                            getString(R.string.network_uri_login)),
                                    jsonRequest, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // An empty JSON object is treated as a failure and only
                                        // shows a short toast; it does not open the error dialog.
                                        if (response.length() > 0) {
                                            // A missing status field defaults to false, so it is
                                            // handled like a rejected login.
                                            boolean status = Utils.getField(response, "status", false);
                                            if (status) {
                                                // Stores the plain typed values, not the encrypted
                                                // ones, because these are what the dialog pre-fills
                                                // on the next showing.
                                                Globals.getInstance().preferences.put(Globals.PREFERENCES_LOGIN, username);
                                                Globals.getInstance().preferences.put(Globals.PREFERENCES_PASSWORD, password);
                                                Globals.getInstance().loggedIn = true;
                                                EncryptionHelper.aes64BaseStringDecrypt(Utils.getField(response, "idUtente", ""), "YOUR_AES_KEY_16B");
                                                // The decrypted user id is kept in Globals and later
                                                // sent as idUserSourceApplication by
                                                // getInvoiceProfileList.
                                                Globals.getInstance().idUser = EncryptionHelper.aes64BaseStringDecrypt(Utils.getField(response, "idUtente", ""), "YOUR_AES_KEY_16B");
                                                Globals.getInstance().token = Utils.getField(response, "token", "");
                                                Globals.getInstance().nome = Utils.getField(response, "nome", "");
                                                Globals.getInstance().cognome = Utils.getField(response, "cognome", "");
                                                if (updateProgressDialog != null) {
                                                    updateProgressDialog.dismiss();
                                                }
                                                // getInvoiceProfileList opens its own progress
                                                // dialog, so the early return skips the shared
                                                // isShowing check at the end of this callback.
                                                getInvoiceProfileList();
                                                return;
                                            } else {
                                                // A rejected login shows an error dialog in which
                                                // both buttons finish this activity, so the user
                                                // leaves the screen either way.
                                                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(Activity_ProfiliFatturazione.this);
                                                View view = layoutInflaterAndroid.inflate(R.layout.dialog_login_errore, null);

                                                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Activity_ProfiliFatturazione.this);
                                                alertDialogBuilderUserInput.setView(view);

                                                TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
                                                TextView tvTesto = (TextView) view.findViewById(R.id.tvTesto);

                                                tvTitolo.setText(getString(R.string.TESTO_ERRORE));
                                                tvTesto.setText(getString(R.string.LOGIN_ERROR_TESTO));
                                                alertDialogBuilderUserInput.setCancelable(true);

                                                final Dialog dialog = alertDialogBuilderUserInput.create();
                                                dialog.show();

                                                Button btn = (Button) view.findViewById(R.id.btnOk);
                                                btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });

                                                Button btnVisita = (Button) view.findViewById(R.id.btnVisita);
                                                btnVisita.setText(getString(R.string.LOGIN_VISITA));
                                                btnVisita.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        // Opens the Link_Page_URL string resource in
                                                        // whatever app handles ACTION_VIEW for that URI,
                                                        // then finishes this screen.
                                                        String url = getString(R.string.Link_Page_URL);
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri.parse(url));
                                                        startActivity(i);
                                                        finish();
                                                    }
                                                });
                                            }
                                        } else {
                                            Toast.makeText(Activity_ProfiliFatturazione.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        // Any exception while reading the response clears the
                                        // login flag, so the next checkLogin shows the dialog
                                        // again.
                                        e.printStackTrace();
                                        Globals.getInstance().loggedIn = false;
                                        Toast.makeText(Activity_ProfiliFatturazione.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                    }
                                    // Reached after the failure branches and after an exception;
                                    // it closes the progress dialog that the success branch
                                    // already dismissed before returning.
                                    if (updateProgressDialog.isShowing()) {
                                        updateProgressDialog.dismiss();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Volley calls this after its retry policy gives up or on a
                                    // non-retryable error.
                                    if (updateProgressDialog.isShowing()) {
                                        updateProgressDialog.dismiss();
                                    }
                                    String errorType = "";
                                    // getClass().equals matches only the exact class, not
                                    // subclasses. Each Volley error type therefore lands in its
                                    // own branch, and any other class leaves errorType empty.
                                    if (error.getClass().equals(AuthFailureError.class)) {
                                        errorType = "AuthFailureError";
                                    } else if (error.getClass().equals(NetworkError.class)) {
                                        errorType = "NetworkError";
                                    } else if (error.getClass().equals(NoConnectionError.class)) {
                                        errorType = "NoConnectionError";
                                    } else if (error.getClass().equals(ParseError.class)) {
                                        errorType = "ParseError";
                                    } else if (error.getClass().equals(ServerError.class)) {
                                        errorType = "ServerError";
                                    } else if (error.getClass().equals(TimeoutError.class)) {
                                        errorType = "TimeoutError";
                                    } else if (error.getClass().equals(VolleyError.class)) {
                                        errorType = "VolleyError";
                                    }
                                    Log.v(getApplicationInfo().processName, "ERRORE " + errorType + ": " + error.toString());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfiliFatturazione.this);
                                    builder.setTitle(getString(R.string.TESTO_ERRORE));
                                    builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                    builder.setCancelable(false);
                                    // A null listener means the Ok button only closes the dialog;
                                    // the user stays on this screen with no list loaded.
                                    builder.setPositiveButton(
                                            "Ok",
                                            null
                                    );
                                    builder.show();
                                }
                            });
                            // Each attempt waits Globals.K_TIMEOUT milliseconds, and retries use
                            // Volley's default count and backoff multiplier.
                            int socketTimeout = Globals.K_TIMEOUT;
                            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                            jsonObjectRequest.setRetryPolicy(policy);
                            // The activity tag lets onDestroy's cancelAll drop this request, so
                            // its callbacks are not delivered after the screen is gone.
                            jsonObjectRequest.setTag(Activity_ProfiliFatturazione.this);
                            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                        } catch (JSONException e) {
                            // A JSONException while building the body means no request is queued.
                            e.printStackTrace();
                        }
                    } else {
                        // Shown when either field is empty after trimming.
                        Toast.makeText(Activity_ProfiliFatturazione.this, getString(R.string.TICKET_LOGIN_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Registration leaves this screen entirely and finishes it.
            Button btnRegistrazione = (Button) view.findViewById(R.id.btnRegistrazione);
            btnRegistrazione.setText(getString(R.string.LOGIN_REGISTRAZIONE));
            btnRegistrazione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(Activity_ProfiliFatturazione.this, Activity_Registrazione.class);
                    startActivity(intent);
                    finish();
                }
            });

            // Cancel reuses the back button's handler, so it goes to Activity_Main just as the
            // back arrow does.
            Button btnAnnulla = (Button) view.findViewById(R.id.btnAnnulla);
            btnAnnulla.setText(getString(R.string.TPL_CANCEL));
            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    btnBack.callOnClick();
                }
            });

            // Each edit re-runs checkBtnOk, so the OK button tracks the current text of both
            // fields.
            etLogin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    ;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkBtnOk(btnOk);
                }
            });
            etPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    ;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkBtnOk(btnOk);
                }
            });

            return false;
        } else {
            return true;
        }
    }

    /**
     * Enables OK only when both fields hold at least 3 raw characters, spaces included. For
     * example, "ab" and "abc" leaves it disabled, while "abc" and "abc" enables it with black
     * text.
     */
    private void checkBtnOk(Button btn) {
        if (etLogin.getText().toString().length() > 2 && etPassword.getText().toString().length() > 2
                ) {
            btn.setEnabled(true);
            btn.setTextColor(Color.BLACK);
        } else {
            btn.setEnabled(false);
            btn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTestoDisabilitato));
        }
    }

    /**
     * Runs after layout, when the tabs have measured positions and widths; it fires on both
     * gaining and losing focus, and each call recomputes the highlight and scroll.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }

    /**
     * Runs on every resume, so coming back from the detail or another screen reloads the list when
     * the user is already logged in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkLogin()) {
            getInvoiceProfileList();
        }
    }

    /**
     * Clears the list, shows a progress dialog and POSTs the timestamp, device data, session token
     * and user id. On success it turns each element of invoiceProfileList into a Profilo and
     * installs a new adapter whose rows open the detail screen.
     */
    public void getInvoiceProfileList() {
        profiliArrayList = new ArrayList<>();
        updateProgressDialog = ProgressDialog.show(Activity_ProfiliFatturazione.this, getString(R.string.lbl_please_wait), "", true);
        long currentTimestamp = System.currentTimeMillis();
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", currentTimestamp);
            jsonRequest.put("device", Utils.getDeviceObject());
            // The token field is left out entirely when Globals has no token, rather than being
            // sent as null.
            if (Globals.getInstance().token != null) {
                jsonRequest.put("token", Globals.getInstance().token);
            }
            // idUser is set by a successful login in this or another screen; if it is null, put
            // removes the key, so the field is simply absent.
            jsonRequest.put("idUserSourceApplication", Globals.getInstance().idUser);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port),
                            getString(R.string.network_uri_get_profili_fatturazione)),
                    jsonRequest, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Response", response.toString());
                    if (updateProgressDialog != null) {
                        updateProgressDialog.dismiss();
                    }
                    try {
                        // getJSONArray throws when the key is missing or not an array; the outer
                        // catch then shows the error toast and leaves the list empty.
                        JSONArray dataArray = response.getJSONArray("invoiceProfileList");
                        for (int i = 0; i < dataArray.length(); i++) {
                            // Each element is parsed inside its own try, so a malformed entry is
                            // skipped and the others are still shown.
                            try {
                                JSONObject data = dataArray.getJSONObject(i);
                                Profilo p = new Profilo(data);
                                profiliArrayList.add(p);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A new adapter replaces the old one on each load, matching the fresh
                        // ArrayList created at the start of the call.
                        adapterProfili = new Adapter_ProfiliFatturazione(getApplicationContext(), profiliArrayList);
                        listView.setAdapter(adapterProfili);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                Intent intent = new Intent(Activity_ProfiliFatturazione.this, Activity_ProfiliFatturazioneDettaglio.class);
                                // Passes the clicked Profilo object itself as an extra, which
                                // requires Profilo to be Serializable or Parcelable for this
                                // putExtra overload.
                                intent.putExtra("profilo",(Profilo) adapterView.getItemAtPosition(position));
                                startActivity(intent);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(Activity_ProfiliFatturazione.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Mirrors the login error handling: the dialog is closed, the exact error
                    // class is logged and a non-cancelable message is shown.
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }
                    String errorType = "";
                    if (error.getClass().equals(AuthFailureError.class)) {
                        errorType = "AuthFailureError";
                    } else if (error.getClass().equals(NetworkError.class)) {
                        errorType = "NetworkError";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorType = "NoConnectionError";
                    } else if (error.getClass().equals(ParseError.class)) {
                        errorType = "ParseError";
                    } else if (error.getClass().equals(ServerError.class)) {
                        errorType = "ServerError";
                    } else if (error.getClass().equals(TimeoutError.class)) {
                        errorType = "TimeoutError";
                    } else if (error.getClass().equals(VolleyError.class)) {
                        errorType = "VolleyError";
                    }
                    Log.v(getApplicationInfo().processName, "ERRORE " + errorType + ": " + error.toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ProfiliFatturazione.this);
                    builder.setTitle(getString(R.string.TESTO_ERRORE));
                    builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "Ok",
                            null
                    );
                    builder.show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Settings.Secure.getString(Activity_ProfiliFatturazione.this.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The request carries one custom header, apiKey, read from a string resource;
                    // the login request does not override getHeaders, so it sends no such header.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("apiKey", getString(R.string.APIKEY_FATTURATTIVA));

                    return params;
                }

            };

            // Same timeout and retry settings as the login request.
            int socketTimeout = Globals.K_TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            jsonObjectRequest.setRetryPolicy(policy);
            // Tagged like the login request so onDestroy cancels both with one cancelAll call.
            jsonObjectRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the tab strip from the sub-entries of the selected menu entry, inflating one tab
     * per sub-entry in order, so a tab's index matches its sub-entry index.
     */
    void setupHorizontalScrollView() {
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        if (llMenu != null) {
            // Clears earlier tabs so a repeat call does not duplicate them.
            llMenu.removeAllViews();
        }

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        VoceMenu voceMenu1 = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        for (int indice = 0; indice < voceMenu1.array.size(); indice++) {
            final VoceMenu voceMenu2 = voceMenu1.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            // The tab index is stored as the view tag; click handling uses the captured
            // finalIndice instead.
            view.setTag(indice);
            final int finalIndice = indice;
            Button btn = view.findViewById(R.id.btn);
            if (btn != null) {
                // WRAP_CONTENT with weight 1 gives every tab an equal share of any spare width
                // once each has its natural size.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                param.weight = 1;

                view.setLayoutParams(param);

                // Clearing the transformation method turns off the button's default all-caps
                // styling, so titles keep their own casing.
                btn.setTransformationMethod(null);
                // Uses the logged-in title when one is set, based on the login state when onCreate
                // runs; titoloLoggedIn must be non-null for length() to work.
                if (Globals.getInstance().loggedIn && voceMenu2.titoloLoggedIn.length() > 0) {
                    btn.setText(voceMenu2.titoloLoggedIn);
                } else {
                    btn.setText(voceMenu2.titolo);
                }
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tab indices 0 to 6 each open one section screen, store the index as the
                        // selected sub-entry, skip the transition animation and finish this
                        // screen. A tab at index 7 or above does nothing when tapped.
                        if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_Account.class);
                            // FLAG_ACTIVITY_NEW_TASK is added because the intent is started with
                            // the application context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_bCard.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 2) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_WalletSostaSMS.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 3) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_IlMioNumero.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 4) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_Voucher.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 5) {
                            // Index 5 is this same screen, so tapping its own tab recreates the
                            // activity and reloads the list.
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ProfiliFatturazione.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else if (finalIndice == 6) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ArchivioFatture.class);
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
     * Hides the indicator of every tab, shows it on the tab at selectedVoceSottoMenuIndex, and
     * scrolls the strip so that tab is visible.
     */
    void selezionaElementoMenu() {
        final int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            // The cast assumes each inflated tab's root view is a RelativeLayout; a different root
            // in tab_menu_oriz would throw ClassCastException here.
            RelativeLayout v1 = (RelativeLayout) llMenu.getChildAt(i);
            ImageView iv = v1.findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.INVISIBLE);
            }
        }
        // If the index is beyond the number of tabs, no indicator is shown and the strip is not
        // scrolled.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            RelativeLayout v1 = (RelativeLayout) llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = v1.findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }
            int x_view = (int) v.getX();
            int w_view = v.getWidth();
            final int x_scroll;
            // If the tab ends within the screen width, there is no scroll; the last tab scrolls to
            // its right edge, which HorizontalScrollView clamps to its maximum scroll. Any other
            // tab is centered: with a screen 1080 wide, x=900 and width=300, the tab ends at 1200
            // > 1080, so x_scroll = 150 + 900 − 540 = 510, and the tab center at 1050 lands on
            // screen center 540.
            if (w_view + x_view <= size.x) {
                x_scroll = 0;
            } else if (indiceSelezionato[0] == llMenu.getChildCount() - 1) {
                x_scroll = x_view + w_view;
            } else {
                x_scroll = (w_view / 2) + x_view - (size.x / 2);
            }

            // Posting defers the scroll until after pending layout passes; scrolling to 0 first
            // resets the strip before it moves to the computed offset.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(x_scroll, horizontalScrollView.getBottom());
                }
            });
        }
    }

    /**
     * Background color for the new-profile button, passed to Color.parseColor in onCreate.
     */
    private static final String COLOR_REGISTRATION = "#ffb62c";

    @Override
    protected void onDestroy() {
        // Cancels every queued or running request tagged with this activity, so no callback
        // touches the destroyed screen, and closes the progress dialog so its window is not
        // leaked.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
