package app.host;

/**
 * The host activity's chrome as its screens drive it: drawer, menu, toolbar title, back button, logout.
 */
public interface DrawerHost {
    void setMenuItemChecked(int position, boolean checked);
    void setBackButtonVisibility(int visibility);
    void setToolbarTitle(String title);
    void closeDrawer();
    void setDrawerEnabled(boolean enabled, boolean opened);
    void logOut(boolean deleteSession);
}
