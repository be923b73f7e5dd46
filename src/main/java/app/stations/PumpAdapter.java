/*
 * Lists the pumps of a station, each row showing an icon, a number and a line of program names,
 * and hands a tapped pump to the listener. The list is held by reference, and a null list counts
 * as empty. onBindViewHolder fills the text with bindDetails before bindIcon picks the icon, and
 * both decide by the pump's type string. Wash types get the car wash icon, no number and a prompt
 * text instead of program names; the "OICP" type only loses its number.
 */
package app.stations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;

import app.model.FuelPrice;
import app.model.Pump;

public class PumpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Pump> items;
    private final OnPumpClickListener listener;

    public PumpAdapter(OnPumpClickListener listener, ArrayList<Pump> items) {
        this.listener = listener;
        this.items = items;
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void setItems(ArrayList<Pump> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public interface OnPumpClickListener
    {
        void onPumpClick(Pump pump);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row. Every holder built here is
        // a PumpHolder, which the casts in onBindViewHolder rely on.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pump_layout, parent, false);
        return new PumpHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PumpHolder) holder).bindDetails(items.get(position));
        ((PumpHolder) holder).bindIcon(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Inner class so that clicks can reach the adapter's listener and items.
     */
    private class PumpHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView programsView;
        ImageView iconView;
        TextView numberView;

        private PumpHolder(@NonNull View view) {
            super(view);
            view.setOnClickListener(this);

            iconView = view.findViewById(R.id.pump_icon_iv);
            numberView = view.findViewById(R.id.pump_number_tv);
            programsView = view.findViewById(R.id.pump_programs_tv);
        }

        /**
         * Only wash types swap the icon. The tint is cleared so the coloured drawable shows
         * unchanged. Other types get the icon and tint of the layout, also in a row that showed a
         * wash pump before.
         */
        private void bindIcon(Pump pump) {
            iconView.setImageResource(R.drawable.pump_icon);
            iconView.setImageTintList(itemView.getContext().getColorStateList(R.color.colorPrimary));
            // The type comparison is exact and case-sensitive; getType must not return null, or
            // equals throws.
            if(pump.getType().equals("Wash") || pump.getType().equals("WashBox")) {
                iconView.setImageResource(R.drawable.car_wash_icon_blue);
                iconView.setImageTintList(null);
            }
        }

        /**
         * The number is blank for "OICP" and the two wash types and shown as text for every other
         * type. findViewById gives null when the layout has no such view, so programsView is
         * checked and, if absent, left alone.
         */
        private void bindDetails(Pump pump) {
            if(pump.getType().equals("OICP") || pump.getType().equals("Wash") || pump.getType().equals("WashBox"))
                numberView.setText("");
            else
                numberView.setText(String.valueOf(pump.getNumber()));

            if(programsView != null) {
                if(!pump.getType().equals("Wash") && !pump.getType().equals("WashBox")) {
                    String programs = "";
                    // counter counts the names added so far; every name from the second on gets a
                    // ", " before it.
                    int counter = 0;
                    ArrayList<FuelPrice> programsList = pump.getFuelPrices();
                    // Names already in the text are skipped, so duplicates appear once. For names
                    // A, B, A, C the text becomes "A, B, C". The check is a substring test on the
                    // joined text, so a name that is part of an earlier one is also skipped: after
                    // "Diesel Plus", a later "Diesel" is dropped.
                    for (int i = 0; i < programsList.size(); i++)
                        if (!programs.contains(programsList.get(i).getName()))
                            programs += ++counter >= 2 ? ", " + programsList.get(i).getName() : programsList.get(i).getName();
                    programsView.setText(programs);
                }
                else programsView.setText(R.string.select_wash_programe);
            }
        }

        @Override
        public void onClick(View view) {
            // Looks up the pump by the holder's adapter position when the tap happens.
            listener.onPumpClick(items.get(getAdapterPosition()));
        }
    }
}
