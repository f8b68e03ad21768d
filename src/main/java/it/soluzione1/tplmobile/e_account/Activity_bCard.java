/*
 * Shows the signed-in user's bCard list inside the account section, with a horizontal sub-menu bar
 * at the bottom for moving between that section's screens. onCreate checks that the shared menu
 * data in Globals is loaded, styles the screen from the selected menu entry and builds the bar.
 * onResume then either opens a login dialog or, if already logged in, calls aggiornaBCard, which
 * POSTs to the bCard endpoint and hands the reply to decodificaBCard to refill the list. A
 * successful login stores credentials and session fields in Globals, rebuilds the bar and then
 * loads the cards. Requests are tagged with the activity so onDestroy can cancel any still
 * pending.
 */
package it.soluzione1.tplmobile.e_account;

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
import it.soluzione1.tplmobile._adapters.Adapter_BCard;
import it.soluzione1.tplmobile._model.AuthenticationATB;
import it.soluzione1.tplmobile._model.BCard;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.EncryptionHelper;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the shared state in Globals (menu indices, login flag, token, user fields,
 * request queue), so the order in which screens set these values matters.
 */
public class Activity_bCard extends AppCompatActivity {

    Button btnBack;

    TextView tvFreccia;
    TextView tvTitolo;
    ListView listView;
    /**
     * Backs the list view; decodificaBCard replaces it with a new list on each response rather
     * than adding to the old one.
     */
    ArrayList<BCard> array;
    Adapter_BCard adapterBCard;
    /**
     * Holds whichever progress dialog was shown most recently; each request dismisses the previous
     * one before showing a new one, so at most one spinner is tracked.
     */
    ProgressDialog updateProgressDialog;
    HorizontalScrollView horizontalScrollView;

    // LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the menu list nothing on this screen can be styled or built, so the user is sent
        // back to the main activity and this one closes without inflating its layout.
        if ( Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {

            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();

        } else {
            /* codice per mantenere lo stato */
            Globals.getInstance().selectedVoceMenuIndex = 7;
            // Index 1 is this screen's slot in the bottom bar; selezionaElementoMenu reads it to
            // highlight the matching tab, and the tab click at index 1 sets the same value.
            Globals.getInstance().selectedVoceSottoMenuIndex = 1;
            /* fine codice per mantenere lo stato */

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_b_card);

            // This dialog is never shown; it only gives the later isShowing checks a non-null
            // object to test before the first real spinner replaces it.
            updateProgressDialog = new ProgressDialog(getApplicationContext());

            // The entry at index 7 supplies the background colour and title, so the list must hold
            // at least eight entries for this lookup to succeed.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }
            RelativeLayout r0 = (RelativeLayout) findViewById(R.id.r0);
            if (r0 != null) {
                r0.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }

            // inizio codice di gestione colore statusBar
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The status bar is given the same colour as the header bars so the top of the
                // screen reads as one block; the API check is needed because setStatusBarColor
                // exists only from Lollipop (21) on.
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }
            // fine codice di gestione colore statusBar

            tvTitolo = (TextView) findViewById(R.id.tvTitolo);

            tvFreccia = (TextView) findViewById(R.id.tvFreccia);
            // inizio codice di utilizzo font AtbMobile
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            // fine codice di utilizzo font AtbMobile

            listView = (ListView) findViewById(R.id.listView);
            listView.setDivider(null);
            listView.setDividerHeight(0);

            array = new ArrayList<BCard>();

