/*
 * Shows a purchase screen for a tourism fare received in the launching intent under "ticket". It
 * displays the fare's price, duration and zone, and lets the user choose a number of people from
 * 10 to 80 and a start date. The quantity is shared state: the up and down buttons change it,
 * typing in the edit field changes it, and every change recomputes the total as unit cost times
 * quantity. When the count is valid, the purchase button passes the fare, the quantity and the
 * start date in milliseconds to the payment screen; otherwise it shows the maximum-number alert.
 * If the global menu list is null or empty, the screen opens the main activity and finishes.
 */
package it.soluzione1.tplmobile.a_turismo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Globals;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class Activity_AcquistaBiglietto_Turismo extends AppCompatActivity {

    TextView tvFreccia;
    TextView tvTitolo;
    TextView tvTariffa;
    TextView tvValidita;
    TextView tvPrezzo;
    TextView tvDurata;
    TextView tvData;
    TextView tvNumPersone_;
    EditText tvNumPersone;
    TextView tvValidoIl_;
    TextView tvTotale_;
    TextView tvTotale;

    Button btnAcquista;
    Button btnSetData;
    Button btnSu;
    Button btnGiu;
    Button btnBack;


    /**
     * Fare read from the intent extra; calcolaTotale reads its cost, and the purchase button
     * forwards the same object to the payment screen.
     */
    Tariffa tariffa;

    /**
     * Starts at 10, the lowest allowed count; the buttons keep it between 10 and 80, but
     * checkEditText assigns whatever number was typed, including 0.
     */
    int quantita=10;
    /**
     * Gates the purchase button and is recomputed by checkEditText; it starts true because the
     * initial quantity of 10 is in range.
     */
    boolean numPersoneOk=true;
    /**
     * Defaults to the moment the screen is created, is replaced by the date picker, and is sent
     * onward as epoch milliseconds.
     */
    Date startDate;
    /**
     * Calendar that the picker callback writes into; showDateTimePicker creates a new one each
     * time the dialog opens.
     */
    Calendar date;

    ProgressDialog updateProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen setup runs only when the global menu list has entries; otherwise the else branch
        // at the end redirects to the main activity.
        if (Globals.getInstance().voceMenuArrayList!=null&&Globals.getInstance().voceMenuArrayList.size()!=0) {
            // Marks menu entry 2 and its first sub-entry as selected; entry 2 then supplies the
            // title and the bgColor used for nearly every widget below.
            Globals.getInstance().selectedVoceMenuIndex = 2;
            Globals.getInstance().selectedVoceSottoMenuIndex = 0;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
            startDate = new Date();
            setContentView(R.layout.activity_acquista_biglietto_turismo);
            updateProgressDialog = new ProgressDialog(getApplicationContext());

            Intent intent = getIntent();
            if (intent.hasExtra("ticket")) {
                tariffa = intent.getParcelableExtra("ticket");
            }


            final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

            RelativeLayout rFisso = ((RelativeLayout) findViewById(R.id.rFisso));
            if (rFisso != null) {
                rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
            }
            // Status bar coloring needs API 21 (Lollipop), so older devices keep the default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
            }

            tvTitolo = ((TextView) findViewById(R.id.tvTitolo));
            tvFreccia = ((TextView) findViewById(R.id.tvFreccia));
            tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
            tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
            tvTitolo.setText(voceMenu.titolo.toUpperCase());


            tvTariffa = ((TextView) findViewById(R.id.tvIndirizzo));
            tvPrezzo = ((TextView) findViewById(R.id.tvPrezzo));
            tvDurata = ((TextView) findViewById(R.id.tvDurata));
            tvValidita = ((TextView) findViewById(R.id.tvValidita));
            tvValidoIl_=((TextView) findViewById(R.id.tvValidoIl_));
            tvData=((TextView) findViewById(R.id.tvData));
            tvNumPersone_ = ((TextView) findViewById(R.id.tvNumPersone_));
            tvNumPersone = ((EditText) findViewById(R.id.tvNumPersone));
            tvTotale_ = ((TextView) findViewById(R.id.tvTotale_));
            tvTotale = ((TextView) findViewById(R.id.tvTotale));
            btnAcquista = ((Button) findViewById(R.id.btnAcquista));
            btnSetData=((Button) findViewById(R.id.btnSetData));
            btnSu=((Button) findViewById(R.id.btnSu));
            btnGiu=((Button) findViewById(R.id.btnGiu));

            // Down button: decrements only while the count is above 10, so pressing it at 10
            // leaves 10, though the total is still recomputed.
            btnGiu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(quantita>10) {
                        quantita--;
                        // setText fires the TextWatcher, so checkEditText re-parses this same
                        // value and refreshes numPersoneOk as well.
                        tvNumPersone.setText(String.valueOf(quantita));
                    }
                    calcolaTotale();
                }
            });

            // Up button: increments until 80; a press at 80 shows the maximum-number alert instead
            // of going to 81.
            btnSu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(quantita<80) {
                        quantita++;
                        tvNumPersone.setText(String.valueOf(quantita));
                        calcolaTotale();
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBiglietto_Turismo.this);
                        builder.setMessage(getString(R.string.TICKET_MAX_NUMBER_TOURISM_TEXT));
                        builder.setPositiveButton("OK", null);
                        builder.setTitle(getString(R.string.TICKET_MAX_NUMBER_TITLE));
                        builder.show();
                    }
                }
            });

            tvTariffa.setTypeface(Globals.getInstance().RobotoLight);
            tvTariffa.setTextColor(Color.parseColor( voceMenu.bgColor));

            tvPrezzo.setTypeface(Globals.getInstance().RobotoMedium);
            tvPrezzo.setTextColor(Color.parseColor( voceMenu.bgColor));

            tvDurata.setTypeface(Globals.getInstance().RobotoLight);
            tvValidita.setTypeface(Globals.getInstance().RobotoLight);


            DateFormat formatoData=DateFormat.getDateInstance(DateFormat.SHORT);
            String strdateinizio = formatoData.format(startDate);
            tvData.setText(strdateinizio);
            tvData.setTextColor(Color.parseColor( voceMenu.bgColor));

            tvNumPersone_.setTypeface(Globals.getInstance().RobotoLight);
            tvNumPersone_.setTextColor(Color.parseColor( voceMenu.bgColor));

            tvValidoIl_.setTypeface(Globals.getInstance().RobotoLight);
            tvValidoIl_.setTextColor(Color.parseColor( voceMenu.bgColor));


            tvNumPersone.setTypeface(Globals.getInstance().RobotoMedium);
            tvNumPersone.setTextColor(Color.parseColor( voceMenu.bgColor));
            // Every change runs checkEditText, including typing and the setText calls made by the
            // buttons and by the field's click handler.
            tvNumPersone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    checkEditText();
                }
            });

            // Tapping the field clears it; the watcher then reads an empty string, so quantita
            // becomes 0 and numPersoneOk false until a valid number is typed.
            tvNumPersone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tvNumPersone.setText("");
                }
            });

            tvNumPersone.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    }
                    // Returning false leaves the editor action to the default handling.
                    return false;
                }
            });

            btnSu.setTextColor(Color.parseColor( voceMenu.bgColor));
            btnSu.setTypeface(Globals.getInstance().AtbMobile);

            btnGiu.setTextColor(Color.parseColor( voceMenu.bgColor));
            btnGiu.setTypeface(Globals.getInstance().AtbMobile);

            tvTotale_.setTypeface(Globals.getInstance().RobotoLight);
            tvTotale_.setTextColor(Color.parseColor( voceMenu.bgColor));

            tvTotale.setTypeface(Globals.getInstance().RobotoMedium);
            tvTotale.setTextColor(Color.parseColor( voceMenu.bgColor));

            btnAcquista.setTypeface(Globals.getInstance().RobotoLight);
            btnAcquista.setBackgroundColor( Color.parseColor(voceMenu.bgColor) );
            btnAcquista.setTextColor(Color.WHITE);

            // Users who are not logged in see the purchase button greyed out and disabled.
            if(!Globals.getInstance().loggedIn){
                btnAcquista.setEnabled(false);
                btnAcquista.setTextColor(ContextCompat.getColor(this, R.color.grigioChiaro1));
            }

            tvTariffa.setText(getString(R.string.TICKET_DETAILS_PRICE) + " " + tariffa.getZone().getTariffa());
            // String.format uses the default locale, so the decimal separator follows the device;
            // for example, 1.5 becomes "€ 1,50" under an Italian locale.
            tvPrezzo.setText(String.format("€ %.2f", tariffa.getCosto()));
            tvDurata.setText(getString(R.string.TICKET_DETAIL_DURATION) + " " + tariffa.getDurata() + " min.");
            tvValidita.setText(getString(R.string.TICKET_VALIDITA) + " " + tariffa.getZone().getDescrizione());

            tvNumPersone_.setText(getString(R.string.TICKET_NUM_PERSONE));
            tvValidoIl_.setText(getString(R.string.TICKET_VALID_FROM));
            tvTotale_.setText(getString(R.string.TICKET_TOTALE));

            // First total, computed for the starting quantity of 10.
            calcolaTotale();

            btnAcquista.setText(getString(R.string.MENU_ACQUISTA_BIGLIETTO));
            btnAcquista.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // numPersoneOk reflects the last text check; the quantity sent is the current
                    // quantita, which the check keeps in step with the field.
                    if(numPersoneOk) {
                        Intent intent = new Intent(Activity_AcquistaBiglietto_Turismo.this, Activity_AcquistaBigliettoPagamento_Turismo.class);
                        intent.putExtra("ticket", tariffa);
                        intent.putExtra("quantita", quantita);
                        intent.putExtra("dataConvalida",startDate.getTime());
                        startActivity(intent);
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaBiglietto_Turismo.this);
                        builder.setMessage(getString(R.string.TICKET_MAX_NUMBER_TOURISM_TEXT));
                        builder.setPositiveButton("OK", null);
                        builder.setTitle(getString(R.string.TICKET_MAX_NUMBER_TITLE));
                        builder.show();
                    }
                }
            });

            btnSetData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDateTimePicker();
                }
            });

            // The back button may be absent from the layout, so it is null-checked; finishing
            // returns to the previous screen.
            btnBack = ((Button) findViewById(R.id.btnBack));
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        }else{
            // Without menu data the screen cannot be styled, so it hands over to the main activity
            // and removes itself from the back stack.
            Intent intent = new Intent(this, Activity_Main.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Multiplies the unit cost by the current quantity and shows it with two decimals; for
     * example, a cost of 1.50 and 12 people gives "€ 18.00", with the separator depending on the
     * locale.
     */
    private void calcolaTotale(){
        double totale = this.tariffa.getCosto()*this.quantita;
        this.tvTotale.setText(String.format("€ %.2f", totale));
    }

    /**
     * Parses the field, treating empty or non-numeric text as 0, then stores the result even when
     * it is out of range, so the total always matches what was typed. For example, "5" sets
     * quantita to 5, numPersoneOk to false and the total to five fares, while "25" is accepted.
     */
    private void checkEditText(){
        int quantitaEdited=0;
        if(!this.tvNumPersone.getText().toString().equals("")) {
            try {
                quantitaEdited = Integer.parseInt(this.tvNumPersone.getText().toString());
            } catch (NumberFormatException e) {
                quantitaEdited = 0;
            }
        }
        // The inclusive range 10..80 matches the limits the buttons enforce.
        if(quantitaEdited>=10 && quantitaEdited<=80){
            numPersoneOk=true;
        }else{
            numPersoneOk=false;
        }
        this.quantita=quantitaEdited;
        calcolaTotale();
    }



    /**
     * Opens a date picker preset to today; when a date is chosen, startDate and the displayed
     * short-format date are both updated.
     */
    public void showDateTimePicker() {
        final Calendar currentDate = Calendar.getInstance();
        date = Calendar.getInstance();
        new DatePickerDialog(Activity_AcquistaBiglietto_Turismo.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // set(year, month, day) changes only the date fields, so startDate keeps the time
                // of day captured when the dialog opened; monthOfYear is zero-based, as Calendar
                // expects.
                date.set(year, monthOfYear, dayOfMonth);
                startDate=date.getTime();
                DateFormat formatoData=DateFormat.getDateInstance(DateFormat.SHORT);

                System.out.print("\n strdate: " + startDate+ "\n");
                String strdateinizio = formatoData.format(startDate); tvData.setText(strdateinizio);
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DATE)).show();
    }


}
