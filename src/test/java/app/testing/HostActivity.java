package app.testing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.NavigationCallback;
import start.App;

/**
 * Test host of a screen fragment, standing where the app's main activity stands: it shows handed-on
 * fragments in android.R.id.content and records the title, the handed-on tags and the loading state.
 */
public class HostActivity extends AppCompatActivity implements DrawerHost, NavigationCallback, LoadingOverlay {
    public final List<String> shown = new ArrayList<>();
    public String title;
    public boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.polsat.stacjeneso.R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    /** The user leaves the app for a while: another app's screen covers it, until back returns to the app. */
    public static App away(App app) {
        app.activity().startActivity(new Intent(app.activity(), HostActivity.class));
        app.settle();
        return app;
    }

    public void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        shown.add(tag);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag).commitNow();
    }

    @Override
    public void showSessionExpiredDialog() {
        shown.add("back");
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void showLoading() {
        loading = true;
    }

    @Override
    public void setToolbarTitle(String title) {
        this.title = title;
    }

    @Override
    public void setMenuItemChecked(int position, boolean checked) {
    }

    @Override
    public void setBackButtonVisibility(int visibility) {
    }

    @Override
    public void closeDrawer() {
    }

    @Override
    public void setDrawerEnabled(boolean enabled, boolean opened) {
    }

    @Override
    public void logOut(boolean deleteSession) {
    }
}
