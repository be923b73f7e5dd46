/*
 * Holds one news row's binding. bind sets the view model and the row position into binding
 * variables by numeric id, then applies them at once so the row draws with current values.
 */
package app.stations;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.news.ui.NewsViewModel;

public final class NewsViewHolder extends RecyclerView.ViewHolder {
    private final ViewDataBinding binding;

    public NewsViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public final void bind(NewsViewModel viewModel, int position) {
        binding.setVariable(10, viewModel);
        binding.setVariable(3, Integer.valueOf(position));
        binding.executePendingBindings();
    }
}
