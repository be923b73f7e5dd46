/*
 * Binding whose layout root is the product list itself. The constructor casts the root and tags
 * it. With no variables, the binding hooks do nothing and no rebind is ever pending.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * What the data binding compiler generates for layout fragment_select_product (written by hand): the
 * product list, without variables.
 */
public class FragmentSelectProductBinding extends ViewDataBinding {
    public final RecyclerView productsRecyclerView;

    public FragmentSelectProductBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Throws ClassCastException if the inflated root is not a RecyclerView.
        productsRecyclerView = (RecyclerView) root;
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
