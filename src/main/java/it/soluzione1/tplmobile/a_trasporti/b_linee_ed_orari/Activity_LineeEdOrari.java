/*
 * Lets the user choose a line and direction, a stop on that line, and a date and time, then opens
 * the results screen with those values. Line and stop come back through onActivityResult from two
 * list screens, and the stop list can only be opened once a route has been chosen. Shared state
 * sits in the Globals singleton: the menu entries, the selected menu and tab indexes, the
 * typefaces and the login flag. The top tab bar is rebuilt from the selected entry's children, and
 * each tab swaps this screen for another one. Whenever window focus changes, the current tab is
 * highlighted and scrolled into view.
 */
package it.soluzione1.tplmobile.a_trasporti.b_linee_ed_orari;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;
import it.soluzione1.tplmobile.a_trasporti.a_calcolaPercorso.Activity_CalcolaTragitto;
import it.soluzione1.tplmobile.a_trasporti.c_orari_fermata.Activity_OrariFermata;
import it.soluzione1.tplmobile.a_trasporti.d_acquista_biglietto.Activity_ElencoTariffe;
import it.soluzione1.tplmobile.a_trasporti.e_miei_biglietti.Activity_MieiBiglietti;
import it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti.Activity_MieiAbbonamenti;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class Activity_LineeEdOrari extends AppCompatActivity {
    
    /**
     * Request codes that onActivityResult uses to tell a line-selection result from a
     * stop-selection result.
     */
    private static final int SELEZIONE_LINEA = 1001;
    private static final int SELEZIONE_FERMATA = 1002;

    /**
     * Selection state filled by onActivityResult. An empty routeId means no line has been chosen
     * yet, which blocks the stop picker; direzione stays -1 until a line result arrives.
     */
    String routeLongName = "";
    String routeId = "";
    int direzione = -1;
    String capolinea = "";
    String stopName = "";
    String stopCode = "";

    /**
     * Set to the current time in onCreate and replaced only when the time dialog confirms;
     * btnTrova sends it as a string formatted with Utils.transitFormat.
     */
    Date startDate;
    /**
     * Working calendar for the picker callbacks; it is recreated on each showDateTimePicker call,
     * so a dialog never sees edits from an earlier one.
     */
    Calendar date;
    
    Button btnOra;
    Button btnSelezioneLinea;
    Button btnSelezioneFermata;
    Button btnBack;
    Button btnTrova;
    HorizontalScrollView horizontalScrollView;
    TextView tvTitolo, tvFreccia, tvNumeroLinea, tvIconaNumeroLinea, tvDirezione, tvIconaOra, tvIconaData;
    TextView tvData, tvOra, tvFermataDiRiferimento, tvIconaFermataDiRiferimento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without menu entries the get() calls further down would fail, so the app restarts from
        // the main screen; the return skips the rest of setup after finish().
        if (Globals.getInstance().voceMenuArrayList == null || Globals.getInstance().voceMenuArrayList.size() == 0) {
            // riavvio l'activity main
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
            return;
        }

        // This screen always sits at menu entry 1 and tab 1; setupHorizontalScrollView and
        // selezionaElementoMenu read these indexes to build and highlight the tabs.
        Globals.getInstance().selectedVoceMenuIndex = 1;
        Globals.getInstance().selectedVoceSottoMenuIndex = 1;

        startDate = new Date();   // ora attuale

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        setContentView(R.layout.activity_linee_ed_orari);

        // This entry supplies the title and the bgColor string used for the header, status bar,
        // icons and button. Color.parseColor throws IllegalArgumentException if the string is not
        // a valid colour.
        VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        RelativeLayout rFisso = findViewById(R.id.rFisso);
        if (rFisso != null)
            rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        // setStatusBarColor only exists from API 21, and the status bar is painted only when the
        // window draws system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = findViewById(R.id.tvTitolo);
        tvFreccia = findViewById(R.id.tvFreccia);
        tvNumeroLinea = findViewById(R.id.tvNumeroLinea);
        tvIconaNumeroLinea = findViewById(R.id.tvIconaNumeroLinea);
        tvDirezione = findViewById(R.id.tvDirezione);
        tvIconaData = findViewById(R.id.tvIconaData);
        tvIconaOra = findViewById(R.id.tvIconaOra);
        tvData = findViewById(R.id.tvData);
        tvOra = findViewById(R.id.tvOra);
        btnTrova = findViewById(R.id.btnTrova);
        tvFermataDiRiferimento = findViewById(R.id.tvFermataDiRiferimento);
        tvIconaFermataDiRiferimento = findViewById(R.id.tvIconaFermataDiRiferimento);
        btnSelezioneLinea =  findViewById(R.id.btnSelezioneLinea);
        btnSelezioneFermata =  findViewById(R.id.btnSelezioneFermata);
        btnOra =  findViewById(R.id.btnOra);
        
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
        tvTitolo.setText(voceMenu.titolo.toUpperCase());

        btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Back starts the main screen explicitly and finishes this one, instead of
                    // returning to whatever is below on the stack.
                    Intent intent = new Intent(Activity_LineeEdOrari.this, Activity_Main.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        tvNumeroLinea.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
        tvNumeroLinea.setTypeface(Globals.getInstance().RobotoLight);
        tvNumeroLinea.setText(getString(R.string.LINEA_NUMERO_LINEA));  // Numero di linea

        tvIconaNumeroLinea.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvIconaNumeroLinea.setTypeface(Globals.getInstance().AtbMobile);

        tvDirezione.setTypeface(Globals.getInstance().RobotoLight);
        // Stays empty until a line result supplies the terminus name.
        tvDirezione.setText("");    // Direzione

        tvIconaData.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvIconaData.setTypeface(Globals.getInstance().AtbMobile);

        tvIconaOra.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvIconaOra.setTypeface(Globals.getInstance().AtbMobile);

        tvData.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
        tvData.setTypeface(Globals.getInstance().RobotoLight);
        
        tvOra.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
        tvOra.setTypeface(Globals.getInstance().RobotoLight);

        tvFermataDiRiferimento.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
        tvFermataDiRiferimento.setTypeface(Globals.getInstance().RobotoLight);
        tvFermataDiRiferimento.setText(getString(R.string.ROUTE_FERMATA_DI_RIFERIMENTO)); // fermata di riferimento

        tvIconaFermataDiRiferimento.setTextColor(Color.parseColor(voceMenu.bgColor));
        tvIconaFermataDiRiferimento.setTypeface(Globals.getInstance().AtbMobile);

        btnTrova.setText(getString(R.string.BUS_FIND));
        btnTrova.setTypeface(Globals.getInstance().RobotoLight);
        btnTrova.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
        // Starts disabled with grey text; only onActivityResult enables it, once line, direction
        // and stop are all set.
        btnTrova.setEnabled(false);
        btnTrova.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));


        // imposto data e ora correnti
        String s = java.text.DateFormat.getDateInstance(DateFormat.SHORT).format(startDate);
        tvData.setText(s);
        s = DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate);
        tvOra.setText(s);


        btnOra.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        btnSelezioneLinea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // apro la scelta della linea
                Intent intent = new Intent(Activity_LineeEdOrari.this, Activity_ElencoLinee.class);
                // A stop belongs to the previous route and direction, so it is cleared and Find is
                // disabled right away, even if the user later backs out of the line list without
                // choosing.
                startActivityForResult(intent, SELEZIONE_LINEA);
                // svuoto le variabili relative alla fermata
                stopName = "";
                stopCode = "";
                // svuoto la textview della fermata
                tvFermataDiRiferimento.setText(getString(R.string.ROUTE_FERMATA_DI_RIFERIMENTO));
                // disabilito il bottone "trova"
                btnTrova.setEnabled(false);
                btnTrova.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grigioScuro));
            }
        });

        btnSelezioneFermata.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The stop list needs a route, so taps are ignored until a line result has set
                // routeId; route and direction go along as extras.
                if (routeId.length() > 0)   {
                    Intent intent = new Intent(Activity_LineeEdOrari.this, Activity_ElencoFermate.class);
                    intent.putExtra("routeId", routeId);
                    intent.putExtra("direzione", direzione);
                    startActivityForResult(intent, SELEZIONE_FERMATA);
                }
            }
        });


        // disattivo la scrollbar orizzontale del menu delle tab
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        if (horizontalScrollView != null)
            horizontalScrollView.setHorizontalScrollBarEnabled(false);

        setupHorizontalScrollView();


        // Starts the results screen without finishing this one, so the user can come back and
        // change the selection.
        btnTrova.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Activity_LineeEdOrari.this, Activity_LineeEdOrariRisultati.class);
                intent.putExtra("stopCode", stopCode);
                intent.putExtra("routeId", routeId);
                // The date travels as text in Utils.transitFormat rather than as a Date or long;
                // the other values go under the same keys the pickers returned them with.
                intent.putExtra("startDate", Utils.transitFormat.format(startDate.getTime()));
                intent.putExtra("direzione", direzione);
                intent.putExtra("routeLongName", routeLongName);
                startActivity(intent);
            }
        });

    }


    /**
     * Called whenever focus is gained or lost, after layout, so the tab positions and widths read
     * in selezionaElementoMenu are real by then.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }

    /**
     * Builds one tab per child of the selected menu entry, and each tab's click handler opens the
     * screen for its position.
     */
    void setupHorizontalScrollView() {
        // ricreo la orizzontalscrollview dalla lista della tab da visualizzare in alto

        LinearLayout llMenu = findViewById(R.id.llMenu);
        // Clearing first stops the tabs from being duplicated if the bar is rebuilt.
        if (llMenu != null)
            llMenu.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // recupero il voce menu base selezionato inizialmente (le tab da mostrare) a partire da "selectedVoceMenuIndex"
        VoceMenu voceMenuPadre = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

        // The loop index is both the tab's tag and the key of the navigation branch below, so the
        // order of the child entries decides which screen each tab opens.
        for (int indice = 0; indice < voceMenuPadre.array.size(); indice++) {
            VoceMenu voceMenu = voceMenuPadre.array.get(indice);

            View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
            view.setTag(indice);
            Button btn = view.findViewById(R.id.btn);
            if (btn != null) {
                // Each tab gets weight 1 so that, when they fit, the tabs share the bar's width.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1.0f;
                view.setLayoutParams(lp);
                // Removing the transformation method keeps the button from forcing its text to
                // upper case.
                btn.setTransformationMethod(null);  // faccio si che sia disattivata tutto maiuscolo

                // Logged-in users see titoloLoggedIn, unless it is empty, in which case the plain
                // title is used.
                if (Globals.getInstance().loggedIn && voceMenu.titoloLoggedIn.length() > 0)
                    btn.setText(voceMenu.titoloLoggedIn);
                else
                    btn.setText(voceMenu.titolo);

                btn.setTypeface(Globals.getInstance().RobotoLight);
                btn.setTextColor(Color.WHITE);
                btn.setTextSize((float)14);

                // A final copy is needed because the anonymous listener cannot capture the
                // changing loop variable.
                final int finalIndice = indice;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every branch stores the tab index, starts its screen with
                        // FLAG_ACTIVITY_NEW_TASK, turns off the transition animation and finishes
                        // this screen. Index 1 restarts this very screen, which resets every
                        // selection. An index above 5 has no branch, so such a tab does nothing.
                        if (finalIndice == 0) { // calcola tragitto
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_CalcolaTragitto.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 1) { // linee ed orari
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_LineeEdOrari.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 2) { // orari fermata
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_OrariFermata.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 3) { // elenco tariffe
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_ElencoTariffe.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 4) { // miei biglietti
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_MieiBiglietti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                        else if (finalIndice == 5) { // miei abbonamenti
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;

                            Intent intent = new Intent(getApplicationContext(), Activity_MieiAbbonamenti.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }

                    }
                });
            }

            if (llMenu != null)
                llMenu.addView(view);
        }
    }


    /**
     * The time dialog opens only from the date callback, so the date comes first. Both dialogs
     * start at the current time, not at the previous startDate. Cancelling either dialog leaves
     * startDate as it was, because it is assigned only in onTimeSet.
     */
    public void showDateTimePicker() {
        final Calendar currentDate = Calendar.getInstance();
        date = Calendar.getInstance();
        new DatePickerDialog(Activity_LineeEdOrari.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar months are 0-based, and the DatePicker also reports monthOfYear
                // 0-based, so the value is passed through as is.
                date.set(year, monthOfYear, dayOfMonth);
                new TimePickerDialog(Activity_LineeEdOrari.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only hour and minute are set. Choosing 14:05 gives HOUR_OF_DAY 14 and
                        // MINUTE 5, while seconds and milliseconds keep their values from when the
                        // dialog opened.
                        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date.set(Calendar.MINUTE, minute);
                        startDate = date.getTime();
                        // Debug trace written to standard output.
                        System.out.print("\n" + "strdate: " + startDate + "\n");

                        // Refreshes both labels from the new startDate, in the same short formats
                        // used at start-up.
                        String s = java.text.DateFormat.getDateInstance(DateFormat.SHORT).format(startDate);
                        tvData.setText(s);
                        s = DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate);
                        tvOra.setText(s);
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), true).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, such as a cancelled picker, returns here. Nothing changes then,
        // and Find stays in whatever state the line button left it.
        if (data == null)
            return;

        switch (requestCode) {
            case SELEZIONE_LINEA:
                routeLongName = data.getStringExtra("routeLongName");
                // If the extra is missing this yields 0, not -1, so after any line result the
                // direction check below passes.
                direzione = data.getIntExtra("direzione", 0);
                capolinea = data.getStringExtra("capolinea");
                // These four values come from the line list and are kept until the next line
                // result; the screen's own line button clears only the stop.
                routeId = data.getStringExtra("routeId");

                tvNumeroLinea.setText(routeLongName);   // linea selezionata
                tvNumeroLinea.setTypeface(Globals.getInstance().RobotoMedium);
                tvDirezione.setText(capolinea);    // direzione
                break;
            case SELEZIONE_FERMATA:
                // fermata selezionata
                stopCode = data.getStringExtra("stopCode");
                stopName = data.getStringExtra("stopName");
                tvFermataDiRiferimento.setText(stopName);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        // There is no else branch that disables Find; the line button does the disabling. This
        // check only turns it on once line, direction and stop are all present.
        if (routeLongName.length() > 0 && direzione != -1 && stopCode.length() > 0) {
            btnTrova.setEnabled(true);
            btnTrova.setTextColor(Color.WHITE);
        }
    }


    /**
     * Hides every tab's selection indicator, shows the one at selectedVoceSottoMenuIndex, and
     * scrolls the bar so that tab is visible.
     */
    void selezionaElementoMenu() {
        int indiceSelezionato[] = { Globals.getInstance().selectedVoceSottoMenuIndex };

        // size.x is the screen width in pixels, used to decide whether the selected tab already
        // fits on screen.
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LinearLayout llMenu = findViewById(R.id.llMenu);
        // Every tab root is cast to RelativeLayout, so tab_menu_oriz must keep a RelativeLayout as
        // its root.
        for (int i = 0; i < llMenu.getChildCount(); i++) {
            RelativeLayout l = (RelativeLayout)llMenu.getChildAt(i);
            ImageView iv = l.findViewById(R.id.iv);
            if (iv != null)
                iv.setVisibility(View.INVISIBLE);
        }

        // The bounds check skips highlighting and scrolling when the stored index has no tab.
        if (indiceSelezionato[0] < llMenu.getChildCount()) {
            View v = llMenu.getChildAt(indiceSelezionato[0]);

            RelativeLayout l =(RelativeLayout) llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = l.findViewById(R.id.iv);
            if (iv != null)
                iv.setVisibility(View.VISIBLE);

            int x_view = (int) v.getX();
            int w_view = v.getWidth();
            int x_scroll;
            // Example with a 1080 px screen: a tab at x 200, width 300 ends at 500, so the bar
            // stays at 0. A middle tab at x 900, width 300 ends at 1200 > 1080 and gets 900 + 150
            // - 540 = 510, which centres it. The last tab gets 1200, which the scroll view clamps
            // to its end.
            if (w_view + x_view <= size.x)  // la voce selezionata è già visibile nello schermo
                x_scroll = 0;   // quindi si sta nella posizione iniziale
                // se è l'ultima voce scorro fino alla fine
            else if (indiceSelezionato[0] == llMenu.getChildCount() - 1)
                x_scroll = x_view + w_view;
                // altrimenti centro il bottone selezionato nello schermo
            else {
                x_scroll = x_view + w_view / 2 - size.x / 2;    // altrimenti calcolo la posizione centrata
            }

            final int finalX = x_scroll;
            // Posting runs the scroll after pending layout. Resetting to 0 first means the final
            // position does not depend on where the bar was before.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // riporto prima la scrollview all'inizio
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());

                    // e poi ricentro la scrollview sulla voce di menu corrente
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
        }
    }

}
