package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.CategoriaPoi;
import it.soluzione1.tplmobile._utils.Globals;

import java.util.ArrayList;

/**
 * Adapter that lists the point-of-interest categories by name, one text view per row.
 */
public class Adapter_CategoriaPoi extends BaseAdapter
{
	Context context;
	ArrayList<CategoriaPoi> categoriaPoiList;

	public Adapter_CategoriaPoi(Context context, ArrayList<CategoriaPoi> categoriaPoiList)
	{
		this.context = context;
		this.categoriaPoiList = categoriaPoiList;
	}

	@Override
	public int getCount()
	{
		return categoriaPoiList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return categoriaPoiList.get(position);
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
		tv.setText(categoriaPoiList.get(position).nome);
		return convertView;
	}
}
