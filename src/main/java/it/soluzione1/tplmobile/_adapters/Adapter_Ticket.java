/*
 * Shows purchasable tariffs, one row each, with the tariff's text, its price, its duration in
 * minutes and a fixed icon. The icon is tinted with the background colour of the selected menu
 * entry, which is looked up again for each row.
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
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._model.tickets.Tariffa;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

public class Adapter_Ticket extends BaseAdapter {

	ArrayList<Tariffa> TariffaList;
	Context context;

	public Adapter_Ticket(Context c, ArrayList<Tariffa> TariffaList) {
		context = c;
		this.TariffaList = TariffaList;
	}

	@Override
	public int getCount() {
		return TariffaList.size();
	}

	@Override
	public Object getItem(int position) {
		return TariffaList.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View child, ViewGroup parent) {

		Tariffa tariffa = this.TariffaList.get(pos);

		// Inflate
		if (child == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			child = layoutInflater.inflate(R.layout.row_ticket, null);
		}

		TextView tvTariffa = (TextView) child.findViewById(R.id.tvIndirizzo);
		TextView tvPrezzo = (TextView) child.findViewById(R.id.tvPrezzo);
		TextView tvDurata = (TextView) child.findViewById(R.id.tvDurata);
		TextView tvIcona = (TextView) child.findViewById(R.id.tvIcona);

		VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
		tvIcona.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvTariffa.setTypeface(Globals.getInstance().RobotoLight);
		tvPrezzo.setTypeface(Globals.getInstance().RobotoMedium);
		tvDurata.setTypeface(Globals.getInstance().RobotoLight);
		tvIcona.setTypeface(Globals.getInstance().AtbMobile);

		// The tariff's own text comes from Tariffa.toString, after the price label string.
		tvTariffa.setText(context.getString(R.string.TICKET_DETAILS_PRICE) + " " + tariffa.toString());
		// String.format without a Locale uses the device default, so a cost of 2.5 shows as "€
		// 2.50", or as "€ 2,50" in Italian.
		tvPrezzo.setText(String.format("€ %.2f", tariffa.getCosto()));

		// A duration of 90 shows as the duration label, then "90", then the minutes word in lower
		// case.
		tvDurata.setText(context.getString(R.string.TICKET_DETAIL_DURATION) + " " + tariffa.getDurata() + " " + context.getString(R.string.TICKET_MINUTES).toLowerCase());

		// Shown in the AtbMobile typeface, so the letter is drawn as that font's glyph for it.
		tvIcona.setText("e"); // ticket icon

		return child;
	}
}
