/*
 * Adapts a list of Parcometro objects to the same row_parcheggio layout used for parking lots,
 * with the distance slot reused to show the hourly tariff. The tint comes from the menu entry
 * currently selected in Globals, not from the item, so every row in the list shares one colour.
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
import it.soluzione1.tplmobile._model.Parcometro;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

public class Adapter_ElencoParcometri extends BaseAdapter
{
	Context context;

	ArrayList<Parcometro> parcometroList;

	public Adapter_ElencoParcometri(Context context, ArrayList<Parcometro> parcometroList)
	{
		this.context = context;
		this.parcometroList = parcometroList;
	}

	@Override
	public int getCount()
	{
		return parcometroList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return parcometroList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Parcometro p = parcometroList.get(position);

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_parcheggio, null);
		}

		RelativeLayout r1 = (RelativeLayout)convertView.findViewById(R.id.r1);
		r1.setBackgroundColor(0x00000000);

		TextView tvNome = (TextView)convertView.findViewById(R.id.tvNome);
		// The tvDistanza view of the shared layout holds the hourly tariff here.
		TextView tvTariffaOraria = (TextView)convertView.findViewById(R.id.tvDistanza);
		TextView tvIcona = (TextView)convertView.findViewById(R.id.tvIcona);

		// Read on every bind; selectedVoceMenuIndex must be a valid index into voceMenuArrayList,
		// or get throws.
		VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

		// bgColor must be a string Color.parseColor accepts, such as "#RRGGBB", or parsing throws
		// IllegalArgumentException.
		String colore = voceMenu.bgColor;

		// tvNome is not tinted, so it keeps the colour from the layout.
		tvTariffaOraria.setTextColor(Color.parseColor(colore));
		tvIcona.setTextColor(Color.parseColor(colore));

		tvNome.setTypeface(Globals.getInstance().RobotoLight);
		tvTariffaOraria.setTypeface(Globals.getInstance().RobotoMedium);
		tvIcona.setTypeface(Globals.getInstance().AtbMobile);

		tvNome.setText(p.getDenominazione());
		// Turning the numeric tariff into display text is left entirely to Utils.formatCurrency.
		tvTariffaOraria.setText(Utils.formatCurrency(p.getTariffaOraria()));
		tvIcona.setText("N"); // Font

		return convertView;
	}
}
