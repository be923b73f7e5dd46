/*
 * Hosts the app's signed-in screens: a side drawer and one content container whose screens are
 * fragments swapped through the fragment manager, with the back stack deciding what back returns
 * to. onCreate sends the user to LoginActivity when it has not been created, fixes the orientation
 * from a stored device flag, and builds the first screen from the launch extras. It then wires the
 * toolbar, drawer, back button and two broadcast receivers. Drawer taps run through
 * onMenuItemSelected into showFragment, and onBackPressed picks an action from whichever tagged
 * fragment is visible. Fragments call back through the host interfaces for the loading overlay,
 * titles, drawer state, session expiry and logout, and several static flags are shared with other
 * classes.
 */
package com.zenvoto.mobile_terminal.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.transaction.QrPaymentFragment;

import app.receipt.ReceiptFragment;
import app.receipt.ReceiptMasterDetailFragment;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.polsat.stacjeneso.R;

import app.refuel.RefuellingFragment;

import app.zenretec.SelectPumpFragment;

import app.station.select.StationsTabsFragment;

import app.host.DrawerHost;
import app.host.NavigationCallback;
import app.host.LoadingOverlay;

import app.util.AlertDialogs;
import app.util.KeyboardUtils;
import app.util.Preferences;

import app.model.Receipt;

import app.remote.ReceiptsRepository;

import app.login.LoginFragment;

import app.api.SessionApi;

import app.mileage.MileageFragment;

import app.receipt.ReceiptSelectionListener;
import app.receipt.ReceiptHistoryFragment;

import app.pincode.PinCodeFragment;
import app.cards.CardsFragment;
import password.ChangePasswordFragment;
import app.payment.ChangePaymentFragment;
import app.contact.ContactFragment;
import app.ean.EanCodeFragment;
import app.about.AboutFragment;
import app.settings.SettingsFragment;
import app.pace.PaceStationFragment;

import app.analytics.AnalyticsTracker;

/**
 * Serves as the callback target for the hosted fragments: drawer control, navigation to tagged
 * screens, a touch-blocking loading overlay, and the result of fetching the latest receipt.
 */