            // The adapter starts with an empty list; the cards appear only once decodificaBCard
            // installs a new adapter with the server data.
            adapterBCard = new Adapter_BCard(getApplicationContext(), array);
            listView.setAdapter(adapterBCard);

            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());

            btnBack = (Button) findViewById(R.id.btnBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }

            // inizio codice gestione scrollbar orizzontale
            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            if (horizontalScrollView!=null) {
                horizontalScrollView.setHorizontalScrollBarEnabled(false);
            }
            // fine codice gestione scrollbar orizzontale

            // inizio programmazione della barra del menu in basso
            setupHorizontalScrollView();
            // fine programmazione della barra del menu in basso
        }
    }

    /**
     * Runs each time the window gains or loses focus; by then the bar's children have been laid
     * out, so their positions and widths used by selezionaElementoMenu are real values rather than
     * zero.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        selezionaElementoMenu();
    }

    // FINE CODICE GESTIONE LIFECYCLE

    // CODICE MENU ORIZZONTALE

    void setupHorizontalScrollView() {

        // inizio codice di impostazione del menu in basso
        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
        // Clearing the bar first lets this method be called again after login without the tabs
        // appearing twice.
        if (llMenu != null) {
            llMenu.removeAllViews();
        }

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The tabs come from the sub-entries of the currently selected top-level menu item, one
        // button per entry in its array.
        VoceMenu vocemenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        for(int indice = 0; indice < vocemenu.array.size(); indice ++) {

            final int finalIndice = indice;
            VoceMenu voceMenu = vocemenu.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            // The tag stores the tab's position, matching the child index that
            // selezionaElementoMenu later uses to find it.
            view.setTag(indice);

            final Button btn = (Button) view.findViewById(R.id.btn);
            if (btn != null) {

                // Width wraps the text while a weight of 1 shares any extra space equally, so a
                // few short tabs still fill the bar.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                view.setLayoutParams(params);

                // A null transformation method keeps the button text in its own case instead of
                // the all-caps that buttons can apply.
                btn.setTransformationMethod(null);
                // The logged-in title is used only when the user is logged in and that title is
                // not empty; otherwise the normal title is shown.
                if (Globals.getInstance().loggedIn && voceMenu.titoloLoggedIn.length() > 0) {
                    btn.setText(voceMenu.titoloLoggedIn);
                } else {
                    btn.setText(voceMenu.titolo);
                }
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each branch records the chosen sub-menu index in Globals before opening
                        // its screen, so the new screen highlights the right tab; indices of 7 or
                        // more match no branch and the click does nothing.
                        if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_Account.class);
                            // NEW_TASK is added because the intent is built from the application
                            // context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Passing 0 for both animations swaps screens without a transition, so
                            // moving between tabs looks like one screen changing content.
                            overridePendingTransition( 0, 0);
                            finish();
                        } else if (finalIndice == 1) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            // Tapping this screen's own tab starts a fresh copy of it and closes
                            // the current one, which reloads the list.
                            Intent intent = new Intent(getApplicationContext(), Activity_bCard.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition( 0, 0);
                            finish();
                        } else if (finalIndice == 2) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_WalletSostaSMS.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition( 0, 0);
                            finish();
                        } else if (finalIndice == 3) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_IlMioNumero.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition( 0, 0);
                            finish();
                        } else if (finalIndice == 4) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_Voucher.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition( 0, 0);
                            finish();
                        } else if (finalIndice == 5) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ProfiliFatturazione.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition( 0, 0);
                            finish();
                        } else if (finalIndice == 6) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_ArchivioFatture.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition( 0, 0);
                            finish();
                        }
                    }
                });
            }

            if (llMenu != null) {
                llMenu.addView(view);
            }
        }
        // fine codice di impostazione del menu in basso
    }

    /**
     * Shows the marker image only under the selected tab and scrolls the bar so that tab is
     * visible.
     */
    void selezionaElementoMenu() {

        // A one-element array lets the value be read in the same way inside inner classes, which
        // can only use final locals.
        int[] indiceSelezionato = {Globals.getInstance().selectedVoceSottoMenuIndex};

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);

        // Every marker is hidden first so that only one tab ends up marked, even if the selection
        // changed since the last call.
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            RelativeLayout r = (RelativeLayout) llMenu.getChildAt(i);
            ImageView iv = (ImageView) r.findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        // An index past the last tab, which can happen if the sub-menu has fewer entries, leaves
        // every marker hidden and the scroll unchanged.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);

            RelativeLayout r = (RelativeLayout) llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = (ImageView) r.findViewById(R.id.iv);
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }

            // Example: screen width 1080, tab at x 900 with width 300. 900 + 300 = 1200 > 1080, so
            // the bar must scroll; a middle tab gets 900 + 150 - 540 = 510, putting its centre at
            // the screen's centre.
            int x_view = (int) v.getX();
            int w_view = v.getWidth();
            final int finalX;
            // If the tab's right edge already fits within the screen width the bar stays at the
            // start.
            if (w_view + x_view <= size.x) {
                finalX = 0;
            } else {
                // For the last tab the target is its right edge, beyond the scroll range;
                // HorizontalScrollView clamps scrollTo to its maximum, so the bar ends flush at
                // the end.
                if (indiceSelezionato[0] == llMenu.getChildCount() - 1) {
                    finalX = x_view + w_view;
                } else {
                    finalX = x_view + w_view / 2 - size.x / 2;
                }
            }
            // Scrolling is posted so it runs after any layout pass queued for the view.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Resetting to 0 first means the second call always moves from the start,
                    // whatever the previous scroll position was.
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }

    // FINE CODICE MENU ORIZZONTALE

    @Override
    protected void onResume() {
        // Runs after onCreate and each time the screen returns to the front, so login is requested
        // again whenever the user is not logged in.
        super.onResume();

        if (!Globals.getInstance().loggedIn)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_login, null);

            AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(this);
            alertBuilder.setView(view);

            TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
            TextView tvPerVisualizzare = (TextView) view.findViewById(R.id.tvPerVisualizzare);
            final EditText etLogin = (EditText) view.findViewById(R.id.etLogin);
            final EditText etPassword = (EditText) view.findViewById(R.id.etPassword);

            tvTitolo.setText(getString(R.string.LOGIN_TITOLO));
            tvPerVisualizzare.setText(getString(R.string.LOGIN_TESTO));

            // Saved credentials are filled in when present, so a returning user usually only needs
            // to press OK.
            String value = Globals.getInstance().preferences.getString(Globals.PREFERENCES_LOGIN);
            if (value != null) {
                etLogin.setText(value);
            }

            value = Globals.getInstance().preferences.getString(Globals.PREFERENCES_PASSWORD);
            if (value != null) {
                etPassword.setText(value);
            }

            // When the device serial equals one of these five values, the fields are filled with a
            // fixed account, replacing any saved credentials.
            if (Build.SERIAL.equals("D8OKCT072212") || Build.SERIAL.equals("4df1c810486b8f3f") || Build.SERIAL.equals("3634761FF0B900EC") || Build.SERIAL.equals("02157df299f21d16") || Build.SERIAL.equals("0d8975c3f164551a")) {
                etLogin.setText("tester@mail.example");
                etPassword.setText("<password>");
            }

            alertBuilder.setCancelable(true);
            // The dialog is cancelable, so the back key or a tap outside closes it without loading
            // any data and without finishing the activity.
            final Dialog dialog = alertBuilder.create();
            dialog.show();

            final Button btnOk = (Button) view.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The login dialog closes before the request is sent; a failed login shows a
                    // separate error dialog instead of reopening this one.
                    dialog.dismiss();

                    // Values are trimmed here but the enable rule below counts raw length: "   "
                    // (three spaces) enables OK, trims to empty and ends in the warning toast.
                    final String username = etLogin.getText().toString().trim();
                    final String password = etPassword.getText().toString().trim();

                    if (username.length() > 0 && password.length() > 0) {

                        // The same timestamp is put in the request body, so the encryption key can
                        // be derived from a value the request itself carries.
                        long currentTimestamp = System.currentTimeMillis();
                        String chiaveDiCifratura = "";
                        try {
                            // The key is the SHA-1 string of the timestamp cut to its first 16
                            // characters; if hashing throws, the key stays empty and the request
                            // is still sent.
                            chiaveDiCifratura = Utils.SHA1("" + currentTimestamp);

                            if (chiaveDiCifratura.length() > 16) {
                                chiaveDiCifratura = chiaveDiCifratura.substring(0, 16);
                            }

                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Line breaks are removed from the Base64 output so the value is sent as a
                        // single line in the JSON body.
                        String encUser = EncryptionHelper.aes64BaseStringEncrypt(username, chiaveDiCifratura);
                        encUser = encUser.replace("\n", "");

                        String encPass = EncryptionHelper.aes64BaseStringEncrypt(password, chiaveDiCifratura);
                        encPass = encPass.replace("\n", "");

                        try {

                            JSONObject body = new JSONObject();
                            body.put("timestamp", currentTimestamp);
                            body.put("device", Utils.getDeviceObject());
                            // The token here comes from AuthenticationATB, while after login the
                            // session token in Globals is used by aggiornaBCard.
                            body.put("token", AuthenticationATB.getInstance().getToken());
                            body.put("username", encUser);
                            body.put("password", encPass);

                            // The placeholder or a previous spinner is closed before a new one is
                            // shown, so only one is ever tracked.
                            if (updateProgressDialog.isShowing()) {
                                updateProgressDialog.dismiss();
                            }
                            updateProgressDialog = ProgressDialog.show(Activity_bCard.this, getString(R.string.lbl_please_wait), "", true);

                            // The URI is built from the protocol, host, port and login path
                            // resources; the listener below runs with the parsed JSON reply.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_login)), body, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject result) {

                                    Log.v(getApplicationInfo().processName, result.toString());

                                    try {

                                        // An empty JSON object counts as a failure with no detail
                                        // and only shows a generic error toast.
                                        if (result.length() > 0) {

                                            // A missing status field defaults to false, so replies
                                            // without it are treated as a rejected login.
                                            boolean status = Utils.getField(result, "status", false);
                                            if (status) {

                                                // The plain username and password typed by the user
                                                // are saved, not the encrypted ones, so the next
                                                // dialog can fill them in.
                                                Globals.getInstance().preferences.put(Globals.PREFERENCES_LOGIN, username);
                                                Globals.getInstance().preferences.put(Globals.PREFERENCES_PASSWORD, password);

                                                Globals.getInstance().loggedIn = true;
                                                // The user id arrives encrypted and is decrypted
                                                // with a fixed key, unlike the credentials, whose
                                                // key changes with each timestamp.
                                                Globals.getInstance().idUser = EncryptionHelper.aes64BaseStringDecrypt(Utils.getField(result, "idUtente", ""), "YOUR_AES_KEY_16B");
                                                Globals.getInstance().token = Utils.getField(result, "token", "");
                                                Globals.getInstance().nome = Utils.getField(result, "nome", "");
                                                Globals.getInstance().cognome = Utils.getField(result, "cognome", "");

                                                // The bar is rebuilt because the loggedIn flag now
                                                // selects the logged-in tab titles.
                                                setupHorizontalScrollView();


                                                // aggiornaBCard shows its own spinner; the dismiss
                                                // at the end of this callback then closes that new
                                                // spinner, because the field now refers to it.
                                                aggiornaBCard();

                                            } else {

                                                // A rejected login offers two ways out, and both
                                                // close this screen, since the list cannot be shown
                                                // without an account.
                                                LayoutInflater inflater = LayoutInflater.from(Activity_bCard.this);
                                                View view = inflater.inflate(R.layout.dialog_login_errore, null);

                                                AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(Activity_bCard.this);
                                                alertBuilder.setView(view);

                                                TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitolo);
                                                TextView tvTesto = (TextView) view.findViewById(R.id.tvTesto);
                                                tvTitolo.setText(getString(R.string.TESTO_ERRORE));
                                                tvTesto.setText(getString(R.string.LOGIN_ERROR_TESTO));

                                                alertBuilder.setCancelable(true);
                                                final Dialog dialog = alertBuilder.create();
                                                dialog.show();

                                                Button btnOk = (Button) view.findViewById(R.id.btnOk);
                                                btnOk.setOnClickListener(new View.OnClickListener() {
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

                                                        // The URL comes from a string resource and is opened
                                                        // by any app that handles ACTION_VIEW.
                                                        String url = getString(R.string.Link_Page_URL);
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri.parse(url));
                                                        startActivity(i);

                                                        finish();
                                                    }
                                                });
                                            }

                                        } else {
                                            // Any exception while handling the reply is only
                                            // logged, and the spinner is still dismissed below.
                                            Toast.makeText(Activity_bCard.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (updateProgressDialog.isShowing()) {
                                        updateProgressDialog.dismiss();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    // Network and server failures end here instead of onResponse,
                                    // so the spinner must also be closed on this path.
                                    if (updateProgressDialog.isShowing()) {
                                        updateProgressDialog.dismiss();
                                    }

                                    String msg = "";
                                    // The exact class is compared, so NoConnectionError gets its
                                    // own label even though it extends NetworkError, and an
                                    // unlisted subclass leaves the label empty.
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

                                    Log.v(getApplicationInfo().processName, "ERRORE " + msg +  ": " + error.toString());

                                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(Activity_bCard.this);
                                    errorBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                                    errorBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                    // The dialog cannot be dismissed without pressing Ok, which
                                    // closes the screen, because a failed login leaves nothing to
                                    // show.
                                    errorBuilder.setCancelable(false);
                                    errorBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    errorBuilder.show();
                                }
                            });

                            int socketTimeout = Globals.K_TIMEOUT;
                            // One retry with the same timeout (backoff multiplier 1.0), so the
                            // request is attempted at most twice.
                            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
                            jsonObjectRequest.setRetryPolicy(policy);
                            // The activity is the tag so onDestroy can cancel this request through
                            // cancelAll.
                            jsonObjectRequest.setTag(Activity_bCard.this);
                            Globals.getInstance().connectionQueue.add(jsonObjectRequest);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Reached when either field is empty after trimming; the dialog is already
                        // closed, so the user must reopen the screen to try again.
                        Toast.makeText(Activity_bCard.this, getString(R.string.TICKET_LOGIN_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Registration replaces this screen: the dialog closes, the registration activity
            // starts and this one finishes.
            Button btnRegistrazione = (Button) view.findViewById(R.id.btnRegistrazione);
            btnRegistrazione.setText(getString(R.string.LOGIN_REGISTRAZIONE));
            btnRegistrazione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent(Activity_bCard.this, Activity_Registrazione.class);
                    startActivity(intent);
                    finish();
                }
            });

            Button btnAnnulla = (Button) view.findViewById(R.id.btnAnnulla);
            btnAnnulla.setText(getString(R.string.TPL_CANCEL));
            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // OK starts disabled and greyed, and is enabled only when both fields already hold at
            // least three characters.
            btnOk.setEnabled(false);
            btnOk.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTesto));
            if (etLogin.getText().toString().length() > 2 && etPassword.getText().toString().length() > 2) {
                btnOk.setEnabled(true);
                btnOk.setTextColor(Color.BLACK);
            }
            // On the listed serials OK is enabled even if the filled fields would not meet the
            // length rule.
            if (Build.SERIAL.equals("D8OKCT072212") || Build.SERIAL.equals("4df1c810486b8f3f") || Build.SERIAL.equals("3634761FF0B900EC") || Build.SERIAL.equals("02157df299f21d16") || Build.SERIAL.equals("0d8975c3f164551a")) {
                btnOk.setEnabled(true);
                btnOk.setTextColor(Color.BLACK);
            }

            // Both watchers apply the same three-character rule to both fields, so typing in
            // either one re-checks the pair.
            etLogin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable mEdit) {
                    if (etLogin.getText().toString().length() > 2 && etPassword.getText().toString().length() > 2) {
                        btnOk.setEnabled(true);
                        btnOk.setTextColor(Color.BLACK);
                    } else {
                        btnOk.setEnabled(false);
                        btnOk.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTesto));
                    }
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
                public void afterTextChanged(Editable mEdit) {
                    if (etLogin.getText().toString().length() > 2 && etPassword.getText().toString().length() > 2) {
                        btnOk.setEnabled(true);
                        btnOk.setTextColor(Color.BLACK);
                    } else {
                        btnOk.setEnabled(false);
                        btnOk.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.coloreTesto));
                    }
                }
            });

        } else {
            // Already logged in, so the list is reloaded every time the screen comes back to the
            // front.
            aggiornaBCard();
        }
    }

    // CODICE WEBSERVICE

    void aggiornaBCard() {

        // The timestamp and device object go in every request; the token is added only when one is
        // set, so a logged-out call carries no token.
        long currentTimestamp = System.currentTimeMillis();
        String uri = getString(R.string.network_uri_bcard);

        try {

            JSONObject body = new JSONObject();
            body.put("timestamp", currentTimestamp);
            body.put("device", Utils.getDeviceObject());
            if (Globals.getInstance().token != null) {
                body.put("token", Globals.getInstance().token);
            }

            Log.v(getApplicationInfo().processName, "" + body);

            // Any spinner still showing is closed first, so repeated calls from onResume do not
            // stack spinners.
            if (updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }
            updateProgressDialog = ProgressDialog.show(Activity_bCard.this, getString(R.string.lbl_please_wait), "", true);

            // Posts to the bCard path on the same host and port as the login call.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri), body, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject result) {

                    Log.v(getApplicationInfo().processName, result.toString());

                    // decodificaBCard already dismisses the spinner, so the check below normally
                    // finds nothing showing.
                    decodificaBCard(result);

                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }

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

                    Log.v(getApplicationInfo().processName, "ERRORE " + msg +  ": " + error.toString());

                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(Activity_bCard.this);
                    errorBuilder.setTitle(getString(R.string.TESTO_ERRORE));
                    errorBuilder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                    errorBuilder.setCancelable(false);
                    // Unlike the login error, Ok here only closes the dialog, leaving the screen
                    // open with its current list.
                    errorBuilder.setPositiveButton("Ok", null);
                    errorBuilder.show();
                }
            });

            // Same retry policy and tagging as the login request: at most two attempts, cancelled
            // by onDestroy.
            int socketTimeout = Globals.K_TIMEOUT;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
            jsonObjectRequest.setRetryPolicy(policy);
            jsonObjectRequest.setTag(this);
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list from the listaBcard array in the reply; each item that throws
     * JSONException is skipped, so one bad entry does not lose the rest.
     */
    void decodificaBCard(JSONObject result) {
        array = new ArrayList<BCard>();

        // When the field is absent getField returns the given default, so the loop simply runs
        // zero times.
        JSONArray jsonArrayBcard = Utils.getField(result, "listaBcard", Utils.JSON_ARRAY_EMPTY);
        if (jsonArrayBcard != null) {
            for(int i = 0; i < jsonArrayBcard.length(); i ++) {
                try {
                    BCard bCard = new BCard((JSONObject) jsonArrayBcard.get(i));
                    if (bCard != null) {
                        array.add(bCard);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty list is checked for a server error object: if there is one its message is shown
        // and the screen closes, otherwise a "no data" toast is shown and the empty list stays.
        if (array.size() == 0) {

            JSONObject objError = Utils.getField(result, "error", Utils.JSON_OBJECT_NULL);
            if (objError != null) {

                // A missing message field yields an empty toast text, but the screen still
                // finishes.
                Toast.makeText(this,  Utils.getField(objError, "message", ""), Toast.LENGTH_LONG).show();
                finish();

            } else {
                Toast.makeText(this, getString(R.string.TPL_NODATA), Toast.LENGTH_SHORT).show();
            }
        }

        // A new adapter is set even for an empty list, so cards from an earlier load are cleared.
        adapterBCard = new Adapter_BCard(getApplicationContext(), array);
        listView.setAdapter(adapterBCard);

        if (updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag stops any pending request from this activity from calling back into a
        // destroyed screen, and the spinner is dismissed so its window is not left attached to a
        // finished activity.
        Globals.getInstance().connectionQueue.cancelAll(this);
        if (updateProgressDialog != null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();
        super.onDestroy();
    }
}
