/*
 * Shows a paged, pull-to-refresh list of news held in an activity-scoped NewsViewModel and opens a
 * tapped item in NewsDetailFragment. onCreateView inflates the data-binding layout and wires the
 * RecyclerView, adapter, refresh and endless-scroll listeners. onActivityCreated binds the view
 * model, marks a load as wanted and attaches LiveData observers. Results go from the view model's
 * news result into addNews, list changes switch between the list and an empty-state text, and a
 * selected item triggers a fragment transaction. An unauthorized error shows a dialog whose button
 * broadcasts a logout and finishes the activity.
 */
package app.news.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.stations.NewsAdapter;
import app.util.AlertDialogs;
import app.util.ApplicationViewModelFactory;
import app.util.EndlessScrollListener;
import kotlin.text.StringsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import databinding.FragmentNewsBinding;
import com.polsat.stacjeneso.R;
import app.model.NewsItem;
import app.model.NewsResult;
import app.model.ResourceStatus;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * this class is for showing the list of news
 **/
public final class NewsListFragment extends Fragment {
    public static final Factory factory = new Factory(null);
    /**
     * Set in onCreateView; the lifecycle methods that read it throw an uninitialized-property
     * exception if it is still null.
     */
    private FragmentNewsBinding binding;

    /**
     * Both lazies require getActivity() to be non-null on first use, so neither may be read before then.
     */
    private final Lazy  applicationFactory;
    private final Lazy  viewModel;
    /**
     * Held so the dialog's button handler can dismiss the dialog it belongs to; replaced on every
     * showSessionExpiredDialog call.
     */
    private AlertDialog sessionExpiredDialog;
    /**
     * Per-instance id-to-view cache for findCachedViewById, emptied when the view is destroyed so
     * no view from an old hierarchy is returned.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final NewsListFragment create() {
            return new NewsListFragment();
        }
    }

    public NewsListFragment() {
        super();

        // Builds the factory from the host activity's Application; it runs on the first
        // getApplicationFactory call, which happens inside the view model initializer below.
        final class FactoryInitializer extends Lambda<ApplicationViewModelFactory>
                implements Function0<ApplicationViewModelFactory> {
            FactoryInitializer() {
                super(0);
            }

            @Override
            public final ApplicationViewModelFactory invoke() {
                Activity activity = NewsListFragment.this.getActivity();
                Intrinsics.checkNotNull(activity);
                return new ApplicationViewModelFactory(new Application[]{activity.getApplication()});
            }
        }
        this.applicationFactory = LazyKt.lazy(new FactoryInitializer());

        // Uses a ViewModelProvider owned by the activity, so each NewsListFragment in the same
        // activity gets the same NewsViewModel, and its list and page survive this fragment's view
        // being recreated.
        final class ViewModelInitializer extends Lambda<NewsViewModel> implements Function0<NewsViewModel> {
            ViewModelInitializer() {
                super(0);
            }

            @Override
            public final NewsViewModel invoke() {
                FragmentActivity activity = NewsListFragment.this.getActivity();
                Intrinsics.checkNotNull(activity);
                ApplicationViewModelFactory applicationFactory = NewsListFragment.this.getApplicationFactory();
                return new ViewModelProvider(activity, applicationFactory).get(NewsViewModel.class);
            }
        }
        this.viewModel = LazyKt.lazy(new ViewModelInitializer());
    }

    private final NewsViewModel getViewModel() {
        return (NewsViewModel) viewModel.getValue();
    }

    private final ApplicationViewModelFactory getApplicationFactory() {
        return (ApplicationViewModelFactory) applicationFactory.getValue();
    }

    /**
     * Builds a two-button dialog whose listener argument is onNewLoginClicked, stores it for that
     * handler and shows it.
     */
    private final void showSessionExpiredDialog() {
        AlertDialog dialog = AlertDialogs.createTwoButtonDialog(getContext(),
                getResources().getString(com.polsat.stacjeneso.R.string.session_expired_title),
                getResources().getString(com.polsat.stacjeneso.R.string.session_expired_message),
                getResources().getString(com.polsat.stacjeneso.R.string.new_login_text),
                view -> onNewLoginClicked(this, view), null, null);
        Intrinsics.checkNotNullExpressionValue(dialog, "createCustomAlertDialog(\u2026ll,\n                null)");
        this.sessionExpiredDialog = dialog;
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    // Logs the user out and closes the screen after the session has expired.
    private static void onNewLoginClicked(NewsListFragment fragment, View view) {
        fragment.sessionExpiredDialog.dismiss();
        Intent intent = new Intent("logout_current_user");
        FragmentActivity activity = fragment.getActivity();
        Intrinsics.checkNotNull(activity);
        // The broadcast goes through LocalBroadcastManager, so only receivers registered with it
        // in this process for the "logout_current_user" action get it; it is sent before finish,
        // while the activity is still attached.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        Activity currentActivity = fragment.getActivity();
        Intrinsics.checkNotNull(currentActivity);
        currentActivity.finish();
    }

    // Clears the list and loads it again from the first page.
    private static void onRefresh(NewsListFragment fragment) {
        ((SwipeRefreshLayout) fragment.findCachedViewById(R.id.refreshLayout)).setRefreshing(false);
        // maxTotalItems is static, so this resets it for every EndlessScrollListener; the list,
        // page and flags set after it mirror the state onActivityCreated sets before a first load.
        EndlessScrollListener.maxTotalItems = 0;
        fragment.getViewModel().getNewsList().setValue(new ArrayList<>());
        fragment.getViewModel().setPage(1);
        fragment.getViewModel().setShouldLoad(true);
        fragment.getViewModel().getLoading().setValue(Boolean.TRUE);
    }

    private final void observeViewModel() {
        // Each call adds new observers, and it runs from onActivityCreated.
        getViewModel().getNewsResult().observe(getViewLifecycleOwner(), result -> onNewsResult(this, result));
        getViewModel().getNewsList().observe(getViewLifecycleOwner(), list -> onNewsList(this, list));
        getViewModel().getSelectedNews().observe(getViewLifecycleOwner(), news -> onNewsSelected(this, news));
    }

    /**
     * LiveData hands its latest value to each newly attached observer, so after the view is
     * recreated the last result arrives again, and the consumed flag keeps it from being added
     * twice. Loading is switched off first in every case, even for a consumed or null result.
     */
    private static void onNewsResult(NewsListFragment fragment, NewsResult result) {
        fragment.getViewModel().getLoading().setValue(Boolean.FALSE);
        if (!fragment.getViewModel().isResultConsumed() && result != null) {
            if (result.getStatus() == ResourceStatus.ERROR) {
                // The match is case-sensitive: only an error message containing "UNAUTHORIZED"
                // opens the session dialog; any other error passes an empty list to addNews
                // instead.
                if (StringsKt.contains(result.getMessage(), "UNAUTHORIZED", false)) {
                    fragment.showSessionExpiredDialog();
                } else {
                    fragment.getViewModel().addNews(new ArrayList<>());
                }
            } else {
                List list = (List) result.getData();
                // An empty page means the previous one was the last.
                if (list != null && list.size() == 0 && fragment.getViewModel().getPage() > 1) {
                    NewsViewModel model = fragment.getViewModel();
                    // For example, an empty page 3 sets the page back to 2, while an empty page 1
                    // leaves it at 1.
                    model.setPage(model.getPage() - 1);
                }
                NewsViewModel newsViewModel = fragment.getViewModel();
                Object data = result.getData();
                // A successful result with null data throws a NullPointerException here.
                Intrinsics.checkNotNull(data);
                newsViewModel.addNews((List) data);
            }
            // Marked only after a non-null result that was not yet consumed has been handled.
            fragment.getViewModel().setResultConsumed(true);
        }
    }

    private static void onNewsList(NewsListFragment fragment, List list) {
        // A non-empty list shows the RecyclerView and hides the empty-state text, and a null or
        // empty list does the reverse; the adapter, if one is set, is told the whole data set
        // changed.
        if (list != null && !list.isEmpty()) {
            ((TextView) fragment.findCachedViewById(R.id.emptyText)).setVisibility(View.GONE);
            int newsListId = R.id.newsList;
            ((RecyclerView) fragment.findCachedViewById(newsListId)).setVisibility(View.VISIBLE);
            int size = list.size();
            int pageSize = fragment.getViewModel().getPageSize();
            RecyclerView.Adapter adapter = ((RecyclerView) fragment.findCachedViewById(newsListId)).getAdapter();
            if (size <= pageSize ? adapter != null : adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            ((RecyclerView) fragment.findCachedViewById(R.id.newsList)).setVisibility(View.GONE);
            ((TextView) fragment.findCachedViewById(R.id.emptyText)).setVisibility(View.VISIBLE);
        }
    }

    // Opens the selected news item in the detail screen.
    private static void onNewsSelected(NewsListFragment fragment, NewsItem news) {
        if (news != null) {
            // Clearing the selection first means the null reaches this observer next and is
            // ignored, and an observer re-attached after view recreation does not reopen the same
            // article.
            fragment.getViewModel().getSelectedNews().setValue(null);
            Fragment detailFragment = NewsDetailFragment.factory.create();
            Bundle bundle = new Bundle();
            // These keys are the ones NewsDetailFragment.onCreateView reads for its HTML and
            // title.
            bundle.putString("html", news.getHtml());
            bundle.putString("header", news.getHeader());
            detailFragment.setArguments(bundle);
            FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "parentFragmentManager.beginTransaction()");
            // Using add rather than replace keeps this list fragment in place under the detail
            // one; with the back-stack entry, Back pops the detail and shows the list again.
            transaction.add(com.polsat.stacjeneso.R.id.container, detailFragment);
            transaction.addToBackStack("DetailedNewsFragment");
            transaction.commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentNewsBinding fragmentNewsBinding = this.binding;
        // onCreateView assigns binding before this runs; if it is null the Kotlin helper throws,
        // so the null assignment after it is never reached.
        if (fragmentNewsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            fragmentNewsBinding = null;
        }
        // Gives the layout's binding expressions the view model.
        fragmentNewsBinding.setViewModel(getViewModel());
        EndlessScrollListener.maxTotalItems = 0;
        getViewModel().setShouldLoad(true);
        // Marks a load as wanted and loading as on before the observers attach; onNewsResult
        // switches loading off when a result is delivered.
        getViewModel().getLoading().setValue(Boolean.TRUE);
        observeViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(com.polsat.stacjeneso.R.string.news));
        }
        // Inflates through DataBindingUtil so the generated FragmentNewsBinding exposes
        // refreshLayout and newsList as fields.
        ViewDataBinding inflated = DataBindingUtil.inflate(inflater, com.polsat.stacjeneso.R.layout.fragment_news, container, false);
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(inflater, R.layo\u2026t_news, container, false)");
        this.binding = (FragmentNewsBinding) inflated;
        FragmentNewsBinding fragmentNewsBinding = null;
        if (inflated == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inflated = null;
        }
        ((FragmentNewsBinding) inflated).refreshLayout.setOnRefreshListener(() -> onRefresh(this));
        FragmentNewsBinding listBinding = this.binding;
        if (listBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            listBinding = null;
        }
        // The list runs vertically, and false keeps the item order unreversed.
        listBinding.newsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Fixed size tells RecyclerView that item changes do not change its own size, so it can
        // skip laying itself out again on data changes.
        listBinding.newsList.setHasFixedSize(true);
        listBinding.newsList.setAdapter(new NewsAdapter(getViewModel()));
        listBinding.newsList.addOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                List<NewsItem> list = (List) getViewModel().getNewsList().getValue();
                boolean loadMore = false;
                // Only a full last page means there may be more to load.
                if (list != null && list.size() % getViewModel().getPageSize() == 0) {
                    // With a page size of 10, 20 items set shouldLoad and 25 do not; an empty
                    // non-null list also passes, since 0 % 10 is 0.
                    loadMore = true;
                }
                if (loadMore) {
                    getViewModel().setShouldLoad(true);
                }
            }
        });
        FragmentNewsBinding rootBinding = this.binding;
        if (rootBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            fragmentNewsBinding = rootBinding;
        }
        // If binding were null the helper above would have thrown, so fragmentNewsBinding is
        // non-null when this line is reached.
        return fragmentNewsBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views, which belong to the hierarchy being destroyed.
        clearViewCache();
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Returns the cached view for id, else searches the current root and caches a hit; a missing
     * root or id returns null without caching.
     */
    public View findCachedViewById(int id) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            View foundView = root != null ? root.findViewById(id) : null;
            if (foundView == null) {
                return null;
            }
            map.put(Integer.valueOf(id), foundView);
            view = foundView;
        }
        return view;
    }
}
