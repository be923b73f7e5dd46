/*
 * Shows day and hours pairs in a RecyclerView, one row per day. The two lists run in parallel: row
 * i pairs days[i] with hours[i]. setWorkingHours swaps both in together and then refreshes.
 */
package app.stations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;

public final class WorkingHoursAdapter extends RecyclerView.Adapter<WorkingHoursAdapter.WorkingHoursViewHolder> {
    /**
     * Both lists start empty, so no rows show before setWorkingHours is called.
     */
    private ArrayList<String> days = new ArrayList();
    private ArrayList<String> hours = new ArrayList();

    /**
     * The count comes from days alone, so hours must hold at least as many entries as days.
     */
    public int getItemCount() {
        return days.size();
    }

    public void onBindViewHolder(WorkingHoursViewHolder holder, int position) {
        String day = days.get(position);
        String dayHours = hours.get(position);
        holder.bind(day, dayHours);
    }

    public WorkingHoursViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.working_hours_element, parent, false);
        return new WorkingHoursViewHolder(view);
    }

    /**
     * Keeps both lists by reference and redraws every row.
     */
    public final void setWorkingHours(ArrayList<String> workingDaysArray, ArrayList<String> workingHoursArray) {
        days = workingDaysArray;
        hours = workingHoursArray;
        notifyDataSetChanged();
    }

    public final class WorkingHoursViewHolder extends RecyclerView.ViewHolder {
        private TextView dayView;
        private TextView hoursView;

        public WorkingHoursViewHolder(View itemView) {
            super(itemView);
            dayView = itemView.findViewById(R.id.working_day_tv);
            hoursView = itemView.findViewById(R.id.working_hours_tv);
        }

        public final void bind(String workingDaysItem, String workingHoursItem) {
            dayView.setText(workingDaysItem);
            hoursView.setText(workingHoursItem);
        }
    }
}
