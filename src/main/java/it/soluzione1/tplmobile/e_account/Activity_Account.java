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
import android.widget.Button;
import android.widget.EditText;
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
import it.soluzione1.tplmobile._model.AuthenticationATB;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account screen for the menu entry stored at index 7. When logged in it shows the user's name and
 * login, and its logout button clears the session. When logged out, onResume opens a login dialog
 * that posts encrypted credentials through the shared Volley queue and fills the session in
 * Globals. A horizontal tab row built from the entry's sub-items switches to sibling screens.
 */
public class Activity_Account extends AppCompatActivity {
    /**
     * Title label in the fixed header; its text is the menu entry's title in upper case.
     */
    TextView tvTitolo;
    Button btnBack;

    /**
     * Header label that takes the AtbMobile typeface.
     */
    TextView tvFreccia;
    /**
     * Scroll container for the tab row. selezionaElementoMenu scrolls it so that the selected tab
     * is visible.
     */
    HorizontalScrollView horizontalScrollView;

    /**
     * Both start empty. They are filled either in onCreate, for a session that is already open, or
     * in the login success callback.
     */
    TextView tvNomeCognome, tvEMail;
    Button btnLogout;

    /**
     * Replaced by the dialog that ProgressDialog.show returns before each login request. The
     * isShowing checks in the callbacks and in onDestroy act on whichever instance was stored
     * last.
     */
    ProgressDialog updateProgressDialog;

//********************************************************************************************************************************************************************************
    protected void onCreate(Bundle savedInstanceState) {
        // The guard below can finish the activity before setContentView, so nothing after it may
        // run without a populated menu list.
        super.onCreate(savedInstanceState);

    // Every later step indexes voceMenuArrayList, so an empty or null list sends the user back to
    // the main activity instead.
    if (Globals.getInstance().voceMenuArrayList==null||Globals.getInstance().voceMenuArrayList.size()==0) //Menu non inizializzato: si torna alla Activity_Main
    {
        Intent intent = new Intent(this, Activity_Main.class);
        startActivity(intent);
        finish();
        return;
    }

        // These are shared globals that other screens also write. Fixing them here makes this
        // screen highlight its own menu entry and its first tab, whichever screen opened it.
        Globals.getInstance().selectedVoceMenuIndex = 7; //indice del menu corrente
        Globals.getInstance().selectedVoceSottoMenuIndex = 0;

        //Toglie la Action Bar dalla Activity
        ActionBar actionBar = getSupportActionBar();
        // The layout supplies its own header, so the support action bar is hidden when present.
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_account);

            // Makes sure the field is non-null before the first isShowing call, even if no request
            // has been sent yet.
            updateProgressDialog = new ProgressDialog(getApplicationContext());

        // The colour string and titles come from this entry. Color.parseColor throws
        // IllegalArgumentException if bgColor is not a colour string it accepts.
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
        if (rFisso!=null)
            rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        RelativeLayout r0 = (RelativeLayout) findViewById(R.id.r0);
        if (r0!=null)
            r0.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

        // Window.setStatusBarColor exists only from API 21. The flag lets the window draw the
        // status bar background, so the header colour carries into it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = (TextView) findViewById(R.id.tvTitolo);

