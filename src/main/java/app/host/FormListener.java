package app.host;

/**
 * Listener for form events; each method receives only the values shown, with no source view.
 */
public interface FormListener {
    void onStepChanged(int step, boolean isSkipped);
    void onPageSelected(int position);
    void onError(String message);
    void onRetry();
    void onToggled(boolean isChecked, boolean on);
    void onVisibilityChanged(boolean isVisible);
}
