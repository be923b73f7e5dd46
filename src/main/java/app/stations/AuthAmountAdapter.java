/*
 * Lists whole-number amounts with a currency label in an AdapterView, each row inflated from a
 * layout the caller picks. Values and currency arrive together through setValues. Until that call
 * the list is empty.
 */
package app.stations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.polsat.stacjeneso.R;

import java.util.List;

public class AuthAmountAdapter extends BaseAdapter {

    private String currency;
    /**
     * Null until setValues is called. getCount treats that as zero rows.
     */
    private List<Integer> values;
    private LayoutInflater inflater;
    private int layoutResId;

    public AuthAmountAdapter(Context context, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    public Integer getItem(int position) {
        return values.get(position);
    }

    /**
     * Keeps the list by reference and refreshes every row. The one currency string applies to all
     * values.
     */
    public void setValues(List<Integer> values, String currency) {
        this.values = values;
        this.currency = currency;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (values == null) {
            return 0;
        }

        return values.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return createView(position, viewGroup);
    }

    /**
     * Inflates a new row on each call and ignores any recycled view. The amount and currency are
     * joined by a space, so 50 with EUR reads "50 EUR".
     */
    @SuppressLint("DefaultLocale")
    private View createView(int position, ViewGroup parent) {
        View view = inflater.inflate(layoutResId, parent, false);

        TextView amountTextView = view.findViewById(R.id.auth_amount_value);
        Integer value = getItem(position);
        amountTextView.setText(String.format("%d %s", value, currency));

        return view;
    }

}
