/*
 * Shows bike-sharing stations in a list. Each StazioneBike fills one row_stazionebike row with its
 * name, two counts with resource labels, and its distance in kilometres. Fonts come from Globals,
 * and all text is white.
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
import it.soluzione1.tplmobile._model.StazioneBike;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

public class Adapter_BikeSharing extends BaseAdapter {
	Context context;
	ArrayList<StazioneBike> arrayString;

	public Adapter_BikeSharing(Context context, ArrayList<StazioneBike> arrayString) {
		super();
		this.context = context;
		this.arrayString = arrayString;
	}

	@Override
	public int getCount() {
		return arrayString.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final StazioneBike stazioneBike = arrayString.get(position);
		// A new row is inflated only when none is recycled, and the fonts, colours and texts below
		// are reapplied on every bind.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.row_stazionebike, null);
		}
		
		TextView tv1 = (TextView) convertView.findViewById(R.id.tv1);
		TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
		TextView tv3 = (TextView) convertView.findViewById(R.id.tv3);
		TextView tvDistanza = (TextView) convertView.findViewById(R.id.tvDistanza);

		tv1.setTypeface(Globals.getInstance().RobotoLight);
		tv2.setTypeface(Globals.getInstance().RobotoMedium);
		tv3.setTypeface(Globals.getInstance().RobotoMedium);
		tvDistanza.setTypeface(Globals.getInstance().RobotoLight);

		
		tv1.setTextColor(Color.WHITE);
		tv2.setTextColor(Color.WHITE);
		tv3.setTextColor(Color.WHITE);
		tvDistanza.setTextColor(Color.WHITE);

		tv1.setText(stazioneBike.getNome());
		// Each count is joined by a space to a label from string resources.
		tv2.setText(stazioneBike.getBikePresenti()+" "+context.getString(R.string.BIKE_SHARING_BICICLETTE_DISPONIBILI));
		tv3.setText(stazioneBike.getBikeDisponibili()+" "+context.getString(R.string.BIKE_SHARING_POSTI_LIBERI));
		// The distance is stored in metres and divided as a double, so nothing is truncated: 1234
		// m gives "1.23Km". String.format uses the default locale, so an Italian device shows
		// "1,23Km".
		tvDistanza.setText(String.format("%.02fKm",(double)stazioneBike.getDistanzaMetri()/1000.0));

		return convertView;
	}

}
