/*
 * Each setter stores its value and calls invalidateAll, which sets the dirty flag and requests a
 * rebind. executeBindings then clears the flag and sets the progress and empty views' visibility
 * from the two stored flags. The view model is kept in its field and not read during binding.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.polsat.stacjeneso.R;

import app.receipt.ReceiptHistoryViewModel;

/**
 * Binds fragment_receipt_history: isLoading shows the progress bar, isEmpty the "no receipts" text.
 */
public class FragmentReceiptHistoryBindingImpl extends FragmentReceiptHistoryBinding {
    private final View progress;
    private final View emptyView;
    private boolean dirty = true;

    public FragmentReceiptHistoryBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        progress = root.findViewById(R.id.receipts_progress);
        emptyView = root.findViewById(R.id.no_receipts_tv);
        setRootTag(root);
        // Marks the binding dirty at creation, so the first pass hides both views while the flags
        // are still null.
        invalidateAll();
    }

    @Override
    public void setIsLoading(Boolean isLoading) {
        mIsLoading = isLoading;
        invalidateAll();
    }

    @Override
    public void setIsEmpty(Boolean isEmpty) {
        mIsEmpty = isEmpty;
        invalidateAll();
    }

    @Override
    public void setViewModel(ReceiptHistoryViewModel viewModel) {
        mViewModel = viewModel;
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, so these variables can be set only through the typed
        // setters.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The flag is cleared before the views are written. A setter called during this pass
            // marks the binding dirty again and requests another rebind, so the change is not
            // lost.
            dirty = false;
        }
        // Boolean.TRUE.equals treats null and false alike: mIsLoading null gives GONE, TRUE gives
        // VISIBLE.
        progress.setVisibility(Boolean.TRUE.equals(mIsLoading) ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(Boolean.TRUE.equals(mIsEmpty) ? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
