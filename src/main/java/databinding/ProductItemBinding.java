package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.polsat.stacjeneso.R;

import app.model.FuelPrice;
import app.zenretec.ProductSelectionListener;

/**
 * Common part of the bindings of the product rows h2_product_item and wash_product_item (written by hand):
 * variable 4 is the product, shown by name and price; variable 1 the callback a click on the row hands the
 * product to (the variable ids ProductViewHolder sets).
 */
public abstract class ProductItemBinding extends ViewDataBinding {
    public static final int VARIABLE_CALLBACK = 1;
    public static final int VARIABLE_PRODUCT = 4;

    private final TextView productName;
    private final TextView productPrice;
    private FuelPrice product;
    private ProductSelectionListener callback;
    private boolean dirty = true;

    ProductItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        productName = root.findViewById(R.id.product_name);
        productPrice = root.findViewById(R.id.product_price);
        root.setOnClickListener(v -> {
            if (callback != null && product != null)
                callback.onProductSelected(product);
        });
        setRootTag(root);
    }

    /** The price text of the row. */
    abstract String priceText(FuelPrice product);

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == VARIABLE_PRODUCT)
            product = (FuelPrice) value;
        else if (variableId == VARIABLE_CALLBACK)
            callback = (ProductSelectionListener) value;
        else
            return false;
        invalidateAll();
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        productName.setText(product != null ? product.getName() : null);
        productPrice.setText(product != null ? priceText(product) : null);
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