public class MainActivity extends AppCompatActivity implements DrawerHost, NavigationCallback, LoadingOverlay, ReceiptSelectionListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FragmentManager fragmentManager;
    private ProgressBar loadingIcon = null;
    private View loadingContainer = null;
    /**
     * True between showLoading and hideLoading; onBackPressed reads it and ignores back while the
     * overlay is up.
     */
    private boolean loadingVisible;
    private ImageView rightNavButton;
    /**
     * Kept so a second session-expired call can dismiss the dialog already shown before building a
     * new one, and so its button handler can close it.
     */
    private AlertDialog sessionExpiredDialog;
    /**
     * onCreate sets this to true; onBackPressed sets it to false when back is pressed on the pump
     * selection or station screen.
     */
    public static boolean stationSelectionActive;
    public static boolean appReady;
    /**
     * Set by the locale receiver and consumed in onStart, which restarts the app and clears it.
     * Being static, it survives this instance.
     */
    public static boolean localeChanged;
    /**
     * Both receivers are created lazily and kept so onDestroy can unregister them through the same
     * mechanism that registered them.
     */
    private BroadcastReceiver localeReceiver = null;
    private BroadcastReceiver logoutReceiver = null;
    /**
     * Holds a drawer menu index. onMenuItemSelected, restoreFragment and onBackPressed set it, and
     * onResume applies it through setMenuItemChecked.
     */
    private static int selectedMenuPosition;
    /**
     * Read once in onCreate from preferences; it picks portrait or landscape and the phone or
     * tablet receipt history screen.
     */
    private boolean isMobileDevice;
    /**
     * restartApp sets this to true before finishing all activities in the task.
     */
    public static boolean restarting;

    /**
     * Hides the soft keyboard when a touch is released or moves outside the focused text field,
     * then always passes the event on through super, so the touch still reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Hide keyboard on outside touch.
        View v = getCurrentFocus();

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {

            if (v instanceof EditText) {

                // Text fields whose class name begins with android.webkit are left alone and keep
                // the keyboard.
                if (!v.getClass().getName().startsWith("android.webkit.")) {

                    int[] scrcoords = new int[2];
                    v.getLocationOnScreen(scrcoords);

                    // Converts the raw screen point into the coordinate space of the view's
                    // parent, where getLeft/getTop/getRight/getBottom are measured. Example: the
                    // field is at screen x 100 with left 20 and the touch is at raw x 90, so x =
                    // 90 + 20 - 100 = 10, which is below 20, so the touch is outside.
                    float x = event.getRawX() + v.getLeft() - scrcoords[0];
                    float y = event.getRawY() + v.getTop() - scrcoords[1];

                    // A point exactly on an edge counts as inside, since only strict comparisons
                    // trigger the hide.
                    if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                       KeyboardUtils.hideKeyboard(MainActivity.this);
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Registers once, with the activity context, for the system locale-change broadcast. The
     * receiver only records the change; the restart happens later in onStart.
     */
    private BroadcastReceiver registerLocaleReceiver() {

        if (localeReceiver == null) {

            localeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    localeChanged = true;
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(localeReceiver, filter);
        }

        return localeReceiver;
    }

    /**
     * Listens on the in-process local broadcast bus for the "logout_current_user" action, so any
     * component can end the session. The receiver logs out without asking the server to delete the
     * session.
     */
    private BroadcastReceiver registerLogoutReceiver() {

        if (logoutReceiver == null) {

            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logOut(false);
                }
            };
            IntentFilter filter = new IntentFilter("logout_current_user");

            // It must be unregistered through LocalBroadcastManager as well, which onDestroy does.
            LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
        }

        return logoutReceiver;
    }

    /**
     * Disables and hides the EULA, imprint, EAN code, payment type and tech support items every
     * time, and hides the cards item only in guest mode. Items are looked up by id, so their order
     * in the menu does not matter here.
     */
    private void hideUnusedMenuItems(Menu menu) {

        menu.findItem(R.id.eula_item).setEnabled(false);
        menu.findItem(R.id.eula_item).setVisible(false);
        menu.findItem(R.id.imprint_item).setEnabled(false);
        menu.findItem(R.id.imprint_item).setVisible(false);

        // Guest mode is read from preferences on each call, so the menu reflects the mode at the
        // time onCreate runs.
        if (Preferences.getBoolean(this, "guest_mode_active")) {

            menu.findItem(R.id.cards_item).setEnabled(false);
            menu.findItem(R.id.cards_item).setVisible(false);
        }

        menu.findItem(R.id.ean_code_item).setEnabled(false);
        menu.findItem(R.id.ean_code_item).setVisible(false);

        menu.findItem(R.id.change_payment_type_item).setEnabled(false);
        menu.findItem(R.id.change_payment_type_item).setVisible(false);

        menu.findItem(R.id.tech_support_item).setEnabled(false);
        menu.findItem(R.id.tech_support_item).setVisible(false);
    }

    /**
     * Used with hideUnused true for the main drawer menu and false for the bottom one, so only the
     * main menu loses items and gets a divider. Both menus send clicks to onNavigationItemClick.
     */
    private void setupNavigationView(NavigationView nvView, boolean hideUnused) {

        if (hideUnused) hideUnusedMenuItems(nvView.getMenu());

        nvView.setNavigationItemSelectedListener(menuItem -> onNavigationItemClick(menuItem));

        if (hideUnused) {

            if (getResources().getBoolean(R.bool.decorate_menu_item_separator)) {

                // The material NavigationView keeps its item list as its first child; a divider
                // decoration is added to that list only when the resource flag asks for it.
                NavigationMenuView navigationMenuView = (NavigationMenuView) nvView.getChildAt(0);
                if (navigationMenuView != null) {

                    DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                    divider.setDrawable(getResources().getDrawable(R.drawable.line_divider_navigation_drawer));
                    navigationMenuView.addItemDecoration(divider);
                }
            }
        }
    }

    /**
     * The position is an index into the main drawer menu, not a menu id; onCreate uses it to hide
     * index 6 in guest mode.
     */
    public void setMenuItemVisible(int position, boolean visible) {

        MenuItem menuItem = navigationView.getMenu().getItem(position);
        if (menuItem != null) menuItem.setVisible(visible);
    }

    private boolean onNavigationItemClick(MenuItem menuItem) {

        onMenuItemSelected(menuItem);
        // On true the navigation view checks the item: true for a screen, false for a link unchecked above.
        return menuItem.isChecked();
    }

    /**
     * Builds the first screen from the launch extras. The "FRAGMENT_IN_FLOW" value picks the
     * fragment, and the whole extras bundle becomes its arguments. A null bundle or a missing key
     * leads to the stations screen with no arguments. An unknown value leads to the stations
     * screen with the bundle.
     */
    private void restoreFragment(Bundle bundle) {

        if (bundle != null) {

            String lastFragmentInFlow = bundle.getString("FRAGMENT_IN_FLOW");
            if (lastFragmentInFlow != null) {

                FragmentTransaction fragmentTransaction;

                switch (lastFragmentInFlow) {

                    case "PIN_CODE_FRAGMENT":
                        Fragment pinFragment = new PinCodeFragment();
                        pinFragment.setArguments(bundle);
                        // PIN and mileage screens are added on top under their own back stack
                        // names, so showFragment can pop back to them by tag; QR and refuelling
                        // entries are unnamed.
                        fragmentTransaction = fragmentManager.beginTransaction().add(R.id.content, pinFragment, "PIN_CODE_FRAGMENT").addToBackStack("PIN_CODE_FRAGMENT");
                        break;
                    case "QRCODE_FRAGMENT":
                        Fragment qrcodeFragment = new QrPaymentFragment();
                        qrcodeFragment.setArguments(bundle);
                        fragmentTransaction = fragmentManager.beginTransaction().replace(R.id.content, qrcodeFragment, "QRCODE_FRAGMENT").addToBackStack(null);
                        break;
                    case "REFUELLING_FRAGMENT":
                        Fragment refuellingFragment = new RefuellingFragment();
                        refuellingFragment.setArguments(bundle);
                        fragmentTransaction = fragmentManager.beginTransaction().add(R.id.content, refuellingFragment, "REFUELLING_FRAGMENT").addToBackStack(null);
                        break;
                    case "MILEAGE_FRAGMENT":
                        Fragment mileageFragment = new MileageFragment();
                        mileageFragment.setArguments(bundle);
                        fragmentTransaction = fragmentManager.beginTransaction().add(R.id.content, mileageFragment, "MILEAGE_FRAGMENT").addToBackStack("MILEAGE_FRAGMENT");
                        break;
                    case "RECEIPT_FRAGMENT":
                        selectedMenuPosition = 0;
                        Fragment receiptFragment = new ReceiptFragment();
                        receiptFragment.setArguments(bundle);

                        ReceiptsRepository repository = new ReceiptsRepository();
                        // The overlay is shown and touch is blocked before the fetch. Both stay
                        // until hideLoading runs, which onReceiptSelected does before it adds the
                        // receipt screen.
                        showLoading();
                        repository.fetchLatestReceipt(this, this);
                        return;
                    // Both the receipt path and the default path return here, because each sets
                    // the menu position or commits its own transaction.
                    default:
                        // Fall back to the stations fragment.
                        showStationsFragment(bundle);
                        return;
                }

                // Reached only from the PIN, QR, refuelling and mileage cases, which all assign
                // fragmentTransaction before breaking.
                fragmentTransaction.commit();
                selectedMenuPosition = 0;
                return;
            }
        }

        showStationsFragment(null);
    }

    /**
     * Adds a new stations screen on top of whatever is in the container and records the back stack
     * entry under the same name as its tag. That shared name is what lets showFragment and
     * onBackPressed return to it by popping.
     */
    private void showStationsFragment(Bundle bundle) {

        Fragment stationsFragment = new StationsTabsFragment();
        stationsFragment.setArguments(bundle);
        fragmentManager.beginTransaction().add(R.id.content, stationsFragment, "STATIONS_VIEW_TABS_FRAGMENT").addToBackStack("STATIONS_VIEW_TABS_FRAGMENT").commit();
        selectedMenuPosition = 0;
    }

    /**
     * Runs in a fixed order: login check, orientation, layout, first screen, view lookups, drawer
     * setup, analytics, static flags, receivers. The first screen must be chosen after
     * setContentView, because its transactions target the content container.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the login activity has not been created, it is started as a new cleared task. The
        // method does not return here, so setup of this instance still goes on.
        if (!LoginActivity.activityCreated) {

            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("parentActivity", "SplashScreen");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The flag defaults to whatever Preferences returns for a missing key, which decides
        // between portrait and landscape.
        isMobileDevice = Preferences.getBoolean(this, "is_mobile_device_key");
        loadingVisible = false;

        if (isMobileDevice) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        // This runs before loadingIcon and loadingContainer are looked up. A showLoading from the
        // receipt path therefore only sets loadingVisible and blocks touch, because both views are
        // still null here. A recreated activity gets its screens back from the fragment manager.
        if (savedInstanceState == null) restoreFragment(getIntent().getExtras());

        loadingIcon = findViewById(R.id.loadingIcon);
        loadingContainer = findViewById(R.id.loadingIconContainer);

        rightNavButton = findViewById(R.id.right_nav_menu_button);

        if (rightNavButton != null) {

            rightNavButton.setOnClickListener(this::toggleDrawer);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {

            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {

            // Do not display the default title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nvView);

        if (navigationView != null) {

            setupNavigationView(navigationView, true);
            updateNavigationHeader();
        }

        NavigationView navigationViewBottom = findViewById(R.id.nvViewBottom);

        if (navigationViewBottom != null) {

            setupNavigationView(navigationViewBottom, false);
        }

        ImageButton backButton = findViewById(R.id.back_button);

        if (backButton != null) {

            backButton.setOnClickListener(this::onBackButtonClicked);
        }

        AnalyticsTracker.init(this);

        stationSelectionActive = true;
        appReady = true;
        localeReceiver = registerLocaleReceiver();
        logoutReceiver = registerLogoutReceiver();

        // Guest mode hides menu index 6, the same index onMenuItemSelected records for the
        // change-password screen.
        if (Preferences.getBoolean(this, "guest_mode_active")) {

            setMenuItemVisible(6, false);
        }
    }

    /**
     * Unregisters each receiver through the API that registered it: the context for the locale
     * receiver and LocalBroadcastManager for the logout receiver.
     */
    @Override
    public void onDestroy() {

        if (localeReceiver != null) {
            unregisterReceiver(localeReceiver);
        }

        if (logoutReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        }

        super.onDestroy();
    }

    /**
     * A locale change seen while the app was in the background restarts the app before this
     * instance becomes visible. The flag is cleared afterwards so the next start does not restart
     * again.
     */
    @Override
    public void onStart() {

        if (localeChanged) {
            restartApp();
            localeChanged = false;
        }
        super.onStart();
    }

    /**
     * Re-checks the drawer item saved in selectedMenuPosition each time the screen returns.
     * Negative positions are skipped inside setMenuItemChecked, so no item ends up checked for
     * them.
     */
    @Override
    protected void onResume() {

        super.onResume();
        setMenuItemChecked(selectedMenuPosition, true);
    }

    /**
     * Closes any open drawer so it is shut when the activity comes back.
     */
    @Override
    public void onPause() {

        super.onPause();
        drawerLayout.closeDrawers();
    }

    /**
     * Sets the back-blocking flag and shows both overlay views when they exist. It also makes the
     * whole window ignore touches, even when the overlay views are still null, as during
     * restoreFragment.
     */
    @Override
    public void showLoading() {

        loadingVisible = true;

        if (loadingContainer != null) {

            loadingContainer.setVisibility(View.VISIBLE);
        }

        if (loadingIcon != null) {

            loadingIcon.setVisibility(View.VISIBLE);
        }

        if (getWindow() != null) {

            // Prevent touch on content layout while loading.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Undoes showLoading step by step. The views become INVISIBLE rather than GONE, so they keep
     * their layout space.
     */
    @Override
    public void hideLoading() {

        loadingVisible = false;

        if (loadingContainer != null) {

            loadingContainer.setVisibility(View.INVISIBLE);
        }

        if (loadingIcon != null) {

            loadingIcon.setVisibility(View.INVISIBLE);
        }

        if (getWindow() != null) {

            // Activate touch again (see above).
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void setToolbarTitle(String title) {

        TextView titleView = findViewById(R.id.activity_toolbar_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Updates selectedMenuPosition only when a real item is found at a non-negative index, so a
     * negative request leaves the stored position unchanged.
     */
    @Override
    public void setMenuItemChecked(int position, boolean checked) {

        // Activates the navigation menu item; screens of the drawer's foot have no position (below 0).
        MenuItem menuItem = position >= 0 ? navigationView.getMenu().getItem(position) : null;

        if (menuItem != null) {

            menuItem.setChecked(checked);
            selectedMenuPosition = position;
        }
    }

    @Override
    public void setBackButtonVisibility(int arrowButtonVisibility) {

        ImageButton backButton = findViewById(R.id.back_button);

        if (backButton != null) {

            backButton.setVisibility(arrowButtonVisibility);
        }
    }

    /**
     * When unavailable, the drawer is locked closed and the toolbar button that opens it is
     * removed from layout. The keepOpen argument is not read.
     */
    @Override
    public void setDrawerEnabled(boolean isAvailable, boolean keepOpen) {

        drawerLayout.setDrawerLockMode(isAvailable == true ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        rightNavButton.setVisibility(isAvailable == true ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the launcher intent before finishAffinity closes every activity in this task, then
     * starts it with CLEAR_TOP. If the package has no launch intent, the app only closes.
     */
    private void restartApp() {

        restarting = true;
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        // This closes MainActivity and any activities beneath it in the same task.
        finishAffinity();

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Reloads the header before each opening, so a removed username logs the user out at that
     * moment, in updateNavigationHeader. Despite the name, this only opens the drawer.
     */
    private void toggleDrawer(View view) {

        updateNavigationHeader();
        // The drawer side comes from a string resource: "end" opens from the end edge, and any
        // other value from the start edge.
        drawerLayout.openDrawer(getString(R.string.menu_type).equals("end") ? GravityCompat.END : GravityCompat.START);
    }

    private void onBackButtonClicked(View view) {

        Log.i("MainActivity", "OnBackPressed");
        this.onBackPressed();
    }


    /**
     * Shows the guest label in guest mode, and otherwise the stored username. An empty or missing
     * name triggers logOut(false), so every header refresh also checks that a user is still
     * stored. The info icon is hidden each time.
     */
    public void updateNavigationHeader() {

        NavigationView nvView = findViewById(R.id.nvView);
        TextView usernameView = nvView.getHeaderView(0).findViewById(R.id.header_username);

        if (usernameView != null) {

            String username = "";

            if (Preferences.getBoolean(this, "guest_mode_active")) {

                username = getResources().getString(R.string.logged_in_guest_mode_header_label);
            }
            else {

                username = Preferences.getString(this, "username_current_user");
            }

            ImageView infoButton = nvView.getHeaderView(0).findViewById(R.id.info_about_login_iv);
            infoButton.setVisibility(View.GONE);

            // This covers both a missing preference (null) and an empty stored name.
            if (username != null && !username.equals("")) {

                usernameView.setText(username);
            }
            else {

                logOut(false);
            }
        }
    }

    /**
     * Replaces any dialog that is still showing, so at most one session-expired dialog is visible.
     * Only the confirm button gets a handler; the other button slots are passed as null.
     */
    @Override
    public void showSessionExpiredDialog() {

        if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) sessionExpiredDialog.dismiss();

        sessionExpiredDialog = AlertDialogs.createTwoButtonDialog(
                this,
                getResources().getString(R.string.session_expired_title),
                getResources().getString(R.string.session_expired_message),
                getResources().getString(R.string.new_login_text),
                (View v) -> onSessionExpiredConfirmed(v),
                null,
                null);

        if (!sessionExpiredDialog.isShowing()) sessionExpiredDialog.show();
        // Turns off automatic login, so the login screen that follows asks for credentials.
        LoginFragment.canAutoLogin = false;
    }

    /**
     * hideLoading runs before logout, so a touch block left by an unfinished request is lifted
     * even though the activity is about to finish.
     */
    private void onSessionExpiredConfirmed(View view) {

        sessionExpiredDialog.dismiss();
        hideLoading();
        logOut(false);
    }

    /**
     * Only the drawer logout item passes true, asking the server to delete the session. The logout
     * broadcast, the session-expired path and the header check pass false and only clear local
     * state.
     */
    @Override
    public void logOut(boolean deleteSession) {

        // The session deletion is started before the access token is removed from preferences
        // below.
        if (deleteSession) new SessionApi(getApplicationContext()).deleteSession();
        LoginFragment.canAutoLogin = false;
        Preferences.remove(this, "access_token");
        Preferences.remove(this, "request_mileage");
        Preferences.remove(this, "username_current_user");
        Preferences.putBoolean(this,"user_is_logged_in", false);
        Preferences.remove(this, "user_first_name");
        Preferences.remove(this, "user_last_name");
        Preferences.remove(this, "user_email");

        // NEW_TASK with CLEAR_TASK starts login as the only activity in a fresh task; finish then
        // closes this instance too.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("parentActivity", "SplashScreen");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Failure callback of the latest-receipt fetch started in restoreFragment. It lifts the
     * overlay and falls back to the stations screen; the message is not shown.
     */
    @Override
    public void onSelectionError(String message) {

        hideLoading();
        showStationsFragment(null);
    }

    @Override
    public void closeDrawer() {

        drawerLayout.closeDrawers();
    }

    /**
     * Only the result code is compared. Any activity that returns 12, including the news screen,
     * brings back the stations screen and selects menu position 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 12) {

            showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
            selectedMenuPosition = 0;
        }
    }

    /**
     * Success callback of the latest-receipt fetch. It copies the receipt fields into the
     * arguments and marks comesFromRefuel as true, then opens the receipt screen over a stations
     * entry.
     */
    @Override
    public void onReceiptSelected(Receipt receipt) {

        Bundle bundle = new Bundle();
        bundle.putString("transactionGuid", receipt.getTransactionGuid());
        bundle.putString("transactionFlag", receipt.getTransactionFlag());
        bundle.putString("receiptStartDate", receipt.getReceiptStartDate());
        bundle.putString("receiptEndDate", receipt.getReceiptEndDate());
        bundle.putString("receipt", receipt.getReceipt());
        bundle.putBoolean("comesFromRefuel", true);

        Fragment receiptFragment = new ReceiptFragment();
        receiptFragment.setArguments(bundle);

        // Clears the overlay set by showLoading before the receipt appears.
        hideLoading();
        // The receipt replaces the base stations entry put under it, and addToBackStack(null) lets
        // back pop this receipt to the stations.
        showStationsFragment(null);
        fragmentManager.beginTransaction().replace(R.id.content, receiptFragment, "RECEIPT_FRAGMENT").addToBackStack(null).commit();
    }

    /**
     * Screen items open their fragment through showFragment, check the item and record a menu
     * position for onResume. Link items open a browser intent and uncheck the item. Logout, news
     * and unknown ids fall through to the shared drawer close at the end.
     */
    public void onMenuItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        String noUrl = "Cannot open URL";

        switch (itemId) {

            case R.id.receipt_history_fragment_item:

                Fragment receiptHistoryFragment;
                String receiptHistoryFragmentTag;

                if (isMobileDevice) {

                    receiptHistoryFragment = new ReceiptHistoryFragment();
                    receiptHistoryFragmentTag = "RECEIPT_HISTORY_FRAGMENT";
                }
                else {

                    receiptHistoryFragment = new ReceiptMasterDetailFragment();
                    receiptHistoryFragmentTag = "RECEIPT_HISTORY_FRAGMENT_TABLET";
                }

                showFragment(receiptHistoryFragment, receiptHistoryFragmentTag);
                menuItem.setChecked(true);
                // The recorded positions are menu indexes: 0 stations, 1 receipt history, 3 cards,
                // 5 contact, 6 change password, 12 settings. Screens given a negative value are
                // never re-checked by onResume.
                selectedMenuPosition = 1;
                break;
            case R.id.ean_code_item:

                showFragment(new EanCodeFragment(), "EAN_CODE_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = -1;
                break;
            case R.id.select_station_fragment_item:

                showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = 0;
                break;
            case R.id.contact_fragment_item:
                showFragment(new ContactFragment(), "CONTACT_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = 5;
                break;
            case R.id.change_password_item:
                showFragment(new ChangePasswordFragment(), "CHANGE_PASSWORD_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = 6;
                break;
            case R.id.change_payment_type_item:
                showFragment(new ChangePaymentFragment(), "CHANGE_PAYMENT_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = -4;
                break;
            case R.id.tech_support_item:
                showFragment(new AboutFragment(), "ABOUT_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = -1;
                break;
            case R.id.settings_item:
                showFragment(new SettingsFragment(), "SETTINGS_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = 12;
                break;
            case R.id.cards_item:
                showFragment(new CardsFragment(), "CARDS_FRAGMENT");
                menuItem.setChecked(true);
                selectedMenuPosition = 3;
                break;
            // Logout passes true, so the server session is deleted too; the activity finishes
            // inside logOut.
            case R.id.logout_item:
                logOut(true);
                menuItem.setChecked(false);
                break;
            case R.id.data_privacy_item:

                // If no installed app can open the link, startActivity throws, a toast is shown,
                // and the item stays checked because the uncheck is skipped.
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.DATA_PRIVACY_URL)));

                try {

                    startActivity(privacyIntent);
                    menuItem.setChecked(false);
                }
                catch (Exception e) {

                    Toast.makeText(this, noUrl, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.eula_item:

                Intent eulaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.EULA)));

                try {

                    startActivity(eulaIntent);
                    menuItem.setChecked(false);
                }
                catch (Exception e) {

                    Toast.makeText(this, "Cannot open EULA URL", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.imprint_item:
                Intent imprintIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.IMPRINT)));

                try {

                    startActivity(imprintIntent);
                    menuItem.setChecked(false);
                }
                catch (Exception e) {

                    Toast.makeText(this, "Cannot open Imprint URL", Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.terms_and_conditions_item:

                Intent termsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.TERMS_AND_CONDITIONS_URL)));

                try {

                    startActivity(termsIntent);
                    menuItem.setChecked(false);
                }
                catch (Exception e) {

                    Toast.makeText(this, noUrl, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.news_item:

                // Request code 12 is used here, and onActivityResult reacts to result code 12.
                Intent newsActivity = new Intent(this, NewsActivity.class);
                startActivityForResult(newsActivity, 12);
                break;
            default:
                break;
        }

        // Every branch ends here, so the drawer closes even when an action fails or the id is
        // unknown.
        drawerLayout.closeDrawers();
    }

    // Hier werden die Fragmente mit dem Back-Button behandelt, dabei wird das obere Fragment vom Stacks entfernt und bei einem Klick die vorhergehende aufgerufen
    @Override
    public void onBackPressed() {

        // The drawer is closed before the loading check, so back closes it even while loading.
        drawerLayout.closeDrawers();

        if (loadingVisible) {

            // Ignore touches to the panel on if an activity indicator is currently visible.
            return;
        }

        // BackStack entry count to 1 because StationsView has already been added.
        StationsTabsFragment stationsTabsFragment = (StationsTabsFragment) getSupportFragmentManager().findFragmentByTag("STATIONS_VIEW_TABS_FRAGMENT");

        // Leaves the app in the background instead of popping the last entry when only the base
        // stations entry is left, which would empty the container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1 && stationsTabsFragment != null)
        {
            moveTaskToBack(true);
            return;
        }

        PinCodeFragment pinCodeFragment = (PinCodeFragment) getSupportFragmentManager().findFragmentByTag("PIN_CODE_FRAGMENT");
        RefuellingFragment refuellingFragment = (RefuellingFragment) getSupportFragmentManager().findFragmentByTag("REFUELLING_FRAGMENT");
        QrPaymentFragment qrPaymentFragment = (QrPaymentFragment) getSupportFragmentManager().findFragmentByTag("QRCODE_FRAGMENT");
        ReceiptHistoryFragment receiptHistoryFragment = (ReceiptHistoryFragment) getSupportFragmentManager().findFragmentByTag("RECEIPT_HISTORY_FRAGMENT");
        ReceiptFragment receiptFragment = (ReceiptFragment) getSupportFragmentManager().findFragmentByTag("RECEIPT_FRAGMENT");
        ContactFragment contactFragment = (ContactFragment) getSupportFragmentManager().findFragmentByTag("CONTACT_FRAGMENT");
        ChangePasswordFragment changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD_FRAGMENT");
        AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("ABOUT_FRAGMENT");
        ChangePaymentFragment changePaymentFragment = (ChangePaymentFragment) getSupportFragmentManager().findFragmentByTag("CHANGE_PAYMENT_FRAGMENT");
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
        CardsFragment cardsFragment = (CardsFragment) getSupportFragmentManager().findFragmentByTag("CARDS_FRAGMENT");
        EanCodeFragment eanCodeFragment = (EanCodeFragment) getSupportFragmentManager().findFragmentByTag("EAN_CODE_FRAGMENT");
        SelectPumpFragment selectPumpFragment = (SelectPumpFragment) getSupportFragmentManager().findFragmentByTag("SELECT_PUMP_FRAGMENT");
        PaceStationFragment paceStationFragment = (PaceStationFragment) getSupportFragmentManager().findFragmentByTag("PACE_STATION_FRAGMENT");
        MileageFragment mileageFragment = (MileageFragment) getSupportFragmentManager().findFragmentByTag("MILEAGE_FRAGMENT");

        // Leaving pump selection or the station screen marks station selection as inactive; this
        // class only sets it back to true in onCreate.
        if (selectPumpFragment != null && selectPumpFragment.isVisible()) {

            stationSelectionActive = false;
        }

        if (paceStationFragment != null && paceStationFragment.isVisible()) {

            stationSelectionActive = false;
        }

        // The visible screen decides the action in this order: stations sends the task to the
        // background, QR payment and mileage show their own cancel dialogs, and the branches below
        // cover the rest.
        if (stationsTabsFragment != null && stationsTabsFragment.isVisible()) {
            moveTaskToBack(true);
        }
        else if (qrPaymentFragment != null && qrPaymentFragment.isVisible()) {
            qrPaymentFragment.showCancelDialog();
        }
        else if (mileageFragment != null && mileageFragment.isVisible()) {
            mileageFragment.showCancelDialog();
        }
        else {
            // A visible PIN screen asks for cancel confirmation, except when it has mileage and a
            // mileage screen exists. In that case the chain is skipped and the back stack is
            // popped, returning to the mileage screen.
            if (pinCodeFragment != null && pinCodeFragment.isVisible()) {
                if (!(pinCodeFragment.hasMileage() && mileageFragment != null)) {
                    pinCodeFragment.showCancelDialog();
                    return;
                }
            }
            else if (refuellingFragment != null && refuellingFragment.isVisible()) {
                refuellingFragment.showCancelDialog();
                return;
            }
            else if (receiptFragment == null || !receiptFragment.isVisible()) {
                if ( (receiptHistoryFragment != null && receiptHistoryFragment.isVisible()) || (contactFragment != null && contactFragment.isVisible())
                        || (changePasswordFragment != null && changePasswordFragment.isVisible()) || (aboutFragment != null && aboutFragment.isVisible()
                        || (changePaymentFragment != null && changePaymentFragment.isVisible()) || (settingsFragment != null && settingsFragment.isVisible()))
                        || (eanCodeFragment != null && eanCodeFragment.isVisible())) {
                    // Drawer screens go back to stations through showFragment. That pops to the
                    // named stations entry when one exists, and otherwise replaces the content
                    // with this new instance.
                    stationsTabsFragment = new StationsTabsFragment();
                    showFragment(stationsTabsFragment, "STATIONS_VIEW_TABS_FRAGMENT");
                    selectedMenuPosition = 0; // Setting default click to Search/Stations point
                    return;
                }
                else {
                    if (cardsFragment != null && cardsFragment.isVisible()) {

                        // The cards screen returns to stations only when no default fleet card is
                        // pending and it was not opened from a QR code; otherwise the back stack
                        // is popped.
                        if (!cardsFragment.getPendingDefaultFleetCard() && !cardsFragment.getFromQrCode()) {

                            stationsTabsFragment = new StationsTabsFragment();
                            showFragment(stationsTabsFragment, "STATIONS_VIEW_TABS_FRAGMENT");
                            selectedMenuPosition = 0; // Setting default click to Search/Stations point
                            return;
                        }
                    }
                    else if ( (pinCodeFragment != null && pinCodeFragment.isVisible()) || (receiptHistoryFragment != null && receiptHistoryFragment.isVisible())
                            || (refuellingFragment != null && refuellingFragment.isVisible())) {

                        return;
                    }
                }
            }

            // Any other visible screen simply pops the top back stack entry at once.
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Example: with the back stack [STATIONS_VIEW_TABS_FRAGMENT, CONTACT_FRAGMENT], calling this
     * with a new stations fragment pops back to the existing stations entry, and the new instance
     * is never used.
     */
    @Override
    public void showFragment(Fragment fragment, String tag) {

        if (fragmentManager == null) fragmentManager = getSupportFragmentManager();

        Fragment existingFragment = fragmentManager.findFragmentByTag(tag);

        // A screen with this tag that is already visible is left as it is, with no new
        // transaction.
        if (existingFragment != null && existingFragment.isVisible()) return;

        // When the back stack is empty, this method does nothing.
        if (fragmentManager.getBackStackEntryCount() > 0) {

            try {
                // Flag 0 pops every entry above the latest entry with this name and keeps that
                // entry. The call returns false when no entry has the name or nothing sits above
                // it.
                boolean result = fragmentManager.popBackStackImmediate(tag, 0);

                // Otherwise the new fragment replaces the container content with slide animations,
                // and its entry is named after the tag, so a later call can pop back to it.
                if (!result) {
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content, fragment, tag).addToBackStack(tag).commit();
                }

            }
            catch (IllegalStateException e) {

                e.printStackTrace();
            }
        }
    }
}
