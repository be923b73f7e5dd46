/*
 * Logged-out host screen. On creation it marks the user as logged out, writes a fixed fuel-card
 * payment type into Preferences, sets the orientation from a stored flag and adds a LoginFragment
 * as the first back stack entry. Drawer selections go through onMenuItemSelected to showFragment,
 * which either pops back to an existing tagged entry or replaces the content with the new
 * fragment. showLoading and hideLoading share the loading flag with onBackPressed, and they must
 * be called in pairs. The static localeChanged flag is set by a broadcast receiver and read in
 * onStart, where it triggers a full app restart.
 */
package com.zenvoto.mobile_terminal.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.forgotpassword.ConfirmationCodeDialog;
import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.NavigationCallback;
import app.host.ResultCallback;
import app.login.LoginFragment;
import app.util.KeyboardUtils;
import app.util.PaymentState;
import app.util.Preferences;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.polsat.stacjeneso.R;

import androidx.appcompat.app.AppCompatActivity;

import java.net.CookieHandler;
import java.net.CookieManager;

import app.settings.SettingsFragment;

import app.about.AboutFragment;
import app.analytics.AnalyticsTracker;

import app.contact.ContactFragment;

import app.payment.ChangePaymentFragment;

/**
 * Hosts the logged-out screens in R.id.content. It drives the navigation drawer and shows or hides
 * the loading overlay through LoadingOverlay.
 */
