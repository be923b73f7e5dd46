/*
 * Row binding that keeps the view model and position and tracks a dirty flag. setVariable saves
 * the value for id 10 or 3 and calls invalidateAll. executeBindings only clears the flag and
 * writes nothing to the views.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.receipt.ReceiptHistoryViewModel;

/**
 * Binding of layout receipt_history_layout (one receipt row). Its variables are viewModel (id 10)
 * and position (id 3), the ids ReceiptViewHolder sets; the adapter fills the row's views itself.
 */
public class ReceiptHistoryLayoutBinding extends ViewDataBinding {
    private ReceiptHistoryViewModel viewModel;
    private Integer position;
    private boolean dirty = true;

    public ReceiptHistoryLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 10 carries the view model and id 3 the position, the same ids NewsLayoutBinding uses
        // for its viewModel and position.
        if (variableId == 10) {
            viewModel = (ReceiptHistoryViewModel) variable;
        } else if (variableId == 3) {
            position = (Integer) variable;
        } else {
            // An unknown id returns false without invalidating, so it never causes a rebind.
            return false;
        }
        invalidateAll();
        return true;
    }

    @Override
    protected void executeBindings() {
        // Shares this monitor with hasPendingBindings and invalidateAll, so the three always see a
        // consistent flag.
        synchronized (this) {
            dirty = false;
        }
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
