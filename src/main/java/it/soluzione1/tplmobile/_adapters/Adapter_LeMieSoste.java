/*
 * Adapts a mixed list of purchased parking stays, in which ParcheggioAcquistato_Testata elements
 * act as section headers and ParcheggioAcquistato elements as entries. getItemViewType picks the
 * row kind from each element's runtime class, and getView sends it to the matching builder. Each
 * builder keeps a view holder in the view's tag, so recycled rows skip the findViewById lookups.
 * Header rows show a title; entry rows show the parking name, the start date and time parsed from
 * a compact timestamp string, and a shading image on the first element of a category.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.ParcheggioAcquistato;
import it.soluzione1.tplmobile._model.ParcheggioAcquistato_Class;
import it.soluzione1.tplmobile._model.ParcheggioAcquistato_Testata;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Adapter_LeMieSoste extends BaseAdapter
{
	/**
	 * VIEW_TYPE_NONE covers elements of neither class; the three values 0 to 2 match the count
	 * returned by getViewTypeCount.
	 */
	private static final int VIEW_TYPE_NONE = 0;
	private static final int VIEW_TYPE_SECTION = 1;
	private static final int VIEW_TYPE_ITEM = 2;

	private VoceMenu voceMenu;
	private ArrayList<ParcheggioAcquistato_Class> itemList;
	private LayoutInflater layoutInflater;

	public Adapter_LeMieSoste(Context context, ArrayList<ParcheggioAcquistato_Class> itemList)
	{
		// The menu colour is read once here, so a later change of selection only shows up in a new
		// adapter.
		this.voceMenu = Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
		this.itemList = itemList;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return itemList.size();
	}

	@Override
	public ParcheggioAcquistato_Class getItem(int position)
	{
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (getItemViewType(position) == VIEW_TYPE_SECTION)
		{
			return getSectionView(position, convertView, parent);
		}
		else if (getItemViewType(position) == VIEW_TYPE_ITEM)
		{
			return getItemView(position, convertView, parent);
		}
		else
		{
			return null;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		int resultViewType=VIEW_TYPE_NONE;
		// Guards getItem against an empty list.
		if (getCount()>0)
		{
			ParcheggioAcquistato_Class listData = getItem(position);

			// Checked before the entry case, so an element matching both is treated as a header.
			if (listData instanceof ParcheggioAcquistato_Testata)
			{
				resultViewType = VIEW_TYPE_SECTION;
			}
			else if (listData instanceof ParcheggioAcquistato)
			{
				resultViewType = VIEW_TYPE_ITEM;
			}
		}

		return resultViewType;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must be at least the number of distinct values getItemViewType can return, because the
		// list recycles views per type.
		return 3;
	}

	@NonNull
	private View getSectionView(int position, View convertView, ViewGroup parent)
	{
		SectionViewHolder sectionViewHolder;

		if (convertView == null)
		{
			// Inflated against the parent with attachToRoot false, so the parent's layout params
			// apply without attaching the row yet.
			convertView = layoutInflater.inflate(R.layout.row_lemiesoste_testata, parent, false);
			sectionViewHolder = new SectionViewHolder(convertView);
			convertView.setTag(sectionViewHolder);
		}
		else
		{
			// Safe to cast because a ListView only passes back a convertView of the same view
			// type.
			sectionViewHolder = (SectionViewHolder) convertView.getTag();
		}

		ParcheggioAcquistato_Testata item = (ParcheggioAcquistato_Testata)itemList.get(position);

		sectionViewHolder.tvTitolo.setTypeface(Globals.getInstance().RobotoLight);
		sectionViewHolder.tvTitolo.setText(item.titolo);

		return convertView;
	}

	@NonNull
	private View getItemView(int position, View convertView, ViewGroup parent)
	{
		ItemViewHolder itemViewHolder;

		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.row_lemiesoste, null);
			itemViewHolder = new ItemViewHolder(convertView);
			convertView.setTag(itemViewHolder);
		}
		else
		{
			itemViewHolder = (ItemViewHolder) convertView.getTag();
		}

		ParcheggioAcquistato item = (ParcheggioAcquistato)getItem(position);

		itemViewHolder.tvIndirizzo.setTypeface(Globals.getInstance().RobotoMedium);
		itemViewHolder.tvData.setTypeface(Globals.getInstance().RobotoLight);

		itemViewHolder.tvIcona.setTextColor(Color.parseColor(voceMenu.bgColor));
		itemViewHolder.tvIcona.setTypeface(Globals.getInstance().AtbMobile);

		itemViewHolder.tvIndirizzo.setText(item.getNomeParcheggio());

		// Cleared before parsing so a failed parse leaves the date blank instead of showing a
		// recycled row's date.
		itemViewHolder.tvData.setText("");
		// The pattern expects fourteen digits: year, month, day, hour, minute, second.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = null;

		try
		{
			date = simpleDateFormat.parse(item.getDataOraInizio());
			itemViewHolder.tvData.setText(Utils.dateFormat.format(date) + " " + Utils.timeFormat.format(date));
		}
		catch (ParseException e)
		{
			// On a parse failure the trace is printed and the date text stays empty.
			e.printStackTrace();
		}

		// Set both ways because recycled rows keep their earlier visibility; INVISIBLE keeps the
		// image's space in the layout.
		if (item.primoElementoDellaCategoria)
		{
			itemViewHolder.ivSfuma.setVisibility(View.VISIBLE);
		}
		else
		{
			itemViewHolder.ivSfuma.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Caches the header title view so binding a recycled header skips findViewById.
	 */
	class SectionViewHolder
	{
		public TextView tvTitolo;
		public SectionViewHolder(View itemView)
		{
			this.tvTitolo = (TextView) itemView.findViewById(R.id.tvTitolo);
		}
	}

	/**
	 * Caches the entry row's four views, found once when the row is inflated.
	 */
	class ItemViewHolder
	{
		public TextView tvIndirizzo;
		public TextView tvData;
		public TextView tvIcona;
		public ImageView ivSfuma; // per la sfumatura

		public ItemViewHolder(View itemView)
		{
			this.tvIndirizzo = (TextView) itemView.findViewById(R.id.tvIndirizzo);
			this.tvData = (TextView) itemView.findViewById(R.id.tvData);
			this.tvIcona = (TextView) itemView.findViewById(R.id.tvIcona);
			this.ivSfuma = (ImageView) itemView.findViewById(R.id.ivSfuma);
		}
	}
}
