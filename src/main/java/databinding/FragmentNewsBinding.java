/*
 * Base binding for the news screen. Its constructor finds the refresh layout and the news list
 * under the root by id. Subclasses keep the view model that setViewModel receives.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.polsat.stacjeneso.R;

import app.news.ui.NewsViewModel;

/** Binding of layout fragment_news: the refresh layout and the list; variable viewModel (FragmentNewsBindingImpl). */
public abstract class FragmentNewsBinding extends ViewDataBinding {
    public final SwipeRefreshLayout refreshLayout;
    public final RecyclerView newsList;
    protected NewsViewModel viewModel;

    /**
     * findViewById returns null for an id the inflated layout lacks, so either public field can be
     * null.
     */
    protected FragmentNewsBinding(DataBindingComponent component, View root) {
        // The 0 declares no observed local fields, which fits the implementation's onFieldChange
        // always returning false.
        super(component, root, 0);
        refreshLayout = root.findViewById(R.id.refreshLayout);
        newsList = root.findViewById(R.id.newsList);
    }

    public abstract void setViewModel(NewsViewModel viewModel);
}
