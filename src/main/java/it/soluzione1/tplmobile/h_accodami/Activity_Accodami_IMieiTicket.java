/*
 * Shows the user's queue ticket, kept in default SharedPreferences under idTicket, numero,
 * nomeServizio, dataEmissione and dataIlTuoTurno, and asks a web service how many people are still
 * ahead of it. Each refresh first fetches a token through refreshToken and, only when a ticket id
 * is stored, calls personeDavanti with that token. The personeDavanti callbacks fill the ticket
 * view, switch to the full-screen "your turn" overlay or fall back to nessunTicket; without a
 * stored ticket id, or when the token request fails, refreshToken falls back to nessunTicket
 * itself. A Timer repeats the refresh every 20 seconds, and once the ticket is called a second
 * Timer clears the stored ticket after five minutes and opens Activity_Accodami_Coda. Manual
 * deletion is capped per day through the todayDelete counter, which dailyResetCounter sets back to
 * "0" in onResume whenever the stored day differs from today.
 */
package it.soluzione1.tplmobile.h_accodami;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Activity_Accodami_IMieiTicket extends AppCompatActivity 
{

    Button btnBack;
    Button btnCancella;
    HorizontalScrollView horizontalScrollView;
    TextView tvMsg;
    TextView tvTicket;
    TextView tvTicketmsg;
    TextView tvId;
    TextView tvTitolo,tvFreccia,tvIcona,tvData;
    ImageView imgSeparatore;
    /**
     * Default shared preferences of the application context; they hold the ticket data, the
     * per-day deletion counter (todayDelete) and the day that counter belongs to (today), all
     * stored as strings.
     */
    private SharedPreferences prefs;

    /**
     * rl_Everything holds the normal ticket view and rl_overlay the "your turn" screen; every
     * place that changes them shows one and hides the other.
     */
    RelativeLayout rl_Everything;
    RelativeLayout rl_overlay;
    /**
     * Modal spinner opened in onResume and closed by whichever network callback ends the refresh;
     * the callbacks call isShowing on it without a null check, so it has to exist before any
     * refreshToken response arrives.
     */
    ProgressDialog updateProgressDialog;
    
    /**
     * Number and message shown inside rl_overlay when the ticket is called.
     */
    TextView tvID_iltuoturno,tvMSg_iltuoturno;




    /**
     * Polling timer started in onCreate; it is cancelled when the ticket is called, on Back and in
     * onDestroy, and after that no timed refresh runs.
     */
    private Timer mTimer;
    /**
     * 20000 ms: the first timed refresh comes 20 seconds after onCreate and then one every 20
     * seconds, in addition to the refresh started by onResume.
     */
    private final long TIMER_TIME_MS =20000;
    /**
     * Token from the last successful refreshToken response; it is assigned in that handler just
     * before personeDavanti reads it into its query.
     */
    String token;
    /**
     * Set once nessunTicket has triggered its extra refresh, so nessunTicket and refreshToken
     * cannot keep calling each other; it is cleared only in onCreate.
     */
    boolean antirimbalzo_refresh;

    /**
     * Created only when the ticket is called; its own task sets the field back to null after it
     * has run.
     */
    private Timer mTimerCancella;
    /**
     * 300000 ms, that is five minutes between the "your turn" response and the automatic removal
     * of the ticket.
     */
    private final long TIMER_CANCELLA_TIME_MS =300000;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        //  Se ho perso dei dati vado alla schermata iniziale
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size()==0)
        {
            // The menu list is read by index further down, so when it is null or empty the screen
            // hands over to Activity_Main and returns before setContentView.
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(Globals.getInstance().appContext);
        // Menu entry 0 supplies the bgColor that themes the header, the status bar and tvMsg
        // below.
        Globals.getInstance().selectedVoceMenuIndex = 0;
        Globals.getInstance().selectedVoceSottoMenuIndex = 2;

        //  Nascondo ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) 
        {
            actionBar.hide();
        }

        setContentView(R.layout.activity_accodami_i_miei_ticket);
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout rFisso = (RelativeLayout)findViewById(R.id.rFisso);
        if (rFisso!=null) {  rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));  }
        // setStatusBarColor exists only from API 21, hence the version check; older devices keep
        // their default status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = (TextView)findViewById(R.id.tvTitolo);
        tvFreccia = (TextView)findViewById(R.id.tvFreccia);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(getString(R.string.MENU_ACCODAMI).toUpperCase());

        btnBack = (Button)findViewById(R.id.btnBack);
        if (btnBack!=null) 
        {
            btnBack.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View arg0) 
                {
                    // Both timers are stopped before leaving, so no refresh or automatic deletion
                    // runs after this screen has been finished.
                    if (mTimer != null) 
                    {
                        mTimer.cancel();
                        mTimer.purge();
                    }
                    if (mTimerCancella != null) 
                    {
                        mTimerCancella.cancel();
                        mTimerCancella.purge();
                    }
                    if (updateProgressDialog!=null) updateProgressDialog.dismiss();
                    Intent intent = new Intent(Activity_Accodami_IMieiTicket.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
        if (horizontalScrollView!=null) 
        {
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
        }
        
        //  Creo il menu orizzontale
        setupHorizontalScrollView();

        imgSeparatore = (ImageView)findViewById(R.id.ivSep);


        btnCancella = (Button)findViewById(R.id.btnAnnulla);
        btnCancella.setTypeface(Globals.getInstance().RobotoLight);
        btnCancella.setText(getString(R.string.MENU_ACCODAMI_CANCELLA_TICKET));
        btnCancella.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //  Massimo 3 cancellazioni al giorno
                int prova=Integer.parseInt(prefs.getString("todayDelete", null));
                // Values 0, 1 and 2 pass, which gives three deletions per day. The third confirmed
                // deletion stores "3", and every press after that shows the limit message until
                // the date changes.
                if(prova<3)
                {
                    // The incremented count is computed now but written only if the user confirms
                    // with Yes; No leaves the stored counter unchanged. Example: stored "1" gives
                    // ns = "2".
                    int dummy;
                    dummy=1+prova;
                    String ns=Integer.toString(dummy);
                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_Accodami_IMieiTicket.this);
                    a.setTitle(getString(R.string.TESTO_ATTENZIONE));
                    a.setMessage(getString(R.string.MENU_ACCODAMI_CONFERMA_CANCELLA));
                    a.setCancelable(false);
                    a.setPositiveButton(R.string.lbl_si, new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Ticket keys are set to empty strings rather than removed:
                            // refreshToken tests idTicket against "" and so takes the nessunTicket
                            // branch on a later load of this screen.
                            prefs.edit().putString("todayDelete", ns).commit();
                            prefs.edit().putString("idTicket", "").commit();
                            prefs.edit().putString("numero", "").commit();
                            prefs.edit().putString("nomeServizio", "").commit();
                            prefs.edit().putString("dataEmissione", "").commit();
                            prefs.edit().putString("dataIlTuoTurno", "").commit();


                            //  Spostamento sottomenu
                            Globals.getInstance().selectedVoceSottoMenuIndex = 0;
                            Intent _intent = new Intent(getApplicationContext(), Activity_Accodami_Coda.class);
                            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(_intent);
                            // overridePendingTransition(0, 0) switches screens without animation,
                            // so moving between the queue tabs looks like one screen.
                            overridePendingTransition(0, 0);
                            finish();

                        }
                    });
                    a.setNegativeButton(R.string.lbl_no, new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {  }
                    });
                    a.show();
                }
                else
                {
                    AlertDialog.Builder a = new AlertDialog.Builder(Activity_Accodami_IMieiTicket.this);
                    a.setTitle(getString(R.string.TESTO_ATTENZIONE));
                    a.setMessage(getString(R.string.MENU_ACCODAMI_CANCELLA_MAX));
                    a.setCancelable(false);
                    a.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {

                        }
                    });
                    a.show();
                }

            }
        });


        
        rl_Everything = (RelativeLayout) findViewById(R.id.Everything);
        rl_overlay = (RelativeLayout) findViewById(R.id.overlay);
        // The overlay starts hidden; only a "called" response handled in personeDavanti makes it
        // visible.
        rl_overlay.setVisibility(View.GONE);



        tvMsg = (TextView)findViewById(R.id.tvMsg);
        tvTicket = (TextView)findViewById(R.id.tvTicket);
        tvTicketmsg = (TextView)findViewById(R.id.tvTicketmsg);
        tvId = (TextView)findViewById(R.id.tvID);
        tvIcona = (TextView)findViewById(R.id.tvIcona);
        tvData = (TextView)findViewById(R.id.tvData);

        tvID_iltuoturno=(TextView)findViewById(R.id.tvID_iltuoturno);
        tvMSg_iltuoturno=(TextView)findViewById(R.id.tvTicketmsg_iltuoturno);
        
        tvIcona.setTypeface(Globals.getInstance().AtbMobile);

        tvMsg.setTypeface(Globals.getInstance().RobotoMedium);
        tvTicketmsg.setTypeface(Globals.getInstance().RobotoMedium);
        tvTicket.setTypeface(Globals.getInstance().RobotoMedium);
        tvId.setTypeface(Globals.getInstance().RobotoMedium);
        tvData.setTypeface(Globals.getInstance().RobotoLight);


        tvID_iltuoturno.setTypeface(Globals.getInstance().RobotoMedium);
        tvMSg_iltuoturno.setTypeface(Globals.getInstance().RobotoMedium);


        tvMsg.setTextColor(Color.parseColor(voceMenu.bgColor));


        // The task runs on the Timer's own thread; refreshToken only queues a Volley request
        // there, and Volley delivers the callbacks on the main thread, where the views are
        // changed.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                refreshToken();
            }
        },  TIMER_TIME_MS, TIMER_TIME_MS);
        // Cleared here so nessunTicket may trigger one extra refresh for this activity instance.
        antirimbalzo_refresh=false;
    }
    
    // END - onCreate
    
    //  Per far funzionare lo scrolling del menu orizzontale
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        // This runs once the window has focus, when the menu buttons have been laid out and have
        // real positions and widths; selezionaElementoMenu needs those to compute the scroll.
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();    
    }


    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The day check runs before the delete button can be used, because the click handler
        // parses todayDelete as a number; with no stored day dailyResetCounter writes "0".
        dailyResetCounter();
        rl_Everything.setVisibility(View.VISIBLE);
        rl_overlay.setVisibility(View.GONE);
        // Any spinner left from an earlier resume is dismissed first so only one is open; the new
        // one is closed by a callback of the refresh started next.
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) updateProgressDialog.dismiss();
        updateProgressDialog= ProgressDialog.show(Activity_Accodami_IMieiTicket.this,getString(R.string.lbl_please_wait),"",true);
        refreshToken();
    }



    @Override
    protected void onDestroy()
    {
        // Timer.cancel stops later runs of the scheduled task; a run already in progress still
        // finishes.
        if (mTimer != null) mTimer.cancel();
        // The field is read once into a local because the deletion task can set it to null on the
        // Timer thread between the check and the cancel call.
        Timer timerCancella = mTimerCancella;
        if (timerCancella != null) timerCancella.cancel();
        super.onDestroy();
    }

    //  Azzera il contatore delle cancellazioni al cambio di giorno
    void dailyResetCounter()
    {
        // Example: a stored "today" from an earlier day formats differently from the current
        // yyyyMMdd string, so both keys are rewritten and todayDelete restarts at "0"; on the same
        // day todayDelete keeps its value. Any difference counts, including a clock set back.
        if((prefs.getString("today", null)!=null)&&(!"".equals(prefs.getString("today", null))))
        {
            try
            {
                // Parsing the stored value and formatting it again means only year, month and day
                // are compared, using the default time zone.
                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMdd");
                Date data_salvata = formatter1.parse(prefs.getString("today",null));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                Date adessoData = formatter1.parse(currentDateandTime);
                if(!formatter1.format(data_salvata).equals(formatter1.format(adessoData)))
                {
                    final DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    final String sdt = df.format(new Date(System.currentTimeMillis()));
                    prefs.edit().putString("today", sdt).commit();
                    prefs.edit().putString("todayDelete", "0").commit();
                }
            }
            catch (ParseException e)
            {
                // An unparsable stored day leaves both keys as they are, so the counter is not
                // reset.
                e.printStackTrace();
            }

        }
        else
        {
            // With no stored day, or an empty one, today is recorded and the counter starts at
            // "0".
            final DateFormat df = new SimpleDateFormat("yyyyMMdd");
            final String sdt = df.format(new Date(System.currentTimeMillis()));
            prefs.edit().putString("today", sdt).commit();
            prefs.edit().putString("todayDelete", "0").commit();
        }
    }
    
    
    void refreshToken()
    {
        // The token request is the first step of every refresh; personeDavanti needs the token, so
        // the queue lookup is made only from this success callback.
        String req = getString(R.string.network_uri_accodami_genera_token);

        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, req, null,
        new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                // A response without a token field leaves token as "", which personeDavanti then
                // sends as an empty parameter.
                token = Utils.getField(response, "token", "");
                // An empty string counts as "no ticket". If the key was never written, getString
                // returns the empty default, so that case is treated as "no ticket" too.
                if (!"".equals(prefs.getString("idTicket", "")))
                { personeDavanti(); }
                else
                {
                    // Only this branch closes the spinner here; when a ticket exists the dialog
                    // stays up until a personeDavanti callback closes it.
                    if (updateProgressDialog.isShowing())
                        updateProgressDialog.dismiss();
                    System.out.print("\n---- nessun ticket 1\n");
                    nessunTicket();
                }

                
            }
        }, new Response.ErrorListener()
        {
            
            @Override
            public void onErrorResponse(VolleyError error)
            {
                if (updateProgressDialog.isShowing())
                    updateProgressDialog.dismiss();
                
                // Exact class comparison keeps NoConnectionError apart from its superclass
                // NetworkError; a class not listed leaves msg empty. The label only goes into the
                // log.
                String msg = "";
                if (error.getClass().equals(AuthFailureError.class))        msg = "AuthFailureError";
                else if (error.getClass().equals(NetworkError.class))       msg = "NetworkError";
                else if (error.getClass().equals(NoConnectionError.class))  msg = "NoConnectionError";
                else if (error.getClass().equals(ParseError.class))         msg = "ParseError";
                else if (error.getClass().equals(ServerError.class))        msg = "ServerError";
                else if (error.getClass().equals(TimeoutError.class))       msg = "TimeoutError";
                else if (error.getClass().equals(VolleyError.class))        msg = "VolleyError";

                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                // The user sees a generic download error, then the ticket area is reset through
                // nessunTicket.
                AlertDialog.Builder a = new AlertDialog.Builder(Activity_Accodami_IMieiTicket.this);
                a.setTitle(getString(R.string.TESTO_ERRORE));
                a.setMessage(getString(R.string.DOWNLOAD_ERROR));
                a.setCancelable(false);
                a.setPositiveButton("Ok", null);
                a.show();

                nessunTicket();
                
            }
        });
        int socketTimeout = Globals.K_TIMEOUT;
        // Socket timeout of Globals.K_TIMEOUT with at most one retry before onErrorResponse runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);          //1 -> max retry
        getRequest.setRetryPolicy(policy);

        // The request goes onto the shared queue in Globals; the callbacks run later, after this
        // method has returned.
        Globals.getInstance().connectionQueue.add(getRequest);
    }
    //  END - refreshToken
    
    void nessunTicket()
    {
        // Blanks every ticket field and shows only the "no ticket" text, centred at 40sp, with the
        // separator and the delete button hidden.
        tvIcona.setText("");
        tvMsg.setText("");
        tvTicketmsg.setText("");
        tvTicket.setText("");
        tvId.setText(getString(R.string.MENU_ACCODAMI_NO_TICKET));

        tvId.setGravity(Gravity.CENTER);
        tvId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);

        tvData.setText("");

        imgSeparatore.setVisibility(View.GONE);
        btnCancella.setVisibility(View.GONE);
        // A stored ticket that produced no count gets one more refresh, and the flag limits that
        // to once per activity instance. A missing key returns null here, which is not equal to
        // "", so it also leads to the extra refresh.
        if ( !"".equals(prefs.getString("idTicket", null)) && antirimbalzo_refresh==false)
        {
            refreshToken();
            antirimbalzo_refresh = true;
        }
    }
    
    void personeDavanti()
    {
        // Built from the stored ticket id and the token that refreshToken assigned just before
        // calling this method.
        String req = getString(R.string.network_uri_persone_davanti) + prefs.getString("idTicket", null) + "&token=" + token;
        System.out.print("\nreq: "+getString(R.string.network_uri_persone_davanti) + prefs.getString("idTicket", null)+"\n");
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, req, null,
        new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                // Closes the spinner opened in onResume; refreshToken left it open for this
                // request.
                if (updateProgressDialog.isShowing())
                    updateProgressDialog.dismiss();


                System.out.print("\nresponse: "+response+"\n");
                // A missing or empty Persone field is handled like having no ticket and falls back
                // to nessunTicket.
                if (!"".equals(Utils.getField(response, "Persone", "")))
                {
                    // The ticket details shown come from preferences, not from the response; only
                    // the count and the called flag come from the server.
                    tvIcona.setText("e");
                    tvTicketmsg.setText("Ticket: ");
                    tvTicket.setText(prefs.getString("nomeServizio",null));
                    tvId.setText(prefs.getString("numero",null));
                    tvData.setText(prefs.getString("dataEmissione",null));

                    String dato= Utils.getField(response, "Persone", "");
                    String chiamato= Utils.getField(response, "Chiamato", "");

                    // Persone is parsed as the number of people ahead: 0 selects the called/next
                    // case, 1 the singular text and anything else the plural one. Example: "4"
                    // shows "4 " followed by MENU_ACCODAMI_TICKET_PERSONE_DAVANTI.
                    int dato_numérico=Integer.parseInt(dato);
                    switch (dato_numérico)
                    {
                        case 0:
                        {
                            // Chiamato must equal "SI" exactly, case included, for the overlay;
                            // with nobody ahead and any other value the user is only told they are
                            // next.
                            if(chiamato.equals("SI"))
                            {
                                rl_Everything.setVisibility(View.GONE);
                                rl_overlay.setVisibility(View.VISIBLE);
                                tvID_iltuoturno.setText(prefs.getString("numero", null));
                                tvMSg_iltuoturno.setText(getString(R.string.MENU_ACCODAMI_TICKET_TUO_TURNO));

                                // Stopping the polling timer means no timed refresh follows once
                                // the turn arrives; onResume can still start one.
                                if (mTimer!=null)
                                {
                                    System.out.print("\n cancello timer\n");
                                    if (updateProgressDialog!=null) updateProgressDialog.dismiss();
                                    mTimer.cancel();
                                    mTimer.purge();

                                }
                                // The call time is stored as yyyyMMddHHmmss under dataIlTuoTurno
                                // and is cleared together with the other ticket keys.
                                final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                                final String sdt = df.format(new Date(System.currentTimeMillis()));

                                prefs.edit().putString("dataIlTuoTurno", sdt).commit();

                                //  Dopo il tempo previsto il ticket viene cancellato
                                if (mTimerCancella == null)
                                {
                                // The null check above keeps a repeated "called" response, such as
                                // one after onResume, from starting a second countdown while one
                                // is pending.
                                mTimerCancella = new Timer();
                                // The first run comes after TIMER_CANCELLA_TIME_MS; the 1 ms
                                // period has no effect because the task cancels its own timer
                                // during that first run.
                                mTimerCancella.schedule(new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Clears the same keys as a manual deletion but leaves
                                        // todayDelete alone, so the automatic removal does not
                                        // count towards the daily limit.
                                        prefs.edit().putString("idTicket", "").commit();
                                        prefs.edit().putString("numero", "").commit();
                                        prefs.edit().putString("nomeServizio", "").commit();
                                        prefs.edit().putString("dataEmissione", "").commit();
                                        prefs.edit().putString("dataIlTuoTurno","").commit();
                                        mTimerCancella.cancel();
                                        // With the field back to null, Back and onDestroy skip it
                                        // and a later "called" response could schedule a new
                                        // countdown.
                                        mTimerCancella = null;
                                        //  Spostamento sottomenu
                                        Globals.getInstance().selectedVoceSottoMenuIndex = 0;
                                        Intent _intent = new Intent(getApplicationContext(), Activity_Accodami_Coda.class);
                                        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(_intent);
                                        overridePendingTransition(0, 0);
                                        finish();

                                    }
                                },  TIMER_CANCELLA_TIME_MS, 1);
                                }


                            }
                            else
                            {
                                // Nobody ahead but not yet called: the normal view stays and tvMsg
                                // says the user is next.
                                rl_Everything.setVisibility(View.VISIBLE);
                                rl_overlay.setVisibility(View.GONE);
                                tvMsg.setText(getString(R.string.MENU_ACCODAMI_TICKET_SEI_IL_PROSSIMO));
                            }

                            break;
                        }

                        case 1:
                        {
                            rl_Everything.setVisibility(View.VISIBLE);
                            rl_overlay.setVisibility(View.GONE);
                            // Exactly one person ahead uses the singular string resource.
                            tvMsg.setText(dato + " " + getString(R.string.MENU_ACCODAMI_TICKET_PERSONA_DAVANTI));
                            break;
                        }

                        default:
                        {
                            rl_Everything.setVisibility(View.VISIBLE);
                            rl_overlay.setVisibility(View.GONE);
                            tvMsg.setText(dato + " " + getString(R.string.MENU_ACCODAMI_TICKET_PERSONE_DAVANTI));
                            break;
                        }
                    }
                }
                else
                {
                    nessunTicket();
                    System.out.print("\n---- nessun ticket 3\n");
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
                if (error.getClass().equals(AuthFailureError.class))        msg = "AuthFailureError";
                else if (error.getClass().equals(NetworkError.class))       msg = "NetworkError";
                else if (error.getClass().equals(NoConnectionError.class))  msg = "NoConnectionError";
                else if (error.getClass().equals(ParseError.class))         msg = "ParseError";
                else if (error.getClass().equals(ServerError.class))        msg = "ServerError";
                else if (error.getClass().equals(TimeoutError.class))       msg = "TimeoutError";
                else if (error.getClass().equals(VolleyError.class))        msg = "VolleyError";

                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());
                
                nessunTicket();
                System.out.print("\n---- nessun ticket 4\n");

            }
        });
        int socketTimeout = Globals.K_TIMEOUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);          //1 -> max retry
        getRequest.setRetryPolicy(policy);

        Globals.getInstance().connectionQueue.add(getRequest);
    }
    
    void setupHorizontalScrollView()
    {
        LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
        // Existing children are removed first so the tabs are not added twice if this runs again.
        if (llMenu!=null) llMenu.removeAllViews();


        LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Tab order matters: the click handler and selezionaElementoMenu work by array index,
            // and index 1 is this screen.
            String[] menuAccodami = {getString(R.string.MENU_ACCODAMI_CODA), getString(R.string.MENU_ACCODAMI_I_MIEI_TICKET), getString(R.string.MENU_ACCODAMI_PRENOTA)};

        for (int indice=0; indice<menuAccodami.length; indice++)
        {
            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);
            final Button btn = (Button)view.findViewById(R.id.btn);
            if (btn!=null)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Weight 1 on every tab shares spare width evenly when the tabs together are
                // narrower than the screen.
                params.weight = 1.0f;
                view.setLayoutParams(params);
                // Removing the transformation method keeps the label's own capitalisation instead
                // of the button's default all-caps.
                btn.setTransformationMethod(null);
                btn.setText(menuAccodami[indice]);
                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize(14.0f);



                // The anonymous listener needs a final copy of the loop index.
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        if (finalIndice ==0)
                        {
                            //  Spostamento sottomenu
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent _intent = new Intent(getApplicationContext(), Activity_Accodami_Coda.class);
                            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(_intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice ==1)
                        {
                            //  Spostamento sottomenu
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            // Choosing the current tab starts a fresh instance and finishes this
                            // one, which reloads the ticket state through onCreate and onResume.
                            Intent _intent = new Intent(getApplicationContext(), Activity_Accodami_IMieiTicket.class);
                            _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(_intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice ==2)
                        {
                            // The booking tab opens an external web page and leaves this screen
                            // open.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.network_uri_accodami_prenota)));
                            startActivity(browserIntent);
                        }

                    }
                });
            }
            //  LinearLayout
            if (llMenu!=null) llMenu.addView(view);
        }
    }
    
    
    // END - setupHorizontalScrollView
    
    
    
    void selezionaElementoMenu()
    {
        // The highlighted tab is fixed at 1, the position of this screen in the menu built by
        // setupHorizontalScrollView.
        final int[] indiceSelezionato = {1};
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
        // Every tab's indicator is hidden first, then only the selected one is shown again; each
        // menu child must be a RelativeLayout or the cast fails.
        for (int i=0; i<llMenu.getChildCount(); i++)
        {
            ImageView iv = (ImageView)((RelativeLayout)llMenu.getChildAt(i)).findViewById(R.id.iv);
            if (iv!=null) iv.setVisibility(View.INVISIBLE);
        }
        
        //  Controllo esistenza elemento selezionato
        if (indiceSelezionato[0] < llMenu.getChildCount())
        {
            View v = llMenu.getChildAt(indiceSelezionato[0]);
            //  Selezione giusta
            ImageView iv = (ImageView)((RelativeLayout)llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
            if (iv!=null) iv.setVisibility(View.VISIBLE);
            
            final int x_view = (int) v.getX();
            final int w_view = v.getWidth();
            int x_scroll;
            
            // Example: screen 1080 px wide, tab at x 900 with width 300: 1200 > 1080 and it is not
            // the last tab, so x_scroll = (900 + 150) - 540 = 510, which centres it. A tab that
            // fits needs no scroll, and the last one scrolls to its right edge.
            if(w_view + x_view <= size.x)                                   //  Se non mi devo scrollare
            { x_scroll =0;  }
            else if(indiceSelezionato[0] == llMenu.getChildCount() - 1)     //  Se è l'ultimo elemento
            { x_scroll = x_view + w_view;   }
            else                                                            //  Centro in base alla posizione
            { x_scroll = (x_view + w_view / 2) - size.x /2;   }

            final int finalX = x_scroll;
            // The scroll is posted so it runs after pending layout work; it first jumps to 0 and
            // then to finalX.
            horizontalScrollView.post(new Runnable() 
            {
                public void run() 
                {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }
    

}
