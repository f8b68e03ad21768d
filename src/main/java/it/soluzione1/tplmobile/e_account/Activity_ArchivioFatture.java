/*
 * Shows the user's invoice archive inside the account section, with login, invoice list and PDF
 * download. On resume it checks the global login flag and either loads the invoice list at once or
 * shows a login dialog whose successful reply loads the list itself. Tapping a row posts a second
 * request for that invoice's PDF; the bytes come back to this activity's own onResponse, are
 * written to the external Download folder and offered to a viewer through a FileProvider chooser.
 * State is shared through the Globals singleton: menu entries and selected indices, loggedIn,
 * token, idUser and the request queue. A horizontal tab strip, built from the selected menu
 * entry's sub-items, switches to sibling account screens, and every request is tagged with the
 * activity so onDestroy can cancel it.
 */
package it.soluzione1.tplmobile.e_account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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
import it.soluzione1.tplmobile._adapters.Adapter_ArchiviFatture;
import it.soluzione1.tplmobile._model.AuthenticationATB;
import it.soluzione1.tplmobile._model.Fattura;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.InputStreamVolleyRequest;
import it.soluzione1.tplmobile._utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the byte-array listener and error listener for the PDF request sent by
 * downloadPdfFattura, while the login and list requests use anonymous listeners.
 */
