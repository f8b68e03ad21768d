/*
 * Shows a form where the user types a phone number and saves it to the app preferences, styled
 * from the global menu entry at index 7, above a horizontal tab bar built from that entry's
 * sub-items. onCreate first sends the user to the main activity when the shared menu list is
 * empty. Otherwise it sets the shared selection indices, builds the views, preloads any stored
 * number, wires the save and back buttons and fills the tab bar. Each time the window gains focus,
 * selezionaElementoMenu highlights the tab at the shared sub-menu index and scrolls it into view.
 * Tapping a tab writes its index into Globals and replaces this screen with the matching activity.
 */
package it.soluzione1.tplmobile.e_account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

public class Activity_IlMioNumero extends AppCompatActivity {
	
	TextView tvTitolo;
	TextView tvFreccia;
	/**
	 * Assigned in onCreate and used later by selezionaElementoMenu, whose posted Runnable scrolls
	 * it to the highlighted tab.
	 */
	HorizontalScrollView horizontalScrollView;
	EditText etMioNumero;
	Button btnSalva;
	Button btnBack;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This check must run before any get() on the list, because get(7) further down would
		// throw on a missing or empty list; return skips the rest of the setup once finish() is
		// called.
		if ((Globals.getInstance().voceMenuArrayList == null) || (Globals.getInstance().voceMenuArrayList.size() == 0)) {
			// se non trovo il menu principale apro la mainactivity
			Intent intent = new Intent(this, Activity_Main.class);
			startActivity(intent);
			finish();
			// termino l'esecuzione
			return;
		}
		// Index 7 picks this screen's main menu entry; index 3 is the tab whose click handler
		// below reopens this activity, so selezionaElementoMenu highlights this screen's own tab.
		Globals.getInstance().selectedVoceMenuIndex = 7;
        Globals.getInstance().selectedVoceSottoMenuIndex = 3;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }

        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.activity_il_mio_numero);

		// voceMenu.bgColor is passed to Color.parseColor for the header, the r0 layout, the status
		// bar and the save button text, and parseColor throws IllegalArgumentException on a string
		// it cannot parse.
		VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
		// il mio numero

		RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
		if (rFisso != null){
			rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
		}
		RelativeLayout r0 = (RelativeLayout) findViewById(R.id.r0);
		if (r0 != null){
			r0.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
		}

        // setStatusBarColor exists only from API 21, and the status bar color only takes effect
        // with the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag set.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
        }

        tvTitolo = (TextView) findViewById(R.id.tvTitolo);
		tvFreccia = (TextView) findViewById(R.id.tvFreccia);
		btnSalva = (Button) findViewById(R.id.btnSalva);
		etMioNumero = (EditText) findViewById(R.id.etMioNumero);
        tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
        tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
		tvTitolo.setText( voceMenu.titolo.toUpperCase() );



		btnBack = (Button) findViewById(R.id.btnBack);
		if (btnBack != null){
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Activity_IlMioNumero.this.finish();
				}
			});
		}


		// leggo il numero di telefono se salvato
		String MioNumero = Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO);
		// se trovo il mio numero
		if (MioNumero != null) {
			// lo imposto nel campo
			etMioNumero.setText(Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO));
		}
		
		
		etMioNumero.setTypeface(Globals.getInstance().RobotoMedium);
		
		etMioNumero.setBackgroundColor(Color.WHITE);
		etMioNumero.setTextColor(Color.parseColor("#F07525"));
		
		btnSalva.setTextColor(Color.parseColor(voceMenu.bgColor));	
		
		btnSalva.setTypeface(Globals.getInstance().RobotoLight);
		btnSalva.setText(getString(R.string.MIO_NUMERO_SALVA));
		
		
		// The input is trimmed before saving, so "  3331234567 " is stored as "3331234567". Empty
		// or whitespace-only input saves nothing and shows no toast, so the previously stored
		// number is kept.
		btnSalva.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String numero = etMioNumero.getText().toString().trim();
				if (numero.length() > 0) {
					
					// salvo il numero nelle preferenze
					Globals.getInstance().preferences.put(Globals.PREFERENCES_MIO_NUMERO, numero);
					Toast.makeText(getApplicationContext(), "Ok", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		
		
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		if (horizontalScrollView != null){
			horizontalScrollView.setHorizontalScrollBarEnabled(false);
		}

		// Tabs are only created here. Highlighting waits for onWindowFocusChanged because the
		// children's getX() and getWidth() are still zero before layout has run.
		setupHorizontalScrollView();
	}
    /**
     * This runs on every focus gain, including the return from a dialog, so the highlight and
     * scroll position are recomputed each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        selezionaElementoMenu();
    }

	// -------------------------------------------------------------------
	// creazione menu orizzontale
	void setupHorizontalScrollView(){
		
		// svuoto il menu orizzontale
		LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
		if (llMenu != null){
			llMenu.removeAllViews();
		}
		
		LayoutInflater mInflater;
		mInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// recupero il menu principale
		VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
		
		// preparo i tab del menu
		for(int indice=0;indice<voceMenu.array.size();indice++){

			VoceMenu SottovoceMenu = voceMenu.array.get(indice);

			View view = mInflater.inflate (R.layout.tab_menu_oriz, llMenu, false);
			view.setTag(indice);
			
			Button btn = (Button)view.findViewById(R.id.btn);
			if (btn != null) {
                // WRAP_CONTENT width with weight 1 makes the tabs share any spare width evenly
                // when they all fit on screen.
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                buttonLayoutParams.weight = 1;
                view.setLayoutParams(buttonLayoutParams);

                // Removing the transformation method turns off the button's default all-caps text,
                // so titles show as written.
                btn.setTransformationMethod(null);
				// se sono autenticato e c'è un titolo alternativo quando sono loggedIn allora lo uso
				if ( (Globals.getInstance().loggedIn) && (SottovoceMenu.titoloLoggedIn.length() > 0) ){
					btn.setText(SottovoceMenu.titoloLoggedIn);
				} else {
					btn.setText(SottovoceMenu.titolo);
				}
				btn.setTypeface(Globals.getInstance().RobotoLight);
				btn.setTextColor(Color.WHITE);
                btn.setTextSize(14);
				// This is a final copy of the loop index so the anonymous listener can read it.
				final int finalIndice = indice;
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Indices 0 to 6 each open one screen, with index 3 reopening this
						// activity, and any higher index does nothing. Each branch stores the
						// index, starts the screen with no transition animation and finishes this
						// one, so switching tabs replaces the current screen instead of stacking
						// it.
						if (finalIndice == 0) {
                            Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
                            Intent intent = new Intent(getApplicationContext(), Activity_Account.class);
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
            if (llMenu != null){
                llMenu.addView(view);
            }
		}
	}
	
	// evidenzia la voce menu corrente
	void selezionaElementoMenu(){
		// This one-element array only holds the shared sub-menu index read on the next line.
		final int indiceSelezionato[] = {-1};

		indiceSelezionato[0] = Globals.getInstance().selectedVoceSottoMenuIndex;
		
		// recupero la larghezza e l'altezza dello schermo utilizzando il manager
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		android.graphics.Point size = new Point();
		display.getSize(size);

		LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
		// This hides the indicator on every tab first. Each child is cast to RelativeLayout, so
		// the root of tab_menu_oriz must be a RelativeLayout or the cast throws.
		for (int i=0; i<llMenu.getChildCount();i++){
            RelativeLayout rlTabMenuOriz = (RelativeLayout) llMenu.getChildAt(i);
            ImageView iv = (ImageView) rlTabMenuOriz.findViewById(R.id.iv);
            if (iv != null){
                iv.setVisibility(View.INVISIBLE);
            }
		}

		// If the index is at or past the number of tabs, for example 3 with only three sub-items,
		// every indicator stays hidden and no scroll happens.
		if (indiceSelezionato[0] < llMenu.getChildCount()) {

            View v = llMenu.getChildAt(indiceSelezionato[0]);

            RelativeLayout rlTabMenuOriz = (RelativeLayout) llMenu.getChildAt(indiceSelezionato[0]);
            ImageView iv = (ImageView) rlTabMenuOriz.findViewById(R.id.iv);
			if (iv != null){
				iv.setVisibility(View.VISIBLE);
			}


            // Example with a screen width of 1080 and a tab at x=900 with width 300: 900+300=1200
            // is more than 1080, so the bar scrolls. If the tab is not the last one, finalX =
            // 900+150-540 = 510, which puts the tab's centre in the middle of the screen. If it is
            // the last one, finalX = 1200, which scrollTo clamps to the bar's end.
            int x_view = (int)v.getX();
            int w_view = v.getWidth();
            final int finalX;

            if (x_view+w_view <= size.x){
                // non scrollare
                finalX = 0;
            } else {

                if (indiceSelezionato[0] == llMenu.getChildCount() - 1){
                    // ultimo
                    finalX = x_view + w_view;
                } else {
                    // porta al centro
                    finalX = x_view + w_view / 2 - size.x/2;
                }

            }

			// Posting the scroll defers it until the queued layout work has run. The first
			// scrollTo puts the bar back at its left edge, and the second moves it to finalX.
			horizontalScrollView.post(new Runnable() {
                public void run() {
                    horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
                    horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
                }
            });
		}			
	}
}
