/*
 * Lists AtbRouteStop entries one per row_fermate row, showing only each stop's name in the light
 * typeface from Globals.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.AtbRouteStop;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

public class Adapter_Fermate extends BaseAdapter
{
	Context context;

	ArrayList<AtbRouteStop> AtbRouteStopList;

	public Adapter_Fermate(Context context, ArrayList<AtbRouteStop> AtbRouteStopList)
	{
		this.context = context;
		this.AtbRouteStopList = AtbRouteStopList;
	}

	@Override
	public int getCount()
	{
		return AtbRouteStopList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return AtbRouteStopList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so an id names a different stop once the list changes
		// order or size.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The local variable has the same name as its type, so within this method that name refers
		// to the variable.
		AtbRouteStop AtbRouteStop = AtbRouteStopList.get(position);

		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when no recycled row is passed; a reused row is simply given the new
			// name.
			convertView = inflater.inflate(R.layout.row_fermate, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.tv);

		tv.setTypeface(Globals.getInstance().RobotoLight);

		tv.setText(AtbRouteStop.getStopName());

		return convertView;
	}
}
