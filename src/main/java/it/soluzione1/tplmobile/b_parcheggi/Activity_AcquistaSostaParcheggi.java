package it.soluzione1.tplmobile.b_parcheggi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import it.soluzione1.tplmobile.Activity_Main;
import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.CellulariTarghe;
import it.soluzione1.tplmobile._model.Parcometro;
import it.soluzione1.tplmobile._model.Targhe;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_AcquistaSostaParcheggi extends AppCompatActivity {
	/**
	 * NIENTE means no payment method is chosen, and every action button refuses to continue while
	 * it is set. action selects the extra request fields and the reply handling in loadService.
	 */
	enum metodiPagamento{NIENTE,YOUPAY}
	enum action{ELENCO_PARCHEGGI,CALCOLO_IMPORTO,INVIO_PAGAMENTO}
	ProgressDialog updateProgressDialog;
	VoceMenu voceMenu;
	
	TextView tvTitolo, tvNome, tvDigitaLaTarga,tvIconaDigitaLaTarga, tvImporto_, tvImporto, tvInizioSosta_, tvInizioSosta, tvNumeroDiTelefono, tvIconaNumeroDiTelefono, tvFreccia;
	Spinner spinnerParcheggi;
	Button btnBack, btnProsegui,btnCalcolaImporto,btnDigitaLaTarga;
	/**
	 * durata and importo hold the values from the last amount reply. Both are passed on to the
	 * payment screen.
	 */
	int durata=0;
	double importo;
	HorizontalScrollView horizontalScrollView;
	metodiPagamento metodoPagamento;
	/**
	 * An empty targa means no plate has been chosen yet.
	 */
	String numero,targa="";
	ArrayList<CellulariTarghe>cellulariTargheArrayList;
	RelativeLayout r3;
	/**
	 * These index into cellulariTargheArrayList and into the selected phone's plate list.
	 */
	int indiceWalletSelezionato, indiceTargaWalletSelezionato;
	Parcometro parcometro;


	/**
	 * The setup runs only when the menu list is loaded. Otherwise Activity_Main is opened and this
	 * screen finishes with every view field unset. The setup reads menu entry 3, so the list must
	 * hold at least four entries, and it marks tab 2, the tab that reopens this screen.
	 */
	@Override
	/**
	 * Il metodo onCreate è il primo ad essere eseguito quando si entra in questa Activity
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Se la struttura dati di tutte le voci del menu non esiste ancora,
		 * si torna alla schermata principale. In caso contrario si
		 * procede con il normale "switching" alla voce di menu.
		 */
		if (Globals.getInstance().voceMenuArrayList==null || Globals.getInstance().voceMenuArrayList.size()==0) {
			//apriamo la schermata principale
			Intent i = new Intent(this, Activity_Main.class);
			startActivity(i);
			
			//ed uccidiamo questa
			this.finish();
		} else {
			//Quale voce del menu è attiva? La quarta
			Globals.getInstance().selectedVoceMenuIndex=3;
			//Voce attiva del menu orizzontale
			Globals.getInstance().selectedVoceSottoMenuIndex=2;
			
			//Nascondiamo l'ActionBar e impostiamo il layout
			ActionBar actionBar =  getSupportActionBar();
			if (actionBar!=null) actionBar.hide();
			this.setContentView(R.layout.activity_acquista_sosta_parcheggi);
			
			//metodo pagamento scelto
			metodoPagamento = metodiPagamento.NIENTE;
			
			//Inizializzazione del progressDialog
			updateProgressDialog = new ProgressDialog(getApplicationContext());

			//recuperiamo la voce di menu selezionata
			voceMenu =Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

			/* STEP: Coloriamo da codice l'intera activity con il colore recuperato per questa voce di menù */			
			RelativeLayout rFisso = (RelativeLayout) findViewById(R.id.rFisso);
			// bgColor must be a string that Color.parseColor accepts, such as "#RRGGBB". It is
			// parsed again for every coloured view.
			if (rFisso!=null) rFisso.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
			/* OPTIONAL-STEP: Coloriamo anche la status bar */
			if (Build.VERSION.SDK_INT >= 21)
			{
				// setStatusBarColor exists from API 21, and it only takes effect when
				// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.parseColor(voceMenu.bgColor));
			}
			tvTitolo = (TextView) findViewById(R.id.tvTitolo);
			tvFreccia = (TextView) findViewById(R.id.tvFreccia);
			tvFreccia.setTypeface(Globals.getInstance().AtbMobile);
			tvTitolo.setTypeface(Globals.getInstance().RobotoMedium);
			tvTitolo.setText(getString(R.string.lbl_buy_parking));
			
			//Bottone per chiudere l'Activity
			btnBack = (Button)findViewById(R.id.btnBack);
			if (btnBack!=null) {
				//gestiamo l'evento di click
				btnBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						Activity_AcquistaSostaParcheggi.this.finish();
					}
				});
			}

			horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
			if (horizontalScrollView!=null) horizontalScrollView.setHorizontalScrollBarEnabled(false);	
			
			setupHorizontalScrollView();
			
			//definire le variabili
			//label sopra spinner parcheggi
			tvNome=(TextView) findViewById(R.id.tvNome);
			//text view cliccabile con targa
			tvDigitaLaTarga=(TextView) findViewById(R.id.tvDigitaLaTarga);
			//Icona
			tvIconaDigitaLaTarga=(TextView) findViewById(R.id.tvIconaDigitaLaTarga);
			//bottone cliccabile
			btnDigitaLaTarga=(Button) findViewById(R.id.btnDigitaLaTarga);
			//bottone per calcolare l'importo
			btnCalcolaImporto=(Button) findViewById(R.id.btnCalcolaImporto);
			//Label Importo
			tvImporto_=(TextView) findViewById(R.id.tvImporto_);
			//text view Importo
			tvImporto=(TextView) findViewById(R.id.tvImporto);
			//text view inizio sosta
			tvInizioSosta=(TextView) findViewById(R.id.tvInizioSosta);
			//Label inizio sosta
			tvInizioSosta_=(TextView) findViewById(R.id.tvInizioSosta_);
			//button Prosegui
			btnProsegui=(Button) findViewById(R.id.btnProsegui);
			//Relative Layout per il numero di telefono
			r3=(RelativeLayout) findViewById(R.id.r3);
			//Label numero di telefono
			tvNumeroDiTelefono=(TextView) findViewById(R.id.tvNumeroDiTelefono);
			//Icona cellularino
			tvIconaNumeroDiTelefono=(TextView) findViewById(R.id.tvIconaNumeroDiTelefono);
			
			spinnerParcheggi=(Spinner)findViewById(R.id.spinner_parcheggi);
			
			//Settare i caratteri
			//label sopra spinner parcheggi
			tvNome.setTypeface(Globals.getInstance().RobotoLight);
			//text view cliccabile con targa
			tvDigitaLaTarga.setTypeface(Globals.getInstance().RobotoLight);
			//Icona
			tvIconaDigitaLaTarga.setTypeface(Globals.getInstance().AtbMobile);
			//Label Importo
			tvImporto_.setTypeface(Globals.getInstance().RobotoLight);
			//text view Importo
			tvImporto.setTypeface(Globals.getInstance().RobotoMedium);
			//Label inizio sosta
			tvInizioSosta_.setTypeface(Globals.getInstance().RobotoLight);
			//text view inizio sosta
			tvInizioSosta.setTypeface(Globals.getInstance().RobotoMedium);
			//button Prosegui
			btnProsegui.setTypeface(Globals.getInstance().RobotoLight);
			//Label numero di telefono
			tvNumeroDiTelefono.setTypeface(Globals.getInstance().RobotoLight);
			//Icona cellularino
			tvIconaNumeroDiTelefono.setTypeface(Globals.getInstance().AtbMobile);
	
			//colorare il testo
			//label sopra spinner parcheggi
			tvNome.setTextColor(Color.parseColor(voceMenu.bgColor));
			//text view cliccabile con targa
			tvDigitaLaTarga.setTextColor(Color.parseColor(voceMenu.bgColor));
			//Icona
			tvIconaDigitaLaTarga.setTextColor(Color.parseColor(voceMenu.bgColor));
			//Label Importo
			tvImporto_.setTextColor(Color.parseColor(voceMenu.bgColor));
			//text view Importo
			tvImporto.setTextColor(Color.parseColor(voceMenu.bgColor));
			//Label inizio sosta
			tvInizioSosta_.setTextColor(Color.parseColor(voceMenu.bgColor));
			//text view inizio sosta
			tvInizioSosta.setTextColor(Color.parseColor(voceMenu.bgColor));
			//button Prosegui
			btnProsegui.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
			//Label numero di telefono
			tvNumeroDiTelefono.setTextColor(Color.parseColor(voceMenu.bgColor));
			//Icona cellularino
			tvIconaNumeroDiTelefono.setTextColor(Color.parseColor(voceMenu.bgColor));
			

			/**impostare i testi (prendendoli dallo strings)
			 * 
			 */
			//label sopra spinner parcheggi
			tvNome.setText(getString(R.string.PARKING_SCEGLI_PARCHEGGIO));
			//text view cliccabile con targa
			tvDigitaLaTarga.setText(getString(R.string.PARKINGSETCARNUMBER_INPUTCARNUMBER));
			//Label Importo
			tvImporto_.setText(getString(R.string.PARKINGSETCARNUMBER_AMOUNT));
			//text view Importo
			tvImporto.setText("");
			//Label inizio sosta
			tvInizioSosta_.setText(getString(R.string.PARKINGTICKETDETAIL_STARTDATE));
			//text view inizio sosta
			tvInizioSosta.setText("");
			//button Prosegui
			btnProsegui.setText(getString(R.string.PARKINGSETCARNUMBER_NEXT));
			
			btnCalcolaImporto.setText(getString(R.string.PARKING_CALCOLA_IMPORTO));
			
			//Label numero di telefono
			tvNumeroDiTelefono.setText("");

			// This must run before loadService. It sets metodoPagamento, which every button checks
			// against NIENTE. When the user is logged in, it also starts the wallet request. Both
			// requests open a progress dialog; loadService replaces the wallet one, and whichever
			// reply arrives first dismisses the dialog that is current.
			selezionaMetodoPagamento(metodiPagamento.YOUPAY);
			
			/**
			 * chiamare il servizio
			 */
			
			loadService(getString(R.string.network_uri_parking_parking),"parcheggi_sosta.xml",action.ELENCO_PARCHEGGI, null);
			
			//gestione di "digita la targa"
			btnDigitaLaTarga.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (metodoPagamento==metodiPagamento.NIENTE) {
			            //Popup che avvisa di selezionare il metodo di pagamento
						AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
			            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
			            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
			            builder.setCancelable(false);
			            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    return;
			                }
			            });
			            builder.show();
					} else {
						//la targa può cambiare: l'importo va ricalcolato
						btnProsegui.setEnabled(false);
						// The wallet picker needs a logged-in user and at least one wallet phone;
						// otherwise the plate is typed by hand. The phone used is the one at
						// indiceWalletSelezionato.
						if (Globals.getInstance().loggedIn && cellulariTargheArrayList!=null && cellulariTargheArrayList.size()>0) {
							CellulariTarghe cellulare = cellulariTargheArrayList.get(indiceWalletSelezionato);
							if (cellulare.listaTarghe.size()>0) {
								//apriamo un dialog per scegliere tra le targhe
								targa = "";
								final Dialog dialogTarghe = new Dialog(Activity_AcquistaSostaParcheggi.this);
								dialogTarghe.setContentView(R.layout.dialog_seleziona_targa_wallet);
								dialogTarghe.setCancelable(true);
								dialogTarghe.setTitle("");
					
								final NumberPicker numberPicker = (NumberPicker) dialogTarghe.findViewById(R.id.numberPicker);
	
								//tasto Fatto
								Button btnFatto=(Button) dialogTarghe.findViewById(R.id.btnFatto);
								btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
								btnFatto.setTypeface(Globals.getInstance().RobotoLight);
								btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));

								Button btnCambia=(Button) dialogTarghe.findViewById(R.id.btnCambiaVisuale);
								btnCambia.setTypeface(Globals.getInstance().RobotoLight);
								btnCambia.setText(getString(R.string.TPL_TOOLBAR_EDIT));
								
								
								final String[] elencoTarghe = new String[cellulare.listaTarghe.size()];
								for (int indice=0; indice<cellulare.listaTarghe.size(); indice++) {
									Targhe t = cellulare.listaTarghe.get(indice);
									elencoTarghe[indice]=t.targa;
								}
								numberPicker.setMinValue(0);
								// The range is 0 to size-1, one step per plate; with one plate it
								// is 0 to 0. setDisplayedValues needs an array at least as long as
								// the range, and elencoTarghe has exactly that length.
								numberPicker.setMaxValue(cellulare.listaTarghe.size() - 1);
								numberPicker.setDisplayedValues(elencoTarghe);
								
								//se la targa è uguale ad una delle targhe del picker, la seleziona
								int trovato=-1;
								if (targa!=null && targa.length()>0) {
									for (int indice=0; indice<elencoTarghe.length; indice++) {
										if (targa.equals(elencoTarghe[indice])) {
											trovato=indice;
											indiceTargaWalletSelezionato = trovato;
										}
									}
								} else {
									// Because targa is cleared just above, this branch always
									// runs. The first plate is preselected and becomes targa even
									// if the dialog is closed without Fatto, though only Fatto
									// copies it to the label.
									targa=elencoTarghe[0];
									indiceTargaWalletSelezionato = 0;
								}
								
								if(trovato!=-1) {
									numberPicker.setValue(trovato);
								}
								
								numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										// Scrolling the picker updates targa at once, but the
										// label changes only on Fatto.
										targa = elencoTarghe[newVal];
										indiceTargaWalletSelezionato = newVal;
									}
								});
								
								//gestione di btnFatto
								btnFatto.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										
										//assegna la targa alla view
										tvDigitaLaTarga.setText(targa);
										dialogTarghe.dismiss(); 
									}
								});
								
								//gestione di btnCambia
								btnCambia.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Changing closes the picker and opens the manual dialog.
										// That dialog overwrites targa only when Fatto is pressed
										// with text.
										dialogTarghe.dismiss(); 
										
										//apriamo il dialog per l'inserimento manuale della targa
										inserisciTargaManualmente();
									}
								});
								
								dialogTarghe.show();
							} else {
								
								//Popup che avvisa che non ci sono targhe associate
								AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
					            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
					            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.SOSTA_NON_CI_SONO_TARGHE_ASSOCIATE));
					            builder.setCancelable(false);
					            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
					                    return;
					                }
					            });
					            builder.show();
							}
						} else {		
							inserisciTargaManualmente();
						}
					}
				}
			});
			
			
		btnCalcolaImporto.setOnClickListener(new View.OnClickListener() {
				//Calcolo importo
			
			public void onClick(View view) {
				if (metodoPagamento==metodiPagamento.NIENTE) {
		            //Popup che avvisa di selezionare il metodo di pagamento
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
		            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
		            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
		            builder.setCancelable(false);
		            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    return;
		                }
		            });
		            builder.show();					
				} else
				{
					if (targa==""){
						//Popup che avvisa di inserire la targa
						AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
						builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
						builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.SOSTA_INSERISCI_TARGA));
						builder.setCancelable(false);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						        return;
						    }
						});
						builder.show();
					}else
					{
						if (parcometro!=null) loadService(getString(R.string.network_uri_parking_amount),"parcheggi_amount.xml", action.CALCOLO_IMPORTO, null);
					}
				}
			}
		});
			

			
			//gestire il bottone prosegui
			btnProsegui.setEnabled(false);
			// btnProsegui starts disabled and is enabled only by an amount reply with no end time
			// and a cost above 0. The handler opens a progress dialog first. Every branch
			// dismisses it, and the confirmation branch does so only when Ok is pressed.
			btnProsegui.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

						if (updateProgressDialog.isShowing())
				        	updateProgressDialog.dismiss();
						updateProgressDialog = ProgressDialog.show(Activity_AcquistaSostaParcheggi.this, Activity_AcquistaSostaParcheggi.this.getString(R.string.lbl_please_wait), "", true);

						//il numero non deve essere null
						if (numero==null) numero="";
						
						if (metodoPagamento==metodiPagamento.NIENTE) {
							updateProgressDialog.dismiss();
							
							//Popup che avvisa di selezionare il metodo di pagamento
							AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
				            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
				            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.SOSTA_SELEZIONA_PAGAMENTO));
				            builder.setCancelable(false);
				            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    return;
				                }
				            });
				            builder.show();
						} else {
							if (targa==null || targa.length()==0) {
								updateProgressDialog.dismiss();
								
								//Popup che avvisa di inserire la targa
								AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
					            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
					            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.SOSTA_ERRORE_INSERISCI_TARGA));
					            builder.setCancelable(false);
					            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
					                    return;
					                }
					            });
					            builder.show();
							} else {
								if (metodoPagamento==metodiPagamento.YOUPAY) {
									
								//dialog "ATTENZIONE" con messaggio di conferma prima di procedere al pagamento
								AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
					            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ATTENZIONE));
					            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.PARKINGBUY_PRE_PAY));
					            builder.setCancelable(false);
					            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					                // The confirmation dialog is not cancelable, so Ok is the only
					                // way forward. The payment screen receives importo and durata
					                // from the last amount reply, plus the selected meter id and
					                // targa.
					                public void onClick(DialogInterface dialog, int which) {
					                	Intent i = new Intent(Activity_AcquistaSostaParcheggi.this, Activity_AcquistaSostaPagamento.class);
					                	
					                	//passando come parametri importo, durata, id del parcometro, targa selezionata e timeout
					                	i.putExtra("amount", importo);
					                	i.putExtra("duration", durata);
					                	i.putExtra("idTariff", parcometro.getId());
					                	i.putExtra("numberPlate", targa);
					                	// timeOut is passed as a String, not a number, so the
					                	// receiver must read it as one.
					                	i.putExtra("timeOut", "180000");
					                	
					                	startActivity(i);
				    					
				    	    			// This is called right after startActivity so the switch
				    	    			// shows no animation.
				    	    			overridePendingTransition(0, 0);	
				    	    			updateProgressDialog.dismiss();
					                }
					            });
					               
					            builder.show();
									
									
								}
							}
						}
				}					
			});
		}
	}
	
	/**
	 * Only labels are reset here. targa, importo, durata, parcometro and the enabled state of
	 * btnProsegui keep their values from before.
	 */
	@Override
	/**
	 * Ripristina i testi della schermata
	 */
	protected void onResume() {
		super.onResume();		
		tvDigitaLaTarga.setText(getString(R.string.PARKINGSETCARNUMBER_INPUTCARNUMBER));
		tvImporto_.setText(getString(R.string.PARKINGSETCARNUMBER_AMOUNT));
		tvImporto.setText("");
		tvInizioSosta_.setText(getString(R.string.PARKINGTICKETDETAIL_STARTDATE));
		tvInizioSosta.setText("");
		btnProsegui.setText(getString(R.string.PARKINGSETCARNUMBER_NEXT));
		
		btnCalcolaImporto.setText(getString(R.string.PARKING_CALCOLA_IMPORTO));
		
		//Label numero di telefono
		tvNumeroDiTelefono.setText("");		
	}
	
	
	void inserisciTargaManualmente() {
		//mostriamo il Dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_digita_targa);
		dialog.setTitle("");

		//Impostazioni del EditText per l'inserimento della targa
		final EditText etTarga = (EditText) dialog.findViewById(R.id.etNumero);
		Button btnFatto=(Button) dialog.findViewById(R.id.btnFatto);
		etTarga.setTextColor(Color.parseColor(voceMenu.bgColor));
		
		btnFatto.setTextColor(Color.WHITE);
		btnFatto.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
		etTarga.setTypeface(Globals.getInstance().RobotoLight);
		btnFatto.setTypeface(Globals.getInstance().RobotoLight);

		// The field is prefilled with the plate saved by the last Fatto.
		String targaPreferita = Globals.getInstance().preferences.getString(Globals.PREFERENCES_TARGA);
		if (targaPreferita!=null) etTarga.setText(targaPreferita);

		etTarga.setHint(getString(R.string.SOSTA_INSERISCI_TARGA));
		btnFatto.setText(getString(R.string.TPL_TOOLBAR_DONE));
		
		btnFatto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Blank or whitespace-only input leaves the dialog open and targa unchanged. Input
				// is trimmed at both ends and upper-cased, so " ab 12 " becomes "AB 12".
				if (etTarga.getText().toString().trim().toUpperCase().length()>0) {
					//targa
					targa=etTarga.getText().toString().trim().toUpperCase();
					//Assegna la targa alla view
					tvDigitaLaTarga.setText(targa);
					//salva in preferenze la targa
					Globals.getInstance().preferences.put(Globals.PREFERENCES_TARGA, targa);
					dialog.dismiss(); 
				}
			}
		});
		dialog.show();
	}
	
	
	//Imposta il metodo di pagamento e mostra il numero di telefono oppure aggiorna il wallet
	void selezionaMetodoPagamento(metodiPagamento type) {		
		// When logged out, the saved number is shown in international format at 18sp, or the
		// prompt at 12sp if none is saved. When logged in, the wallet is reloaded instead.
		metodoPagamento=type;

		//non loggato
		if (!Globals.getInstance().loggedIn)
		{
			//cercare se esiste il mio numero
			numero=Globals.getInstance().preferences.getString(Globals.PREFERENCES_MIO_NUMERO);
			
			if (numero==null)
			{
				tvNumeroDiTelefono.setText(getString(R.string.MIO_NUMERO_INSERISCI_TESTO));
				tvNumeroDiTelefono.setTextSize(12);
			}else{
								
				tvNumeroDiTelefono.setText(Utils.formattaNumeroDiTelefono(numero, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
				tvNumeroDiTelefono.setTextSize(18);
			}
			
			
		}else{
			//loggato
			tvNumeroDiTelefono.setText(getString(R.string.SOSTA_SELEZIONA_WALLET_SMS));
			tvNumeroDiTelefono.setTextSize(18);
			aggiornaWallet();
		}
	}

	
	/**
	 * Metodo in comune a tutti che viene chiamato per tutti i servizi
	 * 
	 * @param uri la stringa che contiene l'indirizzo di società e di servizio
	 */
	void loadService(final String uri, final String nomeFileXMLCache, final action typeOfAction, final JSONObject extraData) {
		// Every request carries timestamp, device and, when present, the token. nomeFileXMLCache
		// is used only for ELENCO_PARCHEGGI, as the file the reply is written to.
		final long currentTimestamp = System.currentTimeMillis();

		String nomeFile = nomeFileXMLCache;


			//Per prima cosa chiudiamo il dialog con il messaggio di attesa
			if (updateProgressDialog.isShowing())
				updateProgressDialog.dismiss();
			
	
			//Quindi, ne apriamo uno nuovo con il messaggio di "attendi"
			updateProgressDialog = ProgressDialog.show(this, this.getString(R.string.lbl_please_wait), "", true);
	
	
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("timestamp", currentTimestamp);


				// Nuovo oggetto device

				jsonRequest.put("device", Utils.getDeviceObject());


				//Se il token dell'utente loggato, va aggiunto di default
				if (Globals.getInstance().token!=null) {
						jsonRequest.put("token", Globals.getInstance().token); 
				}


				
				Log.v(getApplicationInfo().processName,""+jsonRequest);	
				
				switch (typeOfAction) {
				case CALCOLO_IMPORTO:
					// Only the amount request carries these fields. They are added after the log
					// line, so the logged request shows the common fields only.
					jsonRequest.put("idParcheggio", parcometro.getId());
					jsonRequest.put("numberPlate",targa);
					break;
				}

				//Richiesta al server
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri) ,
					jsonRequest, 
					new Response.Listener<JSONObject>() { 
						@Override
						public void onResponse(JSONObject result) {
							Log.v(getApplicationInfo().processName,result.toString());
							
							
							JSONArray jsArr;
							
							switch (typeOfAction) {
							case ELENCO_PARCHEGGI:
								try {
									if (result.length()>0) {
										jsArr = Utils.getField(result, "parcometri", Utils.JSON_ARRAY_EMPTY);
										// The reply is written to the cache file only when it
										// lists at least one meter, so an empty list is never
										// written.
										if (jsArr.length()>0) {
											//decodifica i parcometri e salva la risposta su file
											decodificaParcometri(result);
											Utils.writeFile(result.toString(), nomeFile);
										}
									} 						
								} catch (Exception e) {
									e.printStackTrace();
								}	
								break;
								
							case CALCOLO_IMPORTO:
								// A missing or mistyped field throws inside this try and is only
								// logged. The progress dialog is still dismissed after the switch,
								// because the exception never leaves the case.
								try {
									if (result.length()>0) {
										
										// durata and importo are stored before the date checks.
										// They hold this reply's values even when a branch below
										// disables btnProsegui.
										durata = result.getInt("durataSosta");
										
										//Assegna l'importo
										tvImporto.setText(Utils.formatCurrency(result.getDouble("costo")));	
																				
										//Memorizza l'importo
										importo =  result.getDouble("costo");	
										
										//il server invia le date nel formato yyyyMMddHHmmss
									    SimpleDateFormat fmtISO = new SimpleDateFormat("yyyyMMddHHmmss");
								        try {
											
								        	 // There are three outcomes, chosen by dataOraFine. If
								        	 // it is empty and costo is above 0, btnProsegui is
								        	 // enabled. If it is empty and costo is 0, or if it
								        	 // holds an end time, an error is shown and
								        	 // btnProsegui is disabled. If it is empty and costo
								        	 // is negative, no branch matches and btnProsegui
								        	 // keeps its state.
								        	 if (result.getString("dataOraFine").equalsIgnoreCase("") && importo > 0) {
													// dataOraInizio follows the server pattern
													// yyyyMMddHHmmss: 14 digits with no separators. A
													// ParseException is only logged, and it leaves
													// tvInizioSosta and btnProsegui unchanged.
													Date date = fmtISO.parse(result.getString("dataOraInizio"));
														
													//stampa la data e l'ora di inizio sosta
													tvInizioSosta.setText(Utils.dateFormat.format(date) + " " + Utils.timeFormat.format(date));

								        		
													btnProsegui.setEnabled(true);
								        	}else if (result.getString("dataOraFine").equalsIgnoreCase("") && importo == 0) {
								        		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
									            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
									            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.PARKINGBUY_ALREADY_PAY));
									            builder.setCancelable(false);
									            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									                public void onClick(DialogInterface dialog, int which) {
									                    return;
									                }
									            });
									            builder.show();
									            
									            //mettere il bottone prosegui disabilitato
												btnProsegui.setEnabled(false);
								        	} else if	(!result.getString("dataOraFine").equalsIgnoreCase(""))
								        	{
								        		AlertDialog.Builder builder = new AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
									            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
									            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.PARKINGBUY_ALREADY_EXIT));
									            builder.setCancelable(false);
									            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									                public void onClick(DialogInterface dialog, int which) {
									                    return;
									                }
									            });
									            builder.show();
									            
									            //mettere il bottone prosegui disabilitato
												btnProsegui.setEnabled(false);
								        	}
								        } catch (ParseException e) {
											e.printStackTrace();
								        }				       
	
									} 						
								} catch (Exception e) {
									e.printStackTrace();
								}	
								break;
							// There is no reply handling for this action; only the progress dialog
							// is closed.
							case INVIO_PAGAMENTO:
								break;
							}
							
							
													
							//Chiude il dialog
							updateProgressDialog.dismiss();
						}
					}	, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							String msg="";
							// Matching uses the exact class, so NoConnectionError is reported
							// under its own name, never as NetworkError. Any class not listed
							// leaves msg empty.
							if (error.getClass().equals(AuthFailureError.class)) {	msg="AuthFailureError";
							} else if (error.getClass().equals(NetworkError.class)) {	msg="NetworkError";
							} else if (error.getClass().equals(NoConnectionError.class)) {	msg="NoConnectionError";
							} else if (error.getClass().equals(ParseError.class)) {	msg="ParseError";
							} else if (error.getClass().equals(ServerError.class)) {	msg="ServerError";
							} else if (error.getClass().equals(TimeoutError.class)) {	msg="TimeoutError";
							} else if (error.getClass().equals(VolleyError.class)) {	msg="VolleyError";
							}
							
							Log.v(getApplicationInfo().processName,"ERRORE "+msg+": "+error.toString());
							updateProgressDialog.dismiss();
						}
					}
				);

				// K_TIMEOUT is the timeout in milliseconds for each attempt. The retry count and
				// backoff multiplier keep Volley's defaults.
				int socketTimeout = Globals.K_TIMEOUT;//milliseconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				jsonObjectRequest.setRetryPolicy(policy);
				
				// Access the RequestQueue through your singleton class.
				Globals.getInstance().connectionQueue.add(jsonObjectRequest);
	 
				
				} catch (JSONException e) {	e.printStackTrace(); }
	}
	


    
	void loadParcheggi(){
	}

	
	/*
	 * Decodifica i parcometri ricevuti e popola lo spinner
	 */
	void decodificaParcometri(final JSONObject jsonParcometri) {
		//La struttura di supporto
		
		HashMap<String,Parcometro> parcometroHashMap = new HashMap<String,Parcometro>();
		
		try {
			if (Utils.existFieldInJson(jsonParcometri,"parcometri")==true)
			{
				JSONArray jsArr = jsonParcometri.getJSONArray("parcometri");
				if (jsArr.length()>0) {
					for (int i = 0; i < jsArr.length(); i++) {
						JSONObject jsonParcometro = jsArr.getJSONObject(i);
						try {
							// Meters are keyed by denominazione, so two meters with the same name
							// keep only the later one, and the spinner shows a single row for it.
							// An entry that fails to parse is skipped.
							Parcometro p = new Parcometro(jsonParcometro);
							p.computeDistanceToMe();
							//Alla struttura di supporto aggiungiamo la key e l'oggetto
							parcometroHashMap.put(""+p.getDenominazione(), p);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					//Assegniamo la struttura di supporto a Globals
					Globals.getInstance().parcometroHashMap = new HashMap<String, Parcometro>(parcometroHashMap);
					// The global map and the spinner are replaced only when the array is
					// non-empty. Otherwise the previous ones stay as they were.
					associaDatiInSpinnerParcheggi();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
			
	}	
	
	
	/**
	 * metodo per popolare lo spinner dei parcheggi e gestirne la selezione
	 */
	void associaDatiInSpinnerParcheggi() {
		// Rows are the map keys in natural String order, which is case-sensitive: names starting
		// with a capital sort before lowercase ones.
		List<String> list = new ArrayList<String>(Globals.getInstance().parcometroHashMap.keySet());
		//Si ordinano gli elementi della lista in base alla loro key
		Collections.sort(list);
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.row_lista_parcheggi, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerParcheggi.setAdapter(dataAdapter);
		
		spinnerParcheggi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	        
	        	Object parcometroSelezionato = adapterView.getItemAtPosition(position);
	        	//Impostiamo il parcometro selezionato
	        	if (parcometroSelezionato!=null) {
	        		// The row text is the key, so the lookup returns the meter with that name.
	        		// parcometro stays null until a row is selected, and the amount request reads
	        		// its id.
	        		parcometro=Globals.getInstance().parcometroHashMap.get(parcometroSelezionato); 
	        		//il parcometro è cambiato: l'importo va ricalcolato
	        		btnProsegui.setEnabled(false);
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> adapterView) {
	           
	        }
	    });
	}		
	
	//Aggiornamento wallet
	void aggiornaWallet() {	
		// This sends the same common fields as loadService. A reply rebuilds the wallet list.
		final long currentTimestamp = System.currentTimeMillis();

		final String uri = getString(R.string.network_uri_wallet);
	   
		 try {
			JSONObject jsonRequest = new JSONObject();	jsonRequest.put("timestamp", currentTimestamp);
			
			// Nuovo oggetto device

			jsonRequest.put("device", Utils.getDeviceObject());

			//Se il token dell'utente loggato, va aggiunto di default
			if (Globals.getInstance().token!=null) {
					jsonRequest.put("token", Globals.getInstance().token); }
			
			Log.v(getApplicationInfo().processName,""+jsonRequest);	
			
			//Richiesta al server
			 if (updateProgressDialog.isShowing())
		        	updateProgressDialog.dismiss();
			 
				updateProgressDialog = ProgressDialog.show(this, this.getString(R.string.lbl_please_wait), "", true);
			 JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.composeRestUri(getString(R.string.network_protocol), getString(R.string.network_host_atb), getString(R.string.network_port), uri) ,jsonRequest, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject result) {
							Log.v(getApplicationInfo().processName,result.toString());								
	
							decodificaWallet(result);
							
							//Chiude il dialog
							if (updateProgressDialog.isShowing())
								updateProgressDialog.dismiss();
						}
					}	, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							//Chiude il dialog
							if (updateProgressDialog.isShowing())
								updateProgressDialog.dismiss();
							
							String msg="";
							if (error.getClass().equals(AuthFailureError.class)) {	msg="AuthFailureError";
							} else if (error.getClass().equals(NetworkError.class)) {	msg="NetworkError";
							} else if (error.getClass().equals(NoConnectionError.class)) {	msg="NoConnectionError";
							} else if (error.getClass().equals(ParseError.class)) {	msg="ParseError";
							} else if (error.getClass().equals(ServerError.class)) {	msg="ServerError";
							} else if (error.getClass().equals(TimeoutError.class)) {	msg="TimeoutError";
							} else if (error.getClass().equals(VolleyError.class)) {	msg="VolleyError";
							}
							
							Log.v(getApplicationInfo().processName,"ERRORE "+msg+": "+error.toString());
							//DIALOG ERRORE
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Activity_AcquistaSostaParcheggi.this);
				            builder.setTitle(Activity_AcquistaSostaParcheggi.this.getString(R.string.TESTO_ERRORE));
				            builder.setMessage(Activity_AcquistaSostaParcheggi.this.getString(R.string.DOWNLOAD_ERROR));
				            builder.setCancelable(false);
				            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	// A failed wallet load closes this screen once Ok is pressed,
				                	// and the alert cannot be cancelled.
				                	Activity_AcquistaSostaParcheggi.this.finish();
				                }
				            });
				               
				            builder.show();
							
						}
					}
				);
	
			 int socketTimeout = Globals.K_TIMEOUT;//milliseconds
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				jsonObjectRequest.setRetryPolicy(policy);
			 
			Globals.getInstance().connectionQueue.add(jsonObjectRequest);
	
			} catch (JSONException e) {	e.printStackTrace(); }
	}
	
	
	void decodificaWallet(final JSONObject jsonWallet) {		
		//listaCellulari		
				cellulariTargheArrayList = new ArrayList<CellulariTarghe>(); 
				// The list is rebuilt on every reply. If listaCellulari is missing, the empty
				// default is used and the list stays empty.
				JSONArray jsonArray = Utils.getField(jsonWallet, "listaCellulari", Utils.JSON_ARRAY_EMPTY);
				if (jsonArray!=null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						try {						
							
								// Only phones with a non-empty association date and an empty
								// removal date are kept. An entry that fails to parse is skipped.
								CellulariTarghe c = new CellulariTarghe((JSONObject) jsonArray.get(i));
								//si tengono solo i cellulari associati e non rimossi
								if (c!=null && !c.getDataAssociazione().equalsIgnoreCase("") && c.getDataRimozione().equalsIgnoreCase("")) {
									cellulariTargheArrayList.add(c);
								}						
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}						
						//Chiude il dialog
		if (updateProgressDialog.isShowing())
			updateProgressDialog.dismiss();
	}
	
	
	/**
	 * Metodo che popola l'horizontal scrollview del menu
	 */
	void setupHorizontalScrollView() {
		// This rebuilds the tab bar from the sub-entries of the current menu entry, removing any
		// tabs already present.
		LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
		
		//rimuovere i menu
		if (llMenu!=null) llMenu.removeAllViews();
		
		//Recupero
		LayoutInflater mInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		VoceMenu voceMenuCorrente = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
						
		for (int indice=0; indice<voceMenuCorrente.array.size(); indice++) {
			final VoceMenu voceMenuOriz = voceMenuCorrente.array.get(indice);
			
			// attachToRoot is false, so the tab root is returned unattached; it is added to llMenu
			// at the end of each pass.
			View view = mInflater.inflate(R.layout.tab_menu_oriz, llMenu, false);
			
			//TAG, in questo caso, si usa come "riferimento" all'indice del loop dei vari tab
			view.setTag(indice);
			
			Button btn = (Button) view.findViewById(R.id.btn);
			if (btn!=null) {	
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// Weight 1 on every tab splits any spare width in llMenu evenly.
				params.weight=1;
				view.setLayoutParams(params);
				// A null transformation method shows titles as written, without the Button
				// all-caps transform.
				btn.setTransformationMethod(null);
				//Impostazione del titolo (diverso se l'utente è loggato)
				if (Globals.getInstance().loggedIn && voceMenuOriz.titoloLoggedIn.length()>0) btn.setText(voceMenuOriz.titoloLoggedIn); else btn.setText(voceMenuOriz.titolo);
				
				btn.setTypeface(Globals.getInstance().RobotoLight);
				btn.setTextColor(Color.WHITE);
				btn.setTextSize(14);

				final int finalIndice = indice;
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tab index picks the target: 0 Activity_ElencoParcheggi, 1
						// Activity_AcquistaSosta, 2 this screen again, 3 Activity_LeMieSoste, 4
						// Activity_RicaricaCreditoSMS. Any other index does nothing. Each branch
						// stores the index in Globals, switches with no animation and finishes
						// this screen.
						if (finalIndice==0) {
							//Parcheggi
							Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
							Intent intent = new Intent(getApplicationContext(), Activity_ElencoParcheggi.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
					
							//elimina l'animazione di transizione tra le activity
							overridePendingTransition(0, 0);
							finish();
						} else if (finalIndice==1) {
							//Acquista sosta su strada
							Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
							Intent intent = new Intent(getApplicationContext(), Activity_AcquistaSosta.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
					
							//elimina l'animazione di transizione tra le activity
							overridePendingTransition(0, 0);		
							finish();
						} else if (finalIndice==2) {
							Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
							//riapre questa activity (acquista sosta nei parcheggi)
							Intent intent = new Intent(getApplicationContext(), Activity_AcquistaSostaParcheggi.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
					
							//elimina l'animazione di transizione tra le activity
							overridePendingTransition(0, 0);		
							finish();
						} else if (finalIndice==3) {
							Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
							//cambiare activity da QUESTA a LE MIE SOSTE
							Intent intent = new Intent(getApplicationContext(), Activity_LeMieSoste.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
					
							//elimina l'animazione di transizione tra le activity
							overridePendingTransition(0, 0);						
							finish();
						} else if (finalIndice==4) {
							Globals.getInstance().selectedVoceSottoMenuIndex = finalIndice;
							//cambiare activity da QUESTA a RICARICA CREDITO SMS
							Intent intent = new Intent(getApplicationContext(), Activity_RicaricaCreditoSMS.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
					
							//elimina l'animazione di transizione tra le activity
							overridePendingTransition(0, 0);
							finish();						
						}
					}
				});
			}
			if (llMenu!=null) llMenu.addView(view);
		}		
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		selezionaElementoMenu();
	}

	/**
	 * Evidenzia la voce selezionata del menu orizzontale e la porta in vista
	 */
	void selezionaElementoMenu() {
		// If the stored index is at or past the child count, every indicator stays hidden and no
		// scroll happens.
		final int[] indiceSelezionato={Globals.getInstance().selectedVoceSottoMenuIndex};
		
		final int finalX;

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
		
		
		LinearLayout llMenu = (LinearLayout) findViewById(R.id.llMenu);
		int x_scroll=0;
		
		for (int i=0; i<llMenu.getChildCount(); i++) {
			// Every tab root must be a RelativeLayout. This first loop hides every indicator
			// image.
			RelativeLayout rl = (RelativeLayout) llMenu.getChildAt(i);
			ImageView iv = (ImageView) rl.findViewById(R.id.iv);
			if (iv!=null) iv.setVisibility(View.INVISIBLE);
		}
			
		//recupero l'identificativo selezionato
		if (indiceSelezionato[0]<llMenu.getChildCount()) {
			
			View v = llMenu.getChildAt(indiceSelezionato[0]);
			final ImageView iv = (ImageView) ((RelativeLayout)llMenu.getChildAt(indiceSelezionato[0])).findViewById(R.id.iv);
			if (iv!=null) {
				iv.setVisibility(View.VISIBLE);
			}
			
			//scrollIt it!
	        int x_view = (int)v.getX();
        	int w_view = v.getWidth();
	        // There is no scroll while the tab ends within the screen width. The last tab scrolls
	        // to its right edge, which the scroll view clamps to its maximum. Other tabs are
	        // centred: x 600, width 200 and screen 720 give 600 + 100 - 360 = 340.
	        if (w_view + x_view <= size.x) {
	        	//naturale: ossia non ho superato il finale dello schermo, quindi 0
	        	x_scroll = 0;
	        } else {
	        	//Se è l'ultima, devo portarla in fondo, altrimenti la centro
	        	if (indiceSelezionato[0]==llMenu.getChildCount()-1) {
		        	x_scroll = x_view + w_view;
	        	} else {
	        		x_scroll = x_view+(w_view/2)-(size.x/2);
	        	}
	        }

	        finalX=x_scroll;

			// The scroll is posted to run on the UI thread after the work already queued. It first
			// resets to 0, then moves to finalX.
			horizontalScrollView.post(new Runnable() {
		        @Override
		        public void run() {
		        	horizontalScrollView.scrollTo(0, horizontalScrollView.getBottom());
		        	horizontalScrollView.scrollTo(finalX, horizontalScrollView.getBottom());
		        }
		    });	            
		}
	}
}
