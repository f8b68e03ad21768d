/*
 * Adapts a list of Fermata timetable entries to row_orari_risultati rows showing line, time and
 * destination. Every text and the two decorative images take the selected menu entry's colour from
 * Globals. For real-time entries the row shows available seats when known, replaces the scheduled
 * time with the real-time one when present, and shows the realtime indicator. For other entries
 * the seats text is blanked and the indicator hidden. Both branches set every real-time view, so a
 * recycled row never keeps a previous entry's state.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Fermata;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;
import java.util.Locale;

public class Adapter_Fermata extends BaseAdapter
{
	Context context;
	ArrayList<Fermata> FermataList;

	public Adapter_Fermata(Context context, ArrayList<Fermata> FermataList)
	{
		this.context = context;
		this.FermataList = FermataList;
	}

	@Override
	public int getCount()
	{
		return FermataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return FermataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Fermata fermata = FermataList.get(position);

		// Looked up per row; the selected index must be valid for voceMenuArrayList.
		VoceMenu voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_orari_risultati, null);
		}

		// Linea, Orario, Destinazione
		TextView tvLinea = (TextView)convertView.findViewById(R.id.tvLinea);
		TextView tvOrario = (TextView)convertView.findViewById(R.id.tvOrario);
		TextView tvNome = (TextView)convertView.findViewById(R.id.tvNome);

		tvLinea.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvLinea.setTypeface(Globals.getInstance().RobotoMedium);
		tvLinea.setText(fermata.nomeCorsa);

		tvOrario.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvOrario.setTypeface(Globals.getInstance().RobotoMedium);
		// Zero-padded to two digits each, e.g. hour 7 and minute 5 give "07:05"; the default
		// locale decides which digits are used.
		String s = String.format(Locale.getDefault(), "%02d:%02d", fermata.orarioFermata.hour, fermata.orarioFermata.minute);
		tvOrario.setText(s);

		tvNome.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvNome.setTypeface(Globals.getInstance().RobotoLight);
		tvNome.setText(fermata.destinazione);

		ImageView iv1 = (ImageView)convertView.findViewById(R.id.iv1);
		ImageView iv2 = (ImageView)convertView.findViewById(R.id.iv2);

		iv1.setBackgroundColor(Color.parseColor(voceMenu.bgColor));
		iv2.setBackgroundColor(Color.parseColor(voceMenu.bgColor));

		TextView tvPosti = (TextView)convertView.findViewById(R.id.tvPosti); // real time
		ImageView realtime = (ImageView)convertView.findViewById(R.id.realtime);

		tvPosti.setTextColor(Color.parseColor(voceMenu.bgColor));
		tvPosti.setTypeface(Globals.getInstance().RobotoMedium);

		// INVISIBLE hides the indicator but keeps its space, so the row layout does not shift
		// between real-time and scheduled entries.
		if (!fermata.realTime) // se non è real time...
		{
			tvPosti.setText(" ");
			realtime.setVisibility(View.INVISIBLE);
		}
		else
		{
			// A negative availableSeats means no count is available; zero is still shown.
			if (fermata.availableSeats >= 0)
			{
				tvPosti.setText(context.getString(R.string.ROUTE_AVAILABLE_SEATS) + " " + fermata.availableSeats);
			}
			else
			{
				tvPosti.setText(" ");
			}

			// sostituisco orario con orario RealTime
			if (fermata.orarioRealTime != null)
			{
				String sReal = String.format(Locale.getDefault(), "%02d:%02d", fermata.orarioRealTime.hour, fermata.orarioRealTime.minute);
				tvOrario.setText(sReal);
			}

			realtime.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
