/*
 * Binding for one news row, with the header text view as its root. setVariable stores either the
 * view model or the position and requests a rebind. executeBindings writes the item's header once
 * both are present. The root's click listener looks up the same item and sets it as the view
 * model's selected news.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.model.NewsItem;
import app.news.ui.NewsViewModel;

/**
 * Binding of layout news_layout, one news row: variables viewModel (BR id 10) and position (BR id 3). The
 * row shows the header of newsList[position]; a tap makes that item the selected news.
 */
public class NewsLayoutBinding extends ViewDataBinding {
    private static final int BR_POSITION = 3;
    private static final int BR_VIEW_MODEL = 10;
    public final TextView newsHeaderTv;
    private NewsViewModel viewModel;
    private Integer position;
    private boolean dirty = true;

    public NewsLayoutBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        newsHeaderTv = (TextView) root;
        setRootTag(root);
        // The listener reads viewModel and position when the row is tapped, not when it is
        // registered. Both variables must be set before the first tap.
        root.setOnClickListener(v -> viewModel.getSelectedNews().setValue(item()));
    }

    private NewsItem item() {
        // Looks the item up in the list's current value on every call, so the header and a tap
        // follow the list as it is now. The position must be within the list's bounds.
        return viewModel.getNewsList().getValue().get(position);
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        // Each setVariable call triggers a rebind on its own, so a pass can run with only one of
        // the two variables set. This check skips the text until both are present.
        if (viewModel != null && position != null) {
            newsHeaderTv.setText(item().getHeader());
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
        if (variableId == BR_VIEW_MODEL) {
            viewModel = (NewsViewModel) value;
        } else if (variableId == BR_POSITION) {
            position = (Integer) value;
        } else {
            return false;
        }
        // Reached only for the two recognised ids. An unknown id returns false before any rebind
        // is requested.
        invalidateAll();
        return true;
    }
}
