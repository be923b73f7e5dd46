/*
 * A data binding for the news activity layout, which has no variables. The constructor looks up
 * the toolbar and the fragment container by id, and every binding hook does nothing or reports no
 * change.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.polsat.stacjeneso.R;

/** Binding of layout activity_news (no variables): the toolbar and the fragment container. */
public class ActivityNewsBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final FrameLayout container;

    public ActivityNewsBinding(DataBindingComponent component, View root) {
        // Zero observable local fields, so onFieldChange never has anything to track.
        super(component, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        container = root.findViewById(R.id.container);
        // Tags the root view with this binding so it can be found again from the view.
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
