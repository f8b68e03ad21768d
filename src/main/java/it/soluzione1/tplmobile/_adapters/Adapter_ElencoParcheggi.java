/*
 * Adapts a list of Parcheggio objects to rows built from row_parcheggio. Each row shows the name,
 * an optional distance and free-places text, and an icon glyph, with all three tinted by the
 * item's ParkTypeEnum. getView reuses the recycled convertView when one is passed and inflates a
 * new row otherwise. Distances are filled in on the Parcheggio itself, from the user location held
 * in the Globals singleton, the first time a row is bound after that location exists.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Parcheggio;
import it.soluzione1.tplmobile._model.ParkTypeEnum;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

public class Adapter_ElencoParcheggi extends BaseAdapter
{
	Context context;

	ArrayList<Parcheggio> ParcheggioList;

	public Adapter_ElencoParcheggi(Context context, ArrayList<Parcheggio> ParcheggioList)
	{
		this.context = context;
		this.ParcheggioList = ParcheggioList;
	}

	@Override
	public int getCount()
	{
		return ParcheggioList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return ParcheggioList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Parcheggio p = ParcheggioList.get(position);

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_parcheggio, null);
		}

		RelativeLayout r1 = (RelativeLayout)convertView.findViewById(R.id.r1);
		// Sets the background to fully transparent (ARGB 0) on every bind, so new and recycled
		// rows start from the same state.
		r1.setBackgroundColor(0x00000000);

		// TextView
		TextView tvNome = (TextView)convertView.findViewById(R.id.tvNome);
		TextView tvDistanza = (TextView)convertView.findViewById(R.id.tvDistanza);
		TextView tvIcona = (TextView)convertView.findViewById(R.id.tvIcona);

		// Default tint, used when the type matches none of the three branches; if getTipologia()
		// returned null, the equals call would throw.
		String colore = "#F55930";

		if (p.getTipologia().equals(ParkTypeEnum.COPERTO))
		{
			colore = "#F55930";
		}
		else if (p.getTipologia().equals(ParkTypeEnum.STRADA))
		{
			colore = "#4A90E2";
		}
		else if (p.getTipologia().equals(ParkTypeEnum.GRATUITO))
		{
			colore = "#7ED321";
		}

		tvNome.setTextColor(Color.parseColor(colore));
		tvDistanza.setTextColor(Color.parseColor(colore));
		tvIcona.setTextColor(Color.parseColor(colore));

		tvNome.setTypeface(Globals.getInstance().RobotoMedium);
		tvDistanza.setTypeface(Globals.getInstance().RobotoLight);
		tvIcona.setTypeface(Globals.getInstance().AtbMobile);

		tvNome.setText(p.getDenominazione());

		// Cleared first because a recycled row keeps its old text and the steps below only set it
		// conditionally.
		tvDistanza.setText("");

		// -1 marks a distance not yet computed; it is computed only once a user location exists,
		// and the next check reads the value again.
		if (p.getDistanzaMetri() == -1 && Globals.getInstance().userLocation != null)
		{
			p.computeDistanceToMe();
		}

		if (p.getDistanzaMetri() > -1)
		{
			// Metres divided by 1000.00 give kilometres as a double, e.g. 1530 m becomes 1.53,
			// which the string resource then formats.
			tvDistanza.setText(String.format(context.getString(R.string.PARKINGLIST_LABEL_DISTANCE),p.getDistanzaMetri()/1000.00));
		}

		if (p.getPostiLiberi() > 0)
		{
			// Appends to whatever tvDistanza already holds, so when no distance was set the text
			// begins with " - ".
			tvDistanza.setText(tvDistanza.getText() + " - " + String.format(context.getString(R.string.PARKING_FREE_PLACES), p.getPostiLiberi()));
		}

		tvIcona.setText("N"); // Font

		return convertView;
	}
}
