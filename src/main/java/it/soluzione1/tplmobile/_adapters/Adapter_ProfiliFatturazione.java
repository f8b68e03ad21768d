/*
 * Shows billing profiles as rows. Each row has a display name, a profile type label, an address
 * line and a fixed icon. The invoice type code picks both the name shown and the label, and the
 * icon colour is read from the currently selected menu entry each time a row is bound.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Profilo;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

public class Adapter_ProfiliFatturazione extends BaseAdapter {

	ArrayList<Profilo> ProfiloList;
	Context context;

	public Adapter_ProfiliFatturazione(Context c, ArrayList<Profilo> TariffaList) {
		context = c;
		this.ProfiloList = TariffaList;
	}

	@Override
	public int getCount() {
		return ProfiloList.size();
	}

	@Override
	public Object getItem(int position) {
		return ProfiloList.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View child, ViewGroup parent) {

		Profilo profilo = ProfiloList.get(pos);

		// Inflate
		if (child == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			child = layoutInflater.inflate(R.layout.row_profilo, null);
		}

		TextView tvTariffa = (TextView) child.findViewById(R.id.tvIndirizzo);
		TextView tvPrezzo = (TextView) child.findViewById(R.id.tvPrezzo);
		TextView tvDurata = (TextView) child.findViewById(R.id.tvDurata);
		TextView tvIcona = (TextView) child.findViewById(R.id.tvIcona);

		// Looked up for every row, so the colour follows whatever menu entry is selected when the
		// row is drawn.
		VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
		tvIcona.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvTariffa.setTypeface(Globals.getInstance().RobotoLight);
		tvPrezzo.setTypeface(Globals.getInstance().RobotoMedium);
		tvDurata.setTypeface(Globals.getInstance().RobotoLight);
		tvIcona.setTypeface(Globals.getInstance().AtbMobile);

		// Cleared first because a recycled row would otherwise keep the previous profile's label
		// when the type code matches none of the cases below.
		tvDurata.setText("");

		// Codes are compared ignoring case. "pf" shows name and surname with the private label.
		// "CP" and "PA" show the business name with their own labels. Any other code shows the
		// business name and an empty label.
		if(profilo.getCodeCustomerDataInvoiceType().equalsIgnoreCase("PF")){
			tvTariffa.setText(profilo.getName() + " " + profilo.getSurname());
			tvDurata.setText(context.getString(R.string.ACCOUNT_SELEZIONA_TIPO_PRIVATO));
		}else{
			tvTariffa.setText(profilo.getBusinessName());
			if(profilo.getCodeCustomerDataInvoiceType().equalsIgnoreCase("CP"))
				tvDurata.setText(context.getString(R.string.ACCOUNT_SELEZIONA_TIPO_IMPRESA));
			if(profilo.getCodeCustomerDataInvoiceType().equalsIgnoreCase("PA"))
				tvDurata.setText(context.getString(R.string.ACCOUNT_SELEZIONA_TIPO_PA));
		}


		// For example, address "Via Roma 1", city "Bergamo" and province "BG" give "Via Roma 1
		// Bergamo (BG)".
		tvPrezzo.setText(profilo.getAddress() + " " + profilo.getCity() + " (" + profilo.getProvince() + ")");

		// The letter is drawn in the AtbMobile typeface set above, so its meaning comes from that
		// font's glyph.
		tvIcona.setText("N"); // profile icon

		return child;
	}
}
