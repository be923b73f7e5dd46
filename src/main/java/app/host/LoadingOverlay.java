package app.host;

/**
 * The host activity's loading overlay: showLoading puts it up, hideLoading takes it down.
 */
public interface LoadingOverlay {
    void hideLoading();
    void showLoading();
}
