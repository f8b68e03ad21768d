/*
 * Fills row_bcard rows from a list of BCard records with card number, holder name, issue date,
 * expiry date and status. Labels come from string resources and fonts from Globals. Number, name
 * and status take the colour of the currently selected menu entry, so Globals must hold a valid
 * selectedVoceMenuIndex.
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
import it.soluzione1.tplmobile._model.BCard;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

public class Adapter_BCard extends BaseAdapter {
	Context context;
	ArrayList<BCard> array;

	public Adapter_BCard(Context context, ArrayList<BCard> array) {
		super();
		this.context = context;
		this.array = array;

	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final BCard bCard = (BCard) array.get(position);
		// A new row is inflated only when none is recycled. Every text and colour is then set
		// again, so no value carries over from another card.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_bcard, null);
		}
		// The menu entry is read on every bind, so a change of selection recolours rows as they
		// are rebound.
		final VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
		TextView tvCardN = (TextView) convertView.findViewById(R.id.tvCardN);
		TextView tvNome = (TextView) convertView.findViewById(R.id.tvNome);
		TextView tvEmissione = (TextView) convertView.findViewById(R.id.tvEmissione);
		TextView tvScadenza = (TextView) convertView.findViewById(R.id.tvScadenza);
		TextView tvStato = (TextView) convertView.findViewById(R.id.tvStato);

		tvCardN.setTypeface(Globals.getInstance().RobotoMedium);
		tvNome.setTypeface(Globals.getInstance().RobotoLight);
		tvEmissione.setTypeface(Globals.getInstance().RobotoLight);
		tvScadenza.setTypeface(Globals.getInstance().RobotoLight);
		tvStato.setTypeface(Globals.getInstance().RobotoMedium);
		tvCardN.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvNome.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvStato.setTextColor(Color.parseColor(voceMenu.bgColor));
		// Each line is a resource label, a space and the value; for example, the BCARD_CARD_N
		// label is followed by codiceTessera.
		tvCardN.setText(context.getString(R.string.BCARD_CARD_N) + " " + bCard.codiceTessera);
		tvNome.setText(bCard.nomeCognomeUtente);
		// dataEmissione and dataScadenza are numeric strings. Long.valueOf parses them, and the
		// number goes to Utils.dateFormat. A non-numeric or null string throws
		// NumberFormatException.
		tvEmissione.setText(context.getString(R.string.BCARD_EMISSIONE) + " "
				+ Utils.dateFormat.format(Long.valueOf(bCard.dataEmissione)));
		tvScadenza .setText(context.getString(R.string.BCARD_SCADENZA) + " "
				+ Utils.dateFormat.format(Long.valueOf(bCard.dataScadenza)));
		tvStato.setText(bCard.stato);

		return convertView;
	}

}
