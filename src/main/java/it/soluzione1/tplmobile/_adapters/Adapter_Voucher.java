/*
 * Lists voucher transactions, one row each. A row shows the execution date and purchase type, the
 * outcome with any message, and the amount with two decimals. Each row is built directly from the
 * TransazioniVoucher at its position.
 */
package it.soluzione1.tplmobile._adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.soluzione1.tplmobile.R;
import it.soluzione1.tplmobile._model.TransazioniVoucher;
import it.soluzione1.tplmobile._utils.Globals;
import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class Adapter_Voucher extends BaseAdapter {

    ArrayList<TransazioniVoucher> voucherTransactionsArrayList;
    Context context;

    public Adapter_Voucher(Context c, ArrayList<TransazioniVoucher> transazioniVoucher) {
        context = c;
        this.voucherTransactionsArrayList = transazioniVoucher;
    }

    @Override
    public int getCount() {
        return voucherTransactionsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return voucherTransactionsArrayList.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View child, ViewGroup parent) {

        TransazioniVoucher tv = voucherTransactionsArrayList.get(position);

        // Inflate
        if (child == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            child = layoutInflater.inflate(R.layout.row_voucher_transactions, null);
        }

        TextView tv1 = (TextView) child.findViewById(R.id.tv1);
        TextView tv2 = (TextView) child.findViewById(R.id.tv2);
        TextView tvImporto = (TextView) child.findViewById(R.id.tvImporto);

        tv1.setTypeface(Globals.getInstance().RobotoLight);
        tv2.setTypeface(Globals.getInstance().RobotoMedium);
        tvImporto.setTypeface(Globals.getInstance().RobotoLight);

        // getDataEsecuzione is passed to Date(long), so it is read as milliseconds since the
        // epoch, and only the date part is shown.
        String dateString = Utils.dateFormat.format(new Date(tv.getDataEsecuzione()));
        tv1.setText(dateString + " - " + context.getString(R.string.VOUCHER_ACQUISTO) + " " + tv.getTipoAcquisto());
        tv2.setText(context.getString(R.string.VOUCHER_ESITO) + " " + tv.getEsito());
        // Only a non-empty message is added, so the outcome becomes, for example, "<outcome label>
        // KO (timeout )". The space before the closing bracket comes from the format string.
        if(tv.getMessaggio().length()>0)
            tv2.setText(tv2.getText() + " (" + tv.getMessaggio() + " )");
        // Two decimals in the default locale, so an amount of 10 shows as "€ 10.00", or as "€
        // 10,00" in Italian.
        tvImporto.setText(String.format("€ %.2f", tv.getImporto()));

        return child;
    }


}