public class LoginActivity extends AppCompatActivity implements
        ResultCallback, NavigationCallback,
        LoadingOverlay, DrawerHost {

    // Static Fields
    private static int selectedMenuIndex = 0;

    // Members
    public static boolean localeChanged     = false;
    /**
     * Set to true in onCreate and never reset in this class.
     */
    public static boolean activityCreated   = false;

    /**
     * Closed on back, pause, closeDrawer and after every menu selection. Opened only by
     * toggleDrawer.
     */
    private DrawerLayout        drawerLayout;
    private NavigationView      navigationView;
    /**
     * Cached in onCreate. showFragment fetches it again if it is still null.
     */
    private FragmentManager    fragmentManager;
    /**
     * These two loading views may be missing from the layout, so showLoading and hideLoading check
     * each one for null.
     */
    private ProgressBar         loadingBar = null;
    private ImageView           menuButton;
    private View                loadingContainer = null;
    /**
     * Set by showLoading and cleared by hideLoading. While it is true, onBackPressed does nothing
     * beyond closing the drawer.
     */
    private boolean             loading;
    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver   localeReceiver = null;
    private AnalyticsTracker    analyticsTracker;

    /*
     * On Backpressed
     */
    @Override public void onBackPressed() {
        // The drawer closes on every back press, even while loading stops the rest of the method.
        drawerLayout.closeDrawers();

        // Ignore back while loading
        if (!loading) {

            // Go to previous fragment
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

                // These tags must match the ones passed to showFragment in onMenuItemSelected, or
                // the drawer screens will not be recognised here.
                ContactFragment contactFragment = (ContactFragment) getSupportFragmentManager()
                        .findFragmentByTag("CONTACT_FRAGMENT");
                AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager()
                        .findFragmentByTag("ABOUT_FRAGMENT");
                ChangePaymentFragment changePaymentFragment = (ChangePaymentFragment)getSupportFragmentManager()
                        .findFragmentByTag("CHANGE_PAYMENT_FRAGMENT");
                SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                        .findFragmentByTag("SETTINGS_FRAGMENT");

                // When any of the four drawer screens is visible, back shows a fresh
                // LoginFragment and resets the menu index to 0 instead of popping.
                if (contactFragment != null && contactFragment.isVisible() ||
                    aboutFragment != null && aboutFragment.isVisible() ||
                    changePaymentFragment != null && changePaymentFragment.isVisible() ||
                    settingsFragment != null && settingsFragment.isVisible()) {

                    // Change current fragment
                    showFragment(new LoginFragment(), "LOGIN_FRAGMENT");

                    // Update menu item
                    selectedMenuIndex = 0;
                } else {
                    // popBackStack is asynchronous, so the previous fragment becomes visible after
                    // this method returns.
                    getSupportFragmentManager().popBackStack();
                }
            } else {
                // The activity is kept alive and only moved behind other tasks, so the login
                // screen is still there when the user returns.
                moveTaskToBack(true);
            }
        }
    }

    /*
     * On Create
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is static, so it stays true for as long as the process lives.
        activityCreated = true;

        // Set orientation
        if(Preferences.getBoolean(this, "is_mobile_device_key")) {
            // The "is_mobile_device_key" preference gives portrait, and anything else, including
            // an unset value, gives landscape.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Setup cookie store
        CookieHandler.setDefault( new CookieManager() );

        // Reset VM policy
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with no options builds an empty VM policy, which replaces any StrictMode VM
        // policy set earlier in the process.
        StrictMode.setVmPolicy(builder.build());

        // Inflate layout
        setContentView(R.layout.activity_login);

        // Set fragment Manager
        this.fragmentManager = getSupportFragmentManager();

        // Find loading views
        loadingBar = (ProgressBar)  findViewById(R.id.loadingIcon);
        loadingContainer = findViewById(R.id.loadingIconContainer);

        // Set right nav menu icon action
        menuButton = (ImageView) findViewById(R.id.right_nav_menu_button);
        if (menuButton != null) {
            // The menu button only opens the drawer; toggleDrawer never closes it.
            menuButton.setOnClickListener(this::toggleDrawer);
        }

        // Setup toolbar
        Toolbar toolbar =  findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // Must be found before anything else uses it, because several methods call drawerLayout
        // without a null check.
        drawerLayout = findViewById(R.id.drawer_layout);

        // Find the navigation view containing the navigation items
        navigationView = findViewById(R.id.nvView);

        // Setup drawer view
        if (navigationView != null) {
            // Reset so that onResume checks the first menu item after each creation.
            selectedMenuIndex = 0;
            this.setupNavigationMenu(navigationView);
        }

        // Set button back action
        final ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        // Set user not logged in
        Preferences.putBoolean(this, "user_is_logged_in", false);

        // WARNING: Force device to use only FUEL_CARD_PAYMENT
        Preferences.putBoolean(this, "payment_type_initialized", true);
        Preferences.putString(this, "payment_type_value", PaymentState.PaymentType.FUEL_CARD_PAYMENT.name());

        // After recreation the fragment manager restores the saved fragments itself, and adding
        // the first one again would duplicate it.
        if (savedInstanceState == null) {

            FragmentTransaction transaction;
            if (Preferences.getBoolean(this, "payment_type_initialized") &&
                !TextUtils.isEmpty(Preferences.getString(this, "payment_type_value"))) {

                LoginFragment fragment = new LoginFragment();
                // The fragment tag and the back stack name are both "LOGIN_FRAGMENT", so
                // showFragment can later pop back to this entry by name.
                transaction = getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, "LOGIN_FRAGMENT")
                        .addToBackStack("LOGIN_FRAGMENT");
            } else {

                ChangePaymentFragment fragment = new ChangePaymentFragment();
                transaction = getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).addToBackStack(null);
            }

            transaction.commit();
        }
        // A static field of MainActivity, set to true every time this activity is created.
        MainActivity.stationSelectionActive = true;
        analyticsTracker = AnalyticsTracker.getInstance(this);

        // Register for locale change events
        localeReceiver = registerLocaleReceiver();
    }

    /*
     * Register Locale Receiver
     */
    private BroadcastReceiver registerLocaleReceiver() {
        // The null check stops the receiver from being registered twice, because onDestroy
        // unregisters it only once.
        if(localeReceiver == null) {
            localeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only a flag is set here. The restart itself waits for the next onStart in
                    // this activity.
                    localeChanged = true;
                }
            };
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            this.registerReceiver(localeReceiver, intentFilter);
        }
        return localeReceiver;
    }

    /*
     * On Destroy
     */
    @Override
    public void onDestroy() {
        if(localeReceiver != null) {
            // Unregistering before super.onDestroy matches the single registration made in
            // onCreate.
            this.unregisterReceiver(localeReceiver);
        }
        super.onDestroy();
    }

    /*
     * On New Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the intent that first started the
        // activity, and the new URI would be lost.
        setIntent(intent);

        Uri uri = getIntent().getData();
        if (uri != null) {
            // The "code" query parameter is handed to the dialog only if a dialog with the tag
            // "CONFIRMATION_CODE_DIALOG" exists and is added. In every other case it is
            // dropped.
            String token = uri.getQueryParameter("code");
            ConfirmationCodeDialog dialog = (ConfirmationCodeDialog) getSupportFragmentManager()
                    .findFragmentByTag("CONFIRMATION_CODE_DIALOG");
            if (dialog != null && dialog.isAdded() && token != null) {
                dialog.setConfirmationCode(token);
            }
        }
    }

    /*
     * On Pause
     */
    @Override public void onPause() {
        super.onPause();
        // Closing on pause means the drawer is never shown open when the activity comes back.
        drawerLayout.closeDrawers();
    }

    /*
     * On Restore Instance State
     */
    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /*
     * On Resume
     */
    @Override protected void onResume() {
        super.onResume();

        // selectedMenuIndex is static, so the choice made before a recreation is checked again
        // here.
        setMenuItemChecked(selectedMenuIndex, true);
    }

    /*
     * On Save Instance State
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * On Start
     */
    @Override
    public void onStart() {
        // Restart the app after a locale change
        if (localeChanged && !MainActivity.restarting) {
            restartApp();
            localeChanged = false;
        }
        super.onStart();
    }

    /*
     * Restart App
     */
    private void restartApp() {

        // Finish this activity and all below it in the task
        finishAffinity();

        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // then nothing is started after the finish.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Setup Drawer View
     */
    private void setupNavigationMenu(NavigationView navigationView) {
        // Hide unwanted menus and submenus
        hideUnusedMenuItems(navigationView.getMenu());

        // Hide the info icon in the header
        ImageView infoAboutIv = (ImageView) navigationView.getHeaderView(0)
                .findViewById(R.id.info_about_iv);
        // Reads header view 0, so the navigation view must have a header that contains
        // info_about_iv.
        infoAboutIv.setVisibility(View.GONE);

        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);

        // A bool resource decides whether dividers are drawn between menu rows.
        if(getResources().getBoolean(R.bool.decorate_menu_item_separator)) {
            // This relies on the Material NavigationView keeping its menu list, a
            // NavigationMenuView that is a RecyclerView, as child 0.
            RecyclerView recyclerView = (NavigationMenuView)navigationView.getChildAt(0);
            if (recyclerView != null) {
                DividerItemDecoration dividerItemDecoration =
                        new DividerItemDecoration(this, LinearLayout.VERTICAL);
                dividerItemDecoration.setDrawable(getResources()
                        .getDrawable(R.drawable.line_divider_navigation_drawer));
                recyclerView.addItemDecoration(dividerItemDecoration);
            }
        }
    }

    /*
     * Hide Unused Menu
     */
    private void hideUnusedMenuItems(Menu menu) {
        // Each of these four items is disabled and hidden, so none of them can be tapped in this
        // drawer.
        menu.findItem(R.id.eula_item).setEnabled(false);
        menu.findItem(R.id.eula_item).setVisible(false);
        menu.findItem(R.id.imprint_item).setEnabled(false);
        menu.findItem(R.id.imprint_item).setVisible(false);
        menu.findItem(R.id.change_payment_type_item).setEnabled(false);
        menu.findItem(R.id.change_payment_type_item).setVisible(false);
        menu.findItem(R.id.tech_support_item).setEnabled(false);
        menu.findItem(R.id.tech_support_item).setVisible(false);
    }

    /*
     * Show Fragment
     */
    @Override
    public void showFragment(Fragment  fragment, String tag) {

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        // Nothing happens when a fragment with this tag exists and is visible.
        // Otherwise the code pops back to the back stack entry named by the tag, and a new
        // fragment is added only when that pop removed nothing.
        Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
        if (existingFragment == null || !existingFragment.isVisible()) {
            // When the back stack is empty, nothing is added at all. Otherwise, with
            // "CONTACT_FRAGMENT" not on the stack, the pop returns false and the contact fragment
            // replaces the content. With "LOGIN_FRAGMENT" on the stack, the entries above it are
            // popped and the fragment passed in is discarded.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                try {
                    // A flags value of 0 keeps the named entry itself and pops only the entries
                    // above it.
                    boolean poped = fragmentManager.popBackStackImmediate(tag, 0);
                    Log.d("POP", "changeFragment: "+poped);
                    if (!poped) {
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                .replace(R.id.content, fragment, tag).addToBackStack(tag).commit();
                    }
                } catch (IllegalStateException ime) {
                    // Thrown, for example, when a transaction runs after the state has been saved.
                    // It is only printed, so the screen stays as it was.
                    ime.printStackTrace();
                }
            }
        }
    }

    /*
    * Set Drawer Enabled
    * */
    @Override
    public void setDrawerEnabled(boolean isEnabled, boolean isOpened) {
        // Locked closed stops the drawer from being swiped open. The menu button is hidden at the
        // same time, so it cannot open the drawer either.
        drawerLayout.setDrawerLockMode(isEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /*
     * Toggle Menu Drawer
     */
    private void toggleDrawer(View view) {
        // The menu_type string resource decides the side: "end" opens at END, and any other value
        // opens at START.
        if(getString(R.string.menu_type).equals("end")) {
            drawerLayout.openDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /*
     * Navigation Item Selected
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        onMenuItemSelected(menuItem);
        // On true the navigation view checks the item: true for a screen, false for a link unchecked above.
        return menuItem.isChecked();
    }

    /*
     * On Menu Item Selected
     */
    public void onMenuItemSelected(MenuItem menuItem) {
        // Called when menu item is selected
        Fragment fragment;
        int index;
        String tag;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.login_fragment_item:
                // Login
                fragment = new LoginFragment();
                tag = "LOGIN_FRAGMENT";
                showFragment(fragment, tag);
                menuItem.setChecked(true);
                // These index values are menu positions read later by setMenuItemChecked. They are not
                // resource ids.
                index = 0;
                selectedMenuIndex = index;
                break;
            case R.id.contact_fragment_item:
                // Contact
                fragment = new ContactFragment();
                tag = "CONTACT_FRAGMENT";
                showFragment(fragment, tag);
                menuItem.setChecked(true);
                index = 2;
                selectedMenuIndex = index;
                break;
            case R.id.tech_support_item:
                fragment = new AboutFragment();
                tag = "ABOUT_FRAGMENT";
                showFragment(fragment, tag);
                menuItem.setChecked(true);
                // -1 means the item is not a position in the menu.
                selectedMenuIndex = -1;
                break;
            case R.id.change_payment_type_item:
                fragment = new ChangePaymentFragment();
                tag = "CHANGE_PAYMENT_FRAGMENT";
                showFragment(fragment, tag);
                menuItem.setChecked(true);
                selectedMenuIndex = -1;
                break;
            case R.id.eula_item:
                // The URL comes from a string resource. If no app can handle it, startActivity
                // throws, the toast is shown and setChecked is skipped.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources()
                                .getString(R.string.EULA)));
                try {
                    startActivity(intent);
                    menuItem.setChecked(false);
                } catch (Exception e) {
                    Toast.makeText(this,
                            "Cannot open EULA URL",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case R.id.settings_item:
                fragment = new SettingsFragment();
                tag = "SETTINGS_FRAGMENT";
                showFragment(fragment, tag);
                menuItem.setChecked(true);
                index = 7;
                selectedMenuIndex = index;
                break;
            case R.id.terms_and_conditions_item:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources()
                                .getString(R.string.TERMS_AND_CONDITIONS_URL)));
                try {
                    startActivity(intent);
                    menuItem.setChecked(false);
                } catch (Exception e) {
                    Toast.makeText(this,
                            "Cannot open Terms and Conditions URL",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case R.id.data_privacy_item:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources()
                                .getString(R.string.DATA_PRIVACY_URL)));
                try {
                    startActivity(intent);
                    menuItem.setChecked(false);
                } catch (Exception e) {
                    Toast.makeText(this,
                            "Cannot open Data Privacy URL",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case R.id.imprint_item:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources()
                                .getString(R.string.IMPRINT)));
                try {
                    startActivity(intent);
                    menuItem.setChecked(false);
                } catch (Exception e) {
                    Toast.makeText(this,
                            "Cannot open Imprint URL",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            default:
                break;
        }

        // Runs for every item, including ids that match no case.
        drawerLayout.closeDrawers();
    }

    /*
     * Set Toolbar Title
     */
    @Override
    public void setToolbarTitle(String title) {
        // The title goes to the toolbar's text view.
        TextView activityTitle = (TextView) findViewById(R.id.activity_toolbar_title);
        // Only the toolbar's text view is changed, because the action bar's own title display is
        // turned off in onCreate.
        if (activityTitle != null) {
            activityTitle.setText(title);
        }
    }

    /*
     * Close Drawer
     */
    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /*
     * Hide Loading
     */
    @Override
    public void hideLoading() {

        // hideLoading undoes exactly what showLoading sets: the loading flag, both overlay views and
        // FLAG_NOT_TOUCHABLE. If the two calls are not paired, the window stays untouchable and
        // back stays ignored.
        loading = false;
        if (loadingContainer != null) {
            // Hidden with INVISIBLE, not GONE, so the views keep their space in the layout.
            loadingContainer.setVisibility(View.INVISIBLE);
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /*
     * Show Loading
     */
    @Override
    public void showLoading() {

        // Set before the views are shown, so a back press in between is already ignored.
        loading = true;
        if (loadingContainer != null) {

            loadingContainer.setVisibility(View.VISIBLE);
        }
        if (loadingBar != null) {

            loadingBar.setVisibility(View.VISIBLE);
        }

        if (getWindow() != null) {
            // FLAG_NOT_TOUCHABLE makes the whole window ignore touch input until hideLoading
            // clears it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /*
     * Set Menu Item Checked
     */
    @Override
    public void setMenuItemChecked(int position, boolean checked) {

        // position is the item's place in the menu, as set in onMenuItemSelected (0, 2 or 7, or -1 for
        // two of the items).
        MenuItem menuItem = navigationView.getMenu().getItem(position);
        if (menuItem != null) {

            menuItem.setChecked(checked);
        }
    }

    /*
     * Set Back Button Visibility
     */
    @Override
    public void setBackButtonVisibility(int visibility) {

        // The button is looked up again on each call and is skipped if the layout has none.
        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        if (backButton != null) {

            backButton.setVisibility(visibility);
        }
    }

    /*
     * On Result
     */
    @Override
    public void onResult(String result) {

        // Report the screen name to the analytics tracker
        if (analyticsTracker != null) {
            // The result string is passed on as the screen name, and nothing else is done with it.
            analyticsTracker.logScreen(result);
        }
    }

    /*
     * Log Out
     */
    @Override
    public void logOut(boolean deleteSession) {

    }

    @Override
    public void showSessionExpiredDialog() {

    }

    /*
     * Dispatch Touch Event
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The view that has focus, which may be null and then fails the instanceof check below.
        View view = getCurrentFocus();
        if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

            // Only plain EditText views are handled. Views whose class comes from android.webkit
            // are left alone.
            if (view instanceof EditText &&
                    !view.getClass().getName().startsWith("android.webkit.")) {

                int[] coordinates = new int[2];
                view.getLocationOnScreen(coordinates);
                // The raw screen position is turned into the view's parent coordinates. For
                // example, a view at screen x 100 with left 20 and right 220, touched at raw x
                // 350, gives 350 + 20 - 100 = 270, which is outside, so the keyboard is hidden.
                float x = motionEvent.getRawX() + view.getLeft() - coordinates[0];
                float y = motionEvent.getRawY() + view.getTop() - coordinates[1];
                if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {

                    KeyboardUtils.hideKeyboard(this);
                }
            }
        }

        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(motionEvent);
    }
}
