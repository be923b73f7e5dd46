/*
 * Stores the news view model and tracks whether a rebind is pending. setViewModel and setVariable
 * both store the model, mark the binding dirty and request a rebind. executeBindings then only
 * clears the flag.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import app.news.ui.NewsViewModel;

/** FragmentNewsBinding as the mapper makes it: holds the variable viewModel (BR id 10); no view reads it. */
public class FragmentNewsBindingImpl extends FragmentNewsBinding {
    private static final int BR_VIEW_MODEL = 10;
    /**
     * Starts true so a new binding reports pending work until its first executeBindings. Every
     * read and write goes through this object's monitor.
     */
    private boolean dirty = true;

    public FragmentNewsBindingImpl(DataBindingComponent component, View root) {
        super(component, root);
        setRootTag(root);
    }

    @Override
    public void setViewModel(NewsViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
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

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other id returns false without storing anything. A value that is not a NewsViewModel
        // throws ClassCastException in setViewModel's cast.
        if (variableId != BR_VIEW_MODEL) return false;
        setViewModel((NewsViewModel) value);
        return true;
    }
}
