package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.Poi;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

/**
 * Adapter that lists the points of interest of one category by name, one text view per row.
 */
public class Adapter_Poi extends BaseAdapter
{
	Context context;
	ArrayList<Poi> poiList;

	public Adapter_Poi(Context context, ArrayList<Poi> poiList)
	{
		this.context = context;
		this.poiList = poiList;
	}

	@Override
	public int getCount()
	{
		return poiList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return poiList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_poi, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv);
		tv.setTypeface(Globals.getInstance().RobotoLight);
		tv.setText(poiList.get(position).nome);
		return convertView;
	}
}
