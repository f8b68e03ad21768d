/*
 * Lists invoice archive entries. Each Fattura in the supplied list fills one row with a customer
 * name, the invoice date and the total. Fonts come from Globals, and the icon colour is the
 * background colour of the currently selected menu entry, so Globals must already hold
 * voceMenuArrayList with a valid selectedVoceMenuIndex.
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
import it.soluzione1.tplmobile._model.Fattura;
import it.soluzione1.tplmobile._model.VoceMenu;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

public class Adapter_ArchiviFatture extends BaseAdapter{

	
	Context context;
	ArrayList<Fattura> FatturaList;
	public Adapter_ArchiviFatture(Context context,ArrayList<Fattura> FatturaList) {
		super();
		
		this.context=context;
		this.FatturaList=FatturaList;
	}

	@Override
	public int getCount() {
		return FatturaList.size();
	}

	@Override
	public Object getItem(int position) {
		return FatturaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list's order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final Fattura fattura = (Fattura) FatturaList.get(position);
		// A row is inflated only when none is recycled. Child views are looked up on every call
		// and every field is set each time, so stale values are always overwritten.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_profilo, null);
		}

		TextView tvTariffa = (TextView) convertView.findViewById(R.id.tvIndirizzo);
		TextView tvPrezzo = (TextView) convertView.findViewById(R.id.tvPrezzo);
		TextView tvDurata = (TextView) convertView
				.findViewById(R.id.tvDurata);
		TextView tvIcona = (TextView) convertView
				.findViewById(R.id.tvIcona);
		final VoceMenu voceMenu=Globals.getInstance().voceMenuArrayList.get(Globals.getInstance().selectedVoceMenuIndex);
		// Color.parseColor throws on a string it cannot parse, so bgColor must be a colour string
		// such as "#RRGGBB".
		tvIcona.setTextColor(Color.parseColor(voceMenu.bgColor));

		

		tvTariffa.setTypeface(Globals.getInstance().RobotoLight);
		tvPrezzo.setTypeface(Globals.getInstance().RobotoMedium);
		tvDurata.setTypeface(Globals.getInstance().RobotoLight);
		tvIcona.setTypeface(Globals.getInstance().AtbMobile);
		tvDurata.setText("");
		// "PF": private person, shown by name; otherwise by business name
		if(fattura.getCodeCustomerDataInvoiceType().equalsIgnoreCase("PF"))
		{
			tvTariffa.setText(fattura.getName()+" "+fattura.getSurname());
		}else{
			tvTariffa.setText(fattura.getBusinessName());
		}
		tvDurata.setText(Utils.fromDBStringDateToUserStringDate(fattura.getDate()));
		// The total is shown as given with a euro suffix; for example, 12.5 becomes "12.5 € ".
		tvPrezzo.setText(fattura.getTotal()+" € ");

		return convertView;
	}

}