        tvFreccia = (TextView) findViewById(R.id.tvFreccia);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);

        // toUpperCase is called on titolo directly, so every menu entry needs a non-null title.
        tvTitolo.setText(voceMenu.titolo.toUpperCase());

        // Back simply finishes this screen and returns to whatever is below it on the stack.
        this.btnBack = (Button) findViewById(R.id.btnBack);
        if (btnBack!=null)
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

        tvNomeCognome = (TextView)findViewById(R.id.tvNomeCognome);
        tvEMail = (TextView)findViewById(R.id.tvEMail);
        // The logout button uses the id btnAnnulla in activity_account; the login dialog has its
        // own btnAnnulla in a separate layout.
        btnLogout = (Button)findViewById(R.id.btnAnnulla);

        tvNomeCognome.setTypeface(Globals.getInstance().RobotoLight);
        tvEMail.setTypeface(Globals.getInstance().RobotoLight);
        btnLogout.setTypeface(Globals.getInstance().RobotoLight);

        btnLogout.setText("Logout");
        tvNomeCognome.setText("");
        tvEMail.setText("");

        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        if (horizontalScrollView != null) horizontalScrollView.setHorizontalScrollBarEnabled(false);
        // The tabs are built before the login state is read. After a login they are built again,
        // because tab titles depend on loggedIn.
        setupHorizontalScrollView();

        // Reads the session from Globals, which outlives this activity, so an earlier login shows
        // here at once without a request.
        if (Globals.getInstance().loggedIn) {
            tvNomeCognome.setText(Globals.getInstance().nome+" "+Globals.getInstance().cognome);

            String login = Globals.getInstance().preferences.getString(Globals.PREFERENCES_LOGIN);
            if (login != null) {
                tvEMail.setText(login);
            }
        }

        // Logout clears the in-memory session and blanks the stored password, but keeps the stored
        // login. The next login dialog therefore comes pre-filled with the username only.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Globals.getInstance().loggedIn = false;
                Globals.getInstance().nome = null;
                Globals.getInstance().cognome = null;
                Globals.getInstance().token = null;
                Globals.getInstance().preferences.put(Globals.PREFERENCES_PASSWORD, "");
                finish();
            }
        });

    }

    /**
     * The tab positions and widths used by selezionaElementoMenu are known only after layout.
     * Focus events arrive after the window is laid out, and the method runs again on every later
     * focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }

//********************************************************************************************************************************************************************************
    void setupHorizontalScrollView() {
        // removeAllViews is needed because this method runs a second time after a successful
        // login; without it the tabs would appear twice.
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        if (llMenu!=null) llMenu.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
        for (int indice = 0; indice < voceMenu.array.size(); ++indice) {
            VoceMenu voceMenuOrizzontale = voceMenu.array.get(indice);

            // attachToRoot is false so the layout params below can be set first. The view is added
            // explicitly at the end of each loop pass.
            View vTabMenu = mInflater.inflate(it.soluzione1.tplmobile.R.layout.tab_menu_oriz, llMenu, false);
            vTabMenu.setTag(indice);

            Button btn = (Button) vTabMenu.findViewById(it.soluzione1.tplmobile.R.id.btn);
            if (btn!=null) {
                // WRAP_CONTENT with weight 1 shares any leftover row width equally among the tabs
                // when they fit on screen. Otherwise each tab keeps its natural width and the row
                // scrolls.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams. MATCH_PARENT);
                params.weight = 1.0f;
                vTabMenu.setLayoutParams(params);

                // Clearing the transformation method turns off the Button's default all-caps
                // rendering, so titles show with their own case.
                btn.setTransformationMethod(null);

                // A non-empty titoloLoggedIn replaces titolo only while logged in. titoloLoggedIn
                // must not be null, because length() is called on it.
                if (Globals.getInstance().loggedIn && voceMenuOrizzontale.titoloLoggedIn.length()>0)
                    btn.setText(voceMenuOrizzontale.titoloLoggedIn);
                else
                    btn.setText(voceMenuOrizzontale.titolo);

                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);

                // The anonymous listener can capture only a final local, so the loop index is
                // copied for each tab.
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each branch stores its tab index before starting the target screen, so
                        // that screen can highlight the same tab. It then suppresses the
                        // transition animation and finishes this activity, making tab switches
                        // look like in-place changes. Index 0 restarts this same activity; indices
                        // above 6 do nothing.
                        if (finalIndice==0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_Account.class);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice==1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_bCard.class);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice==2) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_WalletSostaSMS.class);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice==3) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_IlMioNumero.class);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice==4) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_Voucher.class);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice==5) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ProfiliFatturazione.class);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice==6) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ArchivioFatture.class);
                            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    } //public void onClick(View v)
                });
            }

            // The tab view is added even when it has no btn child, so positions in llMenu always
            // match the indices of voceMenu.array.
            if (llMenu!=null) llMenu.addView(vTabMenu);

        }
    }
//********************************************************************************************************************************************************************************
    void selezionaElementoMenu() {
        // Holds the selected tab index, read from Globals once for this pass.
        final int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};

        // The full display width in pixels is used as the visible width of the scroll view in the
        // centring maths below.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Unlike setupHorizontalScrollView, this method uses llMenu without a null check, so the
        // layout must contain llMenu.
        final LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);

        //Azzera tutti i nodi
        for (int i=0; i<llMenu.getChildCount(); ++i) {
            // Every tab view's root is cast to RelativeLayout, so tab_menu_oriz must have a
            // RelativeLayout as its root.
            ImageView iv = (ImageView) ((RelativeLayout) llMenu.getChildAt(i)).findViewById(R.id.iv);
            // INVISIBLE hides the marker but keeps its space, so tab sizes do not change when the
            // selection moves.
            if (iv!=null) iv.setVisibility(View.INVISIBLE);
        }

        // An index at or beyond the tab count leaves every marker hidden and skips the scroll.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);

            //Imposta nodo selezionato
            ImageView iv = (ImageView) ((RelativeLayout) llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
            if (iv!=null) iv.setVisibility(View.VISIBLE);

            // Nello scroll view porto in mezzo l'item selezionato
            // Nel caso in cui l'item sia l'ultimo dell'elenco sposto all'estremo destro
            // Nel caso in cui siano visibili tutti gli item non scrollo

            // x,w del btn selezionato
            int x_view = (int)v.getX();
            int w_view = v.getWidth();

            //Se l'item selezionato è completamento contenuto nello scroll view
            if (x_view+w_view <= size.x)
                //Azzero lo scroll
                x_view=0;
            //Se il'item selezionato è l'ultimo dell'elenco
            else if (indiceSelezionato[0] == llMenu.getChildCount()-1)
                //Scrollo tutto a destra
                x_view += w_view; //I'll produce a value larger than size.x
            else
                //Butto l'item in mezzo al riquadro
                x_view = x_view+w_view/2-size.x/2;

            final int finalX = x_view;
            // post queues the scroll behind any pending layout pass. The scroll to 0 comes first,
            // and then the one to the computed offset.
            horizontalScrollView.post(new Runnable() {
                public void run() {
                    //Azzera scroll
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    //Scrolla a posizione desiderata
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }

//********************************************************************************************************************************************************************************
    EditText etLogin, etPassword;
    Button btnOk;

    /**
     * Runs on every resume. Returning to this screen while still logged out shows a fresh login
     * dialog each time.
     */
    protected void onResume() {
        super.onResume();

        if (!Globals.getInstance().loggedIn) {
            //Frame + testata
            View viewInflated = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(viewInflated);

            TextView tvTitolo = (TextView) viewInflated.findViewById(R.id.tvTitolo);
            TextView tvPerVisualizzare = (TextView) viewInflated.findViewById(R.id.tvPerVisualizzare);
            etLogin = (EditText) viewInflated.findViewById(R.id.etLogin);
            etPassword = (EditText) viewInflated.findViewById(R.id.etPassword);

            tvTitolo.setText(getString(R.string.LOGIN_TITOLO));
            tvPerVisualizzare.setText(getString(R.string.LOGIN_TESTO));

            // The fields are pre-filled from stored credentials. After a logout the password is
            // blank, and only the login comes back.
            String s1 = Globals.getInstance().preferences.getString(Globals.PREFERENCES_LOGIN);
            if (s1 != null) etLogin.setText(s1);

            String s2 = Globals.getInstance().preferences.getString(Globals.PREFERENCES_PASSWORD);
            if (s2 != null) etPassword.setText(s2);

            btnOk = (Button) viewInflated.findViewById(R.id.btnOk);
            // Sets the initial enabled state from the pre-filled text, before any edits fire the
            // watchers below.
            checkBtnOk(btnOk);

            // Back and outside taps cannot close the dialog, so only its own buttons do.
            alertBuilder.setCancelable(false);
            final Dialog dialog = alertBuilder.create();
            dialog.show();

            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog closes before validation. On a failed check the user sees a
                    // toast, and no dialog returns until the next resume.
                    dialog.dismiss();

                    // The values are trimmed here, while checkBtnOk checks untrimmed lengths.
                    // Three spaces in a field enable OK but trim to "", which leads to the toast
                    // below.
                    final String username = etLogin.getText().toString().trim();
                    final String password = etPassword.getText().toString().trim();

                    if (!(username.length() > 0 && password.length() > 0)) {
                        Toast.makeText(Activity_Account.this, getString(R.string.TICKET_LOGIN_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The encryption key comes from the current time: Utils.SHA1 of the decimal
                    // millisecond timestamp, cut to at most 16 characters. The same timestamp
                    // value is sent in the request body.
                    long timestamp = System.currentTimeMillis();
                    String key = "";
                    try {
                        key = Utils.SHA1("" + timestamp);
                        if (key.length() > 16) {
                            key = key.substring(0, 16);
                        }
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        key = "";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        key = "";
                    }
                    // Both credentials are encrypted with the same per-request key.
                    String json_username = EncryptionHelper.aes64BaseStringEncrypt(username, key);
                    String json_password = EncryptionHelper.aes64BaseStringEncrypt(password, key);
                    // Line breaks are stripped from the encoded output, so each value is a
                    // single-line string in the JSON body.
                    json_username = json_username.replace("\n", "");
                    json_password = json_password.replace("\n", "");

                    try {
                        JSONObject jsonObjRequest = new JSONObject();
                        jsonObjRequest.put("timestamp", timestamp);
                        jsonObjRequest.put("device", Utils.getDeviceObject());
                        // The app-level token from AuthenticationATB is included alongside the
                        // encrypted credentials.
                        jsonObjRequest.put("token", AuthenticationATB.getInstance().getToken());
                        jsonObjRequest.put("username", json_username);
                        jsonObjRequest.put("password", json_password);

                        // Any earlier progress dialog is closed before the field is replaced, so
                        // no dialog is left open without a reference.
                        if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                        updateProgressDialog = ProgressDialog.show(Activity_Account.this, getString(R.string.lbl_please_wait), "", true);
                        // The URL is built from string resources for protocol, host, port and
                        // path, and the JSON object is sent as the POST body.
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                                Request.Method.POST,
                                Utils.composeRestUri(
                                        getString(R.string.network_protocol),
                                        getString(R.string.network_host_atb),
                                        getString(R.string.network_port),
                                        getString(R.string.network_uri_login)
                                ),
                                jsonObjRequest,
                                new Response.Listener<JSONObject>() {
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // An empty JSON object counts as a generic error,
                                            // which is shown as a toast.
                                            if (response.length() > 0) {
                                                // A missing status field reads as false and takes
                                                // the failure-dialog path.
                                                boolean status = Utils.getField(response, "status", false);
                                                if (status) {
                                                    // The trimmed credentials are saved only after the
                                                    // server confirms them, so the next dialog pre-fills
                                                    // what worked.
                                                    Globals.getInstance().preferences.put(Globals.PREFERENCES_LOGIN, username);
                                                    Globals.getInstance().preferences.put(Globals.PREFERENCES_PASSWORD, password);

                                                    EncryptionHelper.aes64BaseStringDecrypt(Utils.getField(response, "idUtente", ""), "YOUR_AES_KEY_16B");

                                                    // The session fields default to "" when the response
                                                    // omits them. The name label then shows just the
                                                    // joining space.
                                                    Globals.getInstance().loggedIn = true;
                                                    Globals.getInstance().idUser = EncryptionHelper.aes64BaseStringDecrypt(Utils.getField(response, "idUtente", ""), "YOUR_AES_KEY_16B");
                                                    Globals.getInstance().token = Utils.getField(response, "token", "");
                                                    Globals.getInstance().nome = Utils.getField(response, "nome", "");
                                                    Globals.getInstance().cognome = Utils.getField(response, "cognome", "");

                                                    tvNomeCognome.setText(Globals.getInstance().nome+" "+Globals.getInstance().cognome);

                                                    String login = Globals.getInstance().preferences.getString(Globals.PREFERENCES_LOGIN);
                                                    if (login != null) {
                                                        tvEMail.setText(login);
                                                    }

                                                    // The tabs are rebuilt because titoloLoggedIn now
                                                    // applies.
                                                    setupHorizontalScrollView();
                                                } else {
                                                    //Frame + testata
                                                    View viewInflated = LayoutInflater.from(Activity_Account.this).inflate(R.layout.dialog_login_errore, null);
                                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Activity_Account.this);
                                                    alertBuilder.setView(viewInflated);

                                                    TextView tvTitolo = (TextView) viewInflated.findViewById(R.id.tvTitolo);
                                                    TextView tvTesto = (TextView) viewInflated.findViewById(R.id.tvTesto);

                                                    tvTitolo.setText(getString(R.string.TESTO_ERRORE));
                                                    tvTesto.setText(getString(R.string.LOGIN_ERROR_TESTO));

                                                    alertBuilder.setCancelable(true);
                                                    final Dialog popupDialog = alertBuilder.create();
                                                    popupDialog.show();

                                                    Button btnOk = (Button) viewInflated.findViewById(R.id.btnOk);
                                                    btnOk.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            popupDialog.dismiss();

                                                            //Esco dalla activity
                                                            Activity_Account.this.finish();
                                                        }
                                                    });

                                                    Button btnVisita = (Button) viewInflated.findViewById(R.id.btnVisita);
                                                    btnVisita.setText(getString(R.string.LOGIN_VISITA));
                                                    btnVisita.setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            popupDialog.dismiss();
                                                            String url = getString(R.string.Link_Page_URL);
                                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                                            i.setData(Uri.parse(url));
                                                            startActivity(i);
                                                            //Esco dalla activity
                                                            Activity_Account.this.finish();
                                                        }
                                                    });
                                                }
                                            } else
                                                Toast.makeText(Activity_Account.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // The progress dialog is closed on every success path,
                                        // including the empty-response case and the exception
                                        // case.
                                        if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
                                    }
                                }, new Response.ErrorListener() {
                            // Runs on network or HTTP failure, after the retry policy below is
                            // used up.
                            public void onErrorResponse(VolleyError error) {
                                if (updateProgressDialog.isShowing()) updateProgressDialog.dismiss();

                                String msg = "";

                                // Matching uses exact class equality, so a subclass gets only its
                                // own label. For example, NoConnectionError is told apart from its
                                // parent NetworkError, and an unlisted type leaves msg empty.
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

                                // The label is used only in the verbose log, tagged with the
                                // process name.
                                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                // The user sees the same generic error dialog whatever the failure
                                // type was.
                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Account.this);
                                builder.setTitle(getString(R.string.TESTO_ERRORE));
                                builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", null);
                                builder.show();
                            }
                        }
                        );

                        // Adding request to request queue
                        int socketTimeout = Globals.K_TIMEOUT;
                        // DefaultRetryPolicy takes an initial timeout in milliseconds, a retry
                        // count of 1 and a backoff multiplier of 1.0. The request is therefore
                        // tried at most twice, each time with the same timeout.
                        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                        jsObjRequest.setRetryPolicy(policy);
                        // The tag ties the request to this activity, so onDestroy's
                        // cancelAll(this) can drop it.
                        jsObjRequest.setTag(Activity_Account.this);
                        Globals.getInstance().connectionQueue.add(jsObjRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } //public void onClick(View v)
            });

            // Registration closes the dialog, opens the registration screen and finishes this one.
            // Returning then starts a new account screen.
            Button btnRegistrazione = (Button) viewInflated.findViewById(R.id.btnRegistrazione);
            btnRegistrazione.setText(getString(R.string.LOGIN_REGISTRAZIONE));
            btnRegistrazione.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent(Activity_Account.this, Activity_Registrazione.class);
                    startActivity(intent);

                    //Esco dalla activity
                    Activity_Account.this.finish();
                }
            });

            // Cancel only closes the dialog. The activity stays open with empty name and email
            // fields until it resumes again.
            Button btnAnnulla = (Button) viewInflated.findViewById(R.id.btnAnnulla);
            btnAnnulla.setText(getString(R.string.TPL_CANCEL));

            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // After each edit the OK button's state is recomputed, so enabling always follows the
            // current text.
            etLogin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkBtnOk(btnOk);
                }
            });

            etPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkBtnOk(btnOk);
                }
            });
        }
    }

    //**************************************************************************************
    private void checkBtnOk(Button btn) {
        // Each field needs at least three characters, counted before trimming. For example, login
        // "abc" with password "xy" leaves OK disabled and grey; one more password character
        // enables it and turns the text black.
        if (etLogin.getText().toString().length() > 2 && etPassword.getText().toString().length() > 2) {
            btn.setEnabled(true);
            btn.setTextColor(Color.BLACK);
        } else {
            btn.setEnabled(false);
            btn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTestoDisabilitato));
        }
    }
//********************************************************************************************************************************************************************************

    @Override
    protected void onDestroy() {
        // cancelAll with this activity's tag stops queued login requests, so Volley does not
        // deliver their callbacks after the activity is destroyed. The progress dialog is closed
        // before the window goes away.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
