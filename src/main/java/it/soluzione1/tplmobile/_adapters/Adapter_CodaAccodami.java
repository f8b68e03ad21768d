/*
 * Shows queue services parsed from delimited strings. Each ListaCoda entry fills a
 * row_lista_accodami row whose title is the part before ";" and whose places text is the part
 * after "$". getServizioID and getNomeServizio let callers read a position's id and name from the
 * same string.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

public class Adapter_CodaAccodami extends BaseAdapter {

	Context context;
	ArrayList<String> ListaCoda;

	public Adapter_CodaAccodami(Context context, ArrayList<String> ListaCoda) {
		this.context = context;
		this.ListaCoda = ListaCoda;
	}

	@Override
	public int getCount() {
		return ListaCoda.size();
	}

	@Override
	public Object getItem(int position) {
		return ListaCoda.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getServizioID(int position) {
		System.out.print("\nposition: " + position + "\n");
		// split takes a regex, so "$" has to be escaped. For "Info;12$5", splitting on ";" gives
		// "Info" and "12$5", and the id is "12". An entry without ";" throws
		// ArrayIndexOutOfBoundsException.
		return ListaCoda.get(position).split(";")[1].split("\\$")[0];
	}

	public String getNomeServizio(int position) {
		System.out.print("\nposition: " + position + "\n");

		return ListaCoda.get(position).split(";")[0];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final String CodaAccodamiRow = ListaCoda.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.row_lista_accodami, null);
		}

		TextView tvTitolo = (TextView) convertView.findViewById(R.id.tvTitolo);
		TextView tvSottotitolo = (TextView) convertView
				.findViewById(R.id.tvSottotitolo);
		TextView tvIcona = (TextView) convertView.findViewById(R.id.tvIcona);

		TextView tvPosti = (TextView) convertView.findViewById(R.id.tvPosti);

		tvIcona.setTypeface(Globals.getInstance().AtbMobile);
		tvTitolo.setTypeface(Globals.getInstance().RobotoLight);
		tvSottotitolo.setTypeface(Globals.getInstance().RobotoLight);

		// row format: "name;id$places..."
		String rowSplits[] = CodaAccodamiRow.split(";");
		tvTitolo.setText(rowSplits[0]);

		String stat[] = rowSplits[1].split("\\$");
		
		// The subtitle is cleared on each bind, so a recycled row shows nothing left over from
		// before.
		tvSottotitolo.setText("");

		// stat[1] is the text after "$", which is "5" in "Info;12$5". An entry without "$" throws
		// here.
		tvPosti.setText(stat[1]);
		
		
		return convertView;
	}
}
