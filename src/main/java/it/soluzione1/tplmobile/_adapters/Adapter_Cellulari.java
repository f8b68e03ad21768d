/*
 * Lists phone numbers from CellulariTarghe records, one per row_cellulari row. Each row has an
 * icon text view in the AtbMobile font and the number in Roboto Light, both white.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.CellulariTarghe;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

public class Adapter_Cellulari extends BaseAdapter {
	Context context;
	ArrayList<CellulariTarghe> array;

	public Adapter_Cellulari(Context context, ArrayList<CellulariTarghe> array) {
		super();
		this.context = context;
		this.array = array;
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final CellulariTarghe cellulariTarghe = (CellulariTarghe) array.get(position);
		// A new row is inflated only when none is recycled. Fonts, colours and text are set on
		// every bind, so recycled rows never keep another number.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.row_cellulari, null);
		}

		TextView tvIcona = (TextView) convertView.findViewById(R.id.tvIcona);
		TextView tv = (TextView) convertView.findViewById(R.id.tv);

		tvIcona.setTypeface(Globals.getInstance().AtbMobile);
		tv.setTypeface(Globals.getInstance().RobotoLight);

		tvIcona.setTextColor(Color.WHITE);
		tv.setTextColor(Color.WHITE);

		// Only numeroCellulare is shown. Utils.formattaNumeroDiTelefono is asked for the
		// libphonenumber INTERNATIONAL format.
		tv.setText(Utils.formattaNumeroDiTelefono(cellulariTarghe.numeroCellulare, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

		return convertView;
	}

}
