/*
 * Shows one news article. onCreateView reads the "header" and "html" strings from the fragment
 * arguments, sets the header as the activity title and keeps the HTML in a field.
 * onActivityCreated then loads that HTML into the layout's WebView. Views are found through a
 * per-instance id cache, and onDestroyView empties that cache and resets the title to the news
 * string.
 */
package app.news.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import com.polsat.stacjeneso.R;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * this class is used to show news details as html
 **/
public final class NewsDetailFragment extends Fragment {
    public static final Factory factory = new Factory(null);
    /**
     * Filled in onCreateView from the "html" argument and read in onActivityCreated, so
     * onCreateView must run first.
     */
    private String html;
    /**
     * Views looked up by id; entries belong to the current view hierarchy and are dropped in
     * onDestroyView.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final NewsDetailFragment create() {
            return new NewsDetailFragment();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int webViewId = R.id.webView;
        ((WebView) findCachedViewById(webViewId)).getSettings().getJavaScriptEnabled();
        ((WebView) findCachedViewById(webViewId)).getSettings().setBuiltInZoomControls(true);
        WebView webView = (WebView) findCachedViewById(webViewId);
        String html = this.html;
        // Throws a NullPointerException when the arguments had no "html" string, so a caller must
        // always supply it.
        Intrinsics.checkNotNull(html);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Activity activity = getActivity();
        if (activity != null) {
            Bundle arguments = getArguments();
            activity.setTitle(arguments != null ? arguments.getString("header") : null);
        }
        Bundle arguments = getArguments();
        this.html = arguments != null ? arguments.getString("html") : null;
        return inflater.inflate(com.polsat.stacjeneso.R.layout.fragment_news_detailed, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = getActivity();
        if (activity != null) {
            // Puts back the title the list screen uses, since onCreateView replaced it with this
            // article's header.
            activity.setTitle(getString(com.polsat.stacjeneso.R.string.news));
        }
        clearViewCache();
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Returns the cached view for id, else searches the current root view and caches a hit;
     * returns null, without caching, when there is no root yet or no such view.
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
