/*
 * A data binding that shows a version string in one TextView. setVersion stores the value and
 * marks the binding dirty. requestRebind then schedules executeBindings, which clears the dirty
 * flag and writes the text. A dirty flag guarded by the instance lock records whether a rebind is
 * pending.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.polsat.stacjeneso.R;

/**
 * Binding of layout fragment_about (written by hand in place of the data binding compiler): the
 * version variable is shown in aboutVersion.
 */
public class FragmentAboutBinding extends ViewDataBinding {
    public final TextView aboutVersion;
    private String version;
    /**
     * Starts true so the first executeBindings writes the text even if setVersion was never
     * called.
     */
    private boolean dirty = true;

    public FragmentAboutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        aboutVersion = root.findViewById(R.id.about_version);
        setRootTag(root);
    }

    public void setVersion(String version) {
        this.version = version;
        // Marks dirty and schedules a rebind, so the text changes on the next binding pass rather
        // than at once.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared under the lock before setText, so a setVersion arriving meanwhile marks the
            // binding dirty again instead of being lost.
            dirty = false;
        }
        aboutVersion.setText(version);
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

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
