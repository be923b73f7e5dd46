/*
 * Drives paging through shouldLoad: setting it to true makes switchMap call fetchPage, which asks
 * NewsRepository for the current page and moves the counter forward. newsResult carries each
 * fetch's outcome. resultConsumed lets the screen mark a delivered result as handled and is
 * cleared at every new fetch. The accumulated list grows only through addNews.
 */
package app.news.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.List;

import app.model.NewsItem;
import app.model.NewsResult;
import app.remote.NewsRepository;
import app.util.EmptyLiveData;

/**
 * The news list, loaded in pages of getPageSize(). Each setShouldLoad(true) fetches the page getPage() and
 * moves on to the next; newsList accumulates what addNews is given.
 */
public class NewsViewModel extends AndroidViewModel {
    private static final int PAGE_SIZE = 10;

    private final NewsRepository newsSource = new NewsRepository();
    private final MutableLiveData<Boolean> shouldLoad = new MutableLiveData<>();
    private final MutableLiveData<List<NewsItem>> newsList = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<NewsItem> selectedNews = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final LiveData<NewsResult<List<NewsItem>>> newsResult;
    private int page = 1;
    private boolean resultConsumed;

    public NewsViewModel(Application application) {
        super(application);
        // Each value set on shouldLoad swaps newsResult's source. true starts a new fetch, even
        // when it repeats true. false switches to an empty LiveData, so the previous result is no
        // longer passed on. switchMap runs only while newsResult has an active observer.
        newsResult = Transformations.switchMap(shouldLoad,
                load -> load ? fetchPage() : EmptyLiveData.FACTORY.<NewsResult<List<NewsItem>>>create());
    }

    private LiveData<NewsResult<List<NewsItem>>> fetchPage() {
        // A new fetch counts as unhandled until setResultConsumed(true) is called.
        resultConsumed = false;
        // Post-increment: the request uses the current page, then page moves on. For example, page
        // 1 is fetched and getPage then returns 2.
        return newsSource.fetchNews(getApplication(), page++, PAGE_SIZE);
    }

    public LiveData<NewsResult<List<NewsItem>>> getNewsResult() {
        return newsResult;
    }

    public MutableLiveData<List<NewsItem>> getNewsList() {
        return newsList;
    }

    public MutableLiveData<NewsItem> getSelectedNews() {
        return selectedNews;
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    public int getPage() {
        return page;
    }

    /**
     * Sets which page the next fetch requests, for example 1 to start over.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    public void setShouldLoad(boolean load) {
        shouldLoad.setValue(load);
    }

    public boolean isResultConsumed() {
        return resultConsumed;
    }

    public void setResultConsumed(boolean consumed) {
        resultConsumed = consumed;
    }

    public void addNews(List<NewsItem> news) {
        // Copies instead of appending in place, so observers receive a new list object. For
        // example, 10 held items plus 10 given yield a new list of 20.
        List<NewsItem> all = new ArrayList<>(newsList.getValue());
        all.addAll(news);
        newsList.setValue(all);
    }
}
