package com.zenvoto.mobile_terminal.activities.fragments.news;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.polsat.stacjeneso.R;

import app.base.BaseActivity;
import app.news.ui.NewsListFragment;
import databinding.ActivityNewsBinding;

/**
 * The news screen: the news list in its container, the detail of a news item over it.
 */
public class NewsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityNewsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_news);
        setSupportActionBar(binding.toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, NewsListFragment.factory.create())
                    .commit();
        }
    }
}
