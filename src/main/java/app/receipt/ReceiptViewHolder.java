/*
 * Holds one row's data binding. bind() sets the view model and position as binding variables.
 */
package app.receipt;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** receipt view holder. */
public final class ReceiptViewHolder extends RecyclerView.ViewHolder {
        private final ViewDataBinding binding;

        public ReceiptViewHolder(ViewDataBinding itemRowBinding) {
            super(itemRowBinding.getRoot());
            binding = itemRowBinding;
        }

        public final void bind(ReceiptHistoryViewModel viewModel, int position) {
            binding.setVariable(10, viewModel);
            binding.setVariable(3, Integer.valueOf(position));
            // Applies the variables now rather than on the next frame, so a recycled row never
            // shows the old item's data.
            binding.executePendingBindings();
        }
    }
