/*
 * Presents a list of plain strings, one per row_dettagliparcheggio row. Each string appears in a
 * single text view set in the Roboto Light font from Globals.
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

public class Adapter_DettaglioParcheggio extends BaseAdapter {
	Context context;
	ArrayList<String> arrayString;

	public Adapter_DettaglioParcheggio(Context context, ArrayList<String> arrayString) {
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
		final String string = arrayString.get(position);
		// A row is inflated only when none is recycled. The text is set on every call, so a reused
		// row always shows the string for its current position.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.row_dettagliparcheggio,
					null);
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.tv);
		tv.setTypeface(Globals.getInstance().RobotoLight);

		tv.setText(string);
 

		return convertView;
	}

}
