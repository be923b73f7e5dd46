/*
 * Shows the view model's news list in a RecyclerView through data binding. The row count is read
 * from the view model's live list on every call, and a null value counts as empty. Each holder is
 * bound to the whole view model plus its position, not to a single item.
 */
package app.stations;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.util.List;

import app.model.NewsItem;
import app.news.ui.NewsViewModel;

public final class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {

    /**
     * The rows read their data from this view model, and the adapter keeps no copy of the list.
     */
    private final NewsViewModel viewModel;

    public NewsAdapter(NewsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int getItemCount() {
        List<NewsItem> newsItems = viewModel.getNewsList().getValue();
        return newsItems != null ? newsItems.size() : 0;
    }

    // The layout id doubles as the view type and is inflated directly
    @Override
    public int getItemViewType(int position) {
        return R.layout.news_layout;
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        holder.bind(viewModel, position);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, so it is passed straight to
        // inflate.
        ViewDataBinding binding =
                DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType, parent, false);
        return new NewsViewHolder(binding);
    }
}
