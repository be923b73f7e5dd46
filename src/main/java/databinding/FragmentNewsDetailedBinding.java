/*
 * Binding whose layout root is the web view itself, so the constructor casts the root instead of
 * searching by id. With no variables, every binding hook is empty or returns false, and no rebind
 * is ever pending.
 */
package databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout fragment_news_detailed (no variables): the web view that shows one news text. */
public class FragmentNewsDetailedBinding extends ViewDataBinding {
    public final WebView webView;

    public FragmentNewsDetailedBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        // Throws ClassCastException if the inflated root is not a WebView.
        webView = (WebView) root;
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
