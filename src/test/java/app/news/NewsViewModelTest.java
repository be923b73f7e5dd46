/*
 * Loads news in pages through the view model against the test backend. The test adds items to the
 * backend data, logs in, and collects every non-null result the model posts. Each setShouldLoad
 * asks for the current page. Each result has to be added by the test and marked consumed before
 * the next load, and setting the page back to one starts again from the first page.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.NewsItem;
import app.model.NewsResult;
import app.news.ui.NewsViewModel;
import app.testing.Answers;
import app.testing.Backend;

/** The news come in pages: each load asks for the next page, a refresh starts again at the first. */
@RunWith(RobolectricTestRunner.class)
public class NewsViewModelTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void eachLoadFetchesTheNextPage() {
        // Nine items, 4 to 12, are added. The 12 asserted later means the data already held three.
        for (int i = 4; i <= 12; i++) {
            JsonObject news = new JsonObject();
            news.addProperty("header", "News " + i);
            backend.server.data.getAsJsonArray("news").add(news);
        }
        Application application = RuntimeEnvironment.getApplication();
        Answers.logIn(application, "anna.fleet@example.com", "Fleet2024");
        NewsViewModel model = new NewsViewModel(application);
        List<NewsResult<List<NewsItem>>> pages = new ArrayList<>();
        // observeForever is used because no lifecycle owner is around, and null values are skipped
        // so that each entry is one page.
        model.getNewsResult().observeForever(result -> {
            if (result != null) pages.add(result);
        });

        model.setShouldLoad(true);
        Backend.await(() -> pages.size() == 1);
        // A new result stays unconsumed until the test marks it, and it is marked before the
        // second load is asked for.
        assertFalse(model.isResultConsumed());
        model.addNews(pages.get(0).getData());
        model.setResultConsumed(true);
        model.setShouldLoad(true);
        Backend.await(() -> pages.size() == 2);
        model.addNews(pages.get(1).getData());
        // Twelve items in total means the first page brought ten and the second page brought the
        // last two.
        assertEquals(12, model.getNewsList().getValue().size());
        assertEquals("News 12", model.getNewsList().getValue().get(11).getHeader());
        // The page counter started at one and went up by one for each load, giving three.
        assertEquals(3, model.getPage());
        assertFalse(model.isResultConsumed());

        // Setting the page back to one acts as a refresh, and the answer is a full first page of
        // ten.
        model.setPage(1);
        model.setShouldLoad(true);
        Backend.await(() -> pages.size() == 3);
        assertEquals(10, pages.get(2).getData().size());
    }
}
