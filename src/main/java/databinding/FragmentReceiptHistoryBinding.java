/*
 * Abstract base holding the receipt screen's refresh layout and receipt list, both found by id
 * under the root. It also holds the three variables that subclasses store through the abstract
 * setters.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.receipt.ReceiptHistoryViewModel;

/**
 * Binding of layout fragment_receipt_history, as the data binding compiler generates it from the
 * layout's variables isLoading, isEmpty and viewModel; FragmentReceiptHistoryBindingImpl binds them.
 */
public abstract class FragmentReceiptHistoryBinding extends ViewDataBinding {
    public final SwipeRefreshLayout layoutRefresh;
    public final RecyclerView recyclerViewReceipts;

    /**
     * The Booleans are boxed, so an unset flag stays null. The implementation shows a view only
     * for Boolean.TRUE, so null acts like false.
     */
    protected Boolean mIsLoading;
    protected Boolean mIsEmpty;
    protected ReceiptHistoryViewModel mViewModel;

    /**
     * Unlike the other bindings, the component is typed Object and passed straight to the base
     * constructor.
     */
    protected FragmentReceiptHistoryBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        layoutRefresh = root.findViewById(com.polsat.stacjeneso.R.id.layout_refresh);
        recyclerViewReceipts = root.findViewById(com.polsat.stacjeneso.R.id.recycler_view_receipts);
    }

    public abstract void setIsLoading(Boolean isLoading);

    public abstract void setIsEmpty(Boolean isEmpty);

    public abstract void setViewModel(ReceiptHistoryViewModel viewModel);
}