public class Activity_ArchivioFatture
    extends AppCompatActivity
    implements Response.Listener<byte[]>, Response.ErrorListener
{
    /**
     * Request code sent with the storage permission request; it only identifies that request in a
     * result callback.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together, but verifyStoragePermissions checks only the write
     * permission to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    Button btnBack, btnOk;
    HorizontalScrollView horizontalScrollView;
    TextView tvTitolo, tvFreccia;
    /**
     * Assigned only when checkLogin builds the login dialog; checkBtnOk reads them, so it must run
     * only after that dialog has been inflated.
     */
    EditText etLogin, etPassword;
    /**
     * Single progress dialog shared by the login, list and download requests; each new request
     * replaces the reference, and every callback dismisses whatever it currently points to.
     */
    ProgressDialog updateProgressDialog;
    ListView listView;
    /**
     * Id of the invoice last tapped, sent as idInvoiceHeader in the PDF request.
     */
    String idFattura;

    /**
     * Recreated empty on every getElencoFatture call, so repeated resumes do not pile up duplicate
     * rows.
     */
    ArrayList<Fattura> fattureArrayList;
    Adapter_ArchiviFatture adapterArchivioFatture;

    /**
     * Latest PDF request, kept so it can be tagged and queued.
     */
    InputStreamVolleyRequest request;
    /**
     * Number of bytes returned by the latest read in the copy loop of onResponse; it is -1 once
     * the input is exhausted.
     */
    int count;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Asks for storage access before the menu check, so the prompt can appear even when the
        // screen then redirects to the main activity.
        verifyStoragePermissions(this);

        // Without menu data the screen has no colour, title or tabs, so the else branch returns to
        // the main activity.
        if (Globals.getInstance().voceMenuArrayList!=null && Globals.getInstance().voceMenuArrayList.size()!=0)
        {
            // Sub-index 6 is the tab that selezionaElementoMenu highlights, and it is also the tab
            // whose click branch reopens this activity.
            Globals.getInstance().selectedVoceMenuIndex = 7;
            Globals.getInstance().selectedVoceSottoMenuIndex = 6;

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();

            setContentView(R.layout.activity_archivio_fatture);

            // The list must hold an entry at index 7; the guard above only checks that it is
            // non-empty.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = findViewById(R.id.rFisso);
            // Color.parseColor throws IllegalArgumentException if bgColor is not a colour string
            // it understands, such as "#RRGGBB".
            if (rFisso!=null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

            // setStatusBarColor exists from API 21, and the window has to draw the system bar
            // backgrounds for the colour to show.
            if (Build.VERSION.SDK_INT >= 21)
            {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = findViewById(R.id.tvTitolo);
            tvFreccia = findViewById(R.id.tvFreccia);

            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);

            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            btnBack = findViewById(R.id.btnBack);
            if (btnBack!=null)
            {
                btnBack.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Going back starts the main activity and finishes this one, so it does
                        // not stay on the back stack.
                        Intent intent = new Intent(Activity_ArchivioFatture.this, Activity_Main.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            listView = findViewById(R.id.listView);

            horizontalScrollView = findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView!=null) horizontalScrollView.setHorizontalScrollBarEnabled(false);
            // Only builds the tabs; the selected tab is highlighted later in onWindowFocusChanged,
            // because tab positions and widths are known only after layout.
            setupHorizontalScrollView();
        }
        else
        {
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns true immediately when already logged in. Otherwise it shows a modal login dialog and
     * returns false at once; a successful login later calls getElencoFatture from the response, so
     * onResume loads the list directly only in the logged-in case.
     */
    public boolean checkLogin()
    {
        boolean loggedIn;

        if (!Globals.getInstance().loggedIn)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View view = inflater.inflate(R.layout.dialog_login, null);
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(view);

            final TextView tvTitolo = view.findViewById(R.id.tvTitolo);
            TextView tvPerVisualizzare = view.findViewById(R.id.tvPerVisualizzare);
            etLogin = view.findViewById(R.id.etLogin);
            etPassword = view.findViewById(R.id.etPassword);

            tvTitolo.setText(getString(R.string.LOGIN_TITOLO));
            tvPerVisualizzare.setText(getString(R.string.LOGIN_TESTO));

            // Prefills the fields with credentials saved after an earlier successful login; null
            // means nothing was saved.
            String s = Globals.getInstance().preferences.getString(Globals.PREFERENCES_LOGIN);
            if (s!=null) etLogin.setText(s);
            s = Globals.getInstance().preferences.getString(Globals.PREFERENCES_PASSWORD);
            if (s!=null) etPassword.setText(s);

            btnOk = view.findViewById(R.id.btnOk);
            // Sets the initial enabled state of OK for the prefilled values, before any text
            // watcher is attached.
            checkBtnOk(btnOk);

            // Not cancelable, so the user leaves only through OK, registration or cancel.
            alertBuilder.setCancelable(false);
            final Dialog dialog = alertBuilder.create();
            dialog.show();

            btnOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog closes before validation, so if validation fails only a toast
                    // appears and the dialog returns no sooner than the next onResume.
                    dialog.dismiss();

                    final String username = etLogin.getText().toString().trim();
                    final String password = etPassword.getText().toString().trim();

                    // Checks the trimmed values; three spaces pass checkBtnOk's length test but
                    // trim to empty and end in the toast branch.
                    if (username.length()>0 && password.length()>0)
                    {
                        // The same timestamp value goes into the request body below.
                        long timestamp = System.currentTimeMillis();
                        // Per-request key: first 16 chars of the SHA-1 of the timestamp
                        String s = "";
                        try
                        {
                            s = Utils.SHA1(timestamp + "");
                            if (s.length() > 16) s = s.substring(0, 16);
                        }
                        catch (NoSuchAlgorithmException e1)
                        {
                            // A hashing failure is only printed; the login still proceeds with the
                            // key as it stands.
                            e1.printStackTrace();
                        }
                        catch (UnsupportedEncodingException e2)
                        {
                            e2.printStackTrace();
                        }

                        String encUser = EncryptionHelper.aes64BaseStringEncrypt(username, s);
                        String encPass = EncryptionHelper.aes64BaseStringEncrypt(password, s);

                        // Removes any line breaks from the encrypted text so each field is sent as
                        // a single-line string.
                        encUser = encUser.replace("\n", "");
                        encPass = encPass.replace("\n", "");

                        try
                        {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("timestamp", timestamp);
                            jsonObject.put("device", Utils.getDeviceObject());
                            // The login request takes its token from the authentication singleton,
                            // while the later list and PDF requests send Globals.token, which the
                            // login reply sets.
                            jsonObject.put("token", AuthenticationATB.getInstance().getToken());
                            jsonObject.put("username", encUser);
                            jsonObject.put("password", encPass);

                            // Dismisses any earlier spinner before showing a new one, so no dialog
                            // is left orphaned.
                            if (updateProgressDialog != null) updateProgressDialog.dismiss();
                            updateProgressDialog = ProgressDialog.show(Activity_ArchivioFatture.this, getString(R.string.lbl_please_wait), "", true);

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol),
                                getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_login)),
                                jsonObject, new Response.Listener<JSONObject>()
                            {
                                @Override
                                public void onResponse(JSONObject response)
                                {
                                    try
                                    {
                                        // An empty JSON object counts as an error and only shows a
                                        // toast.
                                        if (response.length() > 0)
                                        {
                                            // If the status field is missing it defaults to false
                                            // and counts as a failed login.
                                            boolean status = Utils.getField(response, "status", false);
                                            if (status)
                                            {
                                                // Credentials are saved only after a successful
                                                // status, and they prefill the dialog next time.
                                                Globals.getInstance().preferences.put(Globals.PREFERENCES_LOGIN, username);
                                                Globals.getInstance().preferences.put(Globals.PREFERENCES_PASSWORD, password);
                                                Globals.getInstance().loggedIn = true;
                                                // The decrypted user id is sent later as
                                                // idUserSourceApplication in the list and PDF
                                                // requests.
                                                Globals.getInstance().idUser = EncryptionHelper.aes64BaseStringDecrypt(Utils.getField(response, "idUtente", ""), "YOUR_AES_KEY_16B");
                                                Globals.getInstance().token = Utils.getField(response, "token", "");
                                                Globals.getInstance().nome = Utils.getField(response, "nome", "");
                                                Globals.getInstance().cognome = Utils.getField(response, "cognome", "");
                                                // Dismisses the spinner and returns early, skipping
                                                // the shared dismiss at the end; getElencoFatture
                                                // opens its own spinner.
                                                updateProgressDialog.dismiss();
                                                getElencoFatture();
                                                return;
                                            }
                                            else
                                            {
                                                // The failure dialog offers two ways out, and both
                                                // finish this activity: OK just closes, and the
                                                // visit button first opens the configured link in a
                                                // browser.
                                                LayoutInflater inflater = LayoutInflater.from(Activity_ArchivioFatture.this);
                                                final View view = inflater.inflate(R.layout.dialog_login_errore, null);
                                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_ArchivioFatture.this);
                                                alertBuilder.setView(view);

                                                TextView tvTitolo = view.findViewById(R.id.tvTitolo);
                                                TextView tvTesto = view.findViewById(R.id.tvTesto);

                                                tvTitolo.setText(getString(R.string.TESTO_ERRORE));
                                                tvTesto.setText(getString(R.string.LOGIN_ERROR_TESTO));

                                                // Cancelling with back closes only the dialog and
                                                // leaves this screen open with no list loaded.
                                                alertBuilder.setCancelable(true);
                                                final Dialog dialog = alertBuilder.create();
                                                dialog.show();

                                                Button btnOkErrore = view.findViewById(R.id.btnOk);
                                                btnOkErrore.setOnClickListener(new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });

                                                Button btnVisita = view.findViewById(R.id.btnVisita);
                                                btnVisita.setText(getString(R.string.LOGIN_VISITA));
                                                btnVisita.setOnClickListener(new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        dialog.dismiss();
                                                        String url = getString(R.string.Link_Page_URL);
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri.parse(url));
                                                        startActivity(i);
                                                        finish();
                                                    }
                                                });
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(Activity_ArchivioFatture.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    catch (Exception exception)
                                    {
                                        exception.printStackTrace();
                                    }

                                    // Reached after a failed status, an empty reply or a caught
                                    // exception, and dismisses the spinner in each case.
                                    if (updateProgressDialog.isShowing())
                                    {
                                        updateProgressDialog.dismiss();
                                    }
                                }
                            },
                            new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError error)
                                {
                                    if (updateProgressDialog.isShowing())
                                    {
                                        updateProgressDialog.dismiss();
                                    }

                                    String msg = "";
                                    // The class comparison is exact, so a subclass such as
                                    // NoConnectionError, which extends NetworkError in Volley,
                                    // matches only its own branch. Any error type not listed
                                    // leaves msg empty.
                                    if (error.getClass().equals(AuthFailureError.class)) msg = "AuthFailureError";
                                    else if (error.getClass().equals(NetworkError.class)) msg = "NetworkError";
                                    else if (error.getClass().equals(NoConnectionError.class)) msg = "NoConnectionError";
                                    else if (error.getClass().equals(ParseError.class)) msg = "ParseError";
                                    else if (error.getClass().equals(ServerError.class)) msg = "ServerError";
                                    else if (error.getClass().equals(TimeoutError.class)) msg = "TimeoutError";
                                    else if (error.getClass().equals(VolleyError.class)) msg = "VolleyError";
                                    Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                    AlertDialog.Builder alert = new AlertDialog.Builder(Activity_ArchivioFatture.this);
                                    alert.setTitle(getString(R.string.TESTO_ERRORE));
                                    alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                    alert.setCancelable(false);
                                    // A null listener makes Ok simply close the alert.
                                    alert.setPositiveButton("Ok", null);
                                    alert.show();
                                }
                            });
                            // Uses the app-wide timeout together with Volley's default retry count
                            // and backoff multiplier.
                            int socketTimeout = Globals.K_TIMEOUT;
                            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                            jsonObjectRequest.setRetryPolicy(policy);
                            // Tagged with the activity so cancelAll in onDestroy drops it if the
                            // screen closes first.
                            jsonObjectRequest.setTag(Activity_ArchivioFatture.this);

                            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                    else
                    {
                        // Reached when a trimmed field is empty.
                        Toast.makeText(Activity_ArchivioFatture.this, getString(R.string.TICKET_LOGIN_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button btnRegistrazione = view.findViewById(R.id.btnRegistrazione);
            btnRegistrazione.setText(getString(R.string.LOGIN_REGISTRAZIONE));
            btnRegistrazione.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Registration replaces this screen, and the archive is not resumed afterwards
                    // because finish() is called.
                    dialog.dismiss();
                    Intent intent = new Intent(Activity_ArchivioFatture.this, Activity_Registrazione.class);
                    startActivity(intent);
                    finish();
                }
            });

            Button btnAnnulla = view.findViewById(R.id.btnAnnulla);
            btnAnnulla.setText(getString(R.string.TPL_CANCEL));
            btnAnnulla.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    // Cancel reuses the back button's handler and returns to the main activity.
                    btnBack.callOnClick();
                }
            });

            etLogin.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Rechecks OK after every edit so the button follows the current field
                    // lengths.
                    checkBtnOk(btnOk);
                }
            });

            etPassword.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    checkBtnOk(btnOk);
                }
            });

            loggedIn = false;
        }
        else
        {
            loggedIn = true;
        }

        return loggedIn;
    }

    /**
     * Enables OK only when both raw, untrimmed fields have at least three characters. For example
     * "ab" with "secret" stays disabled, while "abc" with "xyz" is enabled and turned black; a
     * disabled button also gets the disabled text colour.
     */
    private void checkBtnOk(Button btn)
    {
        if (etLogin.getText().toString().length()>2 && etPassword.getText().toString().length()>2)
        {
            btn.setEnabled(true);
            btn.setTextColor(Color.BLACK);
        }
        else
        {
            btn.setEnabled(false);
            btn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTestoDisabilitato));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning from the PDF viewer reloads the list, and a user
        // still not logged in sees the login dialog again.
        if (checkLogin()) getElencoFatture();
    }

    /**
     * Posts the invoice-header request with the user id and, when available, the session token,
     * plus an apiKey header. On success it fills the list and wires row taps to the PDF download;
     * on error it shows an alert.
     */
    void getElencoFatture()
    {
        {
            fattureArrayList = new ArrayList<>();

            // The spinner is assigned before the request is queued, so the callbacks below can use
            // it without a null check.
            updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

            long timestamp = System.currentTimeMillis();

            try
            {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", timestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                // The token key is omitted while no session token is stored.
                if (Globals.getInstance().token != null)
                {
                    jsonRequest.put("token", Globals.getInstance().token);
                }
                jsonRequest.put("idUserSourceApplication", Globals.getInstance().idUser);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (
                        Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb),
                            getString(R.string.network_port), getString(R.string.network_uri_get_elenco_fatture)), jsonRequest,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                // Dismisses the spinner first so it closes even if parsing fails
                                // below.
                                Log.d("Response", response.toString());
                                if (updateProgressDialog != null)
                                {
                                    updateProgressDialog.dismiss();
                                }

                                try
                                {
                                    // A missing invoiceHeaderList throws JSONException, which is
                                    // caught below and shows a toast while the list keeps its
                                    // previous adapter.
                                    JSONArray dataArray = response.getJSONArray("invoiceHeaderList");

                                    for (int i = 0; i < dataArray.length(); i++)
                                    {
                                        // Each entry is parsed separately, so a malformed entry is
                                        // skipped and the rest still show.
                                        try
                                        {
                                            Fattura fattura  = new Fattura(dataArray.getJSONObject(i));
                                            fattureArrayList.add(fattura);
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    // A new adapter is built for each load, using the application
                                    // context rather than the activity.
                                    adapterArchivioFatture = new Adapter_ArchiviFatture(getApplicationContext(), fattureArrayList);
                                    listView.setAdapter(adapterArchivioFatture);
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                                        {
                                            try
                                            {
                                                // Passes the tapped position; downloadPdfFattura
                                                // expects the adapter to return a Fattura for that
                                                // position.
                                                downloadPdfFattura(i);
                                            } catch (AuthFailureError authFailureError)
                                            {
                                                authFailureError.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    Toast.makeText(Activity_ArchivioFatture.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            if (updateProgressDialog.isShowing())
                                updateProgressDialog.dismiss();

                            String msg = "";
                            // Same exact-class mapping as the login error handler; only the log
                            // text depends on it, and the user always sees the same download error
                            // alert.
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

                            AlertDialog.Builder alert = new AlertDialog.Builder(Activity_ArchivioFatture.this);
                            alert.setTitle(getString(R.string.TESTO_ERRORE));
                            alert.setMessage(getString(R.string.DOWNLOAD_ERROR));
                            alert.setCancelable(false);
                            alert.setPositiveButton("Ok", null);
                            alert.show();
                        }
                    })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError
                    {
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                        Map<String, String> params = new HashMap<>();
                        params.put("apiKey", getString(R.string.APIKEY_FATTURATTIVA));

                        return params;
                    }
                };
                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);
                jsonObjectRequest.setTag(this);
                // Tagged with the activity so onDestroy cancels it if it is still pending.
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the tab strip from the sub-items of the selected menu entry. Each tab is tagged
     * with its index, given weight 1, labelled and wired to open the matching account screen. It
     * runs only from onCreate, so logging in on this screen does not relabel the tabs until the
     * activity is recreated.
     */
    void setupHorizontalScrollView()
    {
        LinearLayout llMenu = findViewById(R.id.llMenu);
        if (llMenu!=null)
        {
            // Clears any old tabs so the strip is not doubled if this runs again.
            llMenu.removeAllViews();
        }

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        VoceMenu voceMenu1 = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        for (int indice=0; indice<voceMenu1.array.size(); indice++)
        {
            VoceMenu voceMenu2 = (VoceMenu) voceMenu1.array.get(indice);

            // Inflated without attaching so the layout params set below apply when addView adds
            // the view at the end of the loop.
            View vi = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            vi.setTag(indice);

            Button btn = vi.findViewById(R.id.btn);
            if (btn!=null)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                vi.setLayoutParams(params);
                
                // Clearing the transformation method keeps the button from showing its text in the
                // theme's all-caps style.
                btn.setTransformationMethod(null);

                // Uses the logged-in title only when the user is logged in and that title is
                // non-empty; otherwise it falls back to the plain title.
                if (Globals.getInstance().loggedIn && voceMenu2.titoloLoggedIn.length()>0)
                {
                    btn.setText(voceMenu2.titoloLoggedIn);
                }
                else
                {
                    btn.setText(voceMenu2.titolo);
                }

                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                // Copies the loop index into a final local so the click listener can capture it.
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent;

                        // Maps positions 0 to 6 to their activities, and any other position does
                        // nothing. Each branch stores the index first so the next screen
                        // highlights that tab, then starts the activity with no transition
                        // animation and finishes this one, so only one tab screen stays open.
                        // Index 6 restarts this same screen.
                        if (finalIndice == 0)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            intent = new Intent(getApplicationContext(), Activity_Account.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 1)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            intent = new Intent(getApplicationContext(), Activity_bCard.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 2)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            intent = new Intent(getApplicationContext(), Activity_WalletSostaSMS.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 3)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            intent = new Intent(getApplicationContext(), Activity_IlMioNumero.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 4)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            intent = new Intent(getApplicationContext(), Activity_Voucher.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 5)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            intent = new Intent(getApplicationContext(), Activity_ProfiliFatturazione.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 6)
                        {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            intent = new Intent(getApplicationContext(), Activity_ArchivioFatture.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }
                });
            }
            if (llMenu!=null)
            {
                llMenu.addView(vi);
            }
        }
    }

    /**
     * Hides the indicator image on every tab, shows it on the selected one and scrolls the strip
     * so that tab is visible. It casts each child of llMenu to RelativeLayout, so the tab layout's
     * root must be one, and llMenu must exist because it is not null-checked here.
     */
    void selezionaElementoMenu()
    {
        int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};

        // Uses the full display width as the visible width rather than the scroll view's own
        // width.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x_scroll = 0;

        RelativeLayout rl;
        ImageView iv;
        LinearLayout llMenu = findViewById(R.id.llMenu);

        for (int i=0; i<llMenu.getChildCount(); i++)
        {
            rl = (RelativeLayout)llMenu.getChildAt(i);
            iv = rl.findViewById(R.id.iv);
            if (iv!=null)
            {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        // An out-of-range index, for example when the strip has fewer than seven tabs, leaves
        // every indicator hidden and skips scrolling.
        if (indiceSelezionato[0]<llMenu.getChildCount())
        {
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            RelativeLayout relativeLayout = (RelativeLayout)llMenu.getChildAt(indiceSelezionato[0]);
            iv = relativeLayout.findViewById(R.id.iv);
            if (iv!=null)
            {
                iv.setVisibility(View.VISIBLE);
            }

            int x_view = (int)v.getX();
            int w_view = v.getWidth();

            // With a 1080-pixel display, a tab at x=900 with width 300 ends at 1200, which is off
            // screen. A middle tab scrolls to 900+150-540=510, which centres it. The last tab asks
            // for 1200, and HorizontalScrollView clamps that to its maximum so the strip ends
            // flush. A tab that already fits gives 0.
            if (x_view+w_view <= size.x)
            {
                x_scroll = 0;
            }
            else
            {
                if (indiceSelezionato[0] == llMenu.getChildCount()-1)
                {
                    x_scroll = x_view + w_view;
                }
                else
                {
                    x_scroll = x_view + w_view/2  -  size.x/2;
                }
            }
            final int finalX = x_scroll;
            // Posted so the scroll runs after any pending layout pass; it scrolls to the start
            // first and then to the computed offset.
            horizontalScrollView.post(new Runnable()
            {
                @Override public void run()
                {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }

    /**
     * Shows a spinner, takes the invoice id from the tapped row and posts a byte-array request
     * with that id, the user id and the token when present. The activity itself receives the reply
     * in onResponse or onErrorResponse, and no retry policy is set here.
     */
    public void downloadPdfFattura(int posItem) throws AuthFailureError
    {
        updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);
        long timestamp = System.currentTimeMillis();
        // posItem comes from the list's click callback, so it is a valid row position.
        idFattura = ((Fattura) listView.getItemAtPosition(posItem)).getIdInvoice();

        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", timestamp);
            jsonRequest.put("device", Utils.getDeviceObject());
            if (Globals.getInstance().token!=null)
            {
                jsonRequest.put("token", Globals.getInstance().token);
            }
            jsonRequest.put("idUserSourceApplication", Globals.getInstance().idUser);
            jsonRequest.put("idInvoiceHeader", idFattura);

            String mUrl = Utils.composeRestUri
            (
                getString(R.string.network_protocol),
                getString(R.string.network_host_atb),
                getString(R.string.network_port),
                getString(R.string.network_uri_get_fattura),
                false
            );

            // Passing this twice routes success to onResponse(byte[]) and failure to
            // onErrorResponse.
            request = new InputStreamVolleyRequest(Request.Method.POST, mUrl, this, this, jsonRequest);

            request.setTag(this);
            Globals.getInstance().connectionQueue.add(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the PDF bytes to Download/Fattura_<current millis>.pdf under external storage, then
     * opens it through shareFile. The millisecond name keeps later downloads from overwriting
     * earlier ones. A null body writes nothing and only dismisses the spinner.
     */
    @Override
    public void onResponse(byte[] response)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if(response!=null)
        {
            try
            {
                try
                {
                    // Needs the storage permission asked for in onCreate; if it is missing,
                    // opening the stream throws FileNotFoundException, an IOException, and the
                    // user sees the error toast.
                    File path = Environment.getExternalStorageDirectory();
                    long lenghtOfFile = response.length;

                    InputStream input = new ByteArrayInputStream(response);
                    // The leading slash still resolves under the storage root, because
                    // File(parent, child) joins the two parts.
                    File file = new File(path, "/Download/Fattura_" + System.currentTimeMillis() + ".pdf");

                    result.put("resume_path", file.toString());
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(file));

                    byte data[] = new byte[1024];
                    long total = 0;

                    // Copies in 1 KB chunks; a 2500-byte body is read as 1024, 1024 and 452 bytes,
                    // and then read returns -1.
                    while ((count = input.read(data)) != -1)
                    {
                        total += count;
                        output.write(data, 0, count);
                    }

                    // Flushes and closes before sharing so the viewer opens a complete file.
                    output.flush();
                    output.close();
                    input.close();

                    shareFile(file);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Toast.makeText(Activity_ArchivioFatture.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e)
            {
                Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                e.printStackTrace();
            }
        }

        // Also reached after a successful share, where shareFile has already dismissed the
        // spinner, so isShowing is false and nothing more happens.
        if (updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: "+error.getMessage());
        if (updateProgressDialog.isShowing())
        {
            updateProgressDialog.dismiss();
        }
    }

    /**
     * Checks only the write permission and, if it is not granted, asks for both. The request is
     * asynchronous and returns before the user answers, so nothing here waits for the grant.
     */
    public static void verifyStoragePermissions(Activity activity)
    {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Opens the saved file through a content URI rather than a file path. The authority
     * packageName + ".provider" must match a FileProvider declared by the app whose paths cover
     * the Download folder, otherwise getUriForFile throws IllegalArgumentException. The read grant
     * lets the chosen app open the URI, and a chooser is shown each time.
     */
    private void shareFile(File file)
    {
        if (updateProgressDialog.isShowing())
        {
            updateProgressDialog.dismiss();
        }

        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        myIntent.setData(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file));

        Intent j = Intent.createChooser(myIntent, getString(R.string.ACCOUNT_APRI_FATTURA));
        startActivity(j);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels every queued request tagged with this activity (login, list and PDF), so their
        // callbacks do not run against a destroyed screen.
        Globals.getInstance().connectionQueue.cancelAll(this);
        // Dismisses a showing spinner so its window is not leaked after the activity is gone.
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
