/*
 * Shows the user's purchased tourism tickets, after a login if needed. onCreate sends the user
 * back to Activity_Main when the global menu tree is empty; otherwise it builds a header coloured
 * from the selected menu entry, a horizontal row of submenu tabs and an empty ticket list.
 * onResume either shows a login dialog or calls callMieiBigliettiCumulativi directly. The login
 * dialog's OK button posts encrypted credentials through the shared Volley queue, and a successful
 * reply stores session data in the Globals singleton before loading tickets.
 * callMieiBigliettiCumulativi serves a cached response when the service entry allows it, otherwise
 * posts a request, and both paths end in decodifica, which rebuilds the list adapter. Menu
 * indices, the login flag and the token live in Globals and are shared with other screens, and
 * onDestroy cancels every request tagged with this activity.
 */
package it.soluzione1.tplmobile.a_turismo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import it.soluzione1.tplmobile._adapters.Adapter_MieiBiglietti;
import it.soluzione1.tplmobile._model.AuthenticationATB;
import it.soluzione1.tplmobile._model.BigliettoAcquistato;
import it.soluzione1.tplmobile._model.BigliettoAcquistato_Class;
import it.soluzione1.tplmobile._model.BigliettoAcquistato_Testata;
import it.soluzione1.tplmobile._model.Servizio;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.e_account.Activity_Registrazione;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_MieiBiglietti_Turismo extends AppCompatActivity {

    /**
     * decodifica writes the full response to this file, but only when at least one ticket was
     * parsed from it.
     */
    private static String nomeFile = "biglietti_acquistati.xml";

    /**
     * Replaced by ProgressDialog.show before each network call. Response handlers, decodifica and
     * onDestroy dismiss it only if it is showing, so it must never be null once onCreate has run.
     */
    ProgressDialog updateProgressDialog;

    /**
     * Rows shown by the list. The item-click handler looks rows up here by position, so this field
     * must always be the same list the current adapter was built with; decodifica reassigns both
     * together.
     */
    ArrayList <BigliettoAcquistato_Class> arrayBiglietti_e_Testate;

    TextView tvFreccia;

    // HORIZONTAL-SCROLL-VIEW
    HorizontalScrollView horizontalScrollView;

    // INTESTAZIONE
    TextView tvTitolo;
    Button btnBack;

    // LIST-VIEW
    ListView listView;
    Adapter_MieiBiglietti adapter_mieiBiglietti;

    // ALERT
    Button btnOk;
    TextView tvEMail;
    /**
     * Assigned each time onResume builds the login dialog; checkBtnOk reads both fields, so it may
     * only run after they are assigned.
     */
    EditText etLogin;
    EditText etPassword;



    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Without the menu tree nothing on this screen can be titled or coloured, so control
        // returns to Activity_Main and this screen closes.
        if ( Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0 ) {
            Intent intent = new Intent( this, Activity_Main.class );
            startActivity( intent );
            finish();
        }
        else {
            // Fixes this screen's place in the menu tree: top entry 2, submenu entry 1.
            // setupHorizontalScrollView reads the first value to build the tabs, and
            // selezionaElementoMenu reads the second to highlight one.
            Globals.getInstance().selectedVoceMenuIndex = 2;
            Globals.getInstance().selectedVoceSottoMenuIndex = 1;

            ActionBar actionBar = getSupportActionBar();
            if ( actionBar != null )
                actionBar.hide();
            setContentView( R.layout.activity_miei_biglietti );
            updateProgressDialog = new ProgressDialog( getApplicationContext() );

            // bgColor must be a string Color.parseColor accepts, such as "#RRGGBB"; anything else
            // throws and onCreate fails.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get( Globals.getInstance().selectedVoceMenuIndex );

            RelativeLayout rFisso = ( RelativeLayout ) findViewById( R.id.rFisso );
            if ( rFisso != null )
                rFisso.setBackgroundColor( Color.parseColor( voceMenu.bgColor ) );

            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default status bar.
            if ( Build.VERSION.SDK_INT >= 21 ) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor( Color.parseColor( voceMenu.bgColor ) );
            }
            tvTitolo = ( TextView ) findViewById( R.id.tvTitolo );
            tvFreccia = ( TextView ) findViewById( R.id.tvFreccia );
            tvFreccia.setTypeface( Globals.getInstance().AtbMobile );
            tvTitolo.setTypeface( Globals.getInstance().RobotoMedium );
            tvTitolo.setText( voceMenu.titolo.toUpperCase() );

            btnBack = ( Button ) findViewById( R.id.btnBack );
            // Back starts Activity_Main explicitly instead of popping the back stack. The login
            // dialog's cancel button reuses this listener through callOnClick.
            btnBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v) {
                        Intent intent = new Intent( Activity_MieiBiglietti_Turismo.this, Activity_Main.class );
                        startActivity(intent);
                        finish();
                    }
                }
            );

            horizontalScrollView = ( HorizontalScrollView ) findViewById( R.id.horizontalScrollView );
            if ( horizontalScrollView != null )
                horizontalScrollView.setHorizontalScrollBarEnabled( false );
            setupHorizontalScrollView();

            listView = ( ListView ) findViewById( R.id.listView );
            // The list starts empty and is filled only when decodifica runs after the ticket data
            // arrives.
            arrayBiglietti_e_Testate = new ArrayList<BigliettoAcquistato_Class>();
            adapter_mieiBiglietti = new Adapter_MieiBiglietti( getApplicationContext(), arrayBiglietti_e_Testate );
            listView.setAdapter( adapter_mieiBiglietti );
            listView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            BigliettoAcquistato_Class b = arrayBiglietti_e_Testate.get(i);
                            // An exact class match means only BigliettoAcquistato rows open the
                            // detail screen; header rows of another BigliettoAcquistato_Class type
                            // do nothing. Passing the ticket as an extra requires
                            // BigliettoAcquistato to be Serializable or Parcelable.
                            if ( b.getClass() == BigliettoAcquistato.class ) {
                                Intent intent = new Intent(Activity_MieiBiglietti_Turismo.this, Activity_MioBiglietto_Turismo.class);
                                intent.putExtra("BigliettoAcquistato", ( BigliettoAcquistato ) b );
                                startActivity( intent );
                            }
                        }
                    }
            );
        }
    }

    /**
     * Rebuilds the tab row from the submenu of the selected top entry. Existing tabs are removed
     * first, so the second call after a successful login, which switches labels to titoloLoggedIn,
     * does not add duplicates. Each tab gets weight 1, so the tabs share any spare width equally.
     */
    void setupHorizontalScrollView() {
        LinearLayout llMenu = ( LinearLayout ) findViewById( R.id.llMenu );
        if ( llMenu != null )
            llMenu.removeAllViews();

        LayoutInflater mInflater = ( LayoutInflater ) getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        VoceMenu voceMenu1 = Globals.getInstance().voceMenuArrayList.get( Globals.getInstance().selectedVoceMenuIndex );
        for ( int indice = 0; indice < voceMenu1.array.size(); indice ++ ) {
            final VoceMenu voceMenu2 = voceMenu1.array.get( indice );
            final int finalIndice = indice;
            View v = mInflater.inflate( R.layout.tab_menu_oriz, llMenu, false );
            v.setTag( indice );
            Button btn = ( Button ) v.findViewById( R.id.btn );
            if ( btn != null ) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                params.weight = 1;
                v.setLayoutParams( params );
                btn.setTransformationMethod( null );
                // titoloLoggedIn must be non-null; an empty value falls back to the plain titolo
                // even when logged in.
                if ( Globals.getInstance().loggedIn && voceMenu2.titoloLoggedIn.length() > 0 )
                    btn.setText( voceMenu2.titoloLoggedIn );
                else
                    btn.setText( voceMenu2.titolo );
                btn.setTypeface( Globals.getInstance().RobotoLight );
                btn.setTextColor( Color.WHITE );
                btn.setTextSize(14 );

                btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            // Only the first two tabs navigate; any other tab does nothing. Tab 0
                            // opens the tariff list and tab 1 restarts this same screen. finish
                            // plus overridePendingTransition(0, 0) makes the switch look like it
                            // happens in place, with no animation.
                            if ( finalIndice == 0 ) {
                                Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                                Intent intent = new Intent( getApplicationContext(), Activity_ElencoTariffe_Turismo.class );
                                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                startActivity( intent );
                                overridePendingTransition( 0, 0 );
                                finish();
                            }
                            else if ( finalIndice == 1 ) {
                                Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                                Intent intent = new Intent( getApplicationContext(), Activity_MieiBiglietti_Turismo.class );
                                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                startActivity( intent );
                                overridePendingTransition( 0, 0 );
                                finish();
                            }
                        }
                    }
                );
            }
            if ( llMenu != null )
                llMenu.addView( v );
        }

    }

    /**
     * This runs on both gaining and losing focus. Tab positions and widths are only known after
     * layout, so the highlight and scroll offset are computed here rather than in onCreate.
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        selezionaElementoMenu();
    }

    @Override
    protected void onResume() {
        // This runs on every return to the foreground. A logged-out user sees the login dialog
        // again each time, while a logged-in user gets the ticket list reloaded, possibly from
        // cache.
        super.onResume();

        if ( ! Globals.getInstance().loggedIn ) {
            final LayoutInflater inflater = LayoutInflater.from( this );
            View view = inflater.inflate( R.layout.dialog_login, null );
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder( this );
            alertBuilder.setView(view);
            TextView tvTitolo = ( TextView ) view.findViewById( R.id.tvTitolo );
            TextView tvPerVisualizzare = ( TextView ) view.findViewById( R.id.tvPerVisualizzare );
            etLogin = ( EditText )view.findViewById( R.id.etLogin );
            etPassword = ( EditText ) view.findViewById( R.id.etPassword );

            tvTitolo.setText( getString( R.string.LOGIN_TITOLO ) );
            tvPerVisualizzare.setText( getString( R.string.LOGIN_TESTO ) );
            // Fields are prefilled from the credentials stored in preferences by an earlier
            // successful login.
            String s = Globals.getInstance().preferences.getString( Globals.PREFERENCES_LOGIN );
            if ( s != null )
                etLogin.setText( s );
            s = Globals.getInstance().preferences.getString(Globals.PREFERENCES_PASSWORD);
            if ( s != null )
                etPassword.setText(s);

            btnOk = ( Button ) view.findViewById( R.id.btnOk );
            // Computes the initial OK state before any typing; with prefilled values longer than
            // two characters, OK is enabled at once.
            checkBtnOk( btnOk );

            alertBuilder.setCancelable(true);
            final Dialog dialog = alertBuilder.create();
            dialog.show();

            btnOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        // The dialog closes before the fields are checked, so fields that are
                        // blank after trimming give only a toast. For example, three spaces pass
                        // checkBtnOk's length test but trim to empty.
                        dialog.dismiss();

                        final String username = etLogin.getText().toString().trim();
                        final String password = etPassword.getText().toString().trim();
                        if ( username.length() > 0 && password.length() > 0 ) {
                            // The encryption key is the first 16 chars of the SHA1 of the request timestamp
                            long currentTimestamp = System.currentTimeMillis();
                            String sha = "";
                            try {
                                sha = Utils.SHA1("" + currentTimestamp);
                                if (sha.length() > 16)
                                    sha = sha.substring(0, 16);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The plain timestamp is sent next to the encrypted fields. Line
                            // breaks that the Base64 encoder may insert are stripped so each value
                            // is a single line.
                            String encUser = EncryptionHelper.aes64BaseStringEncrypt(username, sha).replace("\n", "");
                            String encPass = EncryptionHelper.aes64BaseStringEncrypt(password, sha).replace("\n", "");

                            JSONObject jsonRequest = null;
                            try {
                                jsonRequest = new JSONObject();
                                jsonRequest.put("timestamp", currentTimestamp );
                                jsonRequest.put("device", Utils.getDeviceObject() );
                                jsonRequest.put("token", Globals.getInstance().token );
                                jsonRequest.put("username", encUser);
                                jsonRequest.put("password", encPass);

                                // Closes any visible progress dialog so at most one is showing
                                // while the login request runs.
                                if (updateProgressDialog.isShowing())
                                    updateProgressDialog.dismiss();
                                updateProgressDialog = ProgressDialog.show(Activity_MieiBiglietti_Turismo.this, getString(R.string.lbl_please_wait), "", true);

                                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                        Request.Method.POST,
                                        Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_login)),
                                        jsonRequest,
                                        new com.android.volley.Response.Listener<JSONObject>() {

                                            @Override
                                            public void onResponse(JSONObject result) {
                                                try {
                                                    if ( result.length() > 0 ) {
                                                        // A missing status field counts as a failed login.
                                                        boolean status = Utils.getField(result, "status", false );
                                                        if ( status ) {
                                                            // Only a successful login saves the typed
                                                            // credentials, which onResume later uses to prefill
                                                            // the dialog.
                                                            Globals.getInstance().preferences.put(Globals.PREFERENCES_LOGIN, username);
                                                            Globals.getInstance().preferences.put(Globals.PREFERENCES_PASSWORD, password);

                                                            Globals.getInstance().loggedIn = true;
                                                            // idUtente arrives encrypted and is decrypted with a
                                                            // fixed key, not the timestamp-derived key used for
                                                            // the request.
                                                            Globals.getInstance().idUser = EncryptionHelper.aes64BaseStringDecrypt(Utils.getField(result, "idUtente", ""), "YOUR_AES_KEY_16B");
                                                            // The returned token replaces the stored one; the
                                                            // ticket request that follows sends it.
                                                            Globals.getInstance().token = Utils.getField(result, "token", "");
                                                            Globals.getInstance().nome = Utils.getField(result, "nome", "");
                                                            Globals.getInstance().cognome = Utils.getField(result, "cognome", "");
                                                            // Rebuilds the tabs so they switch to their
                                                            // logged-in labels before the tickets load.
                                                            setupHorizontalScrollView();
                                                            if (updateProgressDialog.isShowing())
                                                                updateProgressDialog.dismiss();
                                                            callMieiBigliettiCumulativi();
                                                        }
                                                        else {
                                                            // For a rejected login, the OK button closes this
                                                            // screen, and the visit button opens the configured
                                                            // URL in a browser via ACTION_VIEW and then closes
                                                            // this screen too.
                                                            final LayoutInflater inflater = LayoutInflater.from( Activity_MieiBiglietti_Turismo.this );
                                                            View view = inflater.inflate(R.layout.dialog_login_errore, null);
                                                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_MieiBiglietti_Turismo.this);
                                                            alertBuilder.setView(view);
                                                            TextView tvTitolo = ( TextView ) view.findViewById( R.id.tvTitolo );
                                                            TextView tvTesto = ( TextView ) view.findViewById( R.id.tvTesto );
                                                            tvTitolo.setText( getString( R.string.TESTO_ERRORE ) );
                                                            tvTesto.setText( getString( R.string.LOGIN_ERROR_TESTO ) );

                                                            alertBuilder.setCancelable(true);
                                                            final Dialog dialog = alertBuilder.create();
                                                            dialog.show();

                                                            Button btnOk_ = ( Button ) view.findViewById( R.id.btnOk );
                                                            btnOk_.setOnClickListener(
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick( View view ) {
                                                                        dialog.dismiss();
                                                                        finish();
                                                                    }
                                                                }
                                                            );

                                                            Button btnVisita = ( Button ) view.findViewById( R.id.btnVisita );
                                                            btnVisita.setText( getString( R.string.LOGIN_VISITA ) );
                                                            btnVisita.setOnClickListener(
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick( View view ) {
                                                                        dialog.dismiss();

                                                                        String url = Activity_MieiBiglietti_Turismo.this.getString(R.string.Link_Page_URL);
                                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                                        i.setData(Uri.parse(url));
                                                                        startActivity(i);

                                                                        finish();
                                                                    }
                                                                }
                                                            );
                                                        }
                                                    }
                                                    else if ( result.length() == 0 ) {
                                                        // An empty reply only shows a toast; the login
                                                        // dialog is already gone until the next onResume.
                                                        Toast.makeText( Activity_MieiBiglietti_Turismo.this, getString( R.string.TESTO_ERRORE ), Toast.LENGTH_SHORT ).show();
                                                    }
                                                }
                                                catch ( Exception e ) {
                                                    e.printStackTrace();
                                                }
                                                // Runs after the try block, so the progress dialog
                                                // is dismissed even when parsing or UI setup threw.
                                                if ( updateProgressDialog.isShowing() )
                                                    updateProgressDialog.dismiss();
                                            }
                                        },
                                        new com.android.volley.Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse( VolleyError error ) {
                                                if ( updateProgressDialog.isShowing() )
                                                    updateProgressDialog.dismiss();
                                                String msg = "";
                                                // Exact class equality, not instanceof, so
                                                // NoConnectionError, which extends NetworkError in
                                                // Volley, gets its own label. A subclass not listed
                                                // here leaves msg empty.
                                                if ( error.getClass().equals(AuthFailureError.class) ) {
                                                    msg = "AuthFailureError";
                                                } else if ( error.getClass().equals(NetworkError.class) ) {
                                                    msg = "NetworkError";
                                                } else if ( error.getClass().equals(NoConnectionError.class) ) {
                                                    msg = "NoConnectionError";
                                                } else if ( error.getClass().equals(ParseError.class) ) {
                                                    msg = "ParseError";
                                                } else if ( error.getClass().equals(ServerError.class) ) {
                                                    msg = "ServerError";
                                                } else if ( error.getClass().equals(TimeoutError.class) ) {
                                                    msg = "TimeoutError";
                                                } else if ( error.getClass().equals(VolleyError.class) ) {
                                                    msg = "VolleyError";
                                                }
                                                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString() );

                                                // Unlike the ticket-download error, this alert only
                                                // closes itself and leaves the screen open without a
                                                // login dialog.
                                                AlertDialog.Builder a = new AlertDialog.Builder(Activity_MieiBiglietti_Turismo.this);
                                                a.setTitle(getString(R.string.TESTO_ERRORE));
                                                a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                                a.setCancelable(false);
                                                a.setPositiveButton("Ok", null);
                                                a.show();
                                            }
                                        }
                                );

                                int socketTimeout = Globals.K_TIMEOUT;
                                // DefaultRetryPolicy with one retry and a backoff multiplier of
                                // 1.0: with a timeout of T ms, the first attempt waits T and the
                                // single retry waits 2T, because Volley adds timeout × multiplier
                                // before retrying.
                                RetryPolicy policy = new DefaultRetryPolicy( socketTimeout, 1, 1.0f );
                                jsonObjectRequest.setRetryPolicy(policy);
                                // The activity tag lets onDestroy's cancelAll(this) drop this
                                // request if the screen goes away first.
                                jsonObjectRequest.setTag( Activity_MieiBiglietti_Turismo.this );
                                Globals.getInstance().connectionQueue.add( jsonObjectRequest );
                            } catch ( JSONException e ) {
                                e.printStackTrace();
                            }
                        }
                        else
                            Toast.makeText( Activity_MieiBiglietti_Turismo.this, getString( R.string.TICKET_LOGIN_MESSAGE ), Toast.LENGTH_SHORT).show();
                    }
                }
            );

            // Registration opens in its own activity; when the user returns, onResume shows the
            // login dialog again if they are still not logged in.
            Button btnRegistrazione = ( Button ) view.findViewById( R.id.btnRegistrazione );
            btnRegistrazione.setText( getString( R.string.LOGIN_REGISTRAZIONE ) );
            btnRegistrazione.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        dialog.dismiss();
                        Intent intent = new Intent(Activity_MieiBiglietti_Turismo.this, Activity_Registrazione.class);
                        startActivity( intent );
                    }
                }
            );

            // Cancel behaves like the header back button and returns to Activity_Main.
            Button btnAnnulla = ( Button ) view.findViewById( R.id.btnAnnulla );
            btnAnnulla.setText( getString( R.string.TPL_CANCEL ) );
            btnAnnulla.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        dialog.dismiss();
                        btnBack.callOnClick();
                    }
                }
            );

            // Both watchers re-run checkBtnOk after every edit so the OK state tracks the current
            // text.
            etLogin.addTextChangedListener(
                new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s) {
                            checkBtnOk( btnOk );
                        }
                }
            );
            etPassword.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        checkBtnOk( btnOk );
                    }
                }
            );
        }
        else {
            callMieiBigliettiCumulativi();
        }
    }

    /**
     * Enables OK only when both untrimmed fields have more than two characters. For example,
     * "abc"/"xyz" enables it, while "ab"/"xyz" disables it and greys the text.
     */
    private void checkBtnOk( Button btn ) {
        if ( etLogin.getText().toString().length() > 2 && etPassword.getText().toString().length() > 2 ) {
            btn.setEnabled(true);
            btn.setTextColor( Color.BLACK );
        }
        else {
            btn.setEnabled(false);
            btn.setTextColor( ContextCompat.getColor( getApplicationContext(), R.color.coloreTestoDisabilitato ) );
        }
    }

    /**
     * Loads the ticket list. The cache file is used only when the servizioMap entry for this URI
     * has cache set, the file is non-empty and parses to a non-empty object, and dataAggiornamento
     * is not later than the file's stored timestamp. For example, a stored timestamp of 1000 with
     * dataAggiornamento 900 uses the cache, while dataAggiornamento 1200 forces a download.
     */
    void callMieiBigliettiCumulativi() {
        long currentTimestamp = System.currentTimeMillis();

        String uri = getString( R.string.network_uri_biglietti_acquistati_cumulativi );
        boolean scarica = true;
        JSONObject jo = new JSONObject();
        Servizio servizio = Globals.getInstance().servizioMap.get( uri );
        if ( servizio != null && servizio.cache ) {
            String r = Utils.loadDataFrom( "list_ticket_tourism.xml" );
            if ( ! r.equals("") ) {
                try {
                    // A parse failure leaves jo empty, so the length test below fails and the data
                    // is downloaded.
                    jo = new JSONObject( r );
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }

                // Without a stored timestamp the current time is compared instead, so any
                // dataAggiornamento not in the future accepts the cache.
                long timestamp = new Date().getTime();
                if ( jo.has( "timestamp" ) )
                    timestamp = Utils.getField( jo, "timestamp", new Date().getTime() );
                if ( jo.length() > 0 && servizio.dataAggiornamento <= timestamp ) {
                    scarica = false;
                    decodifica( jo );
                }
            }
        }
        if ( scarica ) {
            JSONObject jsonRequest = null;
            try {
                jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp );
                jsonRequest.put("device", Utils.getDeviceObject() );
                // The token is sent only when one exists.
                if ( Globals.getInstance().token != null )
                    jsonRequest.put("token", Globals.getInstance().token );

                updateProgressDialog = ProgressDialog.show(this, getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri),
                        jsonRequest,
                        new com.android.volley.Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse( JSONObject result ) {
                                Log.v(getApplicationInfo().processName, result.toString());
                                try {
                                    if ( result.length() > 0 ) {
                                        // A missing data field defaults to an empty array.
                                        // Non-empty data is cached and shown. Empty data that
                                        // carries the error field goes to decodifica, which shows
                                        // an error toast. Anything else leaves the list as it was.
                                        JSONArray jsArr = Utils.getField( result, "data", Utils.JSON_ARRAY_EMPTY );
                                        if ( jsArr.length() > 0 ) {
                                            // The whole response is saved, so any timestamp field
                                            // in it is what the cache check above compares next
                                            // time.
                                            Utils.writeFile( result.toString(), "list_ticket_tourism.xml" );
                                            decodifica( result );
                                        } else if ( Utils.existFieldInJson( result, getString( R.string.field_error ) ) )
                                            decodifica( result );
                                    }
                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                    Toast.makeText( Activity_MieiBiglietti_Turismo.this, getString( R.string.TESTO_ERRORE ), Toast.LENGTH_SHORT).show();
                                }

                                if ( updateProgressDialog.isShowing() )
                                    updateProgressDialog.dismiss();
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse( VolleyError error ) {
                                if ( updateProgressDialog.isShowing() )
                                    updateProgressDialog.dismiss();
                                String msg = "";
                                if ( error.getClass().equals(AuthFailureError.class) ) {
                                    msg = "AuthFailureError";
                                } else if ( error.getClass().equals(NetworkError.class) ) {
                                    msg = "NetworkError";
                                } else if ( error.getClass().equals(NoConnectionError.class) ) {
                                    msg = "NoConnectionError";
                                } else if ( error.getClass().equals(ParseError.class) ) {
                                    msg = "ParseError";
                                } else if ( error.getClass().equals(ServerError.class) ) {
                                    msg = "ServerError";
                                }
                                else if ( error.getClass().equals( TimeoutError.class ) ) {
                                    msg = "TimeoutError";
                                } else if ( error.getClass().equals(VolleyError.class) ) {
                                    msg = "VolleyError";
                                }
                                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                AlertDialog.Builder a = new AlertDialog.Builder(Activity_MieiBiglietti_Turismo.this);
                                a.setTitle(getString(R.string.TESTO_ERRORE));
                                a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                a.setCancelable(false);
                                // A failed ticket download closes this screen when the user taps
                                // OK.
                                a.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick( DialogInterface dialogInterface, int i ) {
                                            finish();
                                        }
                                    }
                                );
                                a.show();
                            }
                        }
                );

                int socketTimeout = Globals.K_TIMEOUT;
                RetryPolicy policy = new DefaultRetryPolicy( socketTimeout, 1, 1.0f );
                jsonObjectRequest.setRetryPolicy(policy);
                jsonObjectRequest.setTag( this );
                Globals.getInstance().connectionQueue.add( jsonObjectRequest );
            } catch ( JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a response into list rows. Each element of data becomes a BigliettoAcquistato;
     * elements without idStatoBiglietto are dropped, and an element that throws JSONException is
     * skipped without stopping the loop. A response without data but with the error field produces
     * a toast and an empty list.
     */
    void decodifica( JSONObject result ) {
        ArrayList<BigliettoAcquistato> arrayBiglietti = new ArrayList<BigliettoAcquistato>();

        if ( Utils.existFieldInJson( result, "data" ) ) {
            JSONArray jsArr = null;
            try {
                jsArr = result.getJSONArray( "data" );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            if ( jsArr.length() > 0 ) {
                for ( int i = 0; i < jsArr.length(); i ++ ) {
                    try {
                        BigliettoAcquistato b = new BigliettoAcquistato( jsArr.getJSONObject( i ) );
                        if ( b.getIdStatoBiglietto() != null )
                            arrayBiglietti.add( b );
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
                if ( arrayBiglietti.size() > 0 )
                    Utils.writeFile( result.toString(), nomeFile );
            }
        } else if ( Utils.existFieldInJson( result, getApplicationContext().getString( R.string.field_error ) ) ) {
            Toast.makeText( this, getString( R.string.lbl_acquire_data_error ), Toast.LENGTH_SHORT ).show();
        }

        arrayBiglietti_e_Testate = new ArrayList<>();
        BigliettoAcquistato_Testata testata = new BigliettoAcquistato_Testata( getString(R.string.TICKET_BIGLIETTI_VALIDI) );

        // The loop iterates over a copy because it removes items from arrayBiglietti; removing
        // from the list being iterated would throw ConcurrentModificationException.
        ArrayList<BigliettoAcquistato> arrayTmp = new ArrayList<BigliettoAcquistato>( arrayBiglietti );
        for ( BigliettoAcquistato bigliettoAcquistato : arrayTmp ) {
            arrayBiglietti_e_Testate.add( bigliettoAcquistato );
            arrayBiglietti.remove( bigliettoAcquistato );
        }

        testata = new BigliettoAcquistato_Testata(getString(R.string.TICKET_STORICO_BIGLIETTI));

        // A fresh adapter is built on the newly assigned list, keeping the click handler's lookups
        // in step with what is displayed.
        adapter_mieiBiglietti = new Adapter_MieiBiglietti( getApplicationContext(), arrayBiglietti_e_Testate );
        listView.setAdapter( adapter_mieiBiglietti );
        // Both the divider height and the divider drawable are cleared, so rows are drawn with no
        // separators.
        listView.setDividerHeight( 0 );
        listView.setDivider( null );
        if ( updateProgressDialog.isShowing() )
            updateProgressDialog.dismiss();
    }

    /**
     * Hides the indicator image on every tab, shows it on the tab at selectedVoceSottoMenuIndex,
     * then scrolls that tab into view. Every child of llMenu must be a RelativeLayout, because of
     * the inflated tab layout, or the casts throw.
     */
    void selezionaElementoMenu() {
        final int indiceSelezionato[] = new int[] { Globals.getInstance().selectedVoceSottoMenuIndex };
        WindowManager wm = ( WindowManager ) getApplicationContext().getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize( size );
        LinearLayout llMenu = ( LinearLayout ) findViewById( R.id.llMenu );
        for ( int i = 0; i < llMenu.getChildCount(); i ++ ) {
            ImageView iv = ( ImageView ) ( ( RelativeLayout ) llMenu.getChildAt( i ) ).findViewById( R.id.iv );
            if ( iv != null )
                iv.setVisibility( View.INVISIBLE );
        }
        int x_scroll = 0;
        // An index at or beyond the tab count highlights nothing and leaves the scroll position
        // unchanged.
        if ( indiceSelezionato[ 0 ] < llMenu.getChildCount() ) {
            View v = llMenu.getChildAt( indiceSelezionato[ 0 ] );
            ImageView iv = ( ImageView ) ( ( RelativeLayout ) llMenu.getChildAt( indiceSelezionato[ 0 ] ) ).findViewById( R.id.iv );
            if ( iv != null )
                iv.setVisibility( View.VISIBLE );
            int x_view = ( int ) v.getX();
            int w_view = v.getWidth();
            // If the tab's right edge fits within the screen width, no scroll is needed. The last
            // tab scrolls to its right edge, which the scroll view limits to its maximum. Any
            // other tab is centred: with a screen 1080 wide and a tab at x 1000 with width 300,
            // the scroll is 1000 + 150 - 540 = 610.
            if ( x_view + w_view <= size.x )
                x_scroll = 0;
            else if ( indiceSelezionato[ 0 ] == llMenu.getChildCount() - 1 )
                x_scroll = x_view + w_view;
            else
                x_scroll = x_view + w_view / 2 - size.x / 2;

            final int finalX = x_scroll;
            // Posting defers the scroll to the UI queue, after pending layout work; the scroll
            // first resets to 0 and then moves to the computed offset.
            horizontalScrollView.post(
                new Runnable() {
                    public void run() {
                        horizontalScrollView.scrollTo( 0, horizontalScrollView.getBottom() );
                        horizontalScrollView.scrollTo( finalX, horizontalScrollView.getBottom() );
                    }
                }
            );
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged with this activity so their callbacks do not run against a
        // destroyed screen, and dismisses the progress dialog so its window does not outlive the
        // activity.
        Globals.getInstance().connectionQueue.cancelAll( this );
        if ( updateProgressDialog != null && updateProgressDialog.isShowing() )
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
