package it.soluzione1.tplmobile.b_parcheggi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.MyNotificationPublisher;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_AcquistaSostaPagamento extends AppCompatActivity {
    Button btnBack;
    TextView tvTitolo;
    TextView tvFreccia;

    WebView webView;

    ProgressDialog updateProgressDialog;

    /**
     * Code of the started transaction: null until the start response arrives, and a non-null value
     * stops onResume from posting another start. The value is also copied to Globals, which is
     * where backPagamento reads it.
     */
    String qrCodeTicket;
    /**
     * Set just before the start request is queued and never reset in this class, so the start is
     * posted at most once per activity instance.
     */
    boolean transazioneAvviata;
    /**
     * Read from the start response and stored; no other code in this class reads it.
     */
    int statusCode;

    /**
     * Payment page address from the start response, with the two return parameters appended before
     * it is loaded.
     */
    String urlWebView;

    /**
     * Purchase extras from the launching intent, each left at its default (0 or null) when the
     * extra is missing. onResume starts a transaction only when the numbers are positive and the
     * plate is non-empty.
     */
    double amount;
    long idTariff;
    int duration;
    String numberPlate;

    /**
     * Milliseconds before the timeout dialog, with 0 meaning no timer. It is parsed from a String
     * extra, so a non-numeric value makes Integer.parseInt throw in onCreate.
     */
    Integer timeOut = 0;
    /**
     * Kept so pulisciTimerScadenza can cancel it; it is null when no timeout was given or after it
     * has been cancelled.
     */
    Timer timer;

    /**
     * Start time as yyyyMMddHHmmss text, filled from the "sosta" object of either response; while
     * it is empty, schedulaNotificaScadenza schedules nothing.
     */
    String dataOraInizio = "";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. The timer thread posts here so the dialog is built on the UI thread.
     */
    private Handler goBackByTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaPagamento.this);
            builder.setTitle(getString(R.string.TESTO_ERRORE));
            builder.setMessage(getString(R.string.TRANSACTION_ERROR_TIMEOUT));
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Ok does not just close the dialog: it runs the back button's listener, and
                    // so backPagamento, which asks the server for the payment status.
                    btnBack.callOnClick();
                }
            });

            builder.show();

            super.handleMessage(msg);
        }
    };

    /**
     * Styles the screen from the selected menu entry, reads the purchase extras and arms the
     * optional timeout; the transaction itself starts later, in onResume.
     */
    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without menu data the screen cannot be styled, so the app returns to Activity_Main.
        // timeOut then stays 0, so the timer block below does nothing.
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            Intent intent = new Intent(Activity_AcquistaSostaPagamento.this, Activity_Main.class);
            startActivity(intent);
            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.activity_acquista_sosta_pagamento);

            qrCodeTicket = null;

            // Placeholder that is never shown; it gives the isShowing() checks in the request code
            // an object until the first real dialog replaces it.
            updateProgressDialog = new ProgressDialog(getApplicationContext());

            // selectedVoceMenuIndex must be a valid index into the list, and the entry's bgColor
            // must be a string that Color.parseColor accepts, or these calls throw.
            VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = findViewById(R.id.rFisso);
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }

            // The status bar colour can only be set from Lollipop up, and the flag lets the window
            // draw the bar background itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = findViewById(R.id.tvTitolo);
            tvFreccia = findViewById(R.id.tvFreccia);
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(getString(R.string.TESTO_TORNA_ALL_APP).toUpperCase());

            btnBack = findViewById(R.id.btnBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        backPagamento();
                    }
                });
            }

            Intent i = getIntent();
            if (i.hasExtra("amount")) {
                amount = i.getDoubleExtra("amount", 0);
            }
            if (i.hasExtra("duration")) {
                duration = i.getIntExtra("duration", 0);
            }
            if (i.hasExtra("idTariff")) {
                idTariff = i.getLongExtra("idTariff", 0);
            }
            if (i.hasExtra("numberPlate")) {
                numberPlate = i.getStringExtra("numberPlate");
            }
            if (i.hasExtra("timeOut")) {
                timeOut=Integer.parseInt(i.getStringExtra("timeOut"));
            }

            webView = findViewById(R.id.webView);
        }
        if (timeOut != 0) { // schedulo un timer che allo schadere ritorna indietro nel caso in cui ìl pagamento non riuscisse ad andare in errore o ci perdessimo dietro
            // Only the period of the fixed-rate schedule. The task cancels its timer on its first
            // run, so the period never causes a second run.
            final int delay = 1; // milliseconds of delay in the update loop


            timer = new Timer();
            // Final local copy, so the task cancels its own timer even after pulisciTimerScadenza
            // has set the field to null.
            final Timer timerScadenza = timer;
            final TimerTask t = new TimerTask() {
                public void run() {
                    if (updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();
                    }
                    goBackByTimer.sendEmptyMessage(0);
                    // Cancelling from inside the task makes the current run the last one.
                    timerScadenza.cancel();

                }
            };

            // The first run comes after timeOut ms. For example, an extra of "120000" shows the
            // dialog after two minutes unless a finish path has cancelled the timer by then.
            timer.scheduleAtFixedRate(t, timeOut, delay);
        }

    }

    /**
     * Cancels the timeout timer and drops the reference; a second call does nothing, because the
     * field is then null.
     */
    private void pulisciTimerScadenza(){
        if(timer != null){
            System.out.print("\n cancello timer\n");
            timer.cancel();
            timer = null;
        }
    }
    @Override
    protected void onDestroy() {
        pulisciTimerScadenza();
        // Removes a timeout message that may already be queued, so its dialog is not built for a
        // destroyed activity.
        goBackByTimer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Back closes the screen at once, without the status check that the header button runs, after
     * cancelling the timer. Other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false; // consume event

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                pulisciTimerScadenza();
                finish();
                consumed = true;
                break;

            default:
                consumed = super.onKeyDown(keyCode, event);

        }

        return consumed;
    }

    /**
     * Schedules a reminder before the purchased time runs out, using duration as minutes plus any
     * wait until the server's start time. It does nothing while dataOraInizio is empty, so it must
     * run after a response has filled it.
     */
    private void schedulaNotificaScadenza(){
        Calendar calendar;

        long delay = 0;
        String ExpiryTime="";

        if(!"".equals(dataOraInizio)){

            // creo il date con i minuti di inizio della sosta
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // Both the server start time and the current time are brought to whole seconds in this
            // pattern, so the difference below has no millisecond part.
            Date date1;
            try {
                date1 = format.parse(dataOraInizio);


                // creo il date con l'orario attuale
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                Date date2 = format.parse(currentDateandTime);


                // effettuiamo la sottrazione
                long diffInMs = (date1.getTime() - date2.getTime());
                // Truncated to whole minutes from now to the start. For example, a start 5 min 30
                // s ahead gives 330 s, then 5, so delay = duration + 5. A start in the past, or
                // less than two minutes ahead, gives 1 or less, and delay is just duration.
                long numberOfMin = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                numberOfMin = numberOfMin / 60;

                if (numberOfMin > 1) {
                    delay = duration+ numberOfMin;
                }else{
                    delay = duration;
                }

                calendar = Calendar.getInstance();

                // The expiry is now plus delay minutes; ExpiryTime is that instant as HH:mm and is
                // shown in the notification text.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(delay));

                final SimpleDateFormat df = new SimpleDateFormat("HH:mm");

                // The notification fires delay minus DeltaScadenzaSosta minutes from now. With
                // delay 65 and a delta of 10 it fires after 55 minutes, ahead of the HH:mm it
                // names.
                ExpiryTime = df.format(calendar.getTime());

                System.out.print("\n delay "+delay+"\n");

                System.out.print("\n orario scadenza: "+ExpiryTime+"\n");
            } catch (ParseException e) {
                // On a parse failure only the trace is printed; the scheduling call after this
                // block still runs, with delay at 0 and ExpiryTime empty.
                e.printStackTrace();
            }

            //schedulo la notifica
                scheduleNotification(getNotification(getString(R.string.SOSTA_SCADENZA_TITOLO) , getString(R.string.SOSTA_DURATA_SOSTA_SCADENZA) + " " +  ExpiryTime ), TimeUnit.MINUTES.toMillis(delay -Globals.getInstance().DeltaScadenzaSosta));

        }

    }
    /**
     * Hands the built notification to MyNotificationPublisher through a broadcast that
     * AlarmManager sends after delay milliseconds.
     */
    private void scheduleNotification(Notification notification, long delay) {
        Intent notificationIntent = new Intent(this, MyNotificationPublisher.class);
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION, notification);
        // Request code 0 and an intent with the same component give the same PendingIntent each
        // time, and FLAG_UPDATE_CURRENT replaces its extras. AlarmManager.set with that
        // PendingIntent replaces an earlier alarm, so only the latest reminder stays pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME counts from boot, including sleep, so changes to the wall clock do not
        // move the alarm; the WAKEUP type wakes the device when it fires.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        assert alarmManager != null;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * setChannelId overrides the "default" id passed to the builder, so the notification is posted
     * on channel "10001", with maximum priority, and it goes away when tapped.
     */
    private Notification getNotification(String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setChannelId("10001");
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        return builder.build();
    }

    /**
     * Asks the server for the outcome of the transaction whose code is in Globals. Success shows a
     * confirmation that leads to the list of purchases and the reminder; status false closes the
     * screen; an empty response only shows a toast.
     */
    private void backPagamento() {
        long currentTimestamp = System.currentTimeMillis();

        try {
            JSONObject paymentStatus = new JSONObject();
            paymentStatus.put("paymentCode", Globals.getInstance().qrCodeTicket);
            // Sent as an empty string; this method acts only on the status field of the response.
            paymentStatus.put("paymentStatus", "");

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("timestamp", currentTimestamp);
            jsonRequest.put("device", Utils.getDeviceObject());
            if (Globals.getInstance().token != null) {
                jsonRequest.put("token", Globals.getInstance().token);
            }
            jsonRequest.put("paymentStatus", paymentStatus);

            Log.v(getApplicationInfo().processName, "" + jsonRequest);

            if (updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
            }

            // Replaces the current progress dialog with a modal, indeterminate one that stays
            // until a listener below dismisses it.
            updateProgressDialog = ProgressDialog.show(Activity_AcquistaSostaPagamento.this, getString(R.string.lbl_please_wait), "", true);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_pagamenti_check)),
                    jsonRequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            Log.v(getApplicationInfo().processName, "---" + result.toString());

                            try {
                                if (result.length() > 0) {
                                    boolean status = result.getBoolean("status");
                                    JSONObject new_jo = null;
                                    // A false status closes the screen with a short error toast
                                    // and no reminder.
                                    if (!status) {
                                        Toast.makeText(Activity_AcquistaSostaPagamento.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                        pulisciTimerScadenza();
                                        finish();
                                    } else {
                                        // A successful response must carry a "sosta" object with
                                        // dataOraInizio. If it does not, the exception is caught
                                        // below and no confirmation dialog appears.
                                        new_jo = result.getJSONObject("sosta");
                                        dataOraInizio = new_jo.getString("dataOraInizio");
                                        System.out.print("\n dataora inzio: " +dataOraInizio +"\n");

                                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaPagamento.this);
                                        builder.setTitle(getString(R.string.SOSTA_SCADENZA_TITOLO));
                                        builder.setMessage(getString(R.string.SOSTA_SCADENZA_CONFERMA));
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = new Intent(Activity_AcquistaSostaPagamento.this, Activity_LeMieSoste.class);
                                                // CLEAR_TASK together with NEW_TASK empties the
                                                // current task before the list opens, so back from
                                                // there does not return to this payment flow.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                overridePendingTransition(0, 0);
                                                // Runs after dataOraInizio has been set from this
                                                // response, which the reminder needs.
                                                // pulisciTimerScadenza then stops the timeout before
                                                // finish.
                                                schedulaNotificaScadenza();
                                                pulisciTimerScadenza();
                                                finish();
                                            }
                                        });

                                        builder.show();
                                    }
                                } else {
                                    // An empty JSON object gets a toast with the raw response, and
                                    // the screen stays open.
                                    Toast.makeText(Activity_AcquistaSostaPagamento.this, getString(R.string.TESTO_ERRORE) + result.toString(), Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // Reached after every branch, including a caught exception, so the
                            // spinner never outlives the response.
                            if (updateProgressDialog.isShowing()) {
                                updateProgressDialog.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (updateProgressDialog.isShowing()) {
                                updateProgressDialog.dismiss();
                            }

                            String msg = "";
                            // The classes are compared exactly, not with instanceof. So a
                            // NoConnectionError gives "NoConnectionError" although Volley derives
                            // it from NetworkError, and an unlisted subclass leaves msg empty.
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

                            // The mapped name goes only to the log; the user always sees the
                            // generic download error, and the screen closes on Ok.
                            Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                            AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaPagamento.this);
                            builder.setTitle(getString(R.string.TESTO_ERRORE));
                            builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                            builder.setCancelable(false);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    pulisciTimerScadenza();
                                    finish();
                                }
                            });

                            builder.show();
                        }
                    }
            );

            int socketTimeout = Globals.K_TIMEOUT;
            // Volley's DefaultRetryPolicy takes a timeout, a retry count and a backoff factor. One
            // retry means the status check can be posted up to twice before the error listener
            // runs.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);

            // The request goes on the shared queue from Globals; the listeners above run when it
            // completes.
            Globals.getInstance().connectionQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Uri data = this.getIntent().getData();
        // A transaction is started only when the activity was not opened with a data URI, no start
        // request has been sent, no qrCode has been received yet, and every purchase extra is set.
        // transazioneAvviata is set when the request is sent, so a later onResume, even while it
        // is pending or after the payment page, does not start a second transaction.
        if ((data == null) && !transazioneAvviata && (qrCodeTicket == null) && (amount > 0) && (idTariff > 0) && (duration > 0) && (numberPlate.length() > 0)) {
            long currentTimestamp = System.currentTimeMillis();

            try {
                JSONObject paymentData = new JSONObject();
                // Field names come from string resources; "Sosta" is the fixed payment type sent
                // with every start.
                paymentData.put(getString(R.string.field_typeOfPayment), "Sosta");
                paymentData.put(getString(R.string.field_amount), amount);
                paymentData.put(getString(R.string.field_idTariff), idTariff);
                paymentData.put(getString(R.string.field_numberPlate), numberPlate);
                paymentData.put(getString(R.string.field_duration), duration);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("timestamp", currentTimestamp);
                jsonRequest.put("device", Utils.getDeviceObject());
                if (Globals.getInstance().token != null) {
                    jsonRequest.put("token", Globals.getInstance().token);
                }
                jsonRequest.put("paymentData", paymentData);

                Log.v(getApplicationInfo().processName, "" + jsonRequest);

                if (updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }

                // This spinner stays through the start request and, on success, until
                // onPageFinished reports that the payment page has loaded.
                updateProgressDialog = ProgressDialog.show(Activity_AcquistaSostaPagamento.this, getString(R.string.lbl_please_wait), "", true);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                        Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), getString(R.string.network_uri_pagamenti_inizio_transazione)),
                        jsonRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject result) {
                                Log.v(getApplicationInfo().processName, result.toString());

                                try {
                                    if (result.length() > 0) {
                                        boolean status = result.getBoolean("status");
                                        // With an "error" object and message, a dialog shows the
                                        // server's text and closes the screen on OK; without an
                                        // "error" object the screen closes at once. A missing
                                        // "message" key makes getString throw, which the catch
                                        // below only logs, leaving the screen open.
                                        if (!status) {
                                            if (updateProgressDialog.isShowing()) {
                                                updateProgressDialog.dismiss();
                                            }

                                            if (result.has("error")) {
                                                JSONObject jsonError = result.getJSONObject("error");
                                                String message = jsonError.getString("message");
                                                if (message != null) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaPagamento.this);
                                                    builder.setTitle(R.string.TESTO_ERRORE);
                                                    builder.setMessage(message);
                                                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            pulisciTimerScadenza();
                                                            finish();
                                                        }
                                                    });
                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                } else {
                                                    pulisciTimerScadenza();
                                                    finish();
                                                }
                                            } else {
                                                pulisciTimerScadenza();
                                                finish();
                                            }
                                        } else {
                                            // getString throws when qrCode is missing, so no page
                                            // loads. transazioneAvviata stays true, so no new
                                            // start follows either.
                                            qrCodeTicket = result.getString("qrCode");
                                            // backPagamento reads the code from Globals, not from
                                            // this field.
                                            Globals.getInstance().qrCodeTicket = qrCodeTicket;
                                            statusCode = result.getInt("statusCode");
                                            JSONObject new_jo = null;
                                            // The start time is optional here. Without it
                                            // dataOraInizio becomes empty, and only a later
                                            // status-check response can fill it.
                                            try {
                                                new_jo = result.getJSONObject("sosta");
                                                dataOraInizio = new_jo.getString("dataOraInizio");
                                                System.out.print("\n dataora inzio: " +dataOraInizio +"\n");
                                            }catch (JSONException ex){
                                                dataOraInizio = "";
                                                System.out.print("\n dataora inzio: " +dataOraInizio +"\n");
                                            }

                                            urlWebView = result.getString("urlWebView");
                                            urlWebView += "&url_back=atbmobile://acquistosostapagamento?res=KO&url_ok=atbmobile://acquistosostapagamento?res=OK";

                                            webView.getSettings().setJavaScriptEnabled(true);
                                            webView.setWebChromeClient(new WebChromeClient());
                                            webView.setWebViewClient(new WebViewClient() {
                                                @Override
                                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                    Log.v(getApplicationInfo().processName, "shouldOverrideUrlLoading " + url);

                                                    // This boolean shadows the response object named
                                                    // result in the enclosing listener; it is the value
                                                    // returned to the WebView.
                                                    boolean result = false;
                                                    // Case-insensitive prefix test for the return
                                                    // scheme, which also accepts the same address with
                                                    // unsafe: in front.
                                                    if (url.regionMatches(true, 0, "atbmobile://", 0, "atbmobile://".length()) || url.regionMatches(true, 0, "unsafe:atbmobile://", 0, "unsafe:atbmobile://".length())) {
                                                        Uri myURI = Uri.parse(url.replace("unsafe:", ""));
                                                        String res = "";

                                                        if (myURI != null) {
                                                            if (myURI.toString().contains("res=")) {
                                                                res = myURI.getQueryParameter("res");
                                                            }
                                                        }

                                                        if (res.equalsIgnoreCase("ok")) {
                                                            backPagamento();
                                                        } else {
                                                            if (!url.contains("unsafe:") && url.contains("res=OK")) { // il pagamento è andato a buon fine ma nessuno lo conferma, ritorno alla homepage.
                                                                backPagamento();
                                                                pulisciTimerScadenza();
                                                                finish();
                                                            } else {
                                                                if (!url.contains("unsafe:") && !url.contains("res=OK")) {

                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaPagamento.this);
                                                                    AlertDialog alertDialog = builder.create();

                                                                    alertDialog.setTitle(getString(R.string.TESTO_ERRORE));
                                                                    alertDialog.setMessage(getString(R.string.TRANSACTION_ERROR_TITLE));
                                                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    pulisciTimerScadenza();
                                                                                    finish();
                                                                                }
                                                                            });

                                                                    alertDialog.show();
                                                                } else {
                                                                    Toast.makeText(Activity_AcquistaSostaPagamento.this, getString(R.string.TESTO_ERRORE), Toast.LENGTH_SHORT).show();
                                                                    pulisciTimerScadenza();
                                                                    finish();
                                                                }
                                                            }
                                                        }

                                                        // Returning true keeps the WebView from loading the
                                                        // return address itself; every other address returns
                                                        // false and loads normally.
                                                        result = true;
                                                    }

                                                    return result;
                                                }

                                                @Override
                                                public void onPageFinished(WebView view, String url) {
                                                    // Closes the spinner left from the start request
                                                    // once the payment page, or any later page, has
                                                    // loaded.
                                                    if (updateProgressDialog.isShowing()) {
                                                        updateProgressDialog.dismiss();
                                                    }
                                                }

                                                @Override
                                                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                                                    // The default implementation cancels the load, so
                                                    // the page with the certificate error is not shown;
                                                    // the dialog only informs, and its button just
                                                    // dismisses it.
                                                    super.onReceivedSslError(view, handler, error);
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaPagamento.this);
                                                    builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                                                    builder.setNegativeButton(R.string.fermati, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    final AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                }
                                            });
                                            webView.loadUrl(urlWebView);
                                        }
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Same class-to-name mapping as in backPagamento; the name is only
                                // logged, and the user sees the generic download error before the
                                // screen closes.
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

                                Log.v(getApplicationInfo().processName, "ERRORE " + msg + ": " + error.toString());

                                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaPagamento.this);
                                builder.setTitle(getString(R.string.TESTO_ERRORE));
                                builder.setMessage(getString(R.string.DOWNLOAD_ERROR));
                                builder.setCancelable(false);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        pulisciTimerScadenza();
                                        finish();
                                    }
                                });

                                builder.show();
                            }
                        }
                );

                // Globals.K_TIMEOUT is the socket timeout for the single attempt.
                int socketTimeout = Globals.K_TIMEOUT;
                // No retry, so the transaction start is posted only once.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonObjectRequest.setRetryPolicy(policy);

                transazioneAvviata = true;
                Globals.getInstance().connectionQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
